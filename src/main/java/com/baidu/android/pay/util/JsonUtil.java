/*
 * Converts between Java objects and JSON text by reflection. toJson hands the object to
 * JsonEncoder.encodeValue, which picks a writer from the runtime class (null, scalar, array,
 * collection, map or bean) and recurses into elements and fields, all writing into one
 * JSONStringer. fromJson parses the text as a JSONArray when the target class is an array or
 * Collection and as a JSONObject otherwise. JsonDecoder then creates instances and sets declared
 * fields by name, walking up the superclass chain. TypeChecks classifies classes for both
 * directions. Most per-field and per-element failures are caught and printed only when DEBUG is
 * set, so one bad value usually leaves a default instead of failing the call.
 */
package com.baidu.android.pay.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 功能说明：通过反射在对象与json字符串之间相互转换，支持JavaBean、数组、Collection、Map
 * 以及简单类型（数值、布尔、字符串）。Date类型字段按"yyyy-MM-dd HH:mm:ss"格式转换。
 */
public final class JsonUtil {

    /**
     * When set, the caught exceptions throughout the encoder and decoder print stack traces;
     * otherwise they are silently dropped.
     */
    static boolean DEBUG = false;

    private JsonUtil() {
    }

    /**
     * 将对象转换成json字符串
     * 
     * @param obj 需要转换成json的对象
     * @return json字符串
     */
    public static String toJson(Object obj) {
        // Null input gives a null string, not the JSON text "null".
        if (obj == null)
            return null;
        return JsonEncoder.encodeValue(new JSONStringer(), obj).toString();
    }

    /**
     * 将已知类型的json字符串转换成对象
     * 
     * @param jsonStr 需要转换的json字符串
     * @return 转换后的对象
     */
    public static <T> T fromJson(String jsonStr, Class<T> clazz)
            throws JSONException {
        T t = null;
        // A null class, a null string or an empty string returns null without parsing anything.
        if (clazz == null || jsonStr == null || jsonStr.length() == 0)
            return t;
        // Malformed text, or a top-level shape that does not match the target (an object for an
        // array class, for example), makes the JSONArray or JSONObject constructor throw, and that
        // JSONException reaches the caller.
        if (TypeChecks.isArray(clazz) || TypeChecks.isCollection(clazz)) {
            JSONArray ja = new JSONArray(jsonStr);
            t = JsonDecoder.decodeArray(ja, clazz);
        } else {
            JSONObject jo = new JSONObject(jsonStr);
            t = JsonDecoder.decodeObject(jo, clazz);
        }
        return t;
    }

    private static class TypeChecks {
        /**
         * 功能描述：判断JSON对象是否为null。
         * 
         * @param obj 要检测的对象
         * @return 如果是null返回true，否则返回false
         */
        public static boolean isNull(Object obj) {
            // JSONObject.NULL is how org.json represents a JSON null value, so it is treated the
            // same as a Java null.
            return obj == null || JSONObject.NULL.equals(obj);
        }

        /**
         * 功能描述：判断是否为boolean或者Boolean类型。
         */
        public static boolean isBoolean(Class<?> clazz) {
            return clazz != null
                    && (boolean.class.isAssignableFrom(clazz) || Boolean.class
                            .isAssignableFrom(clazz));
        }

        /**
         * 功能描述：判断是否为数值型，如int、long、float等。
         */
        public static boolean isNumber(Class<?> clazz) {
            // A primitive class is assignable only from itself, so each primitive is listed;
            // Number covers the boxed types and other Number subclasses; char is not here but
            // counts as a string below.
            return clazz != null
                    && (byte.class.isAssignableFrom(clazz)
                            || short.class.isAssignableFrom(clazz)
                            || int.class.isAssignableFrom(clazz)
                            || long.class.isAssignableFrom(clazz)
                            || float.class.isAssignableFrom(clazz)
                            || double.class.isAssignableFrom(clazz) || Number.class
                            .isAssignableFrom(clazz));
        }

        /**
         * 功能描述：判断是否为字符串型
         */
        public static boolean isString(Class<?> clazz) {
            // char and Character are classed as strings, so they are written as scalars and never
            // treated as beans.
            return clazz != null
                    && (String.class.isAssignableFrom(clazz)
                            || char.class.isAssignableFrom(clazz) || Character.class
                            .isAssignableFrom(clazz));
        }

        /**
         * 功能描述：判断是否为简单类型。
         */
        public static boolean isScalar(Class<?> clazz) {
            return isBoolean(clazz) || isNumber(clazz) || isString(clazz);
        }

        /**
         * 功能描述：判断是否为自定义的类型或者对象。
         */
        public static boolean isBean(Class<?> clazz) {
            // Anything not scalar, array, collection or map counts as a bean, including Date and
            // Object, which is why the decoder tests Date before this check.
            return clazz != null && !isScalar(clazz) && !isArray(clazz)
                    && !isCollection(clazz) && !isMap(clazz);
        }

        /**
         * 功能描述：判断是否为数组。
         */
        public static boolean isArray(Class<?> clazz) {
            return clazz != null && clazz.isArray();
        }

        /**
         * 功能描述：判断是否为集合类型。
         */
        public static boolean isCollection(Class<?> clazz) {
            return clazz != null && Collection.class.isAssignableFrom(clazz);
        }

        /**
         * 功能描述：判断是否为Map类型。
         */
        public static boolean isMap(Class<?> clazz) {
            return clazz != null && Map.class.isAssignableFrom(clazz);
        }
    }

    /**
     * 把JSON对象成对象解码器
     */
    private static class JsonDecoder {

        /**
         * An array class is decoded element by element through newArray, a Collection class
         * through decodeCollection, and any other class gives null.
         */
        @SuppressWarnings("unchecked")
        public static <T> T decodeArray(JSONArray ja, Class<T> clazz)
                throws JSONException {
            T t = null;
            if (clazz == null || TypeChecks.isNull(ja))
                return t;
            if (TypeChecks.isArray(clazz)) {
                Class<?> c = clazz.getComponentType();
                t = (T) newArray(ja, c);
            } else if (TypeChecks.isCollection(clazz)) {
                t = decodeCollection(ja, clazz);
            }
            return t;
        }

        /**
         * Map targets receive the raw JSON values, so nested objects stay JSONObject or JSONArray;
         * other targets get their fields filled. createInstance throws JSONException when the
         * class cannot be instantiated.
         */
        @SuppressWarnings("unchecked")
        public static <T> T decodeObject(JSONObject jo, Class<T> clazz)
                throws JSONException {

            T t = null;
            if (clazz == null || TypeChecks.isNull(jo))
                return t;
            t = createInstance(clazz);
            if (t == null)
                return t;
            if (TypeChecks.isMap(clazz)) {
                Map<String, Object> map = (Map<String, Object>) t;
                fillMap(map, jo);
            } else {
                populateFields(jo, clazz, t);
            }
            return t;
        }

        /**
         * The recursion reaches the top of the hierarchy first, so superclass fields are set
         * before the subclass's own; it stops when getSuperclass returns null.
         */
        private static void populateFields(JSONObject jo, Class<?> clazz,
                Object obj) {
            if (clazz == null)
                return;
            populateFields(jo, clazz.getSuperclass(), obj);
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                populateField(jo, obj, field);
            }
            return;
        }

        /**
         * The JSON key is the Java field name. When the key is missing or cannot be read as the
         * field's type, the get call throws, o stays null, setFieldValue skips it, and the field
         * keeps whatever value construction gave it.
         */
        private static void populateField(JSONObject jo, Object obj, Field field) {
            Class<?> clazz = field.getType();
            String name = field.getName();
            try {
                Object o = null;
                if (TypeChecks.isScalar(clazz)) {
                    if (int.class.isAssignableFrom(clazz)) {
                        try {
                            o = jo.getInt(name);
                        } catch (JSONException e) {
                            if (JsonUtil.DEBUG)
                                e.printStackTrace();
                        }
                    } else if (long.class.isAssignableFrom(clazz)) {
                        try {
                            o = jo.getLong(name);
                        } catch (JSONException e) {
                            if (JsonUtil.DEBUG)
                                e.printStackTrace();
                        }
                    } else if (float.class.isAssignableFrom(clazz)
                            || double.class.isAssignableFrom(clazz)) {
                        try {
                            // Floats are read as doubles and narrowed, so 1.5 in the JSON becomes
                            // 1.5f.
                            o = jo.getDouble(name);
                            if (float.class.isAssignableFrom(clazz))
                                o = ((Double) o).floatValue();
                        } catch (JSONException e) {
                            if (JsonUtil.DEBUG)
                                e.printStackTrace();
                        }
                    } else if (TypeChecks.isBoolean(clazz)) {
                        try {
                            o = jo.getBoolean(name);
                        } catch (JSONException e) {
                            if (JsonUtil.DEBUG)
                                e.printStackTrace();
                        }
                    } else {
                        // Boxed numbers, short, byte, char and String fields receive the raw JSON
                        // value, which must already fit the field for field.set to succeed; a
                        // short field given an Integer, or a String field given a number, throws
                        // there and is left unchanged.
                        o = jo.opt(name);
                    }
                } else if (TypeChecks.isArray(clazz) || TypeChecks.isCollection(clazz)) {
                    // optJSONArray returns null for a missing or non-array value, and decodeArray
                    // then returns null, so the field is left as it was.
                    o = decodeArray(jo.optJSONArray(name), clazz);
                } else if (Date.class.isAssignableFrom(clazz)) {
                    // A formatted date string, parsed by setFieldValue.
                    o = jo.opt(name);
                } else if (TypeChecks.isBean(clazz)) {
                    // A missing or non-object value gives a null JSONObject, which decodeObject
                    // turns into null.
                    JSONObject j = jo.optJSONObject(name);
                    o = decodeObject(j, clazz);
                } else {
                    // Reached for Map-typed fields, since isBean excludes maps; the catch below
                    // swallows it, so such fields keep their initial value.
                    throw new Exception("unknow type!");
                }
                setFieldValue(obj, field, o);
            } catch (Exception e) {
                if (JsonUtil.DEBUG)
                    e.printStackTrace();
            }
        }

        private static void setFieldValue(Object obj, Field field, Object value) {
            // Null and empty-string values are skipped, so a JSON "" never overwrites a String
            // field's default.
            if (obj == null || field == null || value == null
                    || "".equals(value)) {
                return;
            }
            try {
                Class<?> type = field.getType();
                // Needed so that private fields can be written.
                field.setAccessible(true);
                if (Date.class.isAssignableFrom(type)) {
                    // A new formatter is built on each call; text that does not match the pattern
                    // throws ParseException, which is caught below and leaves the field unchanged.
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    Date temp = sdf.parse(value.toString());
                    field.set(obj, temp);
                } else {
                    field.set(obj, value);
                }
            } catch (Exception e) {
                if (JsonUtil.DEBUG)
                    e.printStackTrace();
            }
        }

        /**
         * Values are stored as org.json returns them, nested objects, arrays and JSONObject.NULL
         * included; a JSONException stops the loop but keeps the entries already added.
         */
        private static void fillMap(Map<String, Object> map, JSONObject jo) {
            try {
                Iterator<String> keyIter = jo.keys();
                while (keyIter.hasNext()) {
                    String key = keyIter.next();
                    Object value = jo.get(key);
                    map.put(key, value);
                }
            } catch (JSONException e) {
                if (JsonUtil.DEBUG)
                    e.printStackTrace();
            }
        }

        /**
         * The array has the JSON array's length; the first element that fails to decode ends the
         * loop, leaving it and every later slot null.
         */
        private static <T> T[] newArray(JSONArray ja, Class<T> clazz) {
            if (TypeChecks.isNull(ja) || clazz == null)
                return null;
            int len = ja.length();
            @SuppressWarnings("unchecked")
            T[] array = (T[]) Array.newInstance(clazz, len);
            // Decided once for the component type: array or collection components are read as
            // nested JSON arrays, all others as JSON objects.
            boolean itemIsJSONArray = TypeChecks.isArray(clazz)
                    || TypeChecks.isCollection(clazz);
            for (int i = 0; i < len; i++) {
                try {
                    array[i] = decodeItem(ja, i, clazz, itemIsJSONArray);
                } catch (JSONException e) {
                    if (JsonUtil.DEBUG)
                        e.printStackTrace();
                    break;
                }
            }
            return array;
        }

        /**
         * The element type comes from the class's generic superclass, so only a subclass that
         * fixes it works, such as a class declared as extending ArrayList of a concrete bean type.
         * ArrayList itself has a superclass whose argument is a type variable, not a Class, and
         * List has no superclass, so both return null.
         */
        @SuppressWarnings("unchecked")
        private static <T> T decodeCollection(JSONArray ja, Class<T> clazz)
                throws JSONException {
            if (TypeChecks.isNull(ja) || !TypeChecks.isCollection(clazz))
                return null;
            // 元素类型取自集合类父类的泛型参数
            Class<?> componentClass = null;
            Type gType = clazz.getGenericSuperclass();
            if (gType instanceof ParameterizedType) {
                ParameterizedType ptype = (ParameterizedType) gType;
                Type[] targs = ptype.getActualTypeArguments();
                if (targs != null && targs.length > 0 && targs[0] instanceof Class) {
                    componentClass = (Class<?>) targs[0];
                }
            }
            if (componentClass == null)
                return null;
            else {
                // createInstance throws JSONException when the collection class cannot be
                // instantiated.
                Collection<Object> collection = (Collection<Object>) createInstance(clazz);
                boolean itemIsJSONArray = TypeChecks.isArray(componentClass)
                        || TypeChecks.isCollection(componentClass);
                try {
                    // A failing element ends the loop, and the collection is returned holding the
                    // elements decoded before it.
                    for (int i = 0; i < ja.length(); i++) {
                        collection.add(decodeItem(ja, i, componentClass,
                                itemIsJSONArray));
                    }
                } catch (JSONException e) {
                    if (JsonUtil.DEBUG)
                        e.printStackTrace();
                }
                return (T) collection;
            }
        }

        /**
         * Each item is read as a JSON array or a JSON object, so an array of plain strings or
         * numbers throws at its first element.
         */
        private static <T> T decodeItem(JSONArray ja, int index, Class<T> clazz,
                boolean isJSONArray) throws JSONException {
            Object o = null;
            if (isJSONArray) {
                JSONArray itemJa = ja.getJSONArray(index);
                o = decodeArray(itemJa, clazz);
            } else {
                JSONObject itemJo = ja.getJSONObject(index);
                o = decodeObject(itemJo, clazz);
            }
            @SuppressWarnings("unchecked")
            T t = (T) o;
            return t;
        }

        /**
         * The three supported interfaces map to HashMap, ArrayList and HashSet, and any other
         * interface throws. A concrete class needs an accessible no-argument constructor,
         * otherwise newInstance fails and is reported as JSONException.
         */
        private static <T> T createInstance(Class<T> clazz)
                throws JSONException {
            if (clazz == null) {
                return null;
            }
            Object result;
            if (clazz.isInterface()) {
                if (clazz.equals(Map.class)) {
                    result = new HashMap<Object, Object>();
                } else if (clazz.equals(List.class)) {
                    result = new ArrayList<Object>();
                } else if (clazz.equals(Set.class)) {
                    result = new HashSet<Object>();
                } else {
                    throw new JSONException("unknown interface: " + clazz);
                }
            } else {
                try {
                    result = clazz.newInstance();
                } catch (Exception e) {
                    throw new JSONException("unknown class type: " + clazz);
                }
            }
            @SuppressWarnings("unchecked")
            T t = (T) result;
            return t;
        }
    }

    /**
     * 把对象转换为JSON编码器
     */
    private static class JsonEncoder {
        /**
         * JSON对象的编码。
         * 
         * @param js JSONStringer
         * @param obj 需要json字符描述的对象
         */
        public static JSONStringer encodeValue(JSONStringer js, Object obj) {
            // Both a Java null and JSONObject.NULL are written as JSON null.
            if (TypeChecks.isNull(obj)) {
                writeNull(js);
            } else {
                Class<?> clazz = obj.getClass();
                // Scalars, and JSON objects and arrays (as a map decoded from JSON holds them), are
                // handed straight to JSONStringer.value, so chars go through that method unchanged.
                if (TypeChecks.isScalar(clazz) || obj instanceof JSONObject
                        || obj instanceof JSONArray) {
                    writeValue(js, obj);
                } else if (TypeChecks.isArray(clazz)) {
                    encodeArray(js, obj);
                } else if (TypeChecks.isCollection(clazz)) {
                    @SuppressWarnings("unchecked")
                    Collection<Object> c = (Collection<Object>) obj;
                    encodeCollection(js, c);
                } else if (TypeChecks.isMap(clazz)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) obj;
                    encodeMap(js, map);
                } else {
                    // Any other class, including a Date passed directly rather than held in a
                    // field, is written as an object built from its fields.
                    encodeBean(js, obj);
                }
            }
            return js;
        }

        private static void writeNull(JSONStringer js) {
            try {
                js.value(null);
            } catch (JSONException e) {
                if (JsonUtil.DEBUG)
                    e.printStackTrace();
            }
        }

        private static void writeValue(JSONStringer js, Object obj) {
            try {
                js.value(obj);
            } catch (JSONException e) {
                if (JsonUtil.DEBUG)
                    e.printStackTrace();
            }
        }

        private static JSONStringer encodeArray(JSONStringer js, Object array) {
            try {
                // Array.getLength and Array.get also work on primitive arrays, boxing each element
                // before it is encoded.
                js.array();
                for (int i = 0; i < Array.getLength(array); i++) {
                    Object o = Array.get(array, i);
                    encodeValue(js, o);
                }
                js.endArray();
            } catch (Exception e) {
                if (JsonUtil.DEBUG)
                    e.printStackTrace();
            }
            return js;
        }

        private static void encodeCollection(JSONStringer js, Collection<?> c) {
            try {
                js.array();
                for (Object o : c) {
                    encodeValue(js, o);
                }
                js.endArray();
            } catch (Exception e) {
                if (JsonUtil.DEBUG)
                    e.printStackTrace();
            }
        }

        private static void encodeMap(JSONStringer js, Map<?, ?> map) {
            try {
                // Entries are written in the map's own iteration order.
                js.object();
                // Keys must be Strings. Any other key type throws in the implicit key cast and the
                // remaining entries are not written.
                Map<String, Object> valueMap = (Map<String, Object>) map;
                Iterator<Map.Entry<String, Object>> it = valueMap.entrySet()
                        .iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Object> entry = it.next();
                    js.key(entry.getKey());
                    encodeValue(js, entry.getValue());
                }
                js.endObject();
            } catch (Exception e) {
                if (JsonUtil.DEBUG)
                    e.printStackTrace();
            }

        }

        private static void encodeBean(JSONStringer js, Object obj) {
            try {
                // The object is opened and closed here, and encodeFields writes its key-value
                // pairs in between.
                js.object();
                encodeFields(js, obj.getClass(), obj);
                js.endObject();
            } catch (Exception e) {
                if (JsonUtil.DEBUG)
                    e.printStackTrace();
            }
        }

        private static void encodeFields(JSONStringer js, Class<?> clazz,
                Object obj) {
            if (clazz == null)
                return;
            // Superclass fields are written first. Private fields are included because setAccessible
            // is used on each field; static fields (an enum's constants) and synthetic ones (an inner
            // class's outer instance) are left out, as they would lead back into the object.
            encodeFields(js, clazz.getSuperclass(), obj);
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                // Transient and final instance fields are still written; only static and synthetic
                // ones are skipped.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic())
                    continue;
                try {
                    field.setAccessible(true);
                    Object o = field.get(obj);
                    // Formatted with the same pattern the decoder parses; a null Date makes format
                    // throw before the key is written, so that field is left out of the output.
                    if (Date.class.isAssignableFrom(field.getType())) {
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        o = sdf.format((Date) o);
                    }
                    js.key(field.getName());
                    encodeValue(js, o);
                } catch (Exception e) {
                    // Any failure while reading a field skips only that field, and the rest of the
                    // object is still written.
                    continue;
                }
            }
            return;
        }
    }
}

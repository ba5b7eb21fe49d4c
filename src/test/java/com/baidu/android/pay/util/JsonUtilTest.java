/*
 * Checks JsonUtil's mapping between JSON and plain objects both ways: decoding dates, floats and
 * ints into a bean, refusing an untyped collection, and encoding an enum-bearing bean, a
 * non-static inner class and a map decoded from JSON.
 */
package com.baidu.android.pay.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The bean rules of JsonUtil, which reads every server answer, both ways. */
public class JsonUtilTest {

    /**
     * Gives Bean an enum field for the encode test.
     */
    public enum Level { LOW, HIGH }

    public static class Bean {
        public Date when;
        public float ratio;
        public Level level;
        public int n;
    }

    /** Not static: it holds this test as its outer instance, which holds it. */
    public class Inner {
        public int v = 7;
    }

    /**
     * An instance field, so toJson(inner) gets an object whose outer reference points back to this
     * test, which holds it; the encoded JSON must still carry v = 7.
     */
    public Inner inner = new Inner();

    @Test
    public void decodesDatesAndFloatsAndNoCollectionWithoutElementType() throws Exception {
        Bean b = JsonUtil.fromJson("{\"when\":\"2026-12-16 10:30:00\",\"ratio\":1.5,\"n\":3}", Bean.class);
        // The expected Date is parsed with the same pattern and Locale.CHINA in the default time
        // zone, so it equals the decoded value exactly.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse("2026-12-16 10:30:00"), b.when);
        assertEquals(1.5f, b.ratio, 0f);
        assertEquals(3, b.n);
        // A raw ArrayList gives no element type, so fromJson returns null rather than a list.
        assertNull(JsonUtil.fromJson("[{}]", ArrayList.class));
    }

    @Test
    public void encodesEnumFieldsInnerClassesAndMapsDecodedFromJson() throws Exception {
        Bean b = new Bean();
        b.level = Level.HIGH;
        b.n = 3;
        assertEquals(3, new JSONObject(JsonUtil.toJson(b)).getInt("n"));
        assertEquals(7, new JSONObject(JsonUtil.toJson(inner)).getInt("v"));

        Map<?, ?> m = JsonUtil.fromJson("{\"a\":null,\"b\":{\"c\":1}}", HashMap.class);
        JSONObject back = new JSONObject(JsonUtil.toJson(m));
        // A null value decoded into the map survives re-encoding as an explicit JSON null under
        // "a".
        assertTrue(back.has("a") && back.isNull("a"));
        assertEquals(1, back.getJSONObject("b").getInt("c"));
    }
}

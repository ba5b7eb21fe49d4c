/*
 * Collects purchase parameters in a key-sorted map and turns them into a URL query string that
 * ends with an MD5 signature. genSignedUrlParamString first checks the external order number and
 * the app key; buildSignValue then adds a default quantity and hashes fixed fields in a fixed
 * order followed by the key. isLegalSign verifies a returned result string by hashing it between
 * two copies of the key.
 */
package com.pelsanex.mpay.tools;

import android.text.TextUtils;

import com.pelsanex.mpay.ifmgr.SDKApi;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 购买请求类
 * 
 */
public class PayRequest {

	/**
	 * The external order number may be at most 50 characters; longer ones make
	 * genSignedUrlParamString return null.
	 */
	static final int EXORDER_MAX_LENGTH = 50;
	static final String EXORDERNO_ERRMSG = "exOrderNo can not longer than "
			+ EXORDER_MAX_LENGTH + "!";

	private static final String EQUALS = "=";
	private static final String TAG_APPID = "appid";
	private static final String TAG_EXORDERNO = "exorderno";
	private static final String TAG_SIGNVALUE = "signvalue";
	private static final String TAG_QUANTITY = "quantity";
	private static final String TAG_PRICE = "price";
	private static final String TAG_WARESID = "waresid";
	private static final String TAG_CPPRIVATEINFO = "cpprivateinfo";
	
	private static final String SEPORATOR = "&";
		
	/**
	 * 存入参数的容器<key,value>
	 */
	private Map<String, Object> mParamMap = new TreeMap<String, Object>();
	
	/**
	 *添加请求参数
	 */
	public void addParam(String key, Object value) {
		// Null keys are dropped without notice; null values are stored and later appear as the
		// text "null".
		if (key != null) {
			mParamMap.put(key, value);
		}
	}
	
	/**
	 * 计算MD5，返回小写十六进制串
	 */
	public static String MD5(String message) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		// Each char is cast to a byte, keeping only its low 8 bits, so characters above 255 do not
		// hash as their UTF-8 bytes.
		char[] charArray = message.toCharArray();
		byte[] byteArray = new byte[charArray.length];

		for (int i = 0; i < charArray.length; i++) {
			byteArray[i] = (byte) charArray[i];
		}
		byte[] md5Bytes = md5.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// Masking gives 0 to 255 and values below 16 get a leading zero, e.g. byte 0x0A
			// becomes "0a", so the result is always 32 hex characters.
			int val = ((int) md5Bytes[i]) & 0xff;
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}

	/**
	 * 判断返回参数中的签名是否合法
	 */
	public static boolean isLegalSign(String signValue, String resultInfo,
			String appKey) {

		if (TextUtils.isEmpty(appKey)) {
			SDKApi.e2cp("应用秘钥为空，请检查!!", "");
			return false;
		}

		if (TextUtils.isEmpty(signValue)) {
			SDKApi.e2cp("签名值为空，请检查!!", "");
			return false;
		}

		// The key wraps the result on both sides and the comparison ignores case, so an upper-case
		// signature also matches.
		String md5In = MD5(appKey + resultInfo + appKey);

		return md5In.equalsIgnoreCase(signValue);

	}

	/**
	 * 构建签名值
	 */
	private String buildSignValue(Map<String, Object> params, String appKey) {
		StringBuilder sb = new StringBuilder();
		// Concatenating with "" turns a missing value into "null", which is then mapped back to an
		// empty string.
		String cpPrivateInfo = "" + params.get(TAG_CPPRIVATEINFO);
		if (TextUtils.isEmpty(cpPrivateInfo)
				|| cpPrivateInfo.equalsIgnoreCase("null")) {
			cpPrivateInfo = "";
		}
		if (params.get(TAG_QUANTITY) == null) {
			// The default quantity 1 is written into the map itself, so it also appears in the
			// query string.
			params.put(TAG_QUANTITY, 1);
		}
		// Example: waresid 1, no private info, exorderno A1, price 10, quantity defaulted to 1,
		// appid 3 gives "1A11013", which is trimmed and has the key appended before hashing.
		sb.append(params.get(TAG_WARESID)).append(cpPrivateInfo)
				.append(params.get(TAG_EXORDERNO))
				.append(params.get(TAG_PRICE))
				.append(params.get(TAG_QUANTITY))
				.append(params.get(TAG_APPID));
		String unSignValue = sb.toString();
		SDKApi.e2cp("unsignValue: " + unSignValue, "");
		return MD5(unSignValue.trim() + appKey);
	}

	/**
	 * 生成URL上要携带的参数串: appid=3&exorderno=10&price=10&signvalue=...
	 * 签名值算法：signvalue = MD5("waresid" + "cpprivateinfo" + "exorderno" +
	 * "price" + "quantity" + "appid" + appKey)
	 */
	public String genSignedUrlParamString(String appKey) {
		StringBuilder sb = new StringBuilder();
		String exorderno = (String) mParamMap.get(TAG_EXORDERNO);
		
		if (TextUtils.isEmpty(exorderno)) {
			SDKApi.e2cp("外部订单号不能为空", "");
			return null;
		}

		if (exorderno.length() > EXORDER_MAX_LENGTH) {
			SDKApi.e2cp("外部订单号长度不能超过50位", "");
			return null;
		}

		// Every failed check logs and returns null rather than throwing.
		if(exorderno.contains(EQUALS)||exorderno.contains(SEPORATOR))
		{
			SDKApi.e2cp("外部订单号不能包含=和&", "");
			return null;
		}
		
		if (TextUtils.isEmpty(appKey)) {
			SDKApi.e2cp("商品私钥为空，请检查!!", "");
			return null;
		}

		// Must run before the keys are read, because it may insert the quantity entry.
		String signValue = buildSignValue(mParamMap, appKey);
		
		Set<String> mapKeys = mParamMap.keySet();
		
		// The TreeMap yields keys alphabetically; values are URL-encoded with the platform default
		// charset and each pair ends with "&".
		for (String mapKey : mapKeys) {
			sb.append(mapKey).append(EQUALS)
			.append(URLEncoder.encode("" + mParamMap.get(mapKey)))
			.append(SEPORATOR);
		}
		// The signature is appended last without encoding and is not part of the sorted map, e.g.
		// "appid=3&exorderno=A1&...&signvalue=<md5>".
		sb.append(TAG_SIGNVALUE).append(EQUALS).append(signValue);

		return sb.toString();
	}
}

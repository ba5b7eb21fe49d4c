/*
 * Builds RequestInfo descriptors for the wallet's server endpoints and hands them back to the
 * caller. Each static builder fills a list of name/value parameters, picks an endpoint on a fixed
 * host, and chains RequestInfo setters for HTTP method, compression, caching and auth level.
 * Several builders read shared state at call time: the SafePay singleton (encrypt, getpw,
 * getSafeStr), the Account token for a Context, and MyApplication's app id, key, timestamp and
 * sign fields, so those must be set up before the builders run. The class keeps no state of its
 * own.
 */
package com.baidu.android.pay.api;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.pay.SafePay;
import com.baidu.android.pay.cache.RequestInfo;
import com.baidu.android.pay.cache.ResMethod;
import com.baidu.android.pay.cache.ResType;
import com.baidu.android.pay.util.Account;
import com.pelsanex.mpay.tools.PayRequest;
import com.pelsanex.plat.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * @fun all API request of pelsanex wallet
 */
public final class ApiRequest {

    /**
     * The private constructor keeps the class static-only; nothing in it creates an instance.
     */
    private ApiRequest() {
    }

    /**
     * @fun use the url as the image file name to get the image file
     * @param url image remote url
     */
    public static RequestInfo getImageRequest(String url) {
        String imgUrl = url;
        // There is no null check, so a null url throws NullPointerException at startsWith;
        // absolute http and https URLs are used exactly as given.
        if (!imgUrl.startsWith("http://") && !imgUrl.startsWith("https://")) {
            imgUrl = "" + url;
        }
        // Images use GET with cache on, no compression and auth level 0, while every api builder
        // below uses auth level 2 except the login-style calls at the end.
        return new RequestInfo(ResType.image, imgUrl).setMethod(ResMethod.get)
                .setCompress(false).setUseCache(true).setAuthLevel(0);
    }

    /**
     * The params string is appended as is after the '?', with no encoding here; for example
     * "a=1&b=2" yields ".../android_direct/0?a=1&b=2".
     */
    public static RequestInfo getDirectPayRequest(String params) {
        return new RequestInfo(ResType.api, "https://www.pelsanex.com"
                + "/api/0/pay/0/android_direct/0?" + params)
                .setMethod(ResMethod.get).setCompress(true).setAuthLevel(2);
    }

    public static RequestInfo getCashdeskRequest(String spNo, int payType,
            String sign) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sp_no", spNo));
        // The int is turned into text by concatenation, so payType 3 is sent as "3".
        params.add(new BasicNameValuePair("pay_type", "" + payType));
        // The sign argument is sent under the parameter name "version".
        params.add(new BasicNameValuePair("version", sign));

        return new RequestInfo(ResType.api, "https://www.pelsanex.com"
                + "/android/0/cashdesk/0").setParams(params)
                .setMethod(ResMethod.get).setCompress(true).setAuthLevel(2);
    }

    public static RequestInfo getSendSmsRequest(Context ctx, String phoneNum,
            String cardCode, String cardType, boolean bindFlag, String name,
            String id, String orderNo, String spNo, String total) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        // TextUtils.isEmpty treats null and "" alike, so either one sends an empty phone_number
        // and never reaches encrypt; card_no and identity_code below follow the same rule.
        if(TextUtils.isEmpty(phoneNum)){
        	params.add(new BasicNameValuePair("phone_number", ""));
        }else{
        	params.add(new BasicNameValuePair("phone_number", SafePay.getInstance().encrypt(
        			phoneNum)));
        }
        if(TextUtils.isEmpty(cardCode)){
        	params.add(new BasicNameValuePair("card_no", ""));
        }else{
        	params.add(new BasicNameValuePair("card_no", SafePay.getInstance().encrypt(
        			cardCode)));
        }
        if(TextUtils.isEmpty(id)){
        	params.add(new BasicNameValuePair("identity_code", ""));
        }else{
        	params.add(new BasicNameValuePair("identity_code", SafePay.getInstance()
        			.encrypt(id)));
        }
        
        // The key from getpw is sent alongside the encrypted fields and is read at build time,
        // after the three encrypt calls above.
        params.add(new BasicNameValuePair("key", SafePay
                .getInstance().getpw()));

        params.add(new BasicNameValuePair("true_name", name));
        // identity_type is always "1", whatever the id holds.
        params.add(new BasicNameValuePair("identity_type", "1"));
        if(TextUtils.isEmpty(id)){
        	
        }
        params.add(new BasicNameValuePair("card_type", cardType));
        // The boolean becomes "1" for true and "0" for false.
        params.add(new BasicNameValuePair("bind_flag", String
                .valueOf(bindFlag ? 1 : 0)));
        // The Context is used only here, to look up the Account whose token goes with the request.
        params.add(new BasicNameValuePair("token", Account.getInstance(ctx)
                .getBfbToken()));
        params.add(new BasicNameValuePair("order_no", orderNo));
        params.add(new BasicNameValuePair("sp_no", spNo));
        params.add(new BasicNameValuePair("total_amount", total));
        return new RequestInfo(ResType.api, "https://www.pelsanex.com"
                + "/easypay/0/android_sendsms/0").setMethod(ResMethod.get)
                .setParams(params).setCompress(true).setAuthLevel(2);
    }

    /**
     * This name differs from getCashdeskRequest only in letter case. It posts the caller's list
     * unchanged to a different path and never calls setCompress, so compression stays at the
     * RequestInfo default.
     */
    public static RequestInfo getCashDeskRequest(List<NameValuePair> params) {
        return new RequestInfo(ResType.api, "https://www.pelsanex.com"
                + "/_u/cashdesk/android_pay").setMethod(ResMethod.post)
                .setParams(params).setAuthLevel(2);
    }

    /**
     * orderNo becomes the whole query string after the '?', so the caller must pass it already in
     * name=value form if the server expects that; params travel in the parameter list.
     */
    public static RequestInfo doPay(List<NameValuePair> params, String orderNo) {
        return new RequestInfo(ResType.api, "https://www.pelsanex.com"
                + "/android/0/pay/0?" + orderNo).setMethod(ResMethod.post)
                .setParams(params).setMethod(ResMethod.get).setAuthLevel(2)
                .setCompress(false);
    }

    public static RequestInfo getPayResultRequest(String name,
            String order_no, String bank_no) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // sign = md5(order_no=...&name=...&bank_no=...&key=...)
        params.add(new BasicNameValuePair("name", name));
        // The list order here (name, order_no, bank_no) differs from the order in the signed
        // string. Only the string order affects the digest, so renaming or reordering fields means
        // changing the string too.
        params.add(new BasicNameValuePair("order_no", order_no));
        params.add(new BasicNameValuePair("bank_no", bank_no));
        // Plain string concatenation turns a null argument into the text "null" inside the signed
        // string, while the parameter itself carries the null.
        params.add(new BasicNameValuePair("sign", PayRequest.MD5("order_no="
                + order_no + "&name=" + name + "&bank_no=" + bank_no
                + "&key=" + "SIGN_KEY_PLACEHOLDER")));

        return new RequestInfo(ResType.api, "https://www.pelsanex.com/mc"
                + "/0/android_interface/0").setMethod(ResMethod.get)
                .setParams(params).setAuthLevel(2).setCompress(false);
    }

    /**
     * This overload looks up the pay result by token alone, on a different path from the
     * three-field lookup above, and asks for compression.
     */
    public static RequestInfo getPayResultRequest(String token) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", token));

        return new RequestInfo(ResType.api, "https://www.pelsanex.com"
                + "/phone_card/0/loading_pay_info_android")
                .setMethod(ResMethod.get).setParams(params).setAuthLevel(2)
                .setCompress(true);
    }

    /**
     * Queries the repair status of the wallet.
     * 
     * @param loginName the login name
     */
    public static RequestInfo getIsRepairResultRequest(String loginName) {
        // The login name goes unencrypted in a POST body, with no key parameter.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("login_name", loginName));

        return new RequestInfo(ResType.api, "https://www.pelsanex.com"
                + "/_u/easypay/query_repair_android").setMethod(ResMethod.post)
                .setParams(params).setAuthLevel(2);
    }

    /**
     * The query is fixed in the URL and the request is flagged for caching. It uses http rather
     * than https, as the debit list below does.
     */
    public static RequestInfo getBankInfoListRequest() {
        return new RequestInfo(
                ResType.api,
                "http://www.pelsanex.com"
                        + "/android/0/bank/0?query_name=query_bank_list&source_flag=3")
                .setMethod(ResMethod.get).setAuthLevel(2).setUseCache(true)
                .setCompress(true);
    }

    public static RequestInfo unbindingCardRequest(String bank_no) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The card number argument is sent under the name account_no; cache and compression are
        // both set off here.
        params.add(new BasicNameValuePair("account_no", bank_no));
        return new RequestInfo(ResType.api, "https://www.pelsanex.com" + "/_u/android/easypay/cancelbind")
                .setMethod(ResMethod.post).setParams(params).setAuthLevel(2)
                .setUseCache(false).setCompress(false);

    }

    public static RequestInfo getBankInfoRequest(String bankCard) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("card_no", bankCard));
        // new_version is always "1"; callers cannot change it.
        params.add(new BasicNameValuePair("new_version", "1"));
        return new RequestInfo(ResType.api, "https://www.pelsanex.com" + "/android/0/bankCode/0")
                .setMethod(ResMethod.get).setParams(params).setAuthLevel(2);
    }

	public static RequestInfo getDebitListRequest() {
		// The list stays empty because every query field is already in the URL.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		return new RequestInfo(ResType.api, "http://www.pelsanex.com" + "/android/0/debitbank/0?query_name=query_bank_list&source_flag=3")
				.setMethod(ResMethod.get).setParams(params).setAuthLevel(2);
	}

    public static RequestInfo getUpgradeRequest(String vCode) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("app_version", vCode));
        // source_flag "3" is the same value hard-coded in the bank list URLs.
        params.add(new BasicNameValuePair("source_flag", "3"));
        return new RequestInfo(ResType.api, "https://www.pelsanex.com"
                + "/android/0/update/0?app_no=pelsanex").setMethod(ResMethod.get)
                .setParams(params).setAuthLevel(2);
    }

    public static RequestInfo rePair(String loginName, String trueName,
            String payPwd, String who, String type, String answer, String token) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("login_name", loginName));
        params.add(new BasicNameValuePair("true_name", trueName));
        
        // The value fetched here becomes confirm_pay_pwd, while pay_pwd below comes from a second
        // getSafeStr(1) call made after getpw.
        String spp=SafePay.getInstance().getSafeStr(1);
        
        params.add(new BasicNameValuePair("key", SafePay
                .getInstance().getpw()));
        params.add(new BasicNameValuePair("pay_pwd", SafePay.getInstance()
                .getSafeStr(1)));
        params.add(new BasicNameValuePair("confirm_pay_pwd", spp));
        params.add(new BasicNameValuePair("who", who));
        params.add(new BasicNameValuePair("type", type));
        params.add(new BasicNameValuePair("answer", answer));
        params.add(new BasicNameValuePair("token", token));

        // The same list is passed to setParams twice; the request posts to the repair path with
        // auth level 2.
        return new RequestInfo(ResType.api, "https://www.pelsanex.com"
                + "/_u/easypay/repair_android").setMethod(ResMethod.post)
                .setParams(params).setParams(params).setAuthLevel(2);
    }

    public static RequestInfo getUserInfo(String bduss) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Only the bduss value is encrypted; the four MyApplication fields below are sent as they
        // are at call time.
        params.add(new BasicNameValuePair("bduss", SafePay.getInstance()
                .encrypt(bduss)));
        params.add(new BasicNameValuePair("key", SafePay
                .getInstance().getpw()));
        params.add(new BasicNameValuePair("appdi_ab",MyApplication.getInstance().mAppID));
        params.add(new BasicNameValuePair("appdi_dk",MyApplication.getInstance().mDKappid));
        params.add(new BasicNameValuePair("timestamp",MyApplication.getInstance().mTimestamp));
        params.add(new BasicNameValuePair("sign_ab",MyApplication.getInstance().mSign));
        // Login-style calls use auth level 0 and have caching off, since they run before a wallet
        // session exists.
        return new RequestInfo(ResType.api, "https://www.pelsanex.com" + "/android/0/login_bd/0")
                .setMethod(ResMethod.get).setParams(params).setCompress(false)
                .setUseCache(false).setAuthLevel(0);
    }
    
    
    /*多酷登录请求*/
    public static RequestInfo dkLogin(String account,String password) {
        // Sends the app credentials from MyApplication, the account in clear and the password
        // through encrypt, followed by the key from getpw.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("appdi_ab",MyApplication.getInstance().mAppID));
        params.add(new BasicNameValuePair("appdi_dk",MyApplication.getInstance().mDKappid));
        params.add(new BasicNameValuePair("appkey_dk",MyApplication.getInstance().mDKappkey));
        params.add(new BasicNameValuePair("sign_ab",MyApplication.getInstance().mSign));
        params.add(new BasicNameValuePair("timestamp",MyApplication.getInstance().mTimestamp));
        params.add(new BasicNameValuePair("account", account));
        params.add(new BasicNameValuePair("password", 
        		SafePay.getInstance().encrypt(password)));
        params.add(new BasicNameValuePair("key", SafePay
                .getInstance().getpw()));
        // This shares the login_dk path with checkdkSession. The two differ only in sending
        // account and password versus a duoku_token, so the server tells them apart by those
        // parameters.
        return new RequestInfo(ResType.api, "https://www.pelsanex.com" + "/android/0/login_dk/0")
                .setMethod(ResMethod.get).setParams(params).setCompress(false)
                .setUseCache(false).setAuthLevel(0);
    }
    
    /*多酷session检测*/
    public static RequestInfo checkdkSession(String token) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("appdi_ab",MyApplication.getInstance().mAppID));
        params.add(new BasicNameValuePair("appdi_dk",MyApplication.getInstance().mDKappid));
        params.add(new BasicNameValuePair("appkey_dk",MyApplication.getInstance().mDKappkey));
        params.add(new BasicNameValuePair("sign_ab",MyApplication.getInstance().mSign));
        params.add(new BasicNameValuePair("timestamp",MyApplication.getInstance().mTimestamp));
        // The token is encrypted like the password in dkLogin and is paired with the same key
        // parameter.
        params.add(new BasicNameValuePair("duoku_token", 
        		SafePay.getInstance().encrypt(token)));
        params.add(new BasicNameValuePair("key", SafePay
                .getInstance().getpw()));
        return new RequestInfo(ResType.api, "https://www.pelsanex.com" + "/android/0/login_dk/0")
                .setMethod(ResMethod.get).setParams(params).setCompress(false)
                .setUseCache(false).setAuthLevel(0);
    }    

    /*多酷找回密码*/
    public static RequestInfo findPassword(String account) {
        // Password recovery sends just the dk app id, the dk app key and the account name, with no
        // encryption and no key.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("appdi_dk",MyApplication.getInstance().mDKappid));
        params.add(new BasicNameValuePair("appkey_dk",MyApplication.getInstance().mDKappkey));
        params.add(new BasicNameValuePair("uname_dk", account));
        return new RequestInfo(ResType.api, "https://www.pelsanex.com" + "/android/0/login_dk_findpass/0")
                .setMethod(ResMethod.get).setParams(params).setCompress(false)
                .setUseCache(false).setAuthLevel(0);
    }  

}

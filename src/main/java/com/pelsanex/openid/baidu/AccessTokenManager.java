/*
 * Keeps a login token as an encrypted JSON record, either on the SD card or in the app cache
 * depending on whether a card is present. storeToken writes the record together with the device's
 * IMEI and IMSI. getTokenInfo reads it offline and checks the device and the expiry. checkToken
 * reads it and hands it to TokenCheckTask, which shows a loading dialog, verifies the token with
 * the server in the background and reports to a CheckListener on the main thread. Any mismatch,
 * parse failure or rejection deletes the record through clearToken.
 */
package com.pelsanex.openid.baidu;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.android.pay.SafePay;
import com.baidu.android.pay.model.AccessTokenResponse;
import com.baidu.android.pay.util.JsonUtil;
import com.baidu.android.pay.util.LogUtil;
import com.baidu.android.pay.util.NetworkUtil;
import com.pelsanex.openid.AccountManager;
import com.pelsanex.pay.mobile.iapppaysecservice.ui.LoginLoadingDialog;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.DesProxy;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.DeviceInfo;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.PreferenceHelper;
import com.pelsanex.pay.mobile.message.respones.ParseJsonException;
import com.pelsanex.plat.MyApplication;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * token管理类
 */
public class AccessTokenManager {
    /**
     * Keys of the stored JSON record: expire_secends holds seconds while create_time holds epoch
     * milliseconds, so expiry math multiplies by 1000.
     */
    private static final String UID_KEY = "uid";
    private static final String OS_UID_KEY = "os_uid";
    private static final String UNAME_KEY = "uname";
    private static final String TOKEN_KEY = "token";
    private static final String CREATE_TIME_KEY = "create_time";
    private static final String EXPIRE_SECONDS_KEY = "expire_secends";
    private static final String SESSION_SECRET_KEY = "session_secret";
    private static final String SESSION_KEY_KEY = "session_key";
    /**
     * Symmetric key passed to Util.encrypt and Util.decrypt; reading a record only works with the
     * same key it was written with.
     */
    private static final String ENCRYPT_KEY = "abcdefghijklmnopqrstuvwxyz";
    private static final String IMEI_KEY = "imei";
    private static final String IMSI_KEY = "imsi";

    /**
     * Encrypts the device MAC address with DesProxy and falls back to the key constant when the
     * result is empty.
     */
    private String getDeviceKey(Context mContext){

    	String strMac = DesProxy.encrypt(DeviceInfo.getMacAddress(mContext),"abcdefghijklmnopqrstuvwxyz");
    	if(TextUtils.isEmpty(strMac)){
    		strMac = "abcdefghijklmnopqrstuvwxyz";
    	}
    	return strMac;

    }
    /**
     * 获取token信息
     * @param context context
     * @return token信息对象
     */
    public TokenInfo getTokenInfo(Context context) {
    	// Each failure path below ends with info still null, so callers see null for a missing,
    	// foreign, expired or unreadable record.
    	TokenInfo info = null;
		String tokenFileData = "";
		// Reads, writes and clears all pick the location the same way, so a record is only found
		// while the card state matches the one it was written under.
		boolean isHasSDCard = Util.hasSDcard();
		if( isHasSDCard ){
			tokenFileData = Util.readFileFromSDCard("token");
		}else{
			tokenFileData = Util.readAccountFromCache(context);
		}
		if(TextUtils.isEmpty(tokenFileData)) {
			 LogUtil.errord("initToken 从文件获取的值是空");
		}else{
			 LogUtil.errord("initToken 从文件获取的值是不为空");
			try{
				tokenFileData = Util.decrypt(ENCRYPT_KEY, tokenFileData);
				JSONObject jsonObject = new JSONObject(tokenFileData);

				// A missing imei or imsi entry skips its check; a present one that differs from
				// the current device wipes the record.
				if(!jsonObject.isNull(IMEI_KEY)){
					String tokenIMEI = jsonObject.getString(IMEI_KEY);
					if(!tokenIMEI.equalsIgnoreCase(DeviceInfo.getImei(context))){
						 LogUtil.errord("initToken imei发生变化，清除token数据:");
						clearToken(context);
						return null;
					}
				}

				if(!jsonObject.isNull(IMSI_KEY)){
					String tokenIMSI = jsonObject.getString(IMSI_KEY);
					if(!tokenIMSI.equalsIgnoreCase(DeviceInfo.getImsi(context))){
						 LogUtil.errord("initToken imsi发生变化，清除token数据:");
						clearToken(context);
						return null;
					}
				}

				long expireSeconds = jsonObject.getLong(EXPIRE_SECONDS_KEY);
				long createTime = jsonObject.getLong(CREATE_TIME_KEY);
				long currentTime = System.currentTimeMillis();

				// Expired when created + expires_in * 1000 is before now, for example created
				// 1,000,000 ms with 3600 s gives 4,600,000, so at 5,000,000 it is cleared; a sum
				// of exactly 0 is treated as never expiring.
				if (createTime + expireSeconds * 1000 != 0L && createTime + expireSeconds * 1000 < currentTime ){
					 LogUtil.errord("token时间失效");
					// Falls through to the shared cleanup below, which logs and clears again
					// before returning null.
					clearToken(context);
				}else{
					info = new TokenInfo();
					info.accessToken = jsonObject.getString(TOKEN_KEY);
					info.uname = jsonObject.getString(UNAME_KEY);
					info.uid = jsonObject.getLong(UID_KEY);
					return info;
				}
			}catch(JSONException e){
				e.printStackTrace();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			 LogUtil.errord("token被篡改,删除token");
			clearToken(context);
		}

		return info;
	}

	/**
	 * Always calls listener.onComplete exactly once: synchronously on the early exits, or later
	 * from TokenCheckTask.
	 */
	public void checkToken(Context context,CheckListener listener) {
		PreferenceHelper sp = new PreferenceHelper(context,"login_flag_file");
		// -1 means the login flag was never written, so there is nothing to verify.
		int nLoginType = sp.getInt("is_baidu_login", -1);

		if( nLoginType == -1 ){
			listener.onComplete(false, null);
			return ;
		}

		if (!NetworkUtil.isNetworkAvailable(context)){
			listener.onComplete(false, null);
			return ;
		}

		boolean isHasSDCard = Util.hasSDcard();

		String tokenFileData = "";

		if (isHasSDCard)
		{
			tokenFileData = Util.readFileFromSDCard("token");
		}
		else
		{
				tokenFileData = Util.readAccountFromCache(context);
		}

		if(TextUtils.isEmpty(tokenFileData)){
			 LogUtil.errord("initToken 从文件获取的值是:空");
			listener.onComplete(false, null);
		}else{

			 LogUtil.errord("initToken 从文件获取的值是不空");
			try{

				tokenFileData = Util.decrypt(ENCRYPT_KEY, tokenFileData);
				JSONObject jsonObject = new JSONObject(tokenFileData);
				// Only the access token goes into Param; the full JSON is passed to the task for
				// the device checks and the request fields.
				AccountManager.Param param = new AccountManager.Param(context, null,jsonObject.getString(TOKEN_KEY),"","",null);
				new TokenCheckTask(listener,param,jsonObject).execute();

		    }catch(JSONException e){
				clearToken(context);
				listener.onComplete(false, null);
			}catch(Exception ex){
				clearToken(context);
				listener.onComplete(false, null);
			}
		}
	}

	/**
	 * Flow: onPreExecute optionally shows the dialog, verifyToken runs off the main thread,
	 * handleResult runs on it with the bundle or null.
	 */
	class TokenCheckTask extends AsyncTask<Integer, Integer, Bundle>{

				private AccountManager.Param param;
	        	private CheckListener listener;
	        	private JSONObject tokenJson;
	        	private LoginLoadingDialog loadingDialog;
	        	/**
	        	 * Set only when the dialog is shown; otherwise it stays 0, which makes the later
	        	 * delay computation yield 0.
	        	 */
	        	private long startTime ;

	        	public TokenCheckTask(CheckListener listener,AccountManager.Param param,JSONObject tokenJson){
	        		this.param = param;
	        		this.listener =listener;
	        		this.tokenJson = tokenJson;
	        	}


				@Override
				protected void onPreExecute() {

					// The dialog needs a non-empty uname, so records without one verify with no
					// dialog.
					if(!tokenJson.isNull(UNAME_KEY)){

						try {
							String uname =   tokenJson.getString(UNAME_KEY);
							if(!TextUtils.isEmpty(uname))
							{

								loadingDialog = new LoginLoadingDialog(param._context,uname,MyApplication.getInstance().mIAccountCallback);
								startTime = System.currentTimeMillis();
								loadingDialog.show();
							}


						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					super.onPreExecute();
				}


	        	@Override
				protected Bundle doInBackground(Integer... params) {
					return verifyToken(params);
				}

	        	@Override
				protected void onPostExecute(Bundle bundle) {
					handleResult(bundle);
				}

				/**
				 * Returns null for a device mismatch, a network or parse error, or a reply whose
				 * msg is not OK; only a successful reply produces a bundle.
				 */
				protected Bundle verifyToken(Integer... params){
					Bundle bundle = null;
					try {
						// Repeats the device checks of getTokenInfo, here clearing the record from
						// the background thread.
						if(!tokenJson.isNull(IMEI_KEY)){

							String tokenIMEI = tokenJson.getString(IMEI_KEY);
							if(!tokenIMEI.equalsIgnoreCase(DeviceInfo.getImei(param._context))){
								 LogUtil.errord("initToken imei发生变化，清除token数据:");
								clearToken(param._context);
								return null;
							}
						}

						if(!tokenJson.isNull(IMSI_KEY)){

							String tokenIMSI = tokenJson.getString(IMSI_KEY);
							if(!tokenIMSI.equalsIgnoreCase(DeviceInfo.getImsi(param._context))){
								 LogUtil.errord("initToken imsi发生变化，清除token数据:");
								clearToken(param._context);
								return null;
							}
						}

						StringBuffer sb = new StringBuffer("https://www.pay.example/android/0/login_bd/0");

						sb.append("?");

						// The access token is encrypted by SafePay and then URL-encoded; uname and
						// key are URL-encoded, while the app ids, timestamp and sign are appended
						// as they are.
						sb.append("access_token")
								.append("=")
								.append(URLEncoder.encode(SafePay.getInstance().encrypt(param._accessToken)));

						sb.append("&");
						sb.append("appdi_ab")
								.append("=")
								.append(MyApplication.getInstance().mAppID);
						sb.append("&");
						sb.append("appdi_dk")
								.append("=")
								.append(MyApplication.getInstance().mDKappid);
						sb.append("&");
						sb.append("timestamp")
								.append("=")
								.append(MyApplication.getInstance().mTimestamp);
						sb.append("&");
						sb.append("udi")
								.append("=")
								.append(tokenJson.get(UID_KEY));
						sb.append("&");
						sb.append("uname")
								.append("=")
								.append(URLEncoder.encode(tokenJson.getString(UNAME_KEY)));
						sb.append("&");
						sb.append("sign_ab")
								.append("=")
								.append(MyApplication.getInstance().mSign);
						sb.append("&");

						sb.append("key")
								.append("=")
								.append(URLEncoder.encode(SafePay.getInstance().getpw()));

						String url = sb.toString();
						//启动web access
						Baidu client = new Baidu(param._context);
						// The request is synchronous, which is why it must stay inside
						// doInBackground.
						String response = client.request(param._context, url, "GET");

						if( response != null ){
							if( response == null || "".equals(response) ){
								throw new ParseJsonException("response is null.");
							}
							AccessTokenResponse res = null;
							try {
								res = JsonUtil.fromJson(response,
										AccessTokenResponse.class);
							} catch (JSONException e) {
								LogUtil.errord("检验token数据解析失败");
							}

							// The bundle keys match the ones callers read: the server's user id
							// goes under uid and the second id under os_uid.
							if( res != null && "OK".equals(res.msg) ){
								bundle = new Bundle();
								bundle.putString("access_token",param._accessToken);
								bundle.putString("uid",res.content.udi_bd);
								bundle.putString("uname",res.content.uname);
								bundle.putString("activetoken",res.content.activetoken);
								bundle.putString("os_uid",res.content.udi_dk);
								// The application-wide id is only overwritten when the server
								// returned a non-empty value.
								if(!TextUtils.isEmpty(res.content.udi_dk)){
									MyApplication.getInstance().mDKuid = res.content.udi_dk;
								}
								bundle.putString("check","ok");
							}
						}
					} catch (Exception ex) {
						LogUtil.errord("检验token有效性失败" +ex.getMessage());
					}
					return bundle;
				}

				/**
				 * Success is delayed so the dialog stays visible at least 3000 ms, for example
				 * 1200 ms elapsed gives an 1800 ms delay, and anything over 3000 gives 0.
				 */
				protected  void handleResult(Bundle bundle)
				{
						super.onPostExecute(bundle);
						if(bundle != null && !bundle.isEmpty()){

							Handler handler = new Handler(Looper.getMainLooper());

							handler.postDelayed(new Runnable(){

								@Override
								public void run() {
									// 没有等待框(用户名为空)时也要回调
									if(loadingDialog == null || loadingDialog.isShowing()
											&& !LoginLoadingDialog.mSwitch
											)
									{
										if(loadingDialog != null)
											loadingDialog.cancel();
										listener.onComplete(true,bundle);
									}
								}

							},
							System.currentTimeMillis() - startTime > 3000L?0L:3000L-(System.currentTimeMillis() - startTime)
							);
						}else{
							// A failed verification removes the stored record, so the next
							// checkToken reports false without a network call.
							clearToken(param._context);
							if(loadingDialog != null && loadingDialog.isShowing())
								loadingDialog.cancel();
							listener.onComplete(false, null);

						}
				}

	  }

		/**
		 * Deletes the record from whichever location the current card state selects.
		 */
		protected void clearToken(Context context){

			boolean isHasSDCard = Util.hasSDcard();
			if (isHasSDCard) {
				Util.cleanAccountFromSDCard();
			} else {
				Util.cleanAccountFromCache(context);
			}

		}

	/**
	 * 保存token信息
	 */
	public void storeToken(Bundle valueBundle,String uname,long uid,String os_uid, Context context) {

		// A null or empty bundle writes nothing and leaves any existing record in place.
		if (valueBundle != null && !valueBundle.isEmpty()) {
			String accessToken = valueBundle.getString("access_token");
			String session_secret = valueBundle.getString("session_secret");
			String session_key = valueBundle.getString("session_key");
			// A missing or non-numeric expires_in throws NumberFormatException out of this method
			// before anything is written.
			long expiresIn = Long.parseLong(valueBundle.getString("expires_in"));

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put(TOKEN_KEY, accessToken);
				jsonObject.put(EXPIRE_SECONDS_KEY, expiresIn);
				// The creation time is taken now, so expiry counts from when the record is stored.
				jsonObject.put(CREATE_TIME_KEY, System.currentTimeMillis());
				jsonObject.put(UNAME_KEY,uname);
				jsonObject.put(UID_KEY, uid);
				// Device identifiers are saved so later reads can reject a record copied to
				// another device or SIM.
				jsonObject.put(IMSI_KEY, DeviceInfo.getImsi(context));
			    jsonObject.put(IMEI_KEY, DeviceInfo.getImei(context));

			    // Optional entries are left out when empty, which the readers handle through
			    // isNull.
			    if( !TextUtils.isEmpty(session_secret)){
			    	jsonObject.put(SESSION_SECRET_KEY, session_secret);
			    }

			    if( !TextUtils.isEmpty(os_uid)){
					jsonObject.put(OS_UID_KEY, os_uid);
			    }

			    if( !TextUtils.isEmpty(session_key) ){
			    	jsonObject.put(SESSION_KEY_KEY, session_key);
			    }

			} catch (JSONException e) {
				e.printStackTrace();
			}

			boolean isHasSDCard = Util.hasSDcard();

			try {

				// Encryption or write failures are only printed; the caller gets no signal that
				// nothing was stored.
				String tokenData = Util.encrypt(ENCRYPT_KEY, jsonObject
						.toString());

				if (isHasSDCard) {
					Util.writeFileFromSDCard(tokenData, "token");
				} else {

						Util.writeFileFromCache(tokenData, "token",context);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Removes the stored record in the same way as clearToken, but can be called from outside.
	 */
	public void clean(Context context){

	    if (Util.hasSDcard())
		{
			Util.cleanAccountFromSDCard();
		}
		else
		{

				Util.cleanAccountFromCache(context);

		}

	}

	/**
	 * 检查token结果接口
	 */
	public interface CheckListener
	{
		/**
		 * isValid is true only together with a non-null bundle from a successful server check;
		 * every false call passes null.
		 */
		public void onComplete(boolean isValid, Bundle bundle);
	}
}

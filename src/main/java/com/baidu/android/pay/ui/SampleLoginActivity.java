/*
 * Runs a login screen with two tabbed panels: a SapiHelper account login with captcha and SMS
 * quick registration, and a DkPlatform account login with saved tokens, one-key phone login and
 * password recovery. QQ and Sina Weibo social login are also offered. onCreate loads both
 * saved-account histories through FileStore, builds each panel and picks the starting tab.
 * Asynchronous results come back as messages on the main-thread handler, which routes them to the
 * handle and on methods. Those methods end in onCacheSuccess, which reports to BaiduPay's
 * AccountListener and finishes. The flags isBaiduLogin, isLogin, isTokenLogin, isUp and timeup are
 * shared by both panels and steer validation, progress text and error messages; history edits stay
 * in memory until onStop writes them back.
 */
package com.baidu.android.pay.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.baidu.android.pay.AccountListener;
import com.baidu.android.pay.BaiduPay;
import com.baidu.android.pay.agent.SampleLoginAgent;
import com.baidu.android.pay.model.DuokuHistroyUser;
import com.baidu.android.pay.model.HistroyUser;
import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.util.DisplayUtil;
import com.baidu.android.pay.util.FileStore;
import com.baidu.android.pay.util.GlobalUtil;
import com.baidu.android.pay.util.LogUtil;
import com.baidu.android.pay.util.NetworkUtil;
import com.baidu.android.pay.view.ProgressDialog;
import com.baidu.mobstat.a_2;
import com.baidu.sapi2.BDAccountManager;
import com.baidu.sapi2.ITokenCallback;
import com.baidu.sapi2.SapiCallBack;
import com.baidu.sapi2.SapiHelper;
import com.baidu.sapi2.Utils;
import com.baidu.sapi2.callback.LoginCallBack;
import com.baidu.sapi2.model.LoginResponse;
import com.baidu.sapi2.social.config.SocialType;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.PreferenceHelper;
import com.pelsanex.plat.MyApplication;
import com.duoku.platform.DkOneKeyLoginCallbackListener;
import com.duoku.platform.bean.OneKeyLoginInfo;
import com.duoku.platform.bean.SynLoginInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class SampleLoginActivity extends BaseActivity implements OnEditorActionListener {

    /**
     * Passed to duokuLogin to run the platform's one-key phone login (DkOneKeyLogin) instead of a
     * typed or saved credential.
     */
    private static final int DUOKU_LOGIN_TYPE_PHONE = 1;

    /**
     * Passed to duokuLogin to log in with the typed password, or with the saved token when
     * isTokenLogin is set.
     */
    private static final int DUOKU_LOGIN_TYPE_NORMAL = 2;

    /** Login type passed to SapiHelper.login; 3 until the user answers the username-or-phone dialog **/
    private int userSelectedUsernameOrPhone = 3;

    /**
     * Holds the social login buttons; initView gives it an empty click listener, so taps inside
     * the area are consumed by it, and hides it when BaiduPay.getIsThird() is false.
     */
    private RelativeLayout mThird_area;

    /**
     * Set by duokuLogin and read by onCacheSuccess to pick which success event to log; it stays 0
     * on the SapiHelper path, so neither event fires there.
     */
    private int mCurrDuokuLoginType = 0;
    /**
     * Intent extra key that carries a SocialType value to SocialLoginAcitivity in
     * onClickQQSDKLogin and onClickSinaSDKLogin.
     */
    public static final String KEY_SOCIAL_TYPE = "sapi_social_type";

    public static final String KEY_SOCIAL_ACCESSTOKEN = "sapi_social_accesstoken";

    public static final String KEY_SOCIAL_OSUID = "sapi_social_osuid";

    public static final String KEY_SOCIAL_SSO_INFO = "sapi_social_sso_info";

    /**
     * handleMessage sends codes 244, 245 and 246 to onCacheSuccess, onCacheFailed and
     * onFindPassword, reading the Bundle from getData(); nothing in this class posts them, and the
     * handler is handed to SampleLoginAgent in initData.
     */
    public static final int MSG_ACCESS_TOKEN_SUCESS = 244;

    public static final int MSG_ACCESS_TOKEN_FAIL = 245;

    public static final int MSG_FIND_PASSWORD = 246;

    /**
     * Posted by LoginCallback with the SAPI result code in arg2 and the response in obj, so
     * handleLoginCallBack runs on the handler's thread.
     */
    private static final int MSG_LOGIN_CALL_BACK = 241;

    /**
     * Posted by VerifyCodeCallback; handleVerifyCodeCallBack reads only arg2 and obj.
     */
    private static final int MSG_VERIFYCODE_CALL_BACK = 242;

    /**
     * Captcha text field and image; both sit inside mPhone_verifycode_layout, which stays hidden
     * until a login result asks for a captcha.
     */
    private EditText mPhoneVerifyCodeTxt = null;

    private ImageView mPhoneVerifyCodeImg = null;

    private SampleLoginAgent mAgent;

    private Button mLogin;

    private TextView mGetPW;

    private LinearLayout mGet_verify_code;

    private RelativeLayout mPhone_verifycode_layout;

    /**
     * True while no SMS registration is in progress; clickFastReg clears it, and the TIME_OUT
     * message sent 30 s later or reset() sets it again. clickFastReg uses it to decide whether to
     * build a new SMS text, and fastReg uses it to decide whether to keep polling.
     */
    private boolean timeup = true;

    /**
     * Posted by the Timer task in clickFastReg; handling it only sets timeup, and the next fastReg
     * poll sees that and gives up.
     */
    private static final int TIME_OUT = 243;

    private ImageView mPass_del;

    private ImageView mAccout_del;

    private LinearLayout mTitleBack;   
    
    private View mCancel;
    
    private ScrollView mBaiduLoginArea;
    private RelativeLayout mLoginBt_area;
    private RelativeLayout mInnerView;
    private TextView mQQLogin;
    private TextView mSinaLogin;
    private TextView mUserLogin;
    private TextView mSelectLogin;
    
    /**
     * Wires the SapiHelper panel. It reads mHistroyUser, so initData must run first; initEvent
     * adds the account text watcher afterwards.
     */
    private void initView() {
        mBaiduLoginArea = (ScrollView) findViewById(Res.id(this, "baidu_login_area"));
        mLoginBt_area = (RelativeLayout) findViewById(Res.id(this, "login_bt_area"));
        mTitleBack = (LinearLayout) findViewById(Res.id(this, "title_back"));
        // The title-bar back link is shown only when the intent carries from="fast_login"; its
        // click, set in initEvent, opens LoginActivity and finishes this screen.
        if (getIntent() != null && getIntent().getExtras() != null
                && "fast_login".equals(getIntent().getStringExtra("from"))) {
            mTitleBack.setVisibility(View.VISIBLE);
        } else {
            mTitleBack.setVisibility(View.GONE);
        }
        
        mBaiduloginlable = (RelativeLayout) findViewById(Res.id(this, "baidu_login_lable"));

        mHelpPhoneTextView = (TextView) findViewById(Res.id(this, "help_phone"));
        // Replaces the layout's help number only when MyApplication holds service info; the click
        // handler below dials whatever text is showing at the time.
        if (!TextUtils.isEmpty(MyApplication.getInstance().mServiceInfo)) {
            mHelpPhoneTextView.setText(MyApplication.getInstance().mServiceInfo);
        }
        mCancel = findViewById(Res.id(this, "cancel"));
        // Cancel tells the registered AccountListener that login failed before finishing, so the
        // caller gets a result either way.
        mCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaiduPay.getInstance() != null && BaiduPay.getInstance().getAccountListener() != null) {
                    BaiduPay.getInstance().getAccountListener().onFail();
                }
                SampleLoginActivity.this.finish();
            }
        });
        mAccount = (EditText) findViewById(Res.id(this, "account"));
        mPass = (EditText) findViewById(Res.id(this, "pass"));
        mPhoneregister = (Button) findViewById(Res.id(this, "phoneRegister"));
        // The button text and the tips row follow SMS capability. Without it, a tap opens
        // DynamicLoginActivity with from="baidu"; with it, a tap starts SMS registration. The
        // click handler calls readSIMCard again, so the branch follows the device state at tap
        // time.
        if (!readSIMCard()) {
            mPhoneregister.setText(Res.string(this, "sapi_phone_re1"));
            findViewById(Res.id(this, "phoneRegister_tips")).setVisibility(View.INVISIBLE);
        } else {
        	 mPhoneregister.setText(Res.string(this, "sapi_phone_re"));
        	 findViewById(Res.id(this, "phoneRegister_tips")).setVisibility(View.VISIBLE);
        }
        mPhoneregister.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!readSIMCard()) {
                	Intent intent = new Intent(SampleLoginActivity.this, DynamicLoginActivity.class);
                	intent.putExtra("from", "baidu");
                	a_2.c(SampleLoginActivity.this, "login_statistics", Res.getString(SampleLoginActivity.this, "ebpay_login_event_reg"));
                	startActivity(intent);
                	SampleLoginActivity.this.finish();
                } else {
                    clickFastReg();
                }
            }
        });
        mHelpPhoneTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String phone = mHelpPhoneTextView.getText().toString();
                if (!TextUtils.isEmpty(phone)) {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // has to place the call.
                    Intent intentDial = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phone));
                    startActivity(intentDial);
                }
            }
        });
        
        mLogin = (Button) findViewById(Res.id(this, "login"));
        mLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                a_2.c(SampleLoginActivity.this, "login_statistics", Res.getString(SampleLoginActivity.this, "ebpay_login_event"));
                // userSelectedUsernameOrPhone is 3 unless code 400401 has asked the user to choose
                // between username and phone.
                phoneLogin(userSelectedUsernameOrPhone);
            }
        });

        mGetPW = (TextView) findViewById(Res.id(this, "getPW"));
        mGetPW.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                a_2.c(SampleLoginActivity.this, "login_statistics", Res.getString(SampleLoginActivity.this, "ebpay_enter_login_forgetpass"));
                // Opens a fixed password-recovery web page in WebViewActivity through the "url"
                // extra.
                Intent intent = new Intent(SampleLoginActivity.this, WebViewActivity.class);
                intent.putExtra("url", "http://wappass.baidu.com/passport/getpass?adapter=apps");
                startActivity(intent);
            }
        });

        mPhoneVerifyCodeTxt = (EditText) findViewById(Res.id(this, "ph_verifycode"));
        mPhoneVerifyCodeImg = (ImageView) findViewById(Res.id(this, "phone_verifycodeImg"));
        mGet_verify_code = (LinearLayout) findViewById(Res.id(this, "get_verify_code"));
        mGet_verify_code.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for a new captcha image for the last captcha id the server sent; before any
                // such reply mPhoneVcodeStr is null.
                getVerifyCode(mPhoneVcodeStr);
            }
        });

        mPhone_verifycode_layout = (RelativeLayout) findViewById(Res.id(this, "phone_verifycode_layout"));
        // Starts hidden; setupVerifyCode(true) shows it after result code 257 or a captcha image
        // arrives, and phoneLogin then requires the captcha text.
        mPhone_verifycode_layout.setVisibility(View.GONE);

        mAccout_del = (ImageView) findViewById(Res.id(this, "accout_del"));
        mAccout_del.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the account also collapses an open history dropdown and resets the
                // arrow, so the list never stays open over an empty field.
                mAccount.setText("");
                mAccount.requestFocus();
                if (mListView.getVisibility() == View.VISIBLE) {
                    mHistroyArrow.setImageResource(Res.drawable(SampleLoginActivity.this, "ebpay_user_arror_down"));
                    isUp = false;
                    mListView.setVisibility(View.GONE);
                }
            }
        });
        mPass_del = (ImageView) findViewById(Res.id(this, "pass_del"));
        mPass_del.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPass.setText("");
                mPass.requestFocus();
            }
        });
        // Both delete icons start hidden. The focus listeners show an icon only for a focused,
        // non-empty field, and the text watchers show it whenever the text is non-empty.
        mPass_del.setVisibility(View.GONE);
        mAccout_del.setVisibility(View.GONE);
        mAccount.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    a_2.c(SampleLoginActivity.this, "login_statistics", Res.getString(SampleLoginActivity.this, "ebpay_enter_login_inputaccount"));
                    // Gaining focus with text present hides the history list but leaves the arrow
                    // image and isUp unchanged.
                    if (mAccount.getText().toString().trim().length() > 0) {
                        mAccout_del.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                    } else {
                        mAccout_del.setVisibility(View.GONE);
                    }
                } else {
                    mAccout_del.setVisibility(View.GONE);
                }
            }
        });

        mPass.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                	a_2.c(SampleLoginActivity.this, "login_statistics", Res.getString(SampleLoginActivity.this, "ebpay_enter_login_inputpassword"));
                    if (mPass.getText().toString().trim().length() > 0) {
                        mPass_del.setVisibility(View.VISIBLE);
                    } else {
                        mPass_del.setVisibility(View.GONE);
                    }
                } else {
                    mPass_del.setVisibility(View.GONE);
                }
            }
        });

        // Tracks password length so the delete icon appears as soon as there is a non-blank
        // character, whatever the focus.
        mPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mPass.getText().toString().trim().length() > 0) {
                    mPass_del.setVisibility(View.VISIBLE);
                } else {
                    mPass_del.setVisibility(View.GONE);
                }
            }
        });
        
        
        mSinaLogin = (TextView) findViewById(Res.id(this, "sina"));
        mQQLogin = (TextView) findViewById(Res.id(this, "qq"));
        mUserLogin = (TextView) findViewById(Res.id(this, "user_name"));
        mSelectLogin = (TextView) findViewById(Res.id(this, "select_login"));
        
        mHistroyArrow = (ImageView) findViewById(Res.id(this, "arrow"));
        
        // Fills in the first saved account from FileStore's order and shows the dropdown arrow;
        // with no history the arrow is hidden and the field stays empty.
        if (mHistroyUser != null && mHistroyUser.size() > 0) {
            mAccount.setText(mHistroyUser.get(0).user);
            mAccount.setSelection(mHistroyUser.get(0).user.length());
            mHistroyArrow.setVisibility(View.VISIBLE);
        } else {
            mHistroyArrow.setVisibility(View.GONE);
        }
        
        mUserLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickUserNameLogin();
            }
        });
        
        // Both social logins start SocialLoginAcitivity for a result; onActivityResult logs the
        // event and finishes this screen on RESULT_OK.
        mSinaLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickSinaSDKLogin();
            }
        });
        
        mQQLogin.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onClickQQSDKLogin();
            }
        });
        
        mAccount.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the account field always collapses the history list.
                mHistroyArrow.setImageResource(Res.drawable(SampleLoginActivity.this, "ebpay_user_arror_down"));
                isUp = false;
                mListView.setVisibility(View.GONE);
                
            }
        });
        
        // Toggles the history dropdown. isUp is one field shared with the Duoku panel's arrow, so
        // each panel's toggle starts from whatever the other panel left.
        mHistroyArrow.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (SampleLoginActivity.this.mHistroyArrow != null) {
                    if (isUp) {
                        mHistroyArrow.setImageResource(Res.drawable(SampleLoginActivity.this, "ebpay_user_arror_down"));
                        isUp = false;
                        mListView.setVisibility(View.GONE);
                        
                    } else {
                        mHistroyArrow.setImageResource(Res.drawable(SampleLoginActivity.this, "ebpay_user_arror_up"));
                        isUp = true;
                        mListView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        
        mThird_area = (RelativeLayout) findViewById(Res.id(this, "third_area"));
        mThird_area.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            }
        });
        
        // When BaiduPay reports getIsThird() false, the social area, its divider and its label are
        // made INVISIBLE, which keeps their layout space.
        if (!BaiduPay.getInstance().getIsThird()) {
            View view = findViewById(Res.id(this, "other_line"));
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            mThird_area.setVisibility(View.INVISIBLE);
            mSelectLogin.setVisibility(View.INVISIBLE);
        }
        
        // mListView is assigned only here, before initHistroyUserView; the listeners above that
        // use it run only on user events, after this line.
        mListView = (LinearLayout) findViewById(Res.id(this, "histroy_user"));
        initHistroyUserView();
        
    }

    /**
     * Runs last in onCreate, because it needs views assigned in both initView and initDuokuView.
     */
    private void initEvent() {
        mTitleBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SampleLoginActivity.this, LoginActivity.class));
                SampleLoginActivity.this.finish();
            }
        });

        mBaiduloginlable.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setBaiduLogin does nothing when this tab is already selected.
                setBaiduLogin(true);
            }
        });

        // added after the saved account is filled in, so that text does not show the delete button
        mAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mAccount.getText().toString().trim().length() > 0) {
                    mAccout_del.setVisibility(View.VISIBLE);
                } else {
                    mAccout_del.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Dropdown state shared by both panels' arrows and rows; true means a history list was last
     * opened.
     */
    boolean isUp;
    
    private EditText mDuokuAccount;
    
    private EditText mDuokuPass;
    private LinearLayout mDuokuFindPassResult;
    private Button mDuokuPhoneregister;
    /**
     * Saved Duoku accounts, each with a user name, a token and a timestamp. initData loads the
     * list; onCacheSuccess updates or appends entries and row deletes remove them. onStop writes
     * it back. It may be null.
     */
    List<DuokuHistroyUser> mDuokuHistroyUser;

    /**
     * Saved account names for the SapiHelper panel, loaded in initData, updated in loginSucced and
     * by row deletes, and written back in onStop; may be null.
     */
    List<HistroyUser> mHistroyUser;
    
    private Button mDuokuLogin;

    private TextView mDuokuGetPW;

    private TextView mDuokuHelpPhoneTextView;

    private TextView mHelpPhoneTextView;

    private ScrollView mDuokuLoginArea;

    private RelativeLayout mDuokuLoginBt_area;

    private EditText mAccount;

    private RelativeLayout mBaiduloginlable;
    
    private RelativeLayout mDuokuloginlable;

    private ImageView mHistroyArrow;
    
    private LinearLayout mListView;

    private ImageView mDuokuHistroyArrow;

    private LinearLayout mDuokuListView;

    private EditText mPass;

    private EditText mDuokuFindAccount;
    private Button mDuokuFindPass;

    private ImageView mDuokuFindAccout_del;

    FileStore mFileStore;
    private ScrollView mScroView;

    private Button mPhoneregister;

    private RelativeLayout mDuokuInnerView;

    private ScrollView mDuokuScroView;

    /**
     * Password-recovery panel; showDKgetPassArea swaps it with the Duoku login area and both tab
     * labels.
     */
    private View mDKForgetPwdArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initData loads the histories the view builders read, both panels are
        // built before their events are bound, and initBaiduLogin runs last because it touches
        // labels from both panels.
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(this, "ebpay_laout_sample_login"));
        a_2.c(this, "login_statistics", Res.getString(this, "ebpay_enter_login"));

        initData();
        initView();
        initDuokuView();
        initDuokuEvent();
        initEvent();
        
        // The flag is -1 when never stored; onCacheSuccess writes 1 after a login that returns a
        // Duoku token and 2 after any other success.
        PreferenceHelper helper = new PreferenceHelper(this, "login_flag_file");
        int loginFlag = helper.getInt("is_baidu_login", -1);
        
        // from="baidu" forces the SapiHelper tab. Otherwise the Duoku tab opens when MyApplication
        // marks a DK user or the stored flag is 1. Example: flag 2 and not a DK user gives !(false
        // || false) = true, so the SapiHelper tab.
        if (getIntent() != null && "baidu".equals(getIntent().getStringExtra("from"))) {
            initBaiduLogin(true);
        } else {
            initBaiduLogin(!(MyApplication.getInstance().mIsDKuser || loginFlag == 1));
        }
        
    }
    
    /**
     * Sets the selected tab unconditionally at startup; setBaiduLogin does the same work later but
     * only when the tab actually changes.
     */
    private void initBaiduLogin(boolean showBaidu) {
        isBaiduLogin = showBaidu;
        if (showBaidu) { //百度登录
            
            mBaiduloginlable.getLayoutParams().height = getResources().getDimensionPixelSize(Res.dimen(this, "ebpay_title_heigth_focus"));
            
            
            mBaiduloginlable.setBackgroundResource(Res.drawable(this, "ebpay_bdtitle_bg_focus"));
            mDuokuloginlable.getLayoutParams().height = getResources().getDimensionPixelSize(Res.dimen(this, "ebpay_title_heigth"));
            
            mDuokuloginlable.setBackgroundResource(Res.drawable(this, "ebpay_dktitle_bg_normal"));
            mBaiduLoginArea.setVisibility(View.VISIBLE);
            mDuokuLoginArea.setVisibility(View.GONE);
            
            findViewById(Res.id(this, "baidu_login_lable_select")).setVisibility(View.VISIBLE);
            findViewById(Res.id(this, "duoku_login_lable_select")).setVisibility(View.GONE);
        } else { //多酷登录
            
            mBaiduloginlable.getLayoutParams().height = getResources().getDimensionPixelSize(Res.dimen(this, "ebpay_title_heigth"));
            mBaiduloginlable.setBackgroundResource(Res.drawable(this, "ebpay_bdtitle_bg_normal"));
            mDuokuloginlable.getLayoutParams().height = getResources().getDimensionPixelSize(Res.dimen(this, "ebpay_title_heigth_focus"));
            mDuokuloginlable.setBackgroundResource(Res.drawable(this, "ebpay_dktitle_bg_focus"));
            mBaiduLoginArea.setVisibility(View.GONE);
            mDuokuLoginArea.setVisibility(View.VISIBLE);
            
            
            findViewById(Res.id(this, "baidu_login_lable_select")).setVisibility(View.GONE);
            findViewById(Res.id(this, "duoku_login_lable_select")).setVisibility(View.VISIBLE);
        }
        
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        // With no AccountListener registered there is nobody to receive a result, so the screen
        // closes every time it resumes in that state.
        AccountListener listener = BaiduPay.getInstance().getAccountListener();
        LogUtil.errord("listener=" + (listener == null));
        if (listener == null) {
            finish();
        }
    }

    /**
     * Builds the Duoku panel. A platform sync token takes priority over the first history entry.
     * Either way the token is kept in mDuokuPass's tag, the field shows a placeholder, and
     * isTokenLogin switches duokuLogin to a session check.
     */
    private void initDuokuView() {
        mDuokuFindPassResult = (LinearLayout) findViewById(Res.id(this, "find_account_result_area"));
        mDuokuLoginArea = (ScrollView) findViewById(Res.id(this, "duoku_login_area"));
        mDuokuLoginBt_area =  (RelativeLayout) findViewById(Res.id(this, "duoku_login_bt_area"));
        mDuokuloginlable = (RelativeLayout) findViewById(Res.id(this, "duoku_login_lable"));
        mDuokuHelpPhoneTextView = (TextView) findViewById(Res.id(this, "duoku_help_phone"));
        if (!TextUtils.isEmpty(MyApplication.getInstance().mServiceInfo)) {
            mDuokuHelpPhoneTextView.setText(MyApplication.getInstance().mServiceInfo);
        }
        mDuokuAccount = (EditText) findViewById(Res.id(this, "duoku_account"));
        mDuokuPass = (EditText) findViewById(Res.id(this, "duoku_pass"));
        mDuokuPhoneregister = (Button) findViewById(Res.id(this, "duoku_phoneRegister"));
        // Without SMS capability the one-key button and its tips are INVISIBLE; the click handler
        // checks again and removes the button with GONE if the capability has gone.
        if (!readSIMCard()) {
            mDuokuPhoneregister.setVisibility(View.INVISIBLE);
            findViewById(Res.id(this, "duoku_phoneRegister_tips")).setVisibility(View.INVISIBLE);
        } else {
            mDuokuPhoneregister.setVisibility(View.VISIBLE);
            findViewById(Res.id(this, "duoku_phoneRegister_tips")).setVisibility(View.VISIBLE);
        }
        mDuokuLogin = (Button) findViewById(Res.id(this, "duoku_login"));
        mDuokuGetPW = (TextView) findViewById(Res.id(this, "duoku_getPW"));
        mDuokuPass_del = (ImageView)findViewById(Res.id(this, "duoku_pass_del"));
        mDuokuAccout_del = (ImageView)findViewById(Res.id(this, "duoku_accout_del"));
        mDuokuPass_del.setVisibility(View.GONE);
        mDuokuAccout_del.setVisibility(View.GONE);
        mDuokuGetPWResult = (TextView) findViewById(Res.id(this, "find_pass_result"));
        mDuokuHistroyArrow = (ImageView) findViewById(Res.id(this, "duoku_arrow"));

        // a saved token stands in for the password; the field only shows a placeholder
        SynLoginInfo  info = MyApplication.getInstance().getDkPlatform().DkGetSynLoginInfo();
        if (info != null && info.getPosttoken() != null) {
            mDuokuAccount.setText(info.getPostusername());
            mDuokuAccount.setSelection(info.getPostusername().length());
            isTokenLogin = true;
            mDuokuPass.setText("XXXXXX");
            mDuokuPass.setTag(info.getPosttoken());
            mDuokuPass.setSelection("XXXXXX".length());
            mDuokuHistroyArrow.setVisibility(View.VISIBLE);
        } else if (mDuokuHistroyUser != null && mDuokuHistroyUser.size() > 0) {
            mDuokuAccount.setText(mDuokuHistroyUser.get(0).user);
            mDuokuAccount.setSelection(mDuokuHistroyUser.get(0).user.length());
            isTokenLogin = true;
            mDuokuPass.setText("XXXXXX");
            mDuokuPass.setTag(mDuokuHistroyUser.get(0).token);
            mDuokuPass.setSelection("XXXXXX".length());
            mDuokuHistroyArrow.setVisibility(View.VISIBLE);
        } else {
            mDuokuHistroyArrow.setVisibility(View.GONE);
        }

        mDKForgetPwdArea = findViewById(Res.id(this, "v_forgetpwd_area"));
        mDuokuFindAccount = (EditText) findViewById(Res.id(this, "forget_duoku_account"));
        mDuokuFindAccout_del = (ImageView)findViewById(Res.id(this, "forget_duoku_accout_del"));
        mDuokuFindPass = (Button) findViewById(Res.id(this, "find_pass_bt"));

        
        mDuokuListView = (LinearLayout) findViewById(Res.id(this, "duoku_histroy_user"));
        // Rows are built after mDuokuHistroyArrow is assigned, since an empty history hides that
        // arrow.
        initDuokuHistroyUserView();
        
    }

    /**
     * Binds the Duoku panel. It runs after initDuokuView, so the prefilled account and placeholder
     * are set before these watchers exist.
     */
    private void initDuokuEvent() {
        
        mDuokuloginlable.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setBaiduLogin(false);
            }
        });

        mDuokuAccount.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mDuokuHistroyArrow.setImageResource(Res.drawable(SampleLoginActivity.this, "ebpay_user_arror_down"));
                isUp = false;
                mDuokuListView.setVisibility(View.GONE);
                
            }
        });
        
        mDuokuHistroyArrow.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Uses the same isUp field as the SapiHelper arrow.
                if (mDuokuHistroyArrow != null) {
                    if (isUp) {
                        mDuokuHistroyArrow.setImageResource(Res.drawable(SampleLoginActivity.this, "ebpay_user_arror_down"));
                        isUp = false;
                        mDuokuListView.setVisibility(View.GONE);
                        
                    } else {
                        mDuokuHistroyArrow.setImageResource(Res.drawable(SampleLoginActivity.this, "ebpay_user_arror_up"));
                        isUp = true;
                        mDuokuListView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        
        mDuokuPhoneregister.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!readSIMCard()) {
                    mDuokuPhoneregister.setVisibility(View.GONE);
                } else {
                    // Starts one-key login; results come back through
                    // DkOneKeyLoginCallbackListener in duokuLogin.
                    duokuLogin(DUOKU_LOGIN_TYPE_PHONE);
                }
            }
        });
        
        mDuokuHelpPhoneTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String phone = mDuokuHelpPhoneTextView.getText().toString();
                if (!TextUtils.isEmpty(phone)) {
                    Intent intentDial = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phone));
                    startActivity(intentDial);
                }
            }
        });
        
        mDuokuLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                duokuLogin(DUOKU_LOGIN_TYPE_NORMAL);
            }
        });

        
        mDuokuGetPW.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the recovery panel with the current account copied into it.
                showDKgetPassArea(true);
            }
        });
        
        mDuokuFindAccout_del.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDuokuFindAccount.setText("");
                mDuokuFindAccount.requestFocus();
            }
        });
        
        mDuokuFindAccount.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (mDuokuFindAccount.getText().toString().trim().length() > 0) {
                        mDuokuFindAccout_del.setVisibility(View.VISIBLE);
                    } else {
                        mDuokuFindAccout_del.setVisibility(View.GONE);
                    }
                } else {
                    mDuokuFindAccout_del.setVisibility(View.GONE);
                }
            }
        });

        mDuokuFindAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mDuokuFindAccount.getText().toString().trim().length() > 0) {
                    mDuokuFindAccout_del.setVisibility(View.VISIBLE);
                } else {
                    mDuokuFindAccout_del.setVisibility(View.GONE);
                }
            }
        });

        // 多酷密码和用户名部分输入框的
        mDuokuAccout_del.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDuokuAccount.setText("");
                mDuokuAccount.requestFocus();
                if (mDuokuListView.getVisibility() == View.VISIBLE) {
                    mDuokuHistroyArrow.setImageResource(Res.drawable(SampleLoginActivity.this, "ebpay_user_arror_down"));
                    isUp = false;
                    mDuokuListView.setVisibility(View.GONE);
                }
            }
        });
        
        mDuokuPass_del.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDuokuPass.setText("");
                mDuokuPass.requestFocus();
                // Clearing the password drops token mode, so the next login needs a typed
                // password.
                isTokenLogin = false;
            }
        });
        
        
        mDuokuAccount.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                	a_2.c(SampleLoginActivity.this, "login_statistics", Res.getString(SampleLoginActivity.this, "ebpay_enter_login_inputaccount"));
                    if (mDuokuAccount.getText().toString().trim().length() > 0) {
                        mDuokuAccout_del.setVisibility(View.VISIBLE);
                        mDuokuListView.setVisibility(View.GONE);
                    } else {
                        mDuokuAccout_del.setVisibility(View.GONE);
                    }
                } else {
                    mDuokuAccout_del.setVisibility(View.GONE);
                }
            }
        });

        mDuokuPass.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                	a_2.c(SampleLoginActivity.this, "login_statistics", Res.getString(SampleLoginActivity.this, "ebpay_enter_login_inputpassword"));
                    if (mDuokuPass.getText().toString().trim().length() > 0) {
                        mDuokuPass_del.setVisibility(View.VISIBLE);
                    } else {
                        mDuokuPass_del.setVisibility(View.GONE);
                    }
                } else {
                    mDuokuPass_del.setVisibility(View.GONE);
                }
            }
        });

        // Any change to the account that alters its length drops the saved credential, since a
        // token belongs to the account it was saved with.
        mDuokuAccount.addTextChangedListener(new TextWatcher() {
            String textBefore = "";
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                textBefore = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: "alice" becomes "alic"; textBefore is non-empty and 5 ≠ 4, so the
                // password and token mode are cleared. Replacing text with text of the same
                // length, or filling an empty field, keeps them.
                if (!TextUtils.isEmpty(textBefore) && textBefore.length() != s.toString().length()) {
                    mDuokuPass.setText("");
                    isTokenLogin = false;
                }
                if (mDuokuAccount.getText().toString().trim().length() > 0) {
                    mDuokuAccout_del.setVisibility(View.VISIBLE);
                } else {
                    mDuokuAccout_del.setVisibility(View.GONE);
                }
            }
        });

        // Distinguishes typing from programmatic fills: only a change of exactly one character
        // counts as the user editing the placeholder.
        mDuokuPass.addTextChangedListener(new TextWatcher() {
            String textBefore = "";
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                textBefore = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: the placeholder "XXXXXX" (6) loses a character and becomes 5 = 6 − 1,
                // so isTokenLogin turns false. Setting the placeholder into an empty field is
                // skipped because textBefore is empty, so token mode survives.
                if (!TextUtils.isEmpty(textBefore) && (textBefore.length() + 1 == s.toString().length() ||  textBefore.length() - 1 == s.toString().length())) {
                    isTokenLogin = false;
                }
                if (mDuokuPass.getText().toString().trim().length() > 0) {
                    mDuokuPass_del.setVisibility(View.VISIBLE);
                } else {
                    mDuokuPass_del.setVisibility(View.GONE);
                }
            }
        });

        // Initial recovery handler. showDKgetPassArea binds the same logic again each time it
        // opens, because showFindPassResult swaps in a confirm handler.
        mDuokuFindPass.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	a_2.c(SampleLoginActivity.this, "login_statistics", Res.getString(SampleLoginActivity.this, "ebpay_login_duoku_getpass_event"));
                if (!NetworkUtil.isNetworkAvailable(SampleLoginActivity.this)) {
                    Toast.makeText(SampleLoginActivity.this, Res.string(SampleLoginActivity.this, "ebpay_no_network"), Toast.LENGTH_SHORT).show();
                } else {
                    String account = mDuokuFindAccount.getEditableText().toString();
                    // Only emptiness is checked; whitespace-only input is sent as it is.
                    if (TextUtils.isEmpty(account)) {
                        setupErrorText(Res.string(SampleLoginActivity.this, "sapi_user_null"));
                    } else {
                        // The dialog's text is set in onPrepareDialog; onFindPassword dismisses
                        // it.
                        GlobalUtil.safeShowDialog(SampleLoginActivity.this, PROGRESS_DIALOG_DUOKU_FIND_PWD);
                        mAgent.findDKPass(account);
                    }
                }
            }
        });

    }

    private TextView mDuokuGetPWResult;

    /**
     * The agent gets this activity and the handler. Both histories may come back null; every
     * reader below handles null.
     */
    private void initData() {
        mAgent = new SampleLoginAgent(this, getCallingPid(), handler);
        mFileStore = FileStore.getInstance();
        mHistroyUser = mFileStore.loadUser(this);
        mDuokuHistroyUser = mFileStore.loadDKUser(this);
    }
    
    /**
     * Showing the panel hides both tabs and the login area, copies the account and resets the
     * panel to its input state. Hiding restores the tabs and login area and clears the recovery
     * field. onBackPressed treats "Duoku area gone and SapiHelper area not visible" as this panel
     * being open.
     */
    private void showDKgetPassArea( boolean show) {
        if (show) {
            mBaiduloginlable.setVisibility(View.INVISIBLE);
            mDuokuloginlable.setVisibility(View.INVISIBLE);
            mDuokuLoginArea.setVisibility(View.GONE);
            mDuokuFindAccount.setText(mDuokuAccount.getText().toString());
            mDuokuFindAccount.setSelection(mDuokuAccount.getText().toString().length());
            mDKForgetPwdArea.setVisibility(View.VISIBLE);
            
            // Resets to the input state in case a previous lookup left the result area showing.
            findViewById(Res.id(SampleLoginActivity.this, "find_account_result_area")).setVisibility(View.GONE);
            findViewById(Res.id(SampleLoginActivity.this, "find_account_area")).setVisibility(View.VISIBLE);
            mDuokuFindPass.setText(Res.string(this,"sapi_get_passwd"));
            mDuokuFindPass.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    a_2.c(SampleLoginActivity.this, "login_statistics", Res.getString(SampleLoginActivity.this, "ebpay_login_duoku_getpass_event"));
                    if (!NetworkUtil.isNetworkAvailable(SampleLoginActivity.this)) {
                        Toast.makeText(SampleLoginActivity.this, Res.string(SampleLoginActivity.this, "ebpay_no_network"), Toast.LENGTH_SHORT).show();
                    } else {
                        String account = mDuokuFindAccount.getEditableText().toString();
                        if (TextUtils.isEmpty(account)) {
                            setupErrorText(Res.string(SampleLoginActivity.this, "sapi_user_null"));
                        } else {
                            GlobalUtil.safeShowDialog(SampleLoginActivity.this, PROGRESS_DIALOG_DUOKU_FIND_PWD);
                            mAgent.findDKPass(account);
                        }
                    }
                    
                }
            });
        } else {
            mBaiduloginlable.setVisibility(View.VISIBLE);
            mDuokuloginlable.setVisibility(View.VISIBLE);
            mDuokuLoginArea.setVisibility(View.VISIBLE);
            mDuokuFindAccount.setText("");
            mDKForgetPwdArea.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps a SAPI login request. isNormal is carried as arg1 of the posted message.
     */
    private class LoginCallback extends LoginCallBack {

        private int normalFlag = 0;

        public LoginCallback(Activity activity, boolean isNormal) {
            super(activity);
            normalFlag = isNormal ? 1 : 0;
        }

        @Override
        public void onEvent(int code, Object obj) {
            // Only the callback stored in mLoginCallBack posts its result, so replies to a
            // replaced request are dropped.
            if (this == mLoginCallBack) {
                handler.sendMessage(handler.obtainMessage(MSG_LOGIN_CALL_BACK, normalFlag, code, obj));
            }
        }
    }

    private boolean isTokenLogin = false;
    private boolean isBaiduLogin = true;
    /**
     * 获取验证码的回调类
     */
    private class VerifyCodeCallback implements SapiCallBack {
        private int normalFlag = 0;

        public VerifyCodeCallback(boolean isNormal) {
            this.normalFlag = isNormal ? 1 : 0;
        }

        @Override
        public void onEvent(int code, Object obj) {
            if (this == mVerifyCodeCallBack) {
                handler.sendMessage(handler.obtainMessage(MSG_VERIFYCODE_CALL_BACK, normalFlag, code, obj));
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
            // Message code 3 only dismisses the progress dialog.
            case 3:
                GlobalUtil.safeDismissDialog(SampleLoginActivity.this, PROGRESS_DIALOG);
                break;
            case MSG_LOGIN_CALL_BACK:
                boolean isNormal = message.arg1 == 1;
                handleLoginCallBack(isNormal, message.arg2, message.obj);
                break;
            case MSG_VERIFYCODE_CALL_BACK:
                handleVerifyCodeCallBack(message.arg2, message.obj);
                break;
            case TIME_OUT:
                timeup = true;
                break;
            case MSG_ACCESS_TOKEN_SUCESS:
                onCacheSuccess(message.getData());
                break;
            case MSG_ACCESS_TOKEN_FAIL:
                onCacheFailed(message.getData());
                break;
            case MSG_FIND_PASSWORD:
                onFindPassword(message.getData());
                break;
            default:
                break;
            }
        }

    };

    /**
     * 获取验证码
     * @param vcode
     */
    private void getVerifyCode(String vcode) {
        // A captcha request still in flight is cancelled, and the new callback replaces the old
        // one, so only the latest image is shown.
        if (mIsGettingVerify) {
            SapiHelper.getInstance().cancelRequest();
        }
        mIsGettingVerify = true;
        mVerifyCodeCallBack = new VerifyCodeCallback(false);
        SapiHelper.getInstance().getVerifyImg(mVerifyCodeCallBack, vcode);
    }

    /**
     * Read by phoneLogin and onBackPressed; while true, phoneLogin cancels the pending request
     * first, and Back cancels instead of leaving.
     */
    private boolean mIsLogining = false;

    private boolean mIsGettingVerify = false;

    private LoginCallback mLoginCallBack = null;

    private VerifyCodeCallback mVerifyCodeCallBack = null;
    
    /**
     * Captcha id from LoginResponse.mVcodeStr after result code 6 or 257; phoneLogin sends captcha
     * fields only when Utils.isValid accepts it.
     */
    private String mPhoneVcodeStr = null;

    /**
     * Set when a password login starts. It picks "logging in" over "registering" text in
     * onPrepareDialog, and the failure text in onCacheFailed on the SapiHelper tab.
     */
    private boolean isLogin = false;

    /**
     * 手机登录
     */
    private void phoneLogin(int loginType) {
    	// The listener's statistics hook may be absent; it is checked before each call.
    	AccountListener listener = BaiduPay.getInstance().getAccountListener();
    	if (listener != null) {
    		listener.onStatistics(2618);
    	}
        String userName = mAccount.getEditableText().toString();
        String password = mPass.getEditableText().toString();
        String verifyCodeText = mPhoneVerifyCodeTxt.getEditableText().toString();
        String verifyCodeStr = mPhoneVcodeStr;
        boolean isInputInvalid = false;
        // 输入非法的username
        if (Utils.isValid(userName) && userName.contains("@") && !Utils.isValidPhone(userName)) {
            // A user name that Utils.isValid accepts but that contains "@" and is not a phone
            // number is rejected locally by posting result code 1, so handleLoginCallBack shows
            // the same format error as a server reply.
            handler.sendMessage(handler.obtainMessage(MSG_LOGIN_CALL_BACK, 0, 1));
            isInputInvalid = true;
            // 未输入username或password
        } else if (TextUtils.isEmpty(userName)) {
            setupErrorText(Res.string(this, "sapi_phone_null"));
            isInputInvalid = true;
        } else if (TextUtils.isEmpty(password)) {
            setupErrorText(Res.string(this, "sapi_pass_null"));
            isInputInvalid = true;
        }
        // 验证
        else if (mPhone_verifycode_layout != null
                && mPhone_verifycode_layout.getVisibility() == View.VISIBLE
                && TextUtils.isEmpty(verifyCodeText)) {
            // The captcha is required only while its row is visible, that is after the server has
            // asked for one.
            setupErrorText(Res.string(this, "sapi_verify_null"));
            isInputInvalid = true;
        }
        // 输入合法
        if (!isInputInvalid) {
            if (mIsLogining) {
                SapiHelper.getInstance().cancelRequest();
            }
            
            mLoginCallBack = new LoginCallback(this, false);
            isLogin = true;
            GlobalUtil.safeShowDialog(this, PROGRESS_DIALOG);
            // The captcha id and the typed text travel together: both become null when
            // mPhoneVcodeStr is not valid, even if the user typed a code.
            SapiHelper.getInstance().login(mLoginCallBack, loginType, userName, password,
                    !Utils.isValid(verifyCodeStr) ? null : verifyCodeStr,
                    !Utils.isValid(verifyCodeStr) ? null : verifyCodeText, false, null);
        }
    }

    /**
     * Clears the in-flight flag first so Back works again. On code 0 the bytes are decoded; if
     * decoding fails the old image stays but the row is still shown and focused.
     */
    private void handleVerifyCodeCallBack(int resultCode, Object result) {
        mIsGettingVerify = false;
        switch (resultCode) {
            case -200:
                setupErrorText(Res.string(this, "sapi_network_fail"));
                break;
            // 返回了验证码
            case 0:
                if (result != null) {
                    byte[] imgByteArray = ((byte[]) result);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imgByteArray, 0, imgByteArray.length);
                    if (bitmap != null) {
                        mPhoneVerifyCodeImg.setImageBitmap(bitmap);
                    }
                    setupVerifyCode(true);
                    mPhoneVerifyCodeTxt.requestFocus();
                }
                break;
            default:
                setupErrorText(Res.string(this, "sapi_cannot_login"));
                break;
        }
    }

    /**
     * 处理登录结果
     */
    private void handleLoginCallBack(boolean isNormal, int resultCode, Object result) {
        switch (resultCode) {
        case 0:
        	AccountListener listener = BaiduPay.getInstance().getAccountListener();
        	if (listener != null) {
        		listener.onStatistics(2619);
        	}
            LoginResponse loginResponse = (LoginResponse) result;
            a_2.c(this, "login_statistics", Res.getString(this, "ebpay_login_event_success"));
            if (loginResponse != null) {
                // mBduss from the response is the credential passed on to the agent.
                loginSucced(loginResponse.mBduss);
            } else {
                GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
            }
            break;
        case 1:
            GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
            setupErrorText(Res.string(this, "sapi_username_format_error"));
            mAccount.requestFocus();
            break;
        case 2:
            GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
            setupErrorText(Res.string(this, "sapi_username_not_exists"));
            mAccount.requestFocus();
            break;
        case 4:
            GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
            setupErrorText(Res.string(this, "sapi_password_wrong"));
            mPass.requestFocus();
            break;
        // Wrong captcha: fetches a fresh image for the new id, stores that id for the next login,
        // and clears the typed code.
        case 6:
            GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
            setupErrorText(Res.string(this, "sapi_verifycode_input_error"));
            LoginResponse response = (LoginResponse) result;
            if (response != null) {
                String vcodeStr = response.mVcodeStr;
                getVerifyCode(vcodeStr);
                mPhoneVcodeStr = vcodeStr;
            }
            mPhoneVerifyCodeTxt.setText("");
            mPhoneVerifyCodeTxt.requestFocus();
            break;
        // Same as code 6, but also reveals the captcha row, since this code is how the server
        // first asks for a captcha.
        case 257:
            GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
            response = (LoginResponse) result;
            setupErrorText(Res.string(this, "sapi_verifycode_hint"));
            setupVerifyCode(true);
            if (response != null) {
                String vcodeStr = response.mVcodeStr;
                getVerifyCode(vcodeStr);
                mPhoneVcodeStr = vcodeStr;
            }
            mPhoneVerifyCodeTxt.setText("");
            mPhoneVerifyCodeTxt.requestFocus();
            break;
        // 非法的验证码
        case 110031:
            GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
            setupErrorText(Res.string(this, "sapi_verifycode_input_error"));
            mPhoneVerifyCodeTxt.requestFocus();
            break;
        case 110024:
            GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
            setupErrorText(Res.string(this, "sapi_account_not_activate"));
            break;
        case 120013:
            GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
            setupErrorText(Res.string(this, "sapi_password_format_error"));
            mPass.requestFocus();
            break;
        case 400401:
            GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
            // Retries with a user-chosen type. Example: type 3 gets 400401, so the dialog opens;
            // "是" calls phoneLogin(2) and stores 2. A second 400401 retries with 2 and resets to
            // 3, so a third one shows the dialog again.
            if (userSelectedUsernameOrPhone == 3) {
            	mAccount.requestFocus();
                new AlertDialog.Builder(this).setTitle("安全提示")
                .setMessage(Res.string(this, "sapi_username_or_phone"))
                .setPositiveButton("是", new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        phoneLogin(2);
                        userSelectedUsernameOrPhone = 2;
                    }
                }).setNegativeButton("否", new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        phoneLogin(1);
                        userSelectedUsernameOrPhone = 1;
                    }
                }).show();
            } else {
                phoneLogin(userSelectedUsernameOrPhone);
                userSelectedUsernameOrPhone = 3;
            }
            break;
        // Both codes get the network-failure text.
        case -200:
        case -105:
            GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
            setupErrorText(Res.string(this, "sapi_network_fail"));
            break;
        case 16:
            GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
            setupErrorText(Res.string(this, "sapi_cannot_login"));
            break;
        default:
            GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
            setupErrorText(Res.string(this, "sapi_unknown_error"));
            break;
        }

    }

    /**
     * Every validation and server error is shown as a short toast; no error text is kept on the
     * screen.
     */
    private void setupErrorText(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    private void setupVerifyCode(boolean show) {
        if (show) {
            mPhone_verifycode_layout.setVisibility(View.VISIBLE);
        } else {
            mPhone_verifycode_layout.setVisibility(View.GONE);
        }
    }

    /**
     * 30-second SMS registration window; a new Timer is made on each SMS send, and reset() cancels
     * the current one.
     */
    private Timer timer;

    /**
     * Body of the registration SMS; the same string is sent by sendSMS and passed to getFastReg.
     * It is rebuilt only when timeup is true, so a second tap within the 30 s window resends the
     * same text.
     */
    private String smsString = "";

    /**
     * 点击快速注册
     */
    private void clickFastReg() {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, Res.string(this, "ebpay_no_network"), Toast.LENGTH_SHORT).show();
        } else {
        	AccountListener listener = BaiduPay.getInstance().getAccountListener();
        	if (listener != null) {
        		listener.onStatistics(2606);
        	}
        	a_2.c(this, "login_statistics", Res.getString(this, "ebpay_login_key_reg_event"));
            if (timeup) {
                smsString = createSMSString();
            }
            if (readSIMCard()) {
                sendSMS();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.sendMessage(handler.obtainMessage(TIME_OUT));
                    }
                }, 30000);
                timeup = false;
                GlobalUtil.safeShowDialog(this, PROGRESS_DIALOG);
                fastReg();
            }
        }
    }

    /**
     * 快速注册
     */
    private void fastReg() {
        // Each poll first checks the window. Once TIME_OUT has set timeup, the poll stops the
        // timer, reports a registration error and closes the dialog instead of asking again.
        if (timeup) {
            timer.cancel();
            timeup = true;
            Toast.makeText(this, Res.string(this, "sapi_FastReg_sms_reg_error"), Toast.LENGTH_SHORT).show();
            GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
            return;
        }
        // Results: 0 logs the new account in; 2 polls again; every other listed or unknown code
        // calls reset() and shows a message chosen by code and network state.
        SapiHelper.getInstance().getFastReg(new SapiCallBack() {
            @Override
            public void onEvent(int type, Object result) {
                switch (type) {
                case 0:
                    LoginResponse response = (LoginResponse) result;
                    a_2.c(SampleLoginActivity.this, "login_statistics", Res.getString(SampleLoginActivity.this, "ebpay_login_key_reg_success"));
                    AccountListener listener = BaiduPay.getInstance().getAccountListener();
                    if (listener != null) {
                    	listener.onStatistics(2607);
                    }
                    // reset() runs before loginSucced so the window is closed and the next tap
                    // builds a fresh SMS text.
                    reset();
                    loginSucced(response.mBduss);
                    break;

                // Codes 5 and 16 show the same "mobile already exists" text.
                case 5:
                    reset();
                    Toast.makeText(SampleLoginActivity.this,
                            Res.string(SampleLoginActivity.this, "sapi_FastReg_sms_mobile_exist_error"), Toast.LENGTH_SHORT).show();
                    GlobalUtil.safeDismissDialog(SampleLoginActivity.this, PROGRESS_DIALOG);
                    break;
                case 1:
                    reset();
                    Toast.makeText(SampleLoginActivity.this, Res.string(SampleLoginActivity.this, "sapi_FastReg_sms_format_error"),
                            Toast.LENGTH_SHORT).show();
                    GlobalUtil.safeDismissDialog(SampleLoginActivity.this, PROGRESS_DIALOG);
                    break;
                case 16:
                    reset();
                    Toast.makeText(SampleLoginActivity.this,
                            Res.string(SampleLoginActivity.this, "sapi_FastReg_sms_mobile_exist_error"), Toast.LENGTH_SHORT).show();
                    GlobalUtil.safeDismissDialog(SampleLoginActivity.this, PROGRESS_DIALOG);
                    break;

                case 190016:
                    reset();
                    Toast.makeText(SampleLoginActivity.this,
                            Res.string(SampleLoginActivity.this, "sapi_FastReg_sms_ask_frequently"), Toast.LENGTH_SHORT).show();
                    GlobalUtil.safeDismissDialog(SampleLoginActivity.this, PROGRESS_DIALOG);
                    break;
                case 2:
                    // registration still pending: ask again
                    fastReg();
                    break;
                default:
                    reset();
                    GlobalUtil.safeDismissDialog(SampleLoginActivity.this, PROGRESS_DIALOG);
                    if (!NetworkUtil.isNetworkAvailable(SampleLoginActivity.this)) {
                        Toast.makeText(SampleLoginActivity.this, Res.string(SampleLoginActivity.this, "ebpay_no_network"), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(SampleLoginActivity.this, Res.string(SampleLoginActivity.this, "sapi_unknown_error"), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }, smsString);

    }

    /**
     * Stops the timer if one was started and reopens the window, so the next clickFastReg builds a
     * new SMS string.
     */
    private void reset() {
        if (timer != null) {
            timer.cancel();
        }
        timeup = true;
    }

    @SuppressLint("UnlocalizedSms")
    private void sendSMS() {
        SmsManager smsManager = SmsManager.getDefault();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(), 0);
        if (!TextUtils.isEmpty(smsString)) {
        	smsManager.sendTextMessage(BDAccountManager.getInstance().getSapiContext().getFastRegSMSNumber(), null, smsString,
                    pendingIntent, null);
        }
       
    }

    /**
     * Builds "<random UUID>-<current millis>,<fixed text>", so each registration attempt sends a
     * distinct message.
     */
    private String createSMSString() {
        UUID uuid = UUID.randomUUID();
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(uuid).append("-").append(System.currentTimeMillis()).append(",")
                .append("点击发送直接注册");
        return stringBuffer.toString();
    }

    /**
     * checkCallingOrSelfPermission also passes when this app itself holds the permission, not only
     * an IPC caller.
     */
    private boolean checkPermission(String permission) {
        return this.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Without a network it only shows a toast. Otherwise it records the login type for
     * onCacheSuccess's statistics and opens the progress dialog. The dialog stays up until
     * onCacheSuccess or onCacheFailed dismisses it, or the one-key callback reports failure.
     */
    private void duokuLogin(final int loginType) {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, Res.string(this, "ebpay_no_network"), Toast.LENGTH_SHORT).show();
        } else {
            mCurrDuokuLoginType = loginType;
            if (loginType == DUOKU_LOGIN_TYPE_PHONE) {
                a_2.c(this, "login_statistics", Res.getString(this, "ebpay_login_duoku_one_event"));
                GlobalUtil.safeShowDialog(this, PROGRESS_DIALOG);
                MyApplication.getInstance().getDkPlatform().DkOneKeyLogin(SampleLoginActivity.this, new DkOneKeyLoginCallbackListener() {
                    @Override
                    public void callback(OneKeyLoginInfo info) {
                        // Error code 1 means the one-key login returned a token; it is checked
                        // with session type 2, while a saved token uses type 1.
                        if (info.getErrorCode() == 1) {
                            mAgent.checkDKSession(2, info.getToken());
                        } else {
                            GlobalUtil.safeDismissDialog(SampleLoginActivity.this, PROGRESS_DIALOG);
                            Toast.makeText(SampleLoginActivity.this, Res.string(SampleLoginActivity.this, "sapi_FastLogin_sms_reg_error"), Toast.LENGTH_LONG).show();
                        }
                    }

                });
                
            } else {

                a_2.c(this, "login_statistics", Res.getString(this, "ebpay_login_duoku_nor_event"));
                // In token mode only the user name is required, because the saved token in the
                // password field's tag replaces the password.
                if (isTokenLogin) {
                    String userName = mDuokuAccount.getEditableText().toString();
                    if (TextUtils.isEmpty(userName)) {
                        setupErrorText(Res.string(this, "sapi_user_null"));
                    } else {
                        GlobalUtil.safeShowDialog(this, PROGRESS_DIALOG);
                        // String.valueOf turns a missing tag into the text "null", which is what
                        // would be sent.
                        mAgent.checkDKSession(1, String.valueOf(mDuokuPass.getTag()));
                    }
                } else {
                    String userName = mDuokuAccount.getEditableText().toString();
                    String password = mDuokuPass.getEditableText().toString();
                    if (TextUtils.isEmpty(userName)) {
                        setupErrorText(Res.string(this, "sapi_user_null"));
                    } else if (TextUtils.isEmpty(password)) {
                        setupErrorText(Res.string(this, "sapi_pass_null"));
                    } else {
                        GlobalUtil.safeShowDialog(this, PROGRESS_DIALOG);
                        mAgent.loginDK(userName, password);
                    }
                }
                
            }

        }
        
    }

    /**
     * Stores which account type logged in, keeps the Duoku history current, then reports the
     * Bundle to the AccountListener, logs out of the SAPI account manager and finishes.
     */
    public void onCacheSuccess(Bundle b) {
        LogUtil.logd("onCacheSuccess:" + b.toString());
        
        //保存登录方式：多酷还是百度
        
        PreferenceHelper helper = new PreferenceHelper(this, "login_flag_file");
        
        if (mCurrDuokuLoginType == DUOKU_LOGIN_TYPE_PHONE) {
            a_2.c(this, "login_statistics", Res.getString(this, "ebpay_login_duoku_one_success"));
        } else if (mCurrDuokuLoginType == DUOKU_LOGIN_TYPE_NORMAL) {
            a_2.c(this, "login_statistics", Res.getString(this, "ebpay_login_duoku_nor_success"));
        }
        
        // A non-empty duoku_token marks a Duoku login, stored as 1; any other success is stored as
        // 2. onCreate reads this flag to choose the next starting tab.
        if (!TextUtils.isEmpty(b.getString("duoku_token"))) {
            
            helper.put("is_baidu_login", 1);
            
            // History is updated only when check_duoku_token is not "1" and the account field is
            // non-empty.
            if (!"1".equals(b.getString("check_duoku_token"))) {
                if (!TextUtils.isEmpty(mDuokuAccount.getEditableText().toString())) {
                    
                    DuokuHistroyUser user = new DuokuHistroyUser();
                    user.user = mDuokuAccount.getEditableText().toString();
                    user.token = b.getString("duoku_token");
                    user.timesap = System.currentTimeMillis();
                    
                    if (mDuokuHistroyUser != null) {
                        if (!TextUtils.isEmpty(user.user)) {
                            boolean isAdd = true;
                            // Updates by user name instead of appending. Example: history
                            // [alice(token t1)] and a new login as alice with t2 replaces the
                            // token and timestamp in place, keeping one entry.
                            for (DuokuHistroyUser u : mDuokuHistroyUser) {
                                if (user.user.equals(u.user)) {
                                    u.timesap = user.timesap;
                                    u.token = user.token;
                                    isAdd = false;
                                    break;
                                }
                            }
                            if (isAdd) {
                                mDuokuHistroyUser.add(user);
                            }
                        }
                    } else {
                        mDuokuHistroyUser = new ArrayList<DuokuHistroyUser>();
                        if (!TextUtils.isEmpty(user.user)) {
                            mDuokuHistroyUser.add(user);
                        }
                    }
                }
            }
            
        } else {
            
            helper.put("is_baidu_login", 2);
        }
        
        GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
        AccountListener listener = BaiduPay.getInstance().getAccountListener();
        if (listener != null) {
            listener.onComplete(b);
        }
        // The SAPI account is logged out before finishing, whichever panel logged in.
        BDAccountManager.getInstance().logout(false);
        finish();
    }

    /**
     * Shows "code:message" when the server gave a message and the code is -1 or higher. Otherwise
     * it shows a generic text picked by tab and isLogin. Example: code 5 with "x" shows "5:x", and
     * code -2 shows the generic text. A null Bundle gives an empty toast.
     */
    public void onCacheFailed(Bundle b) {
        GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
        String msg = "";
        if (b != null) {
            int code = b.getInt("error_code");
            String errorMsg = b.getString("error_message");
            String normalMsg = "";
            if (isBaiduLogin) {
                if (isLogin) {
                    normalMsg = getString(Res.string(this, "sapi_FastLogin_sms_reg_error"));
                } else {
                    normalMsg = getString(Res.string(this, "sapi_FastReg_sms_reg_error"));
                }
            } else {
                normalMsg = getString(Res.string(this, "sapi_FastLogin_sms_reg_error"));
            }
           
            if (TextUtils.isEmpty(errorMsg) || code < -1) {
                msg = normalMsg;
            } else {
                msg = code + ":" + errorMsg;
            }
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        BDAccountManager.getInstance().logout(false);
    }

    /**
     * 获取密码结果
     * @param result
     */
    public void onFindPassword(Bundle result) {
        GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG_DUOKU_FIND_PWD);
        if (result != null) {
            String code = result.getString("find_pass_status");
            if (!TextUtils.isEmpty(code)) {
                a_2.c(this, "login_statistics", Res.getString(this, "ebpay_login_duoku_getpass_success"));
                showFindPassResult(code);
            } else {
                int errorCode = result.getInt("error_code");
                String errorMsg = result.getString("error_message");
                String normalMsg = getString(Res.string(this, "ebpay_duoku_find_pass_lable3"));
                String message = "";
                if (TextUtils.isEmpty(errorMsg) || errorCode < -1) {
                    message = normalMsg;
                } else {
                    message = errorCode + ":" + errorMsg;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            
        }
    }

    /**
     * The button becomes a confirm that closes the recovery panel. Status "0" and "110" set their
     * own texts; any other status shows the result area with whatever text it already held.
     */
    private void showFindPassResult(String code) {
        mDuokuFindPass.setText(Res.string(this,"ebpay_confirm"));
        mDuokuFindPass.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               showDKgetPassArea(false);
            }
        });
        findViewById(Res.id(this, "find_account_area")).setVisibility(View.GONE);
        findViewById(Res.id(this, "find_account_result_area")).setVisibility(View.VISIBLE);
        if ("0".equals(code)) {
            mDuokuGetPWResult.setText(Res.string(this,"ebpay_duoku_find_pass_lable"));
        } else if ("110".equals(code)) {
            final String str = getString(Res.string(this, "ebpay_duoku_find_pass_lable1"));

            // characters 7 to 19 of the message hold the service phone number
            SpannableString ss = new SpannableString(str);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.rgb(105, 146, 215));
            // The span end is exclusive, covering characters 7 to 18, the same 12 characters
            // substring(7, 19) dials. The string resource must be at least 19 characters long, or
            // setSpan and substring throw.
            ss.setSpan(span, 7, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Removes the default underline so the number shows only in the span colour.
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    Intent intentDial = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + str.substring(7, 19)));
                    startActivity(intentDial);

                }
            };
            ss.setSpan(clickableSpan, 7, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDuokuGetPWResult.setText(ss);
            // ClickableSpan gets taps only when the TextView uses LinkMovementMethod.
            mDuokuGetPWResult.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }


    /**
     * Records the typed account in the SapiHelper history, updating the timestamp of an existing
     * name or appending a new one. No token is stored. It then hands the credential to the agent.
     * Password login, SMS registration and the code-1000 path all end here.
     */
    public void loginSucced(String bduss) {
        // 校对又新添加一个输入账号
        if (!TextUtils.isEmpty(mAccount.getEditableText().toString())) {
            HistroyUser user = new HistroyUser();
            user.user = mAccount.getEditableText().toString();
            user.timesap = System.currentTimeMillis();
            if (mHistroyUser != null) {
                if (!TextUtils.isEmpty(user.user)) {
                    boolean isAdd = true;
                    for (HistroyUser u : mHistroyUser) {
                        if (user.user.equals(u.user)) {
                            u.timesap = user.timesap;
                            isAdd = false;
                            break;
                        }
                    }
                    if (isAdd) {
                        mHistroyUser.add(user);
                    }
                }
            } else {
                mHistroyUser = new ArrayList<HistroyUser>();
                if (!TextUtils.isEmpty(user.user)) {
                    mHistroyUser.add(user);
                }
            }
        }

        mAgent.loginSucced(bduss);
    }

    @Override
    public void onBackPressed() {
        // While a login or captcha request runs, Back cancels it and stays; if the recovery panel
        // is open it closes the panel; otherwise it reports failure to the AccountListener and
        // leaves.
        if (!mIsLogining && !mIsGettingVerify) {
            if (mDuokuLoginArea.getVisibility() == View.GONE && mBaiduLoginArea.getVisibility() != View.VISIBLE) {
                showDKgetPassArea(false);
            } else {
                AccountListener listener = BaiduPay.getInstance().getAccountListener();
                if (listener != null) {
                    listener.onFail();
                }
                super.onBackPressed();
                if (this != null) {
                    finish();
                }
            }
        } else {
            SapiHelper.getInstance().cancelRequest();
            mIsGettingVerify = false;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        switch (id) {
        case PROGRESS_DIALOG:
            ProgressDialog pr = (ProgressDialog) dialog;
            if (isBaiduLogin) {
                if (isLogin) {
                    pr.setMessage(Res.string(this, "sapi_logining"));
                } else {
                    pr.setMessage(Res.string(this, "sapi_reing"));
                }
            } else {
                pr.setMessage(Res.string(this, "sapi_logining"));
            }
            break;
        case PROGRESS_DIALOG_DUOKU_FIND_PWD:
            ProgressDialog findPwdDialog = (ProgressDialog) dialog;
            findPwdDialog.setMessage(Res.string(this, "ebpay_duoku_find_pass_lable2"));
            break;
        default:
            break;
        }
    }

    @Override
    protected void onStop() {
        // Both lists are written on a new thread at every stop, so a row delete or a new login is
        // saved even if the activity is later destroyed without another callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mFileStore.saveUser(mHistroyUser, SampleLoginActivity.this);
                mFileStore.saveDKUser(mDuokuHistroyUser, SampleLoginActivity.this);
            }
        }).start();
        super.onStop();
    }

    /**
     * Request codes for SocialLoginAcitivity; onActivityResult checks each against RESULT_OK.
     */
    private static final int REQUEST_QQ_SOCIAL_LOGIN = 1;
    
    private static final int REQUEST_SINA_SOCIAL_LOGIN = 2;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == REQUEST_QQ_SOCIAL_LOGIN && resultCode == RESULT_OK) {
            AccountListener listener = BaiduPay.getInstance().getAccountListener();
            if (listener != null) {
                listener.onStatistics(2611);
            }
            a_2.c(this, "login_statistics", Res.getString(this, "ebpay_login_qq_reg_success"));
            finish();
        } 
        
        if (requestCode == REQUEST_SINA_SOCIAL_LOGIN && resultCode == RESULT_OK) {
            AccountListener listener = BaiduPay.getInstance().getAccountListener();
            if (listener != null) {
                listener.onStatistics(2613);
            }
            a_2.c(this, "login_statistics", Res.getString(this, "ebpay_login_sina_reg_success"));
            finish();
        }
        // login first & protect
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                // -100 is the fallback when the extra is missing. Only 0 goes on to fetch an auth
                // token asynchronously and feed it to loginSucced; anything else closes the dialog
                // with a failure toast.
                int result = data.getIntExtra("sapi_resultcode", -100);
                
                if (result == 0) {
                    BDAccountManager.getInstance().getAuthTokenAsync(new ITokenCallback() {
                        @Override
                        public void onResult(String token) {
                            loginSucced(token);
                        }
                    }, this);
                } else {
                    GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
                    Toast.makeText(this, "登录保护失败", Toast.LENGTH_SHORT).show();
                }
                
            } else {
                GlobalUtil.safeDismissDialog(this, PROGRESS_DIALOG);
            }
        }

    }
    
    /**
     * Opens KuaituiRegisterActivity with from="baidu" and closes this screen, so the new activity
     * takes over the flow.
     */
    private void onClickUserNameLogin() {
        AccountListener listener = BaiduPay.getInstance().getAccountListener();
        if (listener != null) {
            listener.onStatistics(2608);
        }
        a_2.c(this, "login_statistics", Res.getString(this, "ebpay_login_fasttui_reg_event"));
        Intent intent = new Intent(this, KuaituiRegisterActivity.class);
        intent.putExtra("from", "baidu");
        startActivity(intent);
        finish();
    }

    private void onClickSinaSDKLogin() {
        AccountListener listener = BaiduPay.getInstance().getAccountListener();
        if (listener != null) {
            listener.onStatistics(2612);
        }
        a_2.c(this, "login_statistics", Res.getString(this, "ebpay_login_sina_reg_event")); 
        Intent intent = new Intent(this, SocialLoginAcitivity.class);
        intent.putExtra(KEY_SOCIAL_TYPE, SocialType.SINA_WEIBO.getType());
        startActivityForResult(intent, REQUEST_SINA_SOCIAL_LOGIN);
    }
    
    private void onClickQQSDKLogin() {
        AccountListener listener = BaiduPay.getInstance().getAccountListener();
        if (listener != null) {
            listener.onStatistics(2610);
        }
        a_2.c(this, "login_statistics", Res.getString(this, "ebpay_login_qq_reg_event"));
        Intent intent = new Intent(this, SocialLoginAcitivity.class);
        intent.putExtra(KEY_SOCIAL_TYPE, SocialType.QQ.getType());
        startActivityForResult(intent, REQUEST_QQ_SOCIAL_LOGIN);
    }
    
    /**
     * Posts the work so it runs after the current layout pass. Example: inner height 900 and
     * scroll height 600 give scrollTo(0, 300); an offset of 0 or less leaves the scroll as it is.
     * new Handler() binds to the caller's looper, so it must be called on a looper thread.
     */
    public static void scrollToBottom(final View scroll, final View inner) {
        new Handler().post(new Runnable() {
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }
                int offset = inner.getMeasuredHeight() - scroll.getMeasuredHeight();
                if (offset > 0) {
                    scroll.scrollTo(0, offset);
                }
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
        case EditorInfo.IME_ACTION_NEXT:
            if (mAccount.getId() == v.getId()) {
                mHistroyArrow.setImageResource(Res.drawable(this, "ebpay_user_arror_down"));
                isUp = false;
                mListView.setVisibility(View.GONE);
                mPass.requestFocus();
            }
            break;
        default:
            break;
        }
        return true;
    }

    private ImageView mDuokuPass_del;

    private ImageView mDuokuAccout_del;
    
    /**
     * Rebuilds every row from scratch. Each row and its delete icon are tagged with the list
     * index, and a 1 dp divider goes between rows but not after the last one. Example: three users
     * give row0, line, row1, line, row2.
     */
    private void initDuokuHistroyUserView() {
        mDuokuListView.removeAllViews();
        if (mDuokuHistroyUser != null) {
            if (mDuokuHistroyUser.size() == 0) {
                mDuokuListView.setVisibility(View.GONE);
                mDuokuHistroyArrow.setVisibility(View.GONE);
            } else {
                View item;
                int i = 0;
                LayoutInflater inflater = LayoutInflater.from(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(this, 1));
                for (DuokuHistroyUser u : mDuokuHistroyUser) {
                    item = inflater.inflate(Res.layout(this, "ebpay_item_account"), null);
                    item.setTag(i);
                    ((TextView) item.findViewById(Res.id(this, "user"))).setText(u.user);
                    ((ImageView) item.findViewById(Res.id(this, "del"))).setTag(i);
                    ((RelativeLayout) item.findViewById(Res.id(this, "del_area"))).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener sits on del_area, so it finds the child "del" icon to
                            // read the index. After a removal the rebuild renumbers the tags:
                            // deleting index 1 of three leaves rows tagged 0 and 1.
                            if (mDuokuHistroyUser.size() > 0 && mDuokuHistroyUser.size() > Integer.parseInt(v.findViewById(Res.id(SampleLoginActivity.this, "del")).getTag().toString())) {
                                mDuokuHistroyUser.remove(Integer.parseInt(v.findViewById(Res.id(SampleLoginActivity.this, "del")).getTag().toString()));
                                initDuokuHistroyUserView();
                            }
                        }
                    });

                    item.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int index = (Integer) v.getTag();
                            if ( index < mDuokuHistroyUser.size()) {
                                DuokuHistroyUser user = mDuokuHistroyUser.get(index);
                                // The account is set first on purpose: its watcher may clear the
                                // password and token mode, and the next lines then restore both
                                // for the chosen entry.
                                mDuokuAccount.setText(user.user);
                                mDuokuAccount.setSelection(user.user.length());
                                mDuokuPass.setText("XXXXXXX");
                                mDuokuPass.setTag(user.token);
                                mDuokuPass.setSelection("XXXXXXX".length());
                                isTokenLogin = true;
                                
                            }
                            mDuokuHistroyArrow.setImageResource(Res.drawable(SampleLoginActivity.this, "ebpay_user_arror_down"));
                            isUp = false;
                            mDuokuListView.setVisibility(View.GONE);
                        }
                    });
                    
                    View line = new View(this);
                    line.setLayoutParams(params);
                    line.setBackgroundResource(Res.drawable(this, "duoku_ebpay_histroy_line"));
                    
                    mDuokuListView.addView(item);
                    if (mDuokuHistroyUser.size() > 0 && i < mDuokuHistroyUser.size() - 1) {
                        mDuokuListView.addView(line);
                    }
                    i++;
                }
            }
        } else {
            mDuokuListView.setVisibility(View.GONE);
            mDuokuHistroyArrow.setVisibility(View.GONE);
        }
        
    }

    /**
     * Same rebuild as the Duoku list, but a row click fills in only the account name, because
     * SapiHelper history holds no token.
     */
    private void initHistroyUserView() {
        mListView.removeAllViews();
        if (mHistroyUser != null) {
            if (mHistroyUser.size() == 0) {
                mListView.setVisibility(View.GONE);
                mHistroyArrow.setVisibility(View.GONE);
            } else {
                View item;
                int i = 0;
                LayoutInflater inflater = LayoutInflater.from(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(this, 1));
                for (HistroyUser u : mHistroyUser) {
                    item = inflater.inflate(Res.layout(this, "ebpay_item_account"), null);
                    item.setTag(i);
                    ((TextView) item.findViewById(Res.id(this, "user"))).setText(u.user);
                    ((ImageView) item.findViewById(Res.id(this, "del"))).setTag(i);
                    ((RelativeLayout) item.findViewById(Res.id(this, "del_area"))).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mHistroyUser.size() > 0 && mHistroyUser.size() > Integer.parseInt(v.findViewById(Res.id(SampleLoginActivity.this, "del")).getTag().toString())) {
                                mHistroyUser.remove(Integer.parseInt(v.findViewById(Res.id(SampleLoginActivity.this, "del")).getTag().toString()));
                                initHistroyUserView();
                            }
                        }
                    });

                    item.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int index = (Integer) v.getTag();
                            if ( index < mHistroyUser.size()) {
                                HistroyUser user = mHistroyUser.get(index);
                                mAccount.setText(user.user);
                                mAccount.setSelection(user.user.length());
                            }
                            mHistroyArrow.setImageResource(Res.drawable(SampleLoginActivity.this, "ebpay_user_arror_down"));
                            isUp = false;
                            mListView.setVisibility(View.GONE);
                        }
                    });
                    
                    View line = new View(this);
                    line.setLayoutParams(params);
                    line.setBackgroundResource(Res.drawable(this, "ebpay_histroy_line"));
                    
                    mListView.addView(item);
                    if (mHistroyUser.size() > 0 && i < mHistroyUser.size() - 1) {
                        mListView.addView(line);
                    }
                    i++;
                }
            }
        } else {
            mListView.setVisibility(View.GONE);
            mHistroyArrow.setVisibility(View.GONE);
        }
        
    }

    // SMS registration needs the SEND_SMS permission and a ready SIM with a Chinese (460) IMSI
    private boolean readSIMCard() {
        boolean simReady = false;
        // Returns before touching TelephonyManager when SEND_SMS is not granted, so register
        // buttons fall back to their non-SMS behaviour.
        if (!checkPermission("android.permission.SEND_SMS")) {
            return simReady;
        }
        TelephonyManager telManager = (TelephonyManager) getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        int simState = telManager.getSimState();
        String IMSI = telManager.getSubscriberId();
        if (IMSI == null || "".equals(IMSI)) {
            return false;
        }
        if (!IMSI.startsWith("460")) {
            return false;
        }

        // After the IMSI checks pass, only SIM_STATE_READY counts as ready; absent, locked, PIN,
        // PUK and unknown states all return false.
        switch (simState) {
        case TelephonyManager.SIM_STATE_ABSENT:
            simReady = false;
            break;
        case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
            simReady = false;
            break;
        case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            simReady = false;
            break;
        case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            simReady = false;
            break;
        case TelephonyManager.SIM_STATE_READY:
            simReady = true;
            break;
        default:
            simReady = false;
            break;
        }

        return simReady;
    }
    /**
     * Does nothing when the requested tab is already showing. Otherwise it applies the same label
     * heights, backgrounds and area visibility as initBaiduLogin, and resets the shown panel's
     * arrow image to the collapsed state.
     */
    private void setBaiduLogin(boolean showBaidu) {
        if (isBaiduLogin != showBaidu) {
            isBaiduLogin = showBaidu;
            if (isBaiduLogin) { //百度登录
                
                mBaiduloginlable.getLayoutParams().height = getResources().getDimensionPixelSize(Res.dimen(this, "ebpay_title_heigth_focus"));
                
                
                mBaiduloginlable.setBackgroundResource(Res.drawable(this, "ebpay_bdtitle_bg_focus"));
                mDuokuloginlable.getLayoutParams().height = getResources().getDimensionPixelSize(Res.dimen(this, "ebpay_title_heigth"));
                
                mDuokuloginlable.setBackgroundResource(Res.drawable(this, "ebpay_dktitle_bg_normal"));
                mBaiduLoginArea.setVisibility(View.VISIBLE);
                mDuokuLoginArea.setVisibility(View.GONE);
                
                findViewById(Res.id(this, "baidu_login_lable_select")).setVisibility(View.VISIBLE);
                findViewById(Res.id(this, "duoku_login_lable_select")).setVisibility(View.GONE);
                
                if (mHistroyArrow.getVisibility() == View.VISIBLE) {
                    mHistroyArrow.setImageResource(Res.drawable(SampleLoginActivity.this, "ebpay_user_arror_down"));
                }
                
            } else { //多酷登录
                
                mBaiduloginlable.getLayoutParams().height = getResources().getDimensionPixelSize(Res.dimen(this, "ebpay_title_heigth"));
                mBaiduloginlable.setBackgroundResource(Res.drawable(this, "ebpay_bdtitle_bg_normal"));
                mDuokuloginlable.getLayoutParams().height = getResources().getDimensionPixelSize(Res.dimen(this, "ebpay_title_heigth_focus"));
                mDuokuloginlable.setBackgroundResource(Res.drawable(this, "ebpay_dktitle_bg_focus"));
                mBaiduLoginArea.setVisibility(View.GONE);
                mDuokuLoginArea.setVisibility(View.VISIBLE);
                
                
                findViewById(Res.id(this, "baidu_login_lable_select")).setVisibility(View.GONE);
                findViewById(Res.id(this, "duoku_login_lable_select")).setVisibility(View.VISIBLE);
                
                if (mDuokuHistroyArrow.getVisibility() == View.VISIBLE) {
                    mDuokuHistroyArrow.setImageResource(Res.drawable(SampleLoginActivity.this, "ebpay_user_arror_down"));
                }
            }
            
        }
    }
}

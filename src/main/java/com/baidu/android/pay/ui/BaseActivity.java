package com.baidu.android.pay.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pay.AccountListener;
import com.baidu.android.pay.BaiduPay;
import com.baidu.android.pay.agent.SampleLoginAgent;
import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.util.GlobalUtil;
import com.baidu.android.pay.view.ProgressDialog;
import com.baidu.sapi2.BDAccountManager;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.PreferenceHelper;

/**
 * Base of the login screens: the progress dialogs shown by id (GlobalUtil.safeShowDialog), and the
 * last step of a Baidu login, which turns the account SDK's bduss into the SDK's own login.
 */
public class BaseActivity extends Activity {

    /** Progress while logging in or registering. */
    protected static final int PROGRESS_DIALOG = 221;

    /** Progress while asking for a Duoku password. */
    protected static final int PROGRESS_DIALOG_DUOKU_FIND_PWD = 218;

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == PROGRESS_DIALOG || id == PROGRESS_DIALOG_DUOKU_FIND_PWD) {
            return new ProgressDialog(this);
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == PROGRESS_DIALOG) {
            ((ProgressDialog) dialog).setMessage(Res.string(this, "sapi_logining"));
        }
    }

    /** The agents identify the screen by the process that runs it. */
    public int getCallingPid() {
        return Process.myPid();
    }

    /**
     * Logs in to the SDK with the account SDK's session (server login_bd); on success the login
     * listener gets the reply and this screen closes with RESULT_OK, else the error is shown.
     */
    protected void completeLogin(String bduss) {
        GlobalUtil.safeShowDialog(this, PROGRESS_DIALOG);
        new SampleLoginAgent(this, getCallingPid(), mLoginHandler).loginSucced(bduss);
    }

    @SuppressLint("HandlerLeak")
    private final Handler mLoginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 3:
                GlobalUtil.safeDismissDialog(BaseActivity.this, PROGRESS_DIALOG);
                break;
            case SampleLoginActivity.MSG_ACCESS_TOKEN_SUCESS:
                GlobalUtil.safeDismissDialog(BaseActivity.this, PROGRESS_DIALOG);
                new PreferenceHelper(BaseActivity.this, "login_flag_file").put("is_baidu_login", 2);
                AccountListener listener = BaiduPay.getInstance().getAccountListener();
                if (listener != null) {
                    listener.onComplete(msg.getData());
                }
                BDAccountManager.getInstance().logout(false);
                setResult(RESULT_OK);
                finish();
                break;
            case SampleLoginActivity.MSG_ACCESS_TOKEN_FAIL:
                GlobalUtil.safeDismissDialog(BaseActivity.this, PROGRESS_DIALOG);
                Bundle b = msg.getData();
                String error = b.getString("error_message");
                showError(TextUtils.isEmpty(error) || b.getInt("error_code") < -1
                        ? getString(Res.string(BaseActivity.this, "sapi_FastLogin_sms_reg_error"))
                        : b.getInt("error_code") + ":" + error);
                BDAccountManager.getInstance().logout(false);
                break;
            default:
                break;
            }
        }
    };

    /** The person left the login without logging in. */
    protected void cancelLogin() {
        AccountListener listener = BaiduPay.getInstance().getAccountListener();
        if (listener != null) {
            listener.onFail();
        }
        finish();
    }

    /**
     * The sign-in screens' form (ebpay_layout_login_form): the title, the hints of its two fields and
     * the submit button, all given by string name.
     */
    protected void setupForm(String title, String firstHint, String secondHint, String submit,
            OnClickListener onSubmit) {
        setContentView(Res.layout(this, "ebpay_layout_login_form"));
        ((TextView) findViewById(Res.id(this, "form_title"))).setText(Res.string(this, title));
        ((EditText) findViewById(Res.id(this, "form_first"))).setHint(Res.string(this, firstHint));
        ((EditText) findViewById(Res.id(this, "form_second"))).setHint(Res.string(this, secondHint));
        Button button = (Button) findViewById(Res.id(this, "form_submit"));
        button.setText(Res.string(this, submit));
        button.setOnClickListener(onSubmit);
    }

    protected void showError(CharSequence text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}

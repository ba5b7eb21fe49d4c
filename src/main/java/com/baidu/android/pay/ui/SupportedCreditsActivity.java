/*
 * Fetches the list of banks whose credit cards are accepted and shows their names in a list. The
 * DoPayRequest answer arrives on a main-looper handler. A REQUEST_OK answer is parsed by
 * showBanks; any other answer, a JSON error or an empty list ends in a single toast.
 */
package com.baidu.android.pay.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.android.pay.api.ApiRequest;
import com.baidu.android.pay.network.BaseRequest;
import com.baidu.android.pay.network.DoPayRequest;
import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支持的信用卡银行列表
 */
public class SupportedCreditsActivity extends Activity {

    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(this, "ebpay_layout_supported_credits"));
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(Res.id(this, "ebpay_credit_list"))).setAdapter(mAdapter);
        // Tied to the main looper so handleMessage can update the adapter and show toasts.
        Handler handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // showBanks runs only for REQUEST_OK because of the short-circuit; a false return
                // from it falls through to the same toast as a failed request.
                if (msg.what == BaseRequest.REQUEST_OK && showBanks((String) msg.obj)) {
                    return;
                }
                Toast.makeText(SupportedCreditsActivity.this,
                        Res.getString(SupportedCreditsActivity.this, "ebpay_error_bank_list"),
                        Toast.LENGTH_SHORT).show();
            }
        };
        new DoPayRequest(this).request(DoPayRequest.REQ_BANK_LIST,
                ApiRequest.getBankInfoListRequest(), handler);
    }

    /** Lists the bank names of the answer's content.bank_list; false when the answer has none. */
    private boolean showBanks(String answer) {
        try {
            // Expects {"content":{"bank_list":[{"bank_name":...}]}}; a missing key or a wrong type
            // throws JSONException.
            JSONArray banks = new JSONObject(answer).getJSONObject("content")
                    .getJSONArray("bank_list");
            // Names are added one at a time. If the entry at index 2 lacks bank_name, the first
            // two stay in the list while false is returned and the toast appears.
            for (int i = 0; i < banks.length(); i++) {
                mAdapter.add(banks.getJSONObject(i).getString("bank_name"));
            }
            return banks.length() > 0;
        } catch (JSONException e) {
            LogUtil.errord("bank list: " + e);
            return false;
        }
    }
}

/*
 * Shows one web page in a full-screen WebView: the page at the "url" extra, or otherwise HTML read
 * from a string resource.
 */
package com.baidu.android.pay.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.android.pay.res.Res;

/**
 * Shows the page of the "url" extra; without one, the payment service agreement.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // passing it to a browser app.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            web.loadUrl(url);
        } else {
            // The resource HTML is loaded as UTF-8 text with no base URL.
            web.loadDataWithBaseURL(null, getString(Res.string(this, "ebpay_pay_protocol_html")), "text/html", "utf-8", null);
        }
    }
}

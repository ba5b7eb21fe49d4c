/*
 * Builds its layout in code: a horizontal LinearLayout holding a ProgressBar and a TextView,
 * padded 16dp around the edges and between the two.
 */
package com.baidu.android.pay.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.android.pay.util.DisplayUtil;

/**
 * A spinner with one line of text; the text is given as a string resource id.
 */
public class ProgressDialog extends Dialog {

    private final TextView mMessage;

    public ProgressDialog(Context context) {
        super(context);
        // Must come before setContentView, after which window features can no longer be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        int pad = DisplayUtil.dip2px(context, 16);
        root.setPadding(pad, pad, pad, pad);
        root.addView(new ProgressBar(context));
        mMessage = new TextView(context);
        mMessage.setPadding(pad, 0, 0, 0);
        root.addView(mMessage);
        setContentView(root);
    }

    /**
     * resId must name a string resource, otherwise setText throws Resources.NotFoundException.
     */
    public void setMessage(int resId) {
        mMessage.setText(resId);
    }
}

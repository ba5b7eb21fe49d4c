/*
 * Builds a tip dialog whose root is a 300 dp white vertical LinearLayout, returned directly with
 * no outer frame. From top to bottom it holds the shared title bar, an orange message TextView, a
 * checkbox labelled from the "pay_no_tip" string, a 1 dp divider and a full-width sure button. The
 * message, checkbox and button get ids resolved by name through ResourceLoader ("tv_msg",
 * "rb_tip", "btn_sure"). These names differ from those used by the other dialog layouts.
 */
package com.pelsanex.pay.mobile.iapppaysecservice.res2jar.layout;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.android.pay.util.DisplayUtil;
import com.pelsanex.pay.mobile.iapppaysecservice.res2jar.ResourceLoader;

public class TipDialogLayout {

	/**
	 * Each call creates a new tree. The root carries its own 300 dp width params instead of
	 * sitting in a screen-filling FrameLayout like the other dialogs.
	 */
	public static View getView(Activity ctx){
		LinearLayout rootly = new LinearLayout(ctx);
		int dialogWidth = DisplayUtil.dip2px(ctx, 300);
		rootly.setOrientation(LinearLayout.VERTICAL);
		rootly.setBackgroundColor(Color.WHITE);
		LinearLayout.LayoutParams rootlp = new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		rootly.setLayoutParams(rootlp);
		
		FrameLayout titlebarFrame = new FrameLayout(ctx);
		titlebarFrame.setId(ResourceLoader.getInstance(ctx).getId("titlebar"));
		LinearLayout.LayoutParams titlebarlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titlebarFrame.setLayoutParams(titlebarlp);
		titlebarFrame.addView(TitleBarLayout.getView(ctx));
		rootly.addView(titlebarFrame);
		
		TextView msgTv = new TextView(ctx);
		msgTv.setId(ResourceLoader.getInstance(ctx).getId("tv_msg"));
        msgTv.setTextColor(Color.parseColor("#ff7800"));
        msgTv.setTextSize(16f);
        int widthHeightV = DisplayUtil.dip2px(ctx, 20);
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                     LinearLayout.LayoutParams.WRAP_CONTENT);
        // The message sits 20 dp in from both sides and 20 dp below the title bar, with no bottom
        // margin. Its width wraps its text.
        pm.setMargins(widthHeightV, widthHeightV, widthHeightV, 0);
        rootly.addView(msgTv, pm);
        CheckBox cb = new CheckBox(ctx);
        cb.setId(ResourceLoader.getInstance(ctx).getId("rb_tip"));
        cb.setTextColor(Color.parseColor("#000000"));
        cb.setTextSize(16f);
        cb.setText(ResourceLoader.getInstance(ctx).getString("pay_no_tip"));
        int cbMarginTop = DisplayUtil.dip2px(ctx, 10);
        // A new params object is created rather than editing pm in place. addView keeps the object
        // it is given, so changing pm would also move the message; the checkbox needs a 10 dp top
        // margin where the message has 20 dp.
        pm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                         LinearLayout.LayoutParams.WRAP_CONTENT);
        pm.setMargins(widthHeightV, cbMarginTop, widthHeightV, 0);
        rootly.addView(cb, pm);
        
        View lineV = new View(ctx);
        int lineH = DisplayUtil.dip2px(ctx, 1);
		LinearLayout.LayoutParams linePar = new LinearLayout.LayoutParams(-1, lineH);
		int  marginTop = DisplayUtil.dip2px(ctx, 15);
		// The full-width divider sits 15 dp below the checkbox and separates the content from the
		// button.
		linePar.topMargin = marginTop;
        lineV.setLayoutParams(linePar);
        lineV.setBackgroundColor(Color.parseColor("#DDDDDD"));
		rootly.addView(lineV);
		
		Button btnSure = new Button(ctx);
		btnSure.setId(ResourceLoader.getInstance(ctx).getId("btn_sure"));
        btnSure.setBackgroundDrawable(com.pelsanex.pay.mobile.iapppaysecservice.res2jar.drawable.ButtonDrawable.create(ctx));
        btnSure.setTextColor(Color.parseColor("#515151"));
        btnSure.setTextSize(16f);
        btnSure.setText(ResourceLoader.getInstance(ctx).getString("pay_btn_sure"));
        int btnPaddingB = DisplayUtil.dip2px(ctx, 7);
        int btnW = DisplayUtil.dip2px(ctx, 150);
        int btnH = DisplayUtil.dip2px(ctx, 50);
        // This gravity positions the label inside the button. The button itself fills the width at
        // 50 dp tall through btm.
        btnSure.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams btm = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, btnH);
        rootly.addView(btnSure, btm);
        return rootly;
	} 
}

/*
 * Builds a two-button dialog view. A fixed-width white column inside a screen-filling FrameLayout
 * stacks the shared title bar, a message TextView, a 1 dp divider and a horizontal row holding
 * cancel and sure buttons. Unlike the single-button layout, the width does not depend on
 * ScreenInfo. Ids resolved by name through ResourceLoader ("titlebar", "dlg_tv", "dlg_cancel",
 * "dlg_sure") let code holding the returned view reach each part.
 */
package com.pelsanex.pay.mobile.iapppaysecservice.res2jar.layout;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.android.pay.util.DisplayUtil;
import com.pelsanex.pay.mobile.iapppaysecservice.res2jar.ResourceLoader;

public class DialogWithCancelLayout {
	/**
	 * Each call builds a fresh tree and returns the outer FrameLayout. The
	 * FrameLayout.LayoutParams set on its child column size that column.
	 */
	public static View getView(Activity ctx){
		
		
		FrameLayout framely = new FrameLayout(ctx);
		ViewGroup.LayoutParams flp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);  
		framely.setLayoutParams(flp);
		
		LinearLayout rootly = new LinearLayout(ctx);
		framely.addView(rootly);
		int dialogW = DisplayUtil.dip2px(ctx, 280);
		int dialogW2 = DisplayUtil.dip2px(ctx, 280);
		FrameLayout.LayoutParams rootlp = null;  
		// Both width values come from 280 dp, so the column's fixed width and its minimum width
		// are equal.
		rootlp = new FrameLayout.LayoutParams(dialogW, LayoutParams.WRAP_CONTENT);
        rootly.setLayoutParams(rootlp);
        rootly.setOrientation(LinearLayout.VERTICAL);
        rootly.setBackgroundColor(Color.WHITE);
        rootly.setMinimumWidth(dialogW2);
		
		FrameLayout titlebarFrame = new FrameLayout(ctx);
		titlebarFrame.setId(ResourceLoader.getInstance(ctx).getId("titlebar"));
		LinearLayout.LayoutParams titlebarlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titlebarFrame.setLayoutParams(titlebarlp);
		titlebarFrame.addView(TitleBarLayout.getView(ctx));
		rootly.addView(titlebarFrame);
		
		TextView dlgTV = new TextView(ctx);
		dlgTV.setId(ResourceLoader.getInstance(ctx).getId("dlg_tv"));
		// The message takes the column's exact 280 dp width rather than MATCH_PARENT. With 40 dp
		// padding on each side, its text area is 280 - 80 = 200 dp wide.
		LinearLayout.LayoutParams dlgtvlp = new LinearLayout.LayoutParams(dialogW2, LayoutParams.WRAP_CONTENT);
		dlgTV.setLayoutParams(dlgtvlp);
		int tvmargin = DisplayUtil.dip2px(ctx, 10);
		int tvpaddingH = DisplayUtil.dip2px(ctx, 40);
		int tvpaddingT = DisplayUtil.dip2px(ctx, 15);
		int tvpaddingB = DisplayUtil.dip2px(ctx, 20);
		// Spacing around the text comes from padding alone: 10 dp on top and 20 dp at the bottom,
		// with no margins.
		dlgTV.setPadding(tvpaddingH, tvmargin, tvpaddingH, tvpaddingB);
		dlgTV.setTextColor(Color.parseColor("#333333"));
		dlgTV.setTextSize(16f);
		rootly.addView(dlgTV);
		
		View lineV = new View(ctx);
		int lineH = DisplayUtil.dip2px(ctx, 1);
		// -1 is MATCH_PARENT, so the divider spans the column at 1 dp tall. It sits directly under
		// the text's bottom padding.
		LinearLayout.LayoutParams linePar = new LinearLayout.LayoutParams(-1, lineH);
		lineV.setLayoutParams(linePar);
		lineV.setBackgroundColor(Color.parseColor("#DDDDDD"));
		rootly.addView(lineV);
		
		LinearLayout bottomly = new LinearLayout(ctx);
		LinearLayout.LayoutParams bottomlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bottomly.setLayoutParams(bottomlp);
		bottomly.setOrientation(LinearLayout.HORIZONTAL);
		rootly.addView(bottomly);
		
		int btnH = DisplayUtil.dip2px(ctx, 50);
		
		Button dlgCancelBtn = new Button(ctx);
		dlgCancelBtn.setId(ResourceLoader.getInstance(ctx).getId("dlg_cancel"));
		LinearLayout.LayoutParams dlgCancelBtnlp = null;
		// Width 0 with weight 1 on both buttons splits the row evenly, so each button gets 140 dp
		// of the 280 dp row. The cancel button is added first, which places it on the left.
		dlgCancelBtnlp = new LinearLayout.LayoutParams(0, btnH);
		dlgCancelBtnlp.weight = 1;
		dlgCancelBtn.setLayoutParams(dlgCancelBtnlp);
		dlgCancelBtn.setText(ResourceLoader.getInstance(ctx).getString("pay_btn_cancel"));
		dlgCancelBtn.setBackgroundDrawable(com.pelsanex.pay.mobile.iapppaysecservice.res2jar.drawable.ButtonDrawable.create(ctx));
		dlgCancelBtn.setTextColor(Color.parseColor("#515151"));
		dlgCancelBtn.setTextSize(16f);
		bottomly.addView(dlgCancelBtn);
		
		Button dlgSureBtn = new Button(ctx);
		dlgSureBtn.setId(ResourceLoader.getInstance(ctx).getId("dlg_sure"));
		LinearLayout.LayoutParams dlgSureBtnlp = null;
		dlgSureBtnlp = new LinearLayout.LayoutParams(0, btnH);
		dlgSureBtnlp.weight = 1;
		int mgS = DisplayUtil.dip2px(ctx, 5);
		dlgSureBtn.setLayoutParams(dlgSureBtnlp);
		dlgSureBtn.setText(ResourceLoader.getInstance(ctx).getString("pay_btn_sure"));
		dlgSureBtn.setBackgroundDrawable(com.pelsanex.pay.mobile.iapppaysecservice.res2jar.drawable.ButtonDrawable.create(ctx));
		dlgSureBtn.setTextColor(Color.parseColor("#515151"));
		int pdg = DisplayUtil.dip2px(ctx, 7);
		dlgSureBtn.setTextSize(16f);
		bottomly.addView(dlgSureBtn);
		
		return framely;
	}
}

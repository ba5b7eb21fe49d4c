/*
 * Builds a one-button confirm dialog as a view tree in code. A screen-filling FrameLayout holds a
 * white vertical column. The column stacks the shared title bar, a message TextView, a 1 dp grey
 * divider and a sure button. The message, the button and the title bar frame get ids resolved by
 * name through ResourceLoader ("dlg_tv", "dlg_sure", "titlebar"), so code holding the returned
 * view can reach them with findViewById.
 */
package com.pelsanex.pay.mobile.iapppaysecservice.res2jar.layout;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.android.pay.util.DisplayUtil;
import com.pelsanex.pay.mobile.iapppaysecservice.res2jar.ResourceLoader;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.ScreenInfo;

public class ConfirmDialogLayout {

	
	/**
	 * Each call builds a new tree. It returns the outer FrameLayout, not the column, so the
	 * column's FrameLayout.LayoutParams width is applied inside a parent that fills its own
	 * parent.
	 */
	public static View getView(Activity ctx){
		
		FrameLayout framely = new FrameLayout(ctx);
		ViewGroup.LayoutParams flp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);  
		framely.setLayoutParams(flp);
		
		LinearLayout rootly = new LinearLayout(ctx);
		framely.addView(rootly);
		int dialogW = DisplayUtil.dip2px(ctx, 320);
		int dialogW2 = DisplayUtil.dip2px(ctx, 280);
		FrameLayout.LayoutParams rootlp = null;
        // ScreenInfo.isWideScreen is read at build time: a wide screen gets a 320 dp column, any
        // other screen gets 280 dp. The 280 dp value is also set as the column's minimum width.
        if (ScreenInfo.isWideScreen) {
            rootlp = new FrameLayout.LayoutParams(dialogW, LayoutParams.WRAP_CONTENT);
        } else {
            rootlp = new FrameLayout.LayoutParams(dialogW2, LayoutParams.WRAP_CONTENT);
        }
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
		LinearLayout.LayoutParams dlgtvlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dlgTV.setLayoutParams(dlgtvlp);
		int tvmargin = DisplayUtil.dip2px(ctx, 10);
		int tvpaddingH = DisplayUtil.dip2px(ctx, 20);
		int tvmarginT = DisplayUtil.dip2px(ctx, 15);
		// The text has 10 dp margins on the sides and bottom and 15 dp on top, plus 20 dp
		// horizontal padding. In a 320 dp column its text area is therefore 320 - 2*10 - 2*20 =
		// 260 dp wide.
		dlgtvlp.setMargins(tvmargin, tvmarginT, tvmargin, tvmargin);
		dlgTV.setTextColor(Color.parseColor("#333333"));
		dlgTV.setPadding(tvpaddingH, 0, tvpaddingH, 0);
		dlgTV.setTextSize(16f);
		rootly.addView(dlgTV);
		
		View lineV = new View(ctx);
		int lineH = DisplayUtil.dip2px(ctx, 1);
		LinearLayout.LayoutParams linePar = new LinearLayout.LayoutParams(-1, lineH);
		// The divider reuses the 15 dp value as its top margin. Added to the text's 10 dp bottom
		// margin, this leaves a 25 dp gap between the text and the divider.
		linePar.topMargin = tvmarginT;
		lineV.setLayoutParams(linePar);
		lineV.setBackgroundColor(Color.parseColor("#DDDDDD"));
		rootly.addView(lineV);
		
		Button dlgSureBtn = new Button(ctx);
		dlgSureBtn.setId(ResourceLoader.getInstance(ctx).getId("dlg_sure"));
		LinearLayout.LayoutParams dlgSureBtnlp = null;
		int btnW = DisplayUtil.dip2px(ctx, 150);
		int btnH = DisplayUtil.dip2px(ctx, 50);
		// The sure button fills the column's width at a fixed 50 dp height. Its label comes from
		// the "pay_btn_sure" string and its background from ButtonDrawable.
		dlgSureBtnlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, btnH);
		dlgSureBtnlp.gravity = Gravity.CENTER_HORIZONTAL;
		dlgSureBtn.setLayoutParams(dlgSureBtnlp);
		dlgSureBtn.setText(ResourceLoader.getInstance(ctx).getString("pay_btn_sure"));
		dlgSureBtn.setBackgroundDrawable(com.pelsanex.pay.mobile.iapppaysecservice.res2jar.drawable.ButtonDrawable.create(ctx));
		dlgSureBtn.setTextColor(Color.parseColor("#515151"));
		int pdg = DisplayUtil.dip2px(ctx, 7);
		dlgSureBtnlp.gravity = Gravity.CENTER;
		dlgSureBtn.setTextSize(16f);
		rootly.addView(dlgSureBtn);
		
		return framely;
	}
	
}

/*
 * Builds the title bar placed at the top of each dialog layout. It is a 60 dp tall white vertical
 * LinearLayout holding a hidden logo image, a title TextView and a 2 dp blue rule. No title text
 * is set here; the TextView only gets the id "t_title", resolved through ResourceLoader, so it can
 * be found later.
 */
package com.pelsanex.pay.mobile.iapppaysecservice.res2jar.layout;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.android.pay.util.DisplayUtil;
import com.pelsanex.pay.mobile.iapppaysecservice.res2jar.ResourceLoader;

public class TitleBarLayout {

	/**
	 * A fixed view id given to the logo instead of one resolved through ResourceLoader. Every
	 * title bar built gets the same value.
	 */
	public static final int LOGO_ID = 1;
	
	public static View getView(Activity ctx){
		LinearLayout rootly = new LinearLayout(ctx);
		int rootlyHeight = DisplayUtil.dip2px(ctx, 60);
		ViewGroup.LayoutParams rootlp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, rootlyHeight);
		rootly.setLayoutParams(rootlp);
		rootly.setId(ResourceLoader.getInstance(ctx).getId("titlebar"));
		rootly.setOrientation(LinearLayout.VERTICAL);
		rootly.setBackgroundColor(Color.parseColor("#ffffff"));
		ImageView logoIv = new ImageView(ctx);
		logoIv.setId(LOGO_ID);
		int logoH = DisplayUtil.dip2px(ctx, 34);
		int logoW = DisplayUtil.dip2px(ctx, 115);
		LinearLayout.LayoutParams iconlp = new LinearLayout.LayoutParams(logoW, logoH);
		iconlp.leftMargin = DisplayUtil.dip2px(ctx, 10);
		iconlp.gravity = Gravity.CENTER_VERTICAL;
		logoIv.setLayoutParams(iconlp);
		logoIv.setBackgroundDrawable(ResourceLoader.getInstance(ctx).getDrawable("ic_logo"));
		// The logo drawable is loaded but the view is GONE, so it takes no space. The bar is
		// vertical with a fixed 60 dp height, so showing the logo would stack its 34 dp above the
		// title rather than beside it.
		logoIv.setVisibility(View.GONE);
		rootly.addView(logoIv);
				
		TextView titleTV = new TextView(ctx);
		titleTV.setId(ResourceLoader.getInstance(ctx).getId("t_title"));
		LinearLayout.LayoutParams titlelp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The title has a 15 dp left inset and 10 dp above and below. Its size wraps its text.
		titlelp.leftMargin = DisplayUtil.dip2px(ctx, 15);
		titlelp.topMargin = DisplayUtil.dip2px(ctx, 10);
		titlelp.bottomMargin = DisplayUtil.dip2px(ctx, 10);
		titleTV.setLayoutParams(titlelp);
		titleTV.setTextSize(16f);
		titleTV.setTextColor(Color.parseColor("#333333"));
		rootly.addView(titleTV);
		
		View lineV = new View(ctx);
		int lineH = DisplayUtil.dip2px(ctx, 2);
		// The rule comes after the title's 10 dp bottom margin. With -1 (MATCH_PARENT) width it
		// spans the whole bar.
		LinearLayout.LayoutParams linePar = new LinearLayout.LayoutParams(-1, lineH);
		lineV.setLayoutParams(linePar);
		lineV.setBackgroundColor(Color.parseColor("#20A3ff"));
		rootly.addView(lineV);
		
		return rootly;
	}
	
}

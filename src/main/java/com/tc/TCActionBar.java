/*
 * Builds a custom title bar from a layout for one activity and keeps references to its title text,
 * a left icon button, two right icon buttons and a right text button. Each setter fills one
 * control, attaches its click listener, and makes both that control and the whole bar visible. The
 * right icon and the right text share one slot: setting either one hides the other. TCActivity
 * creates the bar lazily through getTCActionBar and places it above the content.
 */
package com.tc;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TCActionBar {
	public View tc_action_bar;
	public TextView tc_action_bar_title;
	public ImageView tc_action_bar_left_btn;
	public ImageView tc_action_bar_right_btn;
	public ImageView tc_action_bar_right_second_btn;
	public TextView tc_action_bar_right_text;
	
	private Activity activity;
	
	TCActionBar(Activity activity) {
		this.activity = activity;
		// A throwaway LinearLayout is passed as parent with attachToRoot false, so the layout root
		// gets LinearLayout params from its XML attributes without being attached anywhere;
		// TCActivity later adds the bar to a vertical LinearLayout.
		this.tc_action_bar = activity.getLayoutInflater().inflate(R.layout.tc_action_bar, new LinearLayout(activity), false);
		this.tc_action_bar_title = (TextView) tc_action_bar.findViewById(R.id.tc_action_bar_title);
		this.tc_action_bar_left_btn = (ImageView) tc_action_bar.findViewById(R.id.tc_action_bar_left_btn);
		this.tc_action_bar_right_btn = (ImageView) tc_action_bar.findViewById(R.id.tc_action_bar_right_btn);
		this.tc_action_bar_right_second_btn = (ImageView) tc_action_bar.findViewById(R.id.tc_action_bar_right_second_btn);
		this.tc_action_bar_right_text = (TextView) tc_action_bar.findViewById(R.id.tc_action_bar_right_text);
	}
	
	public void setTitle(String title) {
		tc_action_bar_title.setText(title);
		tc_action_bar.setVisibility(View.VISIBLE);
	}
	
	public void setLeftAction(int resId, int unused, OnClickListener listener) {
		setAction(tc_action_bar_left_btn, resId, listener);
	}
	
	public void setRightAction(int resId, int unused, OnClickListener listener) {
		tc_action_bar_right_text.setVisibility(View.GONE);
		setAction(tc_action_bar_right_btn, resId, listener);
	}
	
	public void setRightAction(String text, int unused, OnClickListener listener) {
		tc_action_bar_right_btn.setVisibility(View.GONE);
		tc_action_bar_right_text.setText(text);
		tc_action_bar_right_text.setOnClickListener(listener);
		tc_action_bar_right_text.setVisibility(View.VISIBLE);
		tc_action_bar.setVisibility(View.VISIBLE);
	}
	
	public void setRightSecondAction(int resId, int unused, OnClickListener listener) {
		setAction(tc_action_bar_right_second_btn, resId, listener);
	}
	
	/**
	 * 沉浸模式：状态栏透明，标题栏留出状态栏的高度
	 */
	public void enableImmersiveMode(boolean enable) {
		if(enable) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		// With the status bar translucent, content draws beneath it; fitting system windows makes
		// the bar pad itself by the status bar height, and passing false removes that padding
		// again.
		tc_action_bar.setFitsSystemWindows(enable);
	}
	
	private void setAction(ImageView btn, int resId, OnClickListener listener) {
		btn.setImageResource(resId);
		btn.setOnClickListener(listener);
		btn.setVisibility(View.VISIBLE);
		tc_action_bar.setVisibility(View.VISIBLE);
	}
}

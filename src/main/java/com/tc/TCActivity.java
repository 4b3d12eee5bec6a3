/*
 * Base activity that registers itself with the application while it is alive and wraps any content
 * it is given below a shared title bar unless it is marked full screen. It also offers helpers for
 * dp conversion, closing every open screen, calling, dialogs, copying a picked image and a bottom
 * share sheet. All three setContentView overloads end in the three-argument one, which builds the
 * layout and, on its first run only, fills the title from the launching intent and calls the
 * onInitActionBar hook. setActivityFullScreen must run before setContentView to change the layout.
 */
package com.tc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TCActivity extends Activity {
	
	public TCApplication tcApplication;
	
	private TCActionBar tcActionBar;
	private boolean isActivityFullScreen;
	private boolean isActionBarInited;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tcApplication = (TCApplication) getApplication();
		// Paired with the removal in onDestroy, so tcActivities lists the instances between
		// onCreate and onDestroy, which exit() finishes.
		tcApplication.tcActivities.add(this);
	}
	
	@Override
	protected void onDestroy() {
		tcApplication.tcActivities.remove(this);
		super.onDestroy();
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Inflating with a null root drops the layout root's own layout_ params; the next overload
		// gives the view MATCH_PARENT in both directions instead.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}
	
	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * 非全屏时内容放在标题栏下面
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if(isActivityFullScreen) {
			super.setContentView(view, params);
		} else {
			View bar = getTCActionBar().tc_action_bar;
			// The bar is a single lazily made view; detaching it from its previous wrapper lets a
			// second setContentView reuse it, since a view that still has a parent cannot be added
			// again.
			if(bar.getParent() != null) {
				((ViewGroup) bar.getParent()).removeView(bar);
			}
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(bar);
			// Height 0 with weight 1 makes the content take all the height left under the bar.
			layout.addView(view, new LinearLayout.LayoutParams(params.width, 0, 1));
			super.setContentView(layout);
		}
		
		// The flag makes repeated setContentView calls set the title from the KEY_TC_TITLE extra
		// and run onInitActionBar only once.
		if(!isActionBarInited) {
			isActionBarInited = true;
			String title = getIntent().getStringExtra("KEY_TC_TITLE");
			if(title != null) {
				getTCActionBar().setTitle(title);
			}
			onInitActionBar();
		}
	}
	
	/**
	 * Hook for subclasses to configure the bar; it runs once, after the first content view is set.
	 */
	protected void onInitActionBar() {
	}
	
	public TCActionBar getTCActionBar() {
		if(tcActionBar == null) {
			tcActionBar = new TCActionBar(this);
		}
		return tcActionBar;
	}
	
	public void setActivityFullScreen() {
		isActivityFullScreen = true;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	public int dp2px(double dp) {
		// Adding 0.5 before truncation rounds positive values to nearest: 10 dp at density 1.5
		// gives 15.5, so 15; 1.3 dp gives 1.95 + 0.5 = 2.45, so 2.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5);
	}
	
	/**
	 * 关闭应用打开的所有界面
	 */
	public void exit() {
		// Iterates over a snapshot, so the loop does not depend on removals that onDestroy makes
		// from tcActivities.
		for(TCActivity activity : new ArrayList<TCActivity>(tcApplication.tcActivities)) {
			activity.finish();
		}
	}
	
	public void call(boolean direct, String number) {
		// With direct true, ACTION_CALL places the call at once and needs the call permission;
		// with false, ACTION_DIAL only opens the dialer with the number filled in.
		startActivity(new Intent(direct ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}
	
	public AlertDialog.Builder getAlertDialogBuilder(boolean cancelable, CharSequence title, boolean withAppIcon, CharSequence message) {
		// Returned unbuilt so the caller can add buttons before create or show.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(cancelable).setTitle(title).setMessage(message);
		if(withAppIcon) {
			builder.setIcon(getApplicationInfo().icon);
		}
		return builder;
	}
	
	/**
	 * 把选取的图片复制到path
	 */
	public void getPicFromIntent(Intent data, String path) {
		try {
			// Opens the picked content Uri and copies it to path; copy closes both streams, and an
			// IOException is only printed.
			TCUtil.copy(getContentResolver().openInputStream(data.getData()), new FileOutputStream(path));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public Dialog getTCShareDialog(final TCShareListener tcShareListener) {
		final Dialog dialog = new Dialog(this, R.style.tc_bg_dim_enable_dialog);
		View view = getLayoutInflater().inflate(R.layout.tc_share_dialog, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		// Setting gravity on the window attributes docks the sheet to the bottom of the screen,
		// and touches outside it dismiss it.
		dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
		
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.tc_share_weixin_timeline:
					tcShareListener.onWeixinTimeline();
					break;
				case R.id.tc_share_weixin:
					tcShareListener.onWeixin();
					break;
				case R.id.tc_share_tencent_weibo:
					tcShareListener.onTencentWeibo();
					break;
				case R.id.tc_share_sina_weibo:
					tcShareListener.onSinaWeibo();
					break;
				case R.id.tc_share_sms:
					tcShareListener.onSMS();
					break;
				case R.id.tc_share_qq:
					tcShareListener.onQQ();
					break;
				case R.id.tc_share_mail:
					tcShareListener.onMail();
					break;
				default:
					break;
				}
				// Every tap dismisses the sheet right after the matching callback.
				dialog.dismiss();
			}
		};
		int[] ids = {R.id.tc_share_weixin_timeline, R.id.tc_share_weixin, R.id.tc_share_tencent_weibo, R.id.tc_share_sina_weibo,
				R.id.tc_share_sms, R.id.tc_share_qq, R.id.tc_share_mail};
		for(int id : ids) {
			// All seven ids must exist in the share layout, otherwise findViewById returns null
			// here.
			view.findViewById(id).setOnClickListener(onClickListener);
		}
		return dialog;
	}
	
	/**
	 * One callback for each target offered in the share sheet.
	 */
	public interface TCShareListener {
		public void onWeixinTimeline();
		public void onWeixin();
		public void onTencentWeibo();
		public void onSinaWeibo();
		public void onSMS();
		public void onQQ();
		public void onMail();
	}
}

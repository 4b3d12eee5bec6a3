/*
 * Builds the personal tab: six rows (orders, coupons, history, account, cache, about) with press
 * highlighting and click handling, a cache-size label, a coupon badge and an optional advert
 * banner. Two background tasks in onCreateView measure the cache directories and fetch the advert.
 * onResume refreshes the account label and coupon display, first from current DQData state and
 * again after getCouponInfo reports back. Orders and coupons need a uid; without one, login starts
 * for a result and onActivityResult opens the requested page if login returns OK. The account and
 * cache rows confirm through dialogs before logging out or deleting the cache directories.
 */
package com.tc.yuanshi.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.net.TCNetUtil;
import com.tc.net.httpclient.TCHttpCache;
import com.tc.view.TCImageView;
import com.tc.yuanshi.DQActivity;
import com.tc.yuanshi.DQApplication;
import com.tc.yuanshi.DQData;
import com.tc.yuanshi.DQUserInfo;
import com.tc.yuanshi.R;
import com.tc.yuanshi.activity.DQLoginActivity;
import com.tc.yuanshi.activity.DQMainActivity;
import com.tc.yuanshi.activity.DQWebViewActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DQMainTabMyFragment extends TCFragment implements View.OnTouchListener, View.OnClickListener {
	public static final int TAB_INDEX = 4;
	/**
	 * These request codes tell onActivityResult which page to open after login; the two values
	 * only need to differ.
	 */
	private static final int CALL_LOGIN_FOR_ORDER = 7;
	private static final int CALL_LOGIN_FOR_COUPON = 17;
	
	private DQApplication dqApplication;
	private TextView my_coupon_tv, my_account_tv, my_cache_tv;
	private View my_coupon_tip;
	private TCImageView my_ad;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View layout = inflater.inflate(R.layout.fragment_maintab_my, null);
    	
    	// The application object serves both for user-info lookups and as the Intent context.
    	dqApplication = (DQApplication) getActivity().getApplication();
    	layout.findViewById(R.id.my_order).setOnTouchListener(this);
    	layout.findViewById(R.id.my_order).setOnClickListener(this);
		layout.findViewById(R.id.my_coupon).setOnTouchListener(this);
		layout.findViewById(R.id.my_coupon).setOnClickListener(this);
		layout.findViewById(R.id.my_history).setOnTouchListener(this);
		layout.findViewById(R.id.my_history).setOnClickListener(this);
		layout.findViewById(R.id.my_account).setOnTouchListener(this);
		layout.findViewById(R.id.my_account).setOnClickListener(this);
		layout.findViewById(R.id.my_cache).setOnTouchListener(this);
		layout.findViewById(R.id.my_cache).setOnClickListener(this);
		layout.findViewById(R.id.my_aboutus).setOnTouchListener(this);
		layout.findViewById(R.id.my_aboutus).setOnClickListener(this);
		
		my_coupon_tv = (TextView) layout.findViewById(R.id.my_coupon_tv);
		my_coupon_tip = layout.findViewById(R.id.my_coupon_tip);
		my_account_tv = (TextView) layout.findViewById(R.id.my_account_tv);
		my_cache_tv = (TextView) layout.findViewById(R.id.my_cache_tv);
		
		//缓存
		new AsyncTask<Void, Void, Long>() {
			// Sums the sizes of the app cache root and the web cache path off the main thread. The
			// byte total is formatted by TCUtil.getFileSize on the UI thread.
			@Override
			protected Long doInBackground(Void... params) {
				//应用程序缓存
				//WEB缓存
				return TCUtil.getDirSize(new File(DQApplication.appCacheRoot)) + TCUtil.getDirSize(new File(DQApplication.webCachePath));
			}
			
			protected void onPostExecute(Long result) {
				my_cache_tv.setText(TCUtil.getFileSize(result));
			}
		}.executeOnExecutor(DQApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
		
		//广告
		my_ad = (TCImageView) layout.findViewById(R.id.my_ad);
		new AsyncTask<Void, Void, String[]>() {
			@Override
			protected String[] doInBackground(Void... params) {
				// Returns the click URL and the image path only when the response parses and
				// errcode is 0. It returns null for no response, a non-zero errcode or malformed
				// JSON, and null hides the banner.
				String result = TCNetUtil.httpGet2String("http://api.example/duoqu/v4.0/getguanggao", null, false);
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getInt("errcode") == 0) {
							return new String[]{jsonObject.getString("url"), jsonObject.getString("image")};
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
			
			protected void onPostExecute(final String[] result) {
				if (result == null) {
					my_ad.setVisibility(View.GONE);
				} else {
					my_ad.setVisibility(View.VISIBLE);
					// The returned image path is relative and is appended to the base host, both
					// here and in the cache lookup below.
					my_ad.setImageURL("http://api.example/" + result[1], new TCStatusListener() {
						@Override
						public void onTCStatus(boolean success, Object object) {
							if (success) {
								// After loading, the image is decoded again from the HTTP cache
								// only to read its size, and the banner height is set to keep the
								// aspect ratio. For example, a 1080 px wide view with a 640×200
								// image gives 1080*200/640 = 337 px with integer division.
								Bitmap bitmap = BitmapFactory.decodeStream(TCHttpCache.sharedCache().get("http://api.example/" + result[1]));
								my_ad.getLayoutParams().height = my_ad.getWidth() * bitmap.getHeight() / bitmap.getWidth();
								bitmap.recycle();
							}
						}
					});
					my_ad.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(getHostActivity().getApplicationContext(), DQWebViewActivity.class).putExtra(DQWebViewActivity.INTENT_KEY_URL, result[0]));
						}
					});
				}
			}
		}.executeOnExecutor(DQApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
    	
    	TCTrackAgent.onGoogleAgentScreen("我的页面展现数");
        return layout;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// On every resume the account row shows the stored user name, or the login prompt when
    	// there is none.
    	String uname = DQUserInfo.getUName(dqApplication);
    	my_account_tv.setText(uname == null ? "登录" : uname);
    	// Coupon UI is drawn from the current DQData state straight away, then again when
    	// getCouponInfo reports back, whether or not it succeeded.
    	refreshCouponUI();
    	DQData.getInstance().getCouponInfo(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean success, Object result) {
				refreshCouponUI();
			}
		});
    }
    
    /**
     * The new-coupon flag drives both this row's dot and the host activity's tab dot, so the host
     * must be a DQMainActivity. The count shows only when it is above zero: 3 shows "3" and 0
     * shows an empty label.
     */
    private void refreshCouponUI() {
    	DQData dqData = DQData.getInstance();
    	my_coupon_tip.setVisibility(dqData.hasNewCoupon() ? View.VISIBLE : View.GONE);
    	((DQMainActivity) getHostActivity()).main_tab_my_tip.setVisibility(dqData.hasNewCoupon() ? View.VISIBLE : View.GONE);
    	my_coupon_tv.setText(dqData.getCouponCount() > 0 ? String.valueOf(dqData.getCouponCount()) : "");
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN highlights the row; any other action (move, up, cancel) clears the
		// highlight. Returning false lets the click listener still receive the event.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.setBackgroundColor(getResources().getColor(R.color.dq_grey_light));
		} else {
			v.setBackgroundColor(Color.TRANSPARENT);
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed login opens nothing; on OK, the request code chooses the orders
		// page or the coupon page.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CALL_LOGIN_FOR_ORDER) {
				startActivity(new Intent(dqApplication, DQWebViewActivity.class).putExtra(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE, DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_ORDER));
				
			} else if (requestCode == CALL_LOGIN_FOR_COUPON) {
				startActivity(new Intent(dqApplication, DQWebViewActivity.class).putExtra(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE, DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_COUPON));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The uid is read once per click; null means no user is logged in.
		String uid = DQUserInfo.getUID(dqApplication);
		switch (v.getId()) {
		case R.id.my_order: {
			if (uid == null) {
				startActivityForResult(new Intent(dqApplication, DQLoginActivity.class), CALL_LOGIN_FOR_ORDER);
				getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
			} else {
				startActivity(new Intent(dqApplication, DQWebViewActivity.class).putExtra(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE, DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_ORDER));
			}
			// The click is tracked whether or not login was needed.
			TCTrackAgent.onGoogleAgentEvent("我的（4.0）", "我的订单点击数");
		}
			break;
			
		case R.id.my_coupon: {
			if (uid == null) {
				startActivityForResult(new Intent(dqApplication, DQLoginActivity.class), CALL_LOGIN_FOR_COUPON);
				getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
			} else {
				startActivity(new Intent(dqApplication, DQWebViewActivity.class).putExtra(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE, DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_COUPON));
			}
			TCTrackAgent.onGoogleAgentEvent("我的（4.0）", "优惠券点击数");
		}
			break;
			
		case R.id.my_history: {
			startActivity(new Intent(dqApplication, DQWebViewActivity.class).putExtra(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE, DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_HISTORY));
			TCTrackAgent.onGoogleAgentEvent("我的（4.0）", "最近浏览点击数");
		}
			break;
			
		case R.id.my_account: {
			// When logged out, login starts without a result, so nothing follows it here. When
			// logged in, a dialog asks to confirm logout.
			if (uid == null) {
				startActivity(new Intent(dqApplication, DQLoginActivity.class));
				getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
			} else {
				new AlertDialog.Builder(getActivity())
					.setMessage("确认退出当前账号吗？")
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// After logout, the coupon data is reset to its default and onResume
							// is called directly to re-render the account label and coupon state.
							DQUserInfo.logout(dqApplication);
							DQData.getInstance().reloadDefaultCoupon();
							onResume();
						}
					})
					.show();
			}
		}
			break;
			
		case R.id.my_cache: {
			new AlertDialog.Builder(getActivity())
				.setMessage("确认清除缓存吗？")
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Shows the host's progress dialog, deletes both directories off the main
						// thread, then dismisses the dialog and toasts. The label is set to "0B"
						// rather than re-measured.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected void onPreExecute() {
								((DQActivity) getActivity()).getDQProgressDialog().show();
							}
							
							@Override
							protected Void doInBackground(Void... params) {
								//应用程序缓存
								TCUtil.deleteDir(DQApplication.appCacheRoot);
								//WEB缓存
								TCUtil.deleteDir(DQApplication.webCachePath);
								return null;
							}
							
							protected void onPostExecute(Void result) {
								((DQActivity) getActivity()).getDQProgressDialog().dismiss();
								Toast.makeText(dqApplication, "已清空缓存！", Toast.LENGTH_SHORT).show();
								my_cache_tv.setText("0B");
							}
						}.executeOnExecutor(DQApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
					}
				})
				.show();
		}
			break;
			
		case R.id.my_aboutus: {
			startActivity(new Intent(dqApplication, DQWebViewActivity.class).putExtra(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE, DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_ABOUTUS));
		}
		break;
			
		default:
			break;
		}
	}
}

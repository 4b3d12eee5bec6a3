/*
 * Application object that sets up cache and file paths, creates the social login helpers and
 * starts DQData. It listens on the app broadcast to bring the main screen forward for order, PK
 * ranking and home events. It also offers static helpers that make nonces and sign request
 * parameters, copies the app icon into files for sharing, and shows the state of a send in a
 * single notification slot.
 */
package com.tc.yuanshi;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tc.TCApplication;
import com.tc.TCUtil;
import com.tc.sns.TCQQ;
import com.tc.sns.TCSinaWeibo;
import com.tc.sns.TCTencentWeibo;
import com.tc.sns.TCWeiXin;
import com.tc.yuanshi.activity.DQMainActivity;
import com.tc.yuanshi.activity.DQWebViewActivity;
import com.tc.yuanshi.fragment.DQMainTabPKFragment;
import com.tc.yuanshi.fragment.DQMainTabRecommendFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class DQApplication extends TCApplication {

	public static final String	BROAD_CAST_FILTER	= "com.tc.yuanshi.BROAD_CAST";
	private static final String	APP_KEY				= "YOUR_APP_KEY";
	private static final String	NONCE_CHARS			= "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final int	SEND_NOTIFICATION_ID	= 7;
	private static final Random	RANDOM				= new Random();

	/**
	 * These are static so code without a context can read them; they are set only in onCreate and
	 * stay null until the application has started.
	 */
	public static String		appName, appCacheRoot, appFileRoot, webCachePath;

	public DQService			dqService;
	/**
	 * The main activity sets this through setMainActivity; while it is null, the navigation events
	 * below are ignored.
	 */
	private DQMainActivity		mainActivity;

	@Override
	public void onCreate() {
		super.onCreate();

		appName = getString(R.string.app_name);
		// 应用缓存与WEB缓存分开放在cache下，清除缓存时两者各算一次
		appCacheRoot = getCacheDir().getAbsolutePath() + "/app/";
		webCachePath = getCacheDir().getAbsolutePath() + "/WebView/";
		appFileRoot = getFilesDir().getAbsolutePath() + "/";

		tcWeiXin = new TCWeiXin(this, "YOUR_APP_ID", "YOUR_APP_SECRET");
		tcQQ = new TCQQ(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_SECRET");
		tcSinaWeibo = new TCSinaWeibo(this, "YOUR_SINA_APP_KEY", "YOUR_SINA_APP_SECRET",
				"http://api.travel.example/duoqu/sns/callback");
		tcTencentWeibo = new TCTencentWeibo(this, "YOUR_TENCENT_APP_KEY", "YOUR_TENCENT_APP_SECRET",
				"http://api.travel.example/duoqu/sns/callback");

		// This must run before any DQData.getInstance call, which returns null until then.
		DQData.init(this);

		// 7 我的订单，27 PK榜，37 首页：先关掉主界面之上的页面
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int event = intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0);
				// With CLEAR_TOP and SINGLE_TOP, screens above the main activity are closed and
				// the existing main activity receives the intent instead of being recreated, so
				// the follow-up action runs on that screen.
				if ((event == 7 || event == 27 || event == 37) && mainActivity != null) {
					mainActivity.startActivity(new Intent(mainActivity, DQMainActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
					if (event == 7) {
						mainActivity.startActivity(new Intent(mainActivity, DQWebViewActivity.class).putExtra(
								DQWebViewActivity.INTENT_KEY_DQWEB_TYPE, DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_ORDER));
					} else if (event == 27) {
						// Clicking the tab button reuses the main activity's own tab-switching
						// logic.
						mainActivity.main_tab_btns[DQMainTabPKFragment.TAB_INDEX].performClick();
					} else {
						mainActivity.main_tab_btns[DQMainTabRecommendFragment.TAB_INDEX].performClick();
					}
				}
			}
		}, new IntentFilter(BROAD_CAST_FILTER));
	}

	public void setMainActivity(DQMainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public static void startBPush(Context context) {
		com.baidu.android.pushservice.PushManager.startWork(context, "YOUR_PUSH_API_KEY");
	}

	/**
	 * 随机串，16到32位字母数字
	 */
	public static String getNoncestr() {
		// nextInt(17) yields 0 to 16, so the length runs from 16 to 32 inclusive.
		int length = 16 + RANDOM.nextInt(17);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(NONCE_CHARS.charAt(RANDOM.nextInt(NONCE_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * 签名：参数按名字排序(跳过sign与空值)拼成 k=v&k=v&key=APP_KEY，取MD5(大写十六进制)
	 */
	public static String getSign(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		// Copying into a TreeMap sorts keys in natural String order, so the signature does not
		// depend on the caller's map order.
		for (Map.Entry<String, Object> e : new TreeMap<String, Object>(params).entrySet()) {
			if (!"sign".equals(e.getKey()) && e.getValue() != null && e.getValue().toString().length() > 0) {
				// For example, {b=2, a=1, sign=x, c=""} builds "a=1&b=2&" and then "key=" plus the
				// app key; the "&" before key comes from the last pair.
				sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
		}
		sb.append("key=").append(APP_KEY);
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"))) {
				// Each digest byte becomes two uppercase hex digits, giving 32 characters.
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getShareIcon() {
		return writeAppIcon(appFileRoot + "dq_share_icon.png");
	}

	public String getSharePic() {
		return writeAppIcon(appFileRoot + "dq_share_pic.png");
	}

	/**
	 * 文件不存在时写入应用图标(dq_icon.png)
	 */
	private String writeAppIcon(String path) {
		File file = new File(path);
		// The icon is copied only once, and later calls leave the existing file untouched; the
		// path is returned whether or not the copy succeeded.
		if (!file.exists()) {
			try {
				TCUtil.copy(getResources().openRawResource(R.drawable.dq_icon), new FileOutputStream(file));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return path;
	}

	public void showSendingNotification() {
		notifySend("正在发送…", true);
	}

	public void showSendSuccessNotification() {
		notifySend("发送成功", false);
	}

	public void showSendFailedNotification(boolean isNetError) {
		notifySend(isNetError ? "发送失败，请检查网络" : "发送失败", false);
	}

	private void notifySend(String text, boolean ongoing) {
		// One shared notification id means each send state replaces the last: the ongoing
		// "sending" entry cannot be swiped away until a success or failure entry replaces it, and
		// that entry clears when tapped.
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.dq_icon)
				.setContentTitle(appName).setContentText(text).setTicker(text).setOngoing(ongoing)
				.setAutoCancel(!ongoing).build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(SEND_NOTIFICATION_ID, notification);
	}
}

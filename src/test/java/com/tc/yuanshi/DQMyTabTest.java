package com.tc.yuanshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.yuanshi.activity.DQCoverActivity;
import com.tc.yuanshi.activity.DQLoginActivity;
import com.tc.yuanshi.activity.DQMainActivity;
import com.tc.yuanshi.activity.DQWebViewActivity;
import com.tc.yuanshi.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class DQMyTabTest extends DQTestBase {

	@Test
	public void saleReminderIsSetCheckedFiredAndCancelled() throws Exception {
		launch(new Intent());
		WebView web = webView(start(new Intent(app, DQWebViewActivity.class).putExtra("WEBVIEW_URL", "http://b2b.example/duoqu/miaosha")));
		bridge(web, "[{\"action\":\"duoquMiaoshaAlarm\",\"id\":\"88\",\"data\":60000,\"cancel\":false}]");
		assertEquals("duoquMiaoshaAlarmResult", lastSentToWeb(web).getString("action"));
		assertEquals("设置成功，将在开抢前2分钟提醒", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(exists(web, "88"));
		assertFalse(exists(web, "8"));
		// the set survives a new service (a restart)
		assertTrue(Robolectric.setupService(DQService.class).checkAlarmId("88"));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.peekNextScheduledAlarm().operation.send();
		idle(10);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(DQCoverActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		bridge(web, "[{\"action\":\"duoquMiaoshaAlarm\",\"id\":\"88\",\"cancel\":true}]");
		assertEquals("取消提醒成功", ShadowToast.getTextOfLatestToast());
		assertFalse(exists(web, "88"));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void cacheRowShowsBothCachesAndClearsThem() throws Exception {
		DQMainActivity main = main();
		File appFile = write(DQApplication.appCacheRoot + "a.jpg", 1024), webFile = write(DQApplication.webCachePath + "Cache/b", 512);
		main.main_tab_btns[4].performClick();
		settle();
		TextView size = (TextView) main.findViewById(R.id.my_cache_tv);
		assertEquals("1.5KB", size.getText().toString());
		click(main, R.id.my_cache);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认清除缓存吗？", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("已清空缓存！", ShadowToast.getTextOfLatestToast());
		assertEquals("0B", size.getText().toString());
		assertFalse(appFile.exists() || webFile.exists());
	}

	@Test
	public void loggedOutRowsAskForLoginFirst() throws Exception {
		DQMainActivity main = myTab();
		assertEquals("登录", text(main, R.id.my_account_tv));
		click(main, R.id.my_account);
		assertEquals(DQLoginActivity.class.getName(), next(main).getComponent().getClassName());

		click(main, R.id.my_order);
		shadowOf(main).receiveResult(next(main), Activity.RESULT_CANCELED, null);
		assertNull(next(main));

		click(main, R.id.my_coupon);
		Intent login = next(main);
		Activity loginPage = start(login);
		wxLogin(0);
		assertEquals(Activity.RESULT_OK, shadowOf(loginPage).getResultCode());
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
		assertEquals(17, next(main).getIntExtra("INTENT_KEY_DQWEB_TYPE", 0));

		click(main, R.id.my_history);
		assertEquals(27, next(main).getIntExtra("INTENT_KEY_DQWEB_TYPE", 0));
		click(main, R.id.my_aboutus);
		assertEquals(37, next(main).getIntExtra("INTENT_KEY_DQWEB_TYPE", 0));
	}

	@Test
	public void loggedInAccountRowShowsNameAndLogsOut() throws Exception {
		wxLogin(0);
		DQMainActivity main = myTab();
		assertTrue(text(main, R.id.my_account_tv).startsWith("微信用户"));
		assertEquals("1", text(main, R.id.my_coupon_tv));
		click(main, R.id.my_order);
		assertEquals(7, next(main).getIntExtra("INTENT_KEY_DQWEB_TYPE", 0));

		click(main, R.id.my_account);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertEquals("登录", text(main, R.id.my_account_tv));
		assertEquals("", text(main, R.id.my_coupon_tv));
		assertNull(DQUserInfo.getUID(app));
	}

	@Test
	public void orderLinkOpensSignedOrderDetail() throws Exception {
		launch(new Intent());
		Activity main = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tc.ys://order/20240007")));
		idle(600);
		Intent page = next(main);
		Uri url = Uri.parse(page.getStringExtra("WEBVIEW_URL"));
		assertEquals("20240007", url.getQueryParameter("orderno"));
		Map<String, Object> params = new TreeMap<String, Object>();
		for (String k : url.getQueryParameterNames()) {
			params.put(k, url.getQueryParameter(k));
		}
		assertEquals(DQApplication.getSign(params), params.get("sign"));
		assertEquals(url.toString(), shadowOf(webView(start(page))).getLastLoadedUrl());
	}

	@Test
	public void openedPushOpensItsPageAndIsTracked() throws Exception {
		launch(new Intent());
		Activity main = launch(new Intent().setData(Uri.parse("http://api.example/duoqu/push/5")).putExtra("KEY_PUSH_TITLE", "五一特惠"));
		assertEquals("YOUR_PUSH_API_KEY", app.getSharedPreferences("PushManager", 0).getString("apiKey", null));
		idle(600);
		WebView web = webView(start(next(main)));
		assertEquals("http://api.example/duoqu/push/5", shadowOf(web).getLastLoadedUrl());
		boolean tracked = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TCTrackAgent")) {
			tracked |= item.msg.equals("screen 推送五一特惠");
		}
		assertTrue(tracked);
	}

	@Test
	public void tintImageViewTintsOnSetTintAndWhilePressed() {
		DQMainActivity main = main();
		main.main_tab_btns[1].performClick();
		idle(10);
		DQTintImageView rule = (DQTintImageView) main.findViewById(R.id.dq_rule_btn);
		ImageView plain = (ImageView) rule.findViewById(R.id.tint_iv_normal), red = (ImageView) rule.findViewById(R.id.tint_iv_red_tint);
		assertEquals(app.getResources().getColor(R.color.dq_red), red.getImageTintList().getDefaultColor());
		rule.setTint(true);
		assertTrue(red.getVisibility() == View.VISIBLE && plain.getVisibility() == View.GONE);
		rule.setTint(false);
		assertTrue(plain.getVisibility() == View.VISIBLE && red.getVisibility() == View.GONE);
		rule.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(red.getVisibility() == View.VISIBLE && plain.getVisibility() == View.GONE);
		rule.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(plain.getVisibility() == View.VISIBLE && red.getVisibility() == View.GONE);
	}

	@Test
	public void weChatUserWinsOverPhoneAndLogoutClearsBoth() {
		DQUserInfo.loginByPhone(app, "13800138000");
		assertEquals("phone13800138000", DQUserInfo.getUID(app));
		wxLogin(-2);
		assertEquals("13800138000", DQUserInfo.getUName(app));
		wxLogin(0);
		assertTrue(DQUserInfo.getUName(app).startsWith("微信用户"));
		assertEquals(app.getTCWeiXin().getUserInfo(app).unionid, DQUserInfo.getUID(app));
		DQUserInfo.logout(app);
		assertNull(DQUserInfo.getUID(app));
		assertNull(DQUserInfo.getUName(app));
	}

	private DQMainActivity main() {
		launch(new Intent());
		return (DQMainActivity) launch(new Intent());
	}

	private DQMainActivity myTab() {
		DQMainActivity main = main();
		main.main_tab_btns[4].performClick();
		settle();
		return main;
	}

	/** The WeChat stand-in's answer to a login, as WeChat hands it to the app. */
	private void wxLogin(int errCode) {
		start(new Intent(app, WXEntryActivity.class).putExtra("type", 1).putExtra("errCode", errCode).putExtra("code", "t7code"));
		settle();
	}

	private boolean exists(WebView web, String id) throws Exception {
		bridge(web, "[{\"action\":\"duoquCheckMiaoshaAlarm\",\"id\":\"" + id + "\"}]");
		return lastSentToWeb(web).getBoolean("exists");
	}

	private static WebView webView(Activity page) {
		return webViewOf(page.getFragmentManager().findFragmentById(R.id.tc_simple_container));
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static File write(String path, int bytes) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[bytes]);
		out.close();
		return f;
	}
}

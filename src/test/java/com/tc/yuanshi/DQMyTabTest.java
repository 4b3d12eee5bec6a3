/*
 * Exercises the My tab and nearby features end to end under Robolectric: sale reminders set,
 * checked and cancelled over the web page's JS bridge, the cache row, the rows that need a login,
 * order and push deep links, the tint image view and how a phone login and a WeChat login share
 * one identity. Each test launches from an intent and performs clicks. It then runs the main
 * looper with idle or settle before asserting on started intents, toasts, alerts, notifications
 * and alarms. The private helpers at the end open tab index 4, replay a WeChat login answer and
 * ask the page's reminder set whether an id is in it.
 */
package com.tc.yuanshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.yuanshi.activity.DQCoverActivity;
import com.tc.yuanshi.activity.DQLoginActivity;
import com.tc.yuanshi.activity.DQMainActivity;
import com.tc.yuanshi.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

public class DQMyTabTest extends DQTestBase {

	@Test
	public void saleReminderIsSetCheckedFiredAndCancelled() throws Exception {
		launch(new Intent());
		WebView web = webViewOf(openPage("http://b2b.example/duoqu/miaosha"));
		// The bridge takes a JSON array of actions; cancel false with id 88 asks for a reminder,
		// and the page gets a duoquMiaoshaAlarmResult answer back.
		bridge(web, "[{\"action\":\"duoquMiaoshaAlarm\",\"id\":\"88\",\"data\":60000,\"cancel\":false}]");
		assertEquals("duoquMiaoshaAlarmResult", lastSentToWeb(web).getString("action"));
		assertEquals("设置成功，将在开抢前2分钟提醒", alertText());
		// "8" is a prefix of "88" yet reports false, so the check matches whole ids, not prefixes.
		assertTrue(exists(web, "88"));
		assertFalse(exists(web, "8"));
		// the set survives a new service (a restart)
		assertTrue(Robolectric.setupService(DQService.class).checkAlarmId("88"));

		// The scheduled alarm's PendingIntent is sent by hand rather than by moving the clock
		// forward, and idle(10) gives the fired work time to post its notification.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.peekNextScheduledAlarm().operation.send();
		idle(10);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// Tapping the reminder notification must open DQCoverActivity, read from the intent saved
		// in its content PendingIntent.
		assertEquals(DQCoverActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// A cancel needs only the id. The empty alarm list afterwards shows that cancelling
		// removes the AlarmManager entry as well as the stored id.
		bridge(web, "[{\"action\":\"duoquMiaoshaAlarm\",\"id\":\"88\",\"cancel\":true}]");
		assertEquals("取消提醒成功", toast());
		assertFalse(exists(web, "88"));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void remindersAreStoredAfterARestartEachWithItsOwnAlarm() throws Exception {
		launch(new Intent());
		WebView web = webViewOf(openPage("http://b2b.example/duoqu/miaosha"));
		// ms1000 is set before the restart, so it must come back from storage and keep its alarm.
		bridge(web, "[{\"action\":\"duoquMiaoshaAlarm\",\"id\":\"ms1000\",\"data\":60000,\"cancel\":false}]");
		// a restart: a new service starts from the stored set
		((DQApplication) app).dqService = Robolectric.setupService(DQService.class);
		bridge(web, "[{\"action\":\"duoquMiaoshaAlarm\",\"id\":\"ms2001\",\"data\":60000,\"cancel\":false},"
				+ "{\"action\":\"duoquMiaoshaAlarm\",\"id\":\"ms2002\",\"data\":60000,\"cancel\":false},"
				+ "{\"action\":\"duoquMiaoshaAlarm\",\"id\":\"sale_7\",\"data\":60000,\"cancel\":false}]");
		// Reads the SharedPreferences XML file straight from disk; each stored entry's text begins
		// with its id and an underscore, so ">ms2001_" cannot also match ms2002.
		String stored = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/DQ_SHARE_PREFERENCE.xml").toPath()), "UTF-8");
		assertTrue(stored, stored.contains(">ms2001_") && stored.contains(">ms2002_") && stored.contains(">sale_7_"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// 4 = ms1000 from before the restart plus the three new ones, which shows each id holds
		// its own alarm rather than one replacing another.
		assertEquals(4, alarms.getScheduledAlarms().size());
		assertTrue(exists(web, "sale_7"));
		// Two of the four are cancelled in one call, leaving ms1000 and ms2001, hence 2 alarms.
		bridge(web, "[{\"action\":\"duoquMiaoshaAlarm\",\"id\":\"ms2002\",\"cancel\":true},"
				+ "{\"action\":\"duoquMiaoshaAlarm\",\"id\":\"sale_7\",\"cancel\":true}]");
		assertTrue(exists(web, "ms2001"));
		assertFalse(exists(web, "sale_7"));
		assertEquals(2, alarms.getScheduledAlarms().size());
	}

	@Test
	public void cacheRowShowsBothCachesAndClearsThem() throws Exception {
		DQMainActivity main = launchMain();
		// 1024 bytes in the app cache plus 512 in the web cache's Cache folder: 1536 / 1024 = 1.5,
		// so "1.5KB" proves both caches are summed.
		File appFile = write(DQApplication.appCacheRoot + "a.jpg", 1024), webFile = write(DQApplication.webCachePath + "Cache/b", 512);
		// Index 4 of main_tab_btns is the tab holding the my_* rows, the same one myTab opens.
		main.main_tab_btns[4].performClick();
		settle();
		TextView size = (TextView) main.findViewById(R.id.my_cache_tv);
		assertEquals("1.5KB", size.getText().toString());
		click(main, R.id.my_cache);
		assertEquals("确认清除缓存吗？", alertText());
		// Only after the positive button does the size drop to "0B" and both written files go.
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals("已清空缓存！", toast());
		assertEquals("0B", size.getText().toString());
		assertFalse(appFile.exists() || webFile.exists());
	}

	@Test
	public void loggedOutRowsAskForLoginFirst() throws Exception {
		DQMainActivity main = myTab();
		assertEquals("登录", text(main, R.id.my_account_tv));
		click(main, R.id.my_account);
		// Logged out, the account row itself opens DQLoginActivity.
		assertEquals(DQLoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());

		click(main, R.id.my_order);
		// The order row starts login for a result; answering it with RESULT_CANCELED must start
		// nothing further.
		shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_CANCELED, null);
		assertNull(nextStarted(main));

		click(main, R.id.my_coupon);
		Intent login = nextStarted(main);
		Activity loginPage = start(login);
		// Logging in through WeChat finishes the login page with RESULT_OK, and handing that
		// result back to main with the same intent lets the coupon row go on to its web page, type
		// 17.
		wxLogin(0);
		assertEquals(Activity.RESULT_OK, shadowOf(loginPage).getResultCode());
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
		assertEquals(17, nextStarted(main).getIntExtra("INTENT_KEY_DQWEB_TYPE", 0));

		// Each row passes its own INTENT_KEY_DQWEB_TYPE: 27 for history and 37 for about us.
		click(main, R.id.my_history);
		assertEquals(27, nextStarted(main).getIntExtra("INTENT_KEY_DQWEB_TYPE", 0));
		click(main, R.id.my_aboutus);
		assertEquals(37, nextStarted(main).getIntExtra("INTENT_KEY_DQWEB_TYPE", 0));
	}

	@Test
	public void loggedInAccountRowShowsNameAndLogsOut() throws Exception {
		// Logged in before the main screen exists, so the tab must read the name already stored.
		wxLogin(0);
		DQMainActivity main = myTab();
		assertTrue(text(main, R.id.my_account_tv).startsWith("微信用户"));
		click(main, R.id.my_order);
		assertEquals(7, nextStarted(main).getIntExtra("INTENT_KEY_DQWEB_TYPE", 0));

		click(main, R.id.my_account);
		// Confirming the logout alert resets the row to the login text and clears the stored UID.
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("登录", text(main, R.id.my_account_tv));
		assertNull(DQUserInfo.getUID(app));
	}

	@Test
	public void orderLinkOpensSignedOrderDetail() throws Exception {
		launch(new Intent());
		Activity main = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tc.ys://order/20240007")));
		idle(600);
		Intent page = nextStarted(main);
		Uri url = Uri.parse(page.getStringExtra("WEBVIEW_URL"));
		assertEquals("20240007", url.getQueryParameter("orderno"));
		// TreeMap keeps the params sorted by key, and the map holds every query parameter, sign
		// included, so getSign over that map must equal the sign in the URL.
		Map<String, Object> params = new TreeMap<String, Object>();
		for (String k : url.getQueryParameterNames()) {
			params.put(k, url.getQueryParameter(k));
		}
		assertEquals(DQApplication.getSign(params), params.get("sign"));
		// The opened WebViewActivity must load exactly the signed URL.
		assertEquals(url.toString(), shadowOf(webViewOf(start(page))).getLastLoadedUrl());
	}

	@Test
	public void openedPushOpensItsPageAndIsTracked() throws Exception {
		launch(new Intent());
		Activity main = launch(new Intent().setData(Uri.parse("http://api.example/duoqu/push/5")).putExtra("KEY_PUSH_TITLE", "五一特惠"));
		// Launching also stores the push API key in the PushManager preferences.
		assertEquals("YOUR_PUSH_API_KEY", app.getSharedPreferences("PushManager", 0).getString("apiKey", null));
		idle(600);
		WebView web = webViewOf(start(nextStarted(main)));
		assertEquals("http://api.example/duoqu/push/5", shadowOf(web).getLastLoadedUrl());
		boolean tracked = false;
		// A push opened with a title is tracked as a screen event in the TCTrackAgent log, named
		// from a fixed prefix plus that title.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TCTrackAgent")) {
			tracked |= item.msg.equals("screen 推送五一特惠");
		}
		assertTrue(tracked);
	}

	@Test
	public void tintImageViewTintsOnSetTintAndWhilePressed() {
		DQMainActivity main = launchMain();
		// Tab index 1 hosts the dq_rule_btn tint view.
		main.main_tab_btns[1].performClick();
		idle(10);
		DQTintImageView rule = (DQTintImageView) main.findViewById(R.id.dq_rule_btn);
		// The view holds two image children, one plain and one red-tinted, and exactly one of them
		// is visible at a time.
		ImageView plain = (ImageView) rule.findViewById(R.id.tint_iv_normal), red = (ImageView) rule.findViewById(R.id.tint_iv_red_tint);
		assertEquals(app.getResources().getColor(R.color.dq_red), red.getImageTintList().getDefaultColor());
		rule.setTint(true);
		assertTrue(red.getVisibility() == View.VISIBLE && plain.getVisibility() == View.GONE);
		rule.setTint(false);
		assertTrue(plain.getVisibility() == View.VISIBLE && red.getVisibility() == View.GONE);
		// ACTION_DOWN shows the red image just as setTint(true) does, and ACTION_UP restores the
		// plain one.
		rule.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(red.getVisibility() == View.VISIBLE && plain.getVisibility() == View.GONE);
		rule.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(plain.getVisibility() == View.VISIBLE && red.getVisibility() == View.GONE);
	}

	@Test
	public void weChatUserWinsOverPhoneAndLogoutClearsBoth() {
		// A phone login gives UID "phone" + number and the number as the name.
		DQUserInfo.loginByPhone(app, "13800138000");
		assertEquals("phone13800138000", DQUserInfo.getUID(app));
		assertEquals("13800138000", DQUserInfo.getUName(app));
		// A later WeChat login replaces both: the name gets the WeChat prefix and the UID becomes
		// the WeChat unionid.
		wxLogin(0);
		assertTrue(DQUserInfo.getUName(app).startsWith("微信用户"));
		assertEquals(app.getTCWeiXin().getUserInfo(app).unionid, DQUserInfo.getUID(app));
		DQUserInfo.logout(app);
		assertNull(DQUserInfo.getUID(app));
		assertNull(DQUserInfo.getUName(app));
	}

	private DQMainActivity myTab() {
		// Opens the main screen on tab index 4 and settles, so the my_* rows are laid out and
		// filled in.
		DQMainActivity main = launchMain();
		main.main_tab_btns[4].performClick();
		settle();
		return main;
	}

	/** The WeChat stand-in's answer to a login, as WeChat hands it to the app. */
	private void wxLogin(int errCode) {
		// type 1 is the login answer; the code extra rides along, and settle runs the login that
		// follows before the caller asserts.
		start(new Intent(app, WXEntryActivity.class).putExtra("type", 1).putExtra("errCode", errCode).putExtra("code", "t7code"));
		settle();
	}

	private boolean exists(WebView web, String id) throws Exception {
		// The id is spliced into the JSON unescaped, so it must not contain quotes; the answer's
		// "exists" flag is read from the last message the page received.
		bridge(web, "[{\"action\":\"duoquCheckMiaoshaAlarm\",\"id\":\"" + id + "\"}]");
		return lastSentToWeb(web).getBoolean("exists");
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// idle(0) runs what the click posted, such as starting an activity or showing an alert.
		idle(0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Creates any missing parent folders and fills the file with zero bytes; only the size matters
	 * to the cache tests.
	 */
	private static File write(String path, int bytes) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[bytes]);
		out.close();
		return f;
	}
}

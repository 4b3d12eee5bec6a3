/*
 * Drives WeChat, Alipay, QQ and Weibo login, share, pay and bind flows. It fakes installed apps
 * with install, replays WeChat answers through WXEntryActivity and WXPayEntryActivity, sets
 * PayTask's next answer per call and feeds redirect URLs to bind pages' WebView clients. The web
 * and wv fields hold the product page opened by page(), which share and the wxpay and alipay tests
 * rely on, so page() or share must run before anything reads wv. Requests to other apps are read
 * as the app's next started activity, and sent() waits for those posted from background work.
 */
package com.tc.yuanshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.tc.sns.TCBindActivity;
import com.tc.yuanshi.activity.DQBindActivity;
import com.tc.yuanshi.activity.DQLoginActivity;
import com.tc.yuanshi.activity.DQWebViewActivity;
import com.tc.yuanshi.server.DQStubServer;
import com.tc.yuanshi.wxapi.WXEntryActivity;
import com.tc.yuanshi.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** WeChat login, share and pay, Alipay, QQ share, Sina and Tencent Weibo binds. */
public class DQSnsPayTest extends DQTestBase {
	/**
	 * CALLBACK is the redirect prefix the bind pages watch for in onPageStarted to finish a Weibo
	 * bind.
	 */
	static final String URL = "http://b2b.example/duoqu/v4.0/productdetail?id=1", CALLBACK = "http://api.travel.example/duoqu/sns/callback";
	/**
	 * PRODUCT names a product and PK shows the share button; both bring the share button on the
	 * action bar.
	 */
	static final String PRODUCT = "{\"action\":\"duoquNotifyProductId\",\"id\":\"1\",\"name\":\"巴厘岛\"}", PK = "{\"action\":\"duoquShowShareBtn\"}";
	/**
	 * THEME gives each share channel its own title, plus a link and an image to fetch.
	 */
	static final String THEME = "{\"action\":\"duoquShareSettings\",\"url\":\"http://t.example/th\",\"pengyouquan\":\"圈\",\"weixin\":\"友\",\"weibo\":\"博\",\"qq\":\"Q\",\"imageurl\":\"http://api.example/static/p1.png\"}";
	/**
	 * The wxpay fields arrive on the request as extras, checked in weixinPayAnswersReachThePage.
	 */
	static final String WXPAY = "[{\"action\":\"wxpay\",\"data\":{\"appid\":\"wxa\",\"noncestr\":\"n\",\"package\":\"Sign=WXPay\",\"partnerid\":\"p\",\"prepayid\":\"wx9\",\"sign\":\"S\",\"timestamp\":\"7\"}}]";
	/**
	 * Prefix of the JavaScript URL the page is sent with true or false after a payment.
	 */
	static final String PAID = "javascript:ws_secure_pay_success(";
	DQWebViewActivity web;
	WebView wv;

	Intent next() {
		// idle(0) first runs any pending start; null means nothing was started.
		idle(0);
		return shadowOf(app).getNextStartedActivity();
	}

	/** The next request sent, once background work has posted it. */
	Intent sent() {
		// A one-slot array lets the lambda store the intent; await repeats the check until one is
		// found.
		Intent[] sent = {null};
		await(() -> (sent[0] = next()) != null);
		return sent[0];
	}

	/** WeChat's answer at an entry activity. */
	void answerWX(Class<?> entry, int type, int errCode) {
		// The code extra is "c" followed by the errCode, so each answer carries a distinct code.
		start(new Intent(app, entry).putExtra("type", type).putExtra("errCode", errCode).putExtra("code", "c" + errCode));
		settle();
	}

	WebView page() {
		web = openPage(URL);
		return wv = webViewOf(web);
	}

	/** Opens a page, sends the action that brings the share button, taps it and then the dialog's button. */
	void share(String action, int button) throws Exception {
		bridge(page(), "[" + action + "]");
		// The second right button on the action bar is the share button that the action revealed.
		web.getTCActionBar().tc_action_bar_right_second_btn.performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle(0);
	}

	TCBindActivity bind(String type) {
		// BIND_TYPE picks the platform: "WEIXIN", "SINA" or "TENCENT" in these tests.
		return (TCBindActivity) start(new Intent(app, DQBindActivity.class).putExtra(TCBindActivity.BIND_TYPE, type));
	}

	static void assertResult(Activity a, int result) {
		assertTrue(a.isFinishing());
		assertEquals(result, shadowOf(a).getResultCode());
	}

	static int thumbWidth(Intent request) {
		// Decodes the thumbData bytes sent to WeChat; the tests assert on the width alone.
		byte[] thumb = request.getByteArrayExtra("thumbData");
		return BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth();
	}

	String sendNotice() {
		// Notification 7 carries the Weibo send progress and result text.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7).extras.getString("android.text");
	}

	@Test
	public void weixinLoginFromLoginScreen() {
		Activity login = start(new Intent(app, DQLoginActivity.class));
		login.findViewById(R.id.login_weixin).performClick();
		// With no WeChat installed the button only toasts and no request leaves the app.
		assertEquals(app.getString(R.string.tc_weixin_not_support), toast());
		assertNull(next());
		// After this install the same click sends a type 1 login request to the com.tencent.mm
		// package.
		install("com.tencent.mm", 0x21020001);
		login.findViewById(R.id.login_weixin).performClick();
		Intent request = sent();
		assertEquals("com.tencent.mm", request.getPackage());
		assertEquals(1, request.getIntExtra("type", 0));
		answerWX(WXEntryActivity.class, 1, 0);
		await(login::isFinishing);
		// A successful WeChat login stores a UID beginning with "u" and closes the screen with
		// RESULT_OK.
		assertTrue(DQUserInfo.getUID(app).startsWith("u"));
		assertResult(login, Activity.RESULT_OK);
	}

	@Test
	public void weixinLoginCancelledOrDeniedLogsNobodyIn() {
		Activity login = start(new Intent(app, DQLoginActivity.class));
		install("com.tencent.mm", 0x21020001);
		// errCode -2 leaves nobody logged in and the login screen still open.
		answerWX(WXEntryActivity.class, 1, -2);
		assertNull(DQUserInfo.getUID(app));
		assertFalse(login.isFinishing());
	}

	/** Also job h: event 17 closes the bind screen with RESULT_OK. */
	@Test
	public void weixinViewOfBindScreenLogsInAndEvent17ClosesIt() {
		TCBindActivity bind = bind("WEIXIN");
		// Version 1 is enough for a WeChat login from the bind screen.
		install("com.tencent.mm", 1);
		bind.findViewById(R.id.tc_weixin_login_btn).performClick();
		assertEquals(1, next().getIntExtra("type", 0));
		answerWX(WXEntryActivity.class, 1, 0);
		await(bind::isFinishing);
		assertResult(bind, Activity.RESULT_OK);
	}

	@Test
	public void weixinShareFromProductPkAndThemeDialogs() throws Exception {
		// This version can share to a chat, but the timeline share below only toasts until the
		// newer version is installed.
		install("com.tencent.mm", 0x21020000);
		share(PRODUCT, R.id.tc_share_weixin);
		Intent request = next();
		// Title and description are both the product name, the link is the page URL and scene 0 is
		// the chat.
		assertEquals("巴厘岛|巴厘岛|" + URL + "|0", request.getStringExtra("title") + "|" + request.getStringExtra("description") + "|"
				+ request.getStringExtra("webpageUrl") + "|" + request.getIntExtra("scene", -1));
		// The product share's thumb is 96 px wide, the theme share's 300 px.
		assertEquals(96, thumbWidth(request));
		share(PRODUCT, R.id.tc_share_weixin_timeline);
		assertEquals(app.getString(R.string.tc_weixin_timeline_not_support), toast());
		assertNull(next());
		install("com.tencent.mm", 0x21020001);
		share(PK, R.id.tc_share_weixin_timeline);
		// The PK share has a fixed title, an empty description and scene 1, the timeline.
		request = next();
		assertEquals("我在" + DQApplication.appName + "发现了两款出境游商品推荐给你||1", request.getStringExtra("title") + "|"
				+ request.getStringExtra("description") + "|" + request.getIntExtra("scene", -1));
		share(THEME, R.id.tc_share_weixin);
		// The theme's request comes from background work, so sent() waits for it rather than
		// next().
		request = sent();
		assertEquals("友|http://t.example/th|0", request.getStringExtra("title") + "|" + request.getStringExtra("webpageUrl") + "|" + request.getIntExtra("scene", -1));
		assertEquals(300, thumbWidth(request));
	}

	@Test
	public void weixinPayAnswersReachThePage() throws Exception {
		// setCanGoBack makes the page's goBack calls count in the shadow.
		shadowOf(page()).setCanGoBack(true);
		bridge(wv, WXPAY);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Without WeChat the pay action shows an alert offering to install; the negative button
		// sends the page back once.
		assertEquals("安装", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		install("com.tencent.mm", 0x21020001);
		bridge(wv, WXPAY);
		Intent request = next();
		// Pay requests are type 5 and carry appid, prepayid, package and sign from the action's
		// data.
		assertEquals("5 wxa wx9 Sign=WXPay S", request.getIntExtra("type", 0) + " " + request.getStringExtra("appId") + " "
				+ request.getStringExtra("prepayId") + " " + request.getStringExtra("packageValue") + " " + request.getStringExtra("sign"));
		answerWX(WXPayEntryActivity.class, 5, 0);
		// errCode 0 sends true to the page, -1 sends false and -2 goes back instead, making 2
		// goBack calls.
		assertEquals(PAID + "true)", shadowOf(wv).getLastLoadedUrl());
		answerWX(WXPayEntryActivity.class, 5, -1);
		assertEquals(PAID + "false)", shadowOf(wv).getLastLoadedUrl());
		answerWX(WXPayEntryActivity.class, 5, -2);
		assertEquals(2, shadowOf(wv).getGoBackInvocations());
	}

	/** Alipay with the stand-in's answer (its own "unpaid" one for null); the page's last URL once it or going back changed. */
	String alipay(String status) throws Exception {
		// A status such as 9000 becomes "resultStatus={9000};memo={};result={}".
		PayTask.setNextAnswerForTest(status == null ? null : "resultStatus={" + status + "};memo={};result={}");
		// The snapshot joins the last URL and the goBack count, so the wait ends when either
		// changes.
		String before = shadowOf(wv).getLastLoadedUrl() + shadowOf(wv).getGoBackInvocations();
		bridge(wv, "[{\"action\":\"alipay_mobile\",\"data\":\"order\"}]");
		await(() -> !before.equals(shadowOf(wv).getLastLoadedUrl() + shadowOf(wv).getGoBackInvocations()));
		return shadowOf(wv).getLastLoadedUrl();
	}

	@Test
	public void alipayAnswersReachThePage() throws Exception {
		shadowOf(page()).setCanGoBack(true);
		// The null answer makes the page go back.
		alipay(null);
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		// Status 9000 sends true and 4000 sends false.
		assertEquals(PAID + "true)", alipay("9000"));
		assertEquals(PAID + "false)", alipay("4000"));
	}

	@Test
	public void qqShareGoesThroughTCQQAndToastsItsErrors() throws Exception {
		// Without QQ installed the theme share toasts.
		share(THEME, R.id.tc_share_qq);
		assertEquals("未安装QQ，无法分享", toast());
		install("com.tencent.mobileqq", 1);
		share(PRODUCT, R.id.tc_share_qq);
		IntentForResult request = shadowOf(web).getNextStartedActivityForResult();
		assertEquals("巴厘岛 " + URL + " " + app.getShareIcon(), request.intent.getStringExtra("title") + " "
				+ request.intent.getStringExtra("targetUrl") + " " + request.intent.getStringExtra("imageUrl"));
		// A QQ answer with a negative errorCode toasts its errorMessage.
		shadowOf(web).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("errorCode", -6).putExtra("errorMessage", "分享失败"));
		assertEquals("分享失败", toast());
	}

	@Test
	public void sinaShareBindsOnTheAuthorizePageThenPostsTheWeibo() throws Exception {
		// Sina is not yet bound, so sharing first opens the bind screen for a result.
		share(PK, R.id.tc_share_sina_weibo);
		IntentForResult request = shadowOf(web).getNextStartedActivityForResult();
		TCBindActivity bind = (TCBindActivity) start(request.intent);
		WebView bw = webViewOf(bind);
		assertEquals(app.getTCSinaWeibo().getAuthorizeUrl(), shadowOf(bw).getLastLoadedUrl());
		// A redirect to CALLBACK with a code completes the bind with a toast and RESULT_OK.
		shadowOf(bw).getWebViewClient().onPageStarted(bw, CALLBACK + "?code=c1", null);
		await(bind::isFinishing);
		assertEquals("新浪微博绑定成功", toast());
		assertResult(bind, Activity.RESULT_OK);
		// Handing the OK result back to the page posts the weibo, with notification 7 going from
		// sending to sent.
		shadowOf(web).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals("正在发送…", sendNotice());
		await(() -> !sendNotice().startsWith("正在"));
		assertEquals("发送成功", sendNotice());
		// The last status the stub received joins the app name as a hashtag, the PK text and the
		// page URL.
		String sent = DQStubServer.getWeiboStatuses().get(DQStubServer.getWeiboStatuses().size() - 1);
		assertTrue(sent, sent.startsWith("我在#" + DQApplication.appName + "#发现了两款出境游商品推荐给你。查看详情" + URL));
	}

	@Test
	public void sinaSsoAnswersThroughOnActivityResultAndAFailureLogsOut() {
		// With the Sina app installed, the bind screen asks it for a result instead of loading the
		// authorize page.
		install("com.sina.weibo", 1);
		TCBindActivity bind = bind("SINA");
		IntentForResult sso = shadowOf(bind).getNextStartedActivityForResult();
		shadowOf(bind).receiveResult(sso.intent, Activity.RESULT_OK, new Intent().putExtra("code", "c2"));
		await(bind::isFinishing);
		assertResult(bind, Activity.RESULT_OK);
		assertTrue(app.getTCSinaWeibo().isAuthorised());
		bind = bind("SINA");
		// A cancelled answer toasts a failure, closes with RESULT_CANCELED and leaves Sina
		// unauthorised.
		shadowOf(bind).receiveResult(shadowOf(bind).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("新浪微博绑定失败", toast());
		assertResult(bind, Activity.RESULT_CANCELED);
		assertFalse(app.getTCSinaWeibo().isAuthorised());
	}

	@Test
	public void weiboTheServerRefusesGivesTheFailedNotification() throws Exception {
		// A token with an expiry of Long.MAX_VALUE lets the share post at once, without a bind;
		// the stub refuses this token, so the send fails.
		app.getSharedPreferences("SINA_WEIBO_TOKEN", 0).edit().putString("access_token", "unknown").putLong("expires_time", Long.MAX_VALUE).commit();
		share(PRODUCT, R.id.tc_share_sina_weibo);
		await(() -> !sendNotice().startsWith("正在"));
		assertEquals("发送失败", sendNotice());
	}

	@Test
	public void sinaBindCancelledByBackDenialOrNoNetwork() {
		TCBindActivity bind = bind("SINA");
		// Back closes the bind with RESULT_CANCELED.
		bind.onBackPressed();
		assertResult(bind, Activity.RESULT_CANCELED);
		bind = bind("SINA");
		// An error redirect cancels the same way.
		shadowOf(webViewOf(bind)).getWebViewClient().onPageStarted(webViewOf(bind), CALLBACK + "?error=access_denied", null);
		assertResult(bind, Activity.RESULT_CANCELED);
		// With no active network the authorize page is never loaded; an alert shows instead and
		// its positive button closes the screen.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		bind = bind("SINA");
		assertNull(shadowOf(webViewOf(bind)).getLastLoadedUrl());
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		assertTrue(bind.isFinishing());
	}

	@Test
	public void tencentWeiboBindKeepsTheRedirectsToken() {
		TCBindActivity bind = bind("TENCENT");
		WebView bw = webViewOf(bind);
		assertEquals(app.getTCTencentWeibo().getQuickAccessTokenUrl(), shadowOf(bw).getLastLoadedUrl());
		// The Tencent token arrives after the # of the redirect, and the bind stores it in
		// TENCENT_WEIBO_TOKEN.
		shadowOf(bw).getWebViewClient().onPageStarted(bw, CALLBACK + "#access_token=tk1&expires_in=3600&openid=o1", null);
		assertEquals("tk1", app.getSharedPreferences("TENCENT_WEIBO_TOKEN", 0).getString("access_token", null));
		assertEquals("腾讯微博绑定成功", toast());
		assertResult(bind, Activity.RESULT_OK);
		bind = bind("TENCENT");
		// An error in that fragment cancels the bind.
		shadowOf(webViewOf(bind)).getWebViewClient().onPageStarted(webViewOf(bind), CALLBACK + "#error=access_denied", null);
		assertResult(bind, Activity.RESULT_CANCELED);
	}
}

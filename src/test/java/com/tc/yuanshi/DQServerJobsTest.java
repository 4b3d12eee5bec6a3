/*
 * Runs the app's server-backed jobs from their start against DQStubServer, which the tests also
 * configure and query through its static methods: verification codes, coupons, favourites, the ad
 * switch, the version code and uploads. Outcomes are read from the app's broadcasts
 * (BROAD_CAST_FILTER with an event number), toasts, started intents and view state. serverDown
 * sets http.proxyPort to 1 for a block of steps, then runs DQStubServer.start(0) in a finally
 * whether or not the steps threw. Tests that flip a stub switch set it back in a finally so each
 * later test starts from the defaults.
 */
package com.tc.yuanshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.net.httpclient.TCHttpCache;
import com.tc.yuanshi.activity.DQLoginActivity;
import com.tc.yuanshi.activity.DQMainActivity;
import com.tc.yuanshi.activity.DQWebViewActivity;
import com.tc.yuanshi.activity.DQWelcomeActivity;
import com.tc.yuanshi.server.DQStubServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs that read the app's server, each run from its start against the stub server. */
public class DQServerJobsTest extends DQTestBase {

	@Test
	public void firstInstallFetchesTheTwoHottestIntoThePKList() {
		// A first install opens on DQWelcomeActivity, and settle lets the fetch finish before the
		// list is read.
		assertTrue(launch(new Intent()) instanceof DQWelcomeActivity);
		settle();
		// Ids are compared in order: "1004" before "1002".
		assertEquals(Arrays.asList("1004", "1002"), ids(DQData.getInstance().getPKList()));
		// Event 57 is broadcast once the list is filled; the next test shows it is not sent when
		// the fetch fails.
		assertTrue(sent(57));
	}

	@Test
	public void firstInstallWithoutServerLeavesThePKListEmpty() {
		serverDown(() -> {
			launch(new Intent());
			settle();
		});
		assertTrue(DQData.getInstance().getPKList().isEmpty());
		assertFalse(sent(57));
	}

	@Test
	public void phoneLoginWithTheServersCodeLogsInAndCloses() {
		DQMainActivity main = launchMain();
		myTab(main).findViewById(R.id.my_account).performClick();
		Activity login = start(nextStarted(main));
		TextView request = (TextView) login.findViewById(R.id.login_request_code);
		// With only 10 digits the request-code button stays disabled; logIn then types 11 digits
		// and checks that it is enabled.
		type(login, R.id.login_phone_et, "1380013800");
		assertFalse(request.isEnabled());
		logIn(login, "13800138001");
		// After a request the button shows the countdown label instead of its normal text.
		assertEquals("59 秒", request.getText().toString());
		assertEquals("phone13800138001", DQUserInfo.getUID(app));
		// A successful login broadcasts event 17, then finishes the screen with RESULT_OK.
		assertTrue(sent(17));
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void loginRefusesBadNumberWrongCodeAndFailedRequest() {
		Activity login = start(new Intent(app, DQLoginActivity.class));
		TextView request = (TextView) login.findViewById(R.id.login_request_code);
		// Rejected at the login tap with a toast before any code is requested.
		type(login, R.id.login_phone_et, "2380013800");
		login.findViewById(R.id.login_login).performClick();
		assertEquals("请输入正确的手机号", toast());
		type(login, R.id.login_phone_et, "13800138002");
		request.performClick();
		settle();
		// The stub's real code with "1" appended is always wrong, so the login must fail and leave
		// nobody logged in.
		type(login, R.id.login_code_et, DQStubServer.getLastVcode("13800138002") + "1");
		login.findViewById(R.id.login_login).performClick();
		assertEquals("验证码不正确，请重试", toast());
		assertNull(DQUserInfo.getUID(app));
		// Advancing 60 seconds runs the countdown to its end: the button is enabled again with its
		// original label.
		idle(60000);
		assertTrue(request.isEnabled());
		assertEquals("获取验证码", request.getText().toString());
		// A failed request toasts and keeps the button enabled so the user can retry.
		serverDown(() -> {
			request.performClick();
			settle();
		});
		assertEquals("获取验证码失败，请重试", toast());
		assertTrue(request.isEnabled());
	}

	@Test
	public void myTabShowsTheAdAtItsImagesHeightAndOpensItsPage() {
		DQMainActivity main = launchMain();
		ImageView ad = (ImageView) myTab(main).findViewById(R.id.my_ad);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertNotNull(ad.getDrawable());
		// The ad image is fetched through TCHttpCache's shared cache and stays cached under its
		// URL.
		assertNotNull(TCHttpCache.sharedCache().get("http://api.example/static/ad.png"));
		assertTrue(ad.getWidth() > 0);
		// The height is scaled from the shown width by 200/600, so a width of 900 gives 300.
		assertEquals(ad.getWidth() * 200 / 600, ad.getLayoutParams().height);
		ad.performClick();
		Intent page = nextStarted(main);
		assertEquals(DQWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://b2b.example/duoqu/v4.0/productdetail?id=1001", page.getStringExtra("WEBVIEW_URL"));
		// With the ad off the image view is hidden; the finally restores the switch even if the
		// assert fails.
		DQStubServer.setAdOn(false);
		try {
			assertEquals(View.GONE, myTab(launchMain()).findViewById(R.id.my_ad).getVisibility());
		} finally {
			DQStubServer.setAdOn(true);
		}
	}

	@Test
	public void couponsShowOnMyTabAndTabBarAndLogoutClearsThem() {
		DQUserInfo.loginByPhone(app, "13800138003");
		// The coupon is added for the UID the phone login just produced, before the main screen
		// loads.
		DQStubServer.addCoupon("phone13800138003");
		DQMainActivity main = launchMain();
		settle();
		assertEquals(View.VISIBLE, main.main_tab_my_tip.getVisibility());
		View my = myTab(main);
		TextView count = (TextView) my.findViewById(R.id.my_coupon_tv);
		assertEquals("2", count.getText().toString());
		assertEquals(View.VISIBLE, my.findViewById(R.id.my_coupon_tip).getVisibility());
		// Logging out through the account row empties the count, hides the row tip and hides the
		// tab bar's my badge.
		my.findViewById(R.id.my_account).performClick();
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertNull(DQUserInfo.getUID(app));
		assertEquals("", count.getText().toString());
		assertEquals(View.GONE, my.findViewById(R.id.my_coupon_tip).getVisibility());
		assertEquals(View.GONE, main.main_tab_my_tip.getVisibility());
	}

	@Test
	public void favouritesFollowTheServersListFromLoginOn() throws Exception {
		DQMainActivity main = launchMain();
		// The favourite is added on a product page while nobody is logged in.
		bridge(webViewOf(openPage("http://b2b.example/duoqu/v4.0/productdetail?id=1002")), "[{\"action\":\"duoquAddFavorites\",\"id\":[\"1002\"]}]");
		// Tab index 3 needs a login and starts the login screen for a result.
		main.main_tab_btns[3].performClick();
		Intent toLogin = shadowOf(main).getNextStartedActivityForResult().intent;
		logIn(start(toLogin), "13800138004");
		settle();
		// The server already holds the favourite added before login, so the local list is sent up
		// at login.
		assertEquals(Arrays.asList("1002"), DQStubServer.getFavoriteIds("phone13800138004"));
		shadowOf(main).receiveResult(toLogin, Activity.RESULT_OK, null);
		settle();
		WebView fav = webViewOf(main.getFragmentManager().findFragmentById(R.id.mtf_webview_container));
		// The favourites tab then posts to myfavorites with the new UID as query.
		assertEquals("http://api.example/duoqu/v4.0/myfavorites?uid=phone13800138004", lastPost(fav));
		// An add and a remove in one bridge call; the server ends holding only 1003.
		bridge(fav, "[{\"action\":\"duoquAddFavorites\",\"id\":[\"1003\"]},{\"action\":\"duoquRemoveFavorites\",\"id\":[\"1002\"]}]");
		settle();
		assertEquals(Arrays.asList("1003"), DQStubServer.getFavoriteIds("phone13800138004"));
	}

	@Test
	public void newerVersionOffersAnUpdateThatDownloadsAndInstalls() {
		launchMain();
		settle();
		// With the stub's default version code no update alert appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		DQStubServer.setVersionCode(2);
		try {
			launchMain();
			settle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			// The positive button downloads the package to appFileRoot + "versions" and then
			// starts an install intent for that file.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
		} finally {
			DQStubServer.setVersionCode(1);
		}
		File apk = new File(DQApplication.appFileRoot + "versions");
		assertTrue(apk.length() > 0);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void pickedImageIsUploadedAndItsPathGoesToThePage() throws Exception {
		Activity page = openPage("http://b2b.example/duoqu/kouhongkong/");
		WebView web = webViewOf(page);
		int before = DQStubServer.getUploadCount();
		File picked = pickAndAnswer(page, web, Activity.RESULT_OK);
		settle();
		JSONObject sent = lastSentToWeb(web);
		assertEquals("duoquUploadImageResult", sent.getString("action"));
		assertTrue(sent.getBoolean("success"));
		assertTrue(sent.getString("path").startsWith("uploads/" + (before + 1) + "_"));
		// %032x prints the MD5 digest as 32 hex digits with leading zeros, and the assertion uses
		// the first 8 of them.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(picked.toPath()));
		assertFalse("uploaded as picked, not compressed", sent.getString("path").contains(String.format("%032x", new BigInteger(1, md5)).substring(0, 8)));
	}

	@Test
	public void cancelledPickOrFailedUploadSendsSuccessFalse() throws Exception {
		Activity page = openPage("http://b2b.example/duoqu/kouhongkong/");
		WebView web = webViewOf(page);
		// A cancelled pick answers the page with success false.
		pickAndAnswer(page, web, Activity.RESULT_CANCELED);
		assertFalse(lastSentToWeb(web).getBoolean("success"));
		web.loadUrl("about:blank");
		serverDown(() -> {
			// The pick succeeds but the upload cannot reach the server, so the page must again get
			// success false.
			pickAndAnswer(page, web, Activity.RESULT_OK);
			settle();
		});
		assertFalse(lastSentToWeb(web).getBoolean("success"));
	}


	private static View myTab(DQMainActivity main) {
		// Clicks tab index 4, then settles and idles 100 ms so the ad can load and be laid out.
		main.main_tab_btns[4].performClick();
		settle();
		idle(100);
		// Returns the root view containing my_ad so callers can find the tab's other views through
		// it.
		return main.findViewById(R.id.my_ad).getRootView();
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static void logIn(Activity login, String phone) {
		type(login, R.id.login_phone_et, phone);
		// The button must be enabled here, so the phone must pass the app's number check.
		assertTrue(login.findViewById(R.id.login_request_code).isEnabled());
		login.findViewById(R.id.login_request_code).performClick();
		settle();
		// Reads the code the stub last issued for this phone, then taps login; idle(0) runs what
		// that tap posted.
		type(login, R.id.login_code_et, DQStubServer.getLastVcode(phone));
		login.findViewById(R.id.login_login).performClick();
		idle(0);
	}

	private File pickAndAnswer(Activity page, WebView web, int result) {
		try {
			// The upload action first opens a picker, expected as an ACTION_PICK started for
			// result.
			bridge(web, "[{\"action\":\"duoquUploadImage\"}]");
			Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			File picked = new File(app.getCacheDir(), "picked.png");
			// Writes a 2000x1500 PNG into the cache folder to stand as the chosen image.
			ImageIO.write(new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "png", picked);
			// The data URI is attached even for a cancel; only the result code differs between the
			// two tests.
			shadowOf(page).receiveResult(pick, result, new Intent().setData(Uri.fromFile(picked)));
			return picked;
		} catch (Exception e) {
			// Checked exceptions become AssertionError so the method can run inside the Runnable
			// given to serverDown.
			throw new AssertionError(e);
		}
	}

	/** Runs the steps with the server out of reach: the proxy points at a closed port. */
	private static void serverDown(Runnable steps) {
		// Port 1 is assumed closed, so every request through the proxy fails.
		System.setProperty("http.proxyPort", "1");
		try {
			steps.run();
		} finally {
			try {
				DQStubServer.start(0);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	private boolean sent(int event) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Scans every broadcast sent so far; the default of 0 means a broadcast without the
			// event extra never matches.
			if (DQApplication.BROAD_CAST_FILTER.equals(intent.getAction()) && intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0) == event) {
				return true;
			}
		}
		return false;
	}

	private static List<String> ids(List<DQData.DQProduct> products) {
		List<String> ids = new ArrayList<String>();
		for (DQData.DQProduct p : products) {
			ids.add(p.id);
		}
		return ids;
	}
}

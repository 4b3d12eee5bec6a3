package com.tc.yuanshi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tc.TCApplication;
import com.tc.yuanshi.activity.DQCoverActivity;
import com.tc.yuanshi.activity.DQMainActivity;
import com.tc.yuanshi.activity.DQWebViewActivity;
import com.tc.yuanshi.server.DQStubServer;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as the launcher would: the stub server, DQService's binding as the system hands it
 * over, then DQCoverActivity through its splash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DQTestBase.DQShadowWebView.class)
public abstract class DQTestBase {
	protected DQApplication app;
	/** The app's background tasks (TC_ASYNCTASK_THREAD_POOL_EXECUTOR) not yet done. */
	private static final AtomicInteger busy = new AtomicInteger();

	@Before
	public void setUpApp() throws Exception {
		DQStubServer.start(18080);
		TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR = task -> {
			busy.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					busy.decrementAndGet();
				}
			});
		};
		app = (DQApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DQService.class),
				Robolectric.setupService(DQService.class).onBind(new Intent()));
	}

	/** Runs the splash (and its 500 ms delay) and answers the activity it opens, set up. */
	protected Activity launch(Intent intent) {
		Activity cover = Robolectric.buildActivity(DQCoverActivity.class, intent).setup().get();
		idle(600);
		Intent next = nextStarted(cover);
		return next == null ? null : start(next);
	}

	/** The second start, which opens the main screen. */
	protected DQMainActivity launchMain() {
		launch(new Intent());
		return (DQMainActivity) launch(new Intent());
	}

	/** Sets up DQWebViewActivity on a page, as the app opens one. */
	protected DQWebViewActivity openPage(String url) {
		return (DQWebViewActivity) start(new Intent(app, DQWebViewActivity.class).putExtra(DQWebViewActivity.INTENT_KEY_URL, url));
	}

	/** The next activity an activity started, or null. */
	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Sets up the activity that an intent names, as the system would on startActivity. */
	@SuppressWarnings("unchecked")
	protected static Activity start(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the main looper run for the given milliseconds. */
	protected static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper until background tasks (the stub server's answers) are done and have posted back. */
	protected static void settle() {
		await(() -> busy.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Runs the main looper until done holds, for at most 10 s (the stub server may answer slowly on a busy machine). */
	protected static void await(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Makes an app (WeChat, QQ, Weibo) installed on the device. */
	protected void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Taps a button of the latest alert dialog. */
	protected static void clickAlert(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle(0);
	}

	/** The latest toast's text. */
	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The latest alert dialog's message. */
	protected static String alertText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The WebView of a TCWebViewFragment. */
	protected static WebView webViewOf(Fragment fragment) {
		return (WebView) ((ViewGroup) fragment.getView()).getChildAt(0);
	}

	/** The WebView of a page's activity (DQWebViewActivity, the bind screen). */
	protected static WebView webViewOf(Activity page) {
		return webViewOf(page.getFragmentManager().findFragmentById(R.id.tc_simple_container));
	}

	/** Sends actions to the app the way the page does: a tcapp://result.to.app/ link with Base64 JSON. */
	protected static boolean bridge(WebView webView, String actionsJson) throws Exception {
		String data = Base64.encodeToString(URLEncoder.encode(actionsJson, "UTF-8").getBytes("UTF-8"), Base64.NO_WRAP);
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tcapp://result.to.app/actions&" + data);
	}

	/** The last message the app sent to the page through TCJsBridge.sendToWeb, or null. */
	protected static JSONObject lastSentToWeb(WebView webView) throws Exception {
		String url = shadowOf(webView).getLastLoadedUrl();
		if (url == null || !url.startsWith("javascript:TCJsBridge.sendToWeb('")) {
			return null;
		}
		String data = url.substring(url.indexOf('\'') + 1, url.lastIndexOf('\''));
		return new JSONObject(new String(Base64.decode(data, Base64.DEFAULT), "UTF-8"));
	}

	/** The last form a WebView posted. */
	protected static String lastPost(WebView webView) {
		DQShadowWebView shadow = Shadow.extract(webView);
		return shadow.lastPostUrl + "?" + new String(shadow.lastPostData);
	}

	/** Robolectric's WebView keeps no record of postUrl; this one does. */
	@Implements(WebView.class)
	public static class DQShadowWebView extends ShadowWebView {
		String lastPostUrl;
		byte[] lastPostData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			lastPostUrl = url;
			lastPostData = postData;
		}
	}
}

/*
 * Robolectric tests for the main screen's tab pages and how they interact. The tests cover which
 * URL each tab loads or posts, the login gate on the favourites tab, pull-to-refresh and touch
 * handling, and the rule dialog. They also cover how bridge actions on one page change the shared
 * DQData and reload or notify other pages. Most tests log in with loginByPhone first, because the
 * favourites page and the favourite button depend on the login.
 */
package com.tc.yuanshi;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.view.TCSwipeRefreshLayout;
import com.tc.yuanshi.activity.DQLoginActivity;
import com.tc.yuanshi.activity.DQMainActivity;
import com.tc.yuanshi.activity.DQWebViewActivity;

import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DQMainScreenTest extends DQTestBase {
	private static final String FAV = "http://api.example/duoqu/v4.0/myfavorites";
	private DQMainActivity main;
	private ViewPager pager;

	private void main() {
		main = launchMain();
		pager = (ViewPager) main.findViewById(R.id.main_fragment_container);
	}

	private void tab(int i) {
		main.main_tab_btns[i].performClick();
		idle(0);
	}

	/** The WebView that a tab fragment put into its container. */
	private WebView web(int containerId) {
		// Each tab fragment puts a wrapper into its container, and the WebView is that wrapper's
		// first child.
		return (WebView) ((ViewGroup) ((ViewGroup) main.findViewById(containerId)).getChildAt(0)).getChildAt(0);
	}

	/**
	 * Same conversion as the bridge tests: single quotes become double quotes, the bridge must
	 * accept the message, then idle(0).
	 */
	private static void send(WebView w, String json) throws Exception {
		assertTrue(bridge(w, json.replace('\'', '"')));
		idle(0);
	}

	/** Forgets what the page loaded and posted last. */
	private static void reset(WebView w) {
		// Overwriting both the last load and the last post lets later checks tell whether a new
		// request happened; a post with an empty body then reads "about:blank?".
		w.loadUrl("about:blank");
		w.postUrl("about:blank", new byte[0]);
	}

	private static boolean touch(View v, int action, float x, float y, boolean intercept) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		// With intercept true the event goes to onInterceptTouchEvent, which only a ViewGroup has;
		// otherwise it goes to onTouchEvent.
		return intercept ? ((ViewGroup) v).onInterceptTouchEvent(e) : v.onTouchEvent(e);
	}

	/** Pulls down from y on the layout, as a finger would over a page that takes the touch. */
	private static void pull(TCSwipeRefreshLayout l, float y) throws Exception {
		boolean dragging = touch(l, ACTION_DOWN, 100, y, true);
		for (int i = 1; i <= 10; i++) {
			// Ten moves of 80 pixels each, 800 in total. Moves go through interception until the
			// layout claims the drag and then to onTouchEvent, and the trailing || keeps dragging
			// true once set.
			dragging = touch(l, ACTION_MOVE, 100, y + i * 80, !dragging) || dragging;
		}
		// UP is sent only after a claimed drag, so a pull the layout refused leaves nothing to
		// end.
		if (dragging) {
			touch(l, ACTION_UP, 100, y + 800, false);
			// Robolectric draws nothing, so the spinner's animation ends only when told, as a draw would.
			Method end = View.class.getDeclaredMethod("onAnimationEnd");
			end.setAccessible(true);
			// The spinner is child 0 when that child is an ImageView, otherwise child 1.
			end.invoke(l.getChildAt(l.getChildAt(0) instanceof ImageView ? 0 : 1));
		}
	}

	@Test
	public void eachTabShowsItsPage() throws Exception {
		main();
		assertEquals("http://b2b.service.example/duoqu/v4.0/home", shadowOf(web(R.id.mtr_webview_container)).getLastLoadedUrl());
		tab(1);
		assertEquals("http://b2b.service.example/duoqu/v4.0/rankhome", shadowOf(web(R.id.mtp_webview_container_rank)).getLastLoadedUrl());
		tab(2);
		// The PK tab posts the current filter from DQData, URL-encoded as the filter parameter.
		assertEquals("http://api.example/duoqu/v4.0/pklist?filter=" + URLEncoder.encode(DQData.getInstance().getDQFilter().toString(), "UTF-8"),
				lastPost(web(R.id.mtp_webview_container)));
		DQUserInfo.loginByPhone(app, "13800000001");
		tab(3);
		// The favourites tab posts with uid phone13800000001, so the login must happen before the
		// tab opens.
		assertEquals(FAV + "?uid=phone13800000001", lastPost(web(R.id.mtf_webview_container)));
		tab(4);
		assertEquals("13800000001", ((TextView) main.findViewById(R.id.my_account_tv)).getText().toString());
	}

	@Test
	public void favTabAsksForLoginThenComesBackAndBackAsksBeforeExit() {
		main();
		tab(1);
		tab(3);
		// Logged out, the favourites tab starts the login for a result and leaves the pager on tab
		// 1. RESULT_OK after logging in then moves to tab 3.
		Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DQLoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(pager.getCurrentItem() == 1 && main.main_tab_btns[1].isSelected());
		DQUserInfo.loginByPhone(app, "13800000001");
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
		idle(0);
		assertTrue(pager.getCurrentItem() == 3 && main.main_tab_btns[3].isSelected());
		main.onBackPressed();
		assertEquals("退出程序？", alertText());
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void pullAtTopReloadsAndFinishStopsSpinner() throws Exception {
		main();
		DQUserInfo.loginByPhone(app, "13800000001");
		int[] ids = {R.id.mtr_webview_container, R.id.mtp_webview_container_rank, R.id.mtp_webview_container, R.id.mtf_webview_container};
		String[] pages = {"v4.0/home", "v4.0/rankhome", "v4.0/pklist", "v4.0/myfavorites"};
		for (int i = 0; i < 4; i++) {
			tab(i);
			WebView w = web(ids[i]);
			// The WebView's great-grandparent is the tab's refresh layout.
			TCSwipeRefreshLayout l = (TCSwipeRefreshLayout) w.getParent().getParent().getParent();
			shadowOf(w).getWebViewClient().onPageFinished(w, "x");
			// Scrolled 50 down, a pull does not refresh. Back at the top it refreshes and reloads
			// or reposts the tab's page.
			w.scrollTo(0, 50);
			pull(l, main.dp2px(200));
			assertFalse(l.isRefreshing());
			w.scrollTo(0, 0);
			reset(w);
			pull(l, main.dp2px(200));
			assertTrue(l.isRefreshing());
			// Load and post are joined because some tabs reload with a GET and others repost.
			assertTrue((shadowOf(w).getLastLoadedUrl() + lastPost(w)).contains(pages[i]));
			// Both onReceivedError, used on the favourites tab, and onPageFinished must stop the
			// spinner.
			if (i == 3) {
				shadowOf(w).getWebViewClient().onReceivedError(w, -2, "", "x");
			} else {
				shadowOf(w).getWebViewClient().onPageFinished(w, "x");
			}
			assertFalse(l.isRefreshing());
		}
	}

	@Test
	public void pagerAndRefreshLeaveClaimedTouchesToThePage() {
		main();
		WebView w = web(R.id.mtr_webview_container);
		ViewGroup home = (ViewGroup) w.getParent().getParent().getParent();
		shadowOf(w).getWebViewClient().onPageFinished(w, "x");
		// Drags start 100dp down (top) or 300dp down (low). Horizontal moves go half the pager
		// width to the left.
		float top = main.dp2px(100), low = main.dp2px(300), x = pager.getWidth() / 2;
		touch(pager, ACTION_DOWN, x, top, true);
		// On the home page, both the pager and the refresh layout leave a drag that starts at the
		// top to the page, and take one that starts low.
		assertFalse(touch(pager, ACTION_MOVE, x / 2, top, true));
		touch(pager, ACTION_DOWN, x, low, true);
		assertTrue(touch(pager, ACTION_MOVE, x / 2, low, true));
		touch(home, ACTION_DOWN, 100, top, true);
		assertFalse(touch(home, ACTION_MOVE, 100, top + 500, true));
		touch(home, ACTION_DOWN, 100, low, true);
		assertTrue(touch(home, ACTION_MOVE, 100, low + 500, true));
		tab(1);
		touch(pager, ACTION_DOWN, x, low, true);
		// On tab 1 the pager leaves even the low drag to the page.
		assertFalse(touch(pager, ACTION_MOVE, x / 2, low, true));
	}

	@Test
	public void ruleButtonOpensRuleDialog() {
		main();
		tab(1);
		main.findViewById(R.id.dq_rule_btn).performClick();
		idle(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// After recreate the rule dialog is shown again as a new instance, and its OK button
		// closes it.
		main.recreate();
		idle(0);
		assertTrue(dialog != ShadowDialog.getLatestDialog());
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dq_rule_ok_btn).performClick();
		idle(0);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void productFavouriteAsksLoginTogglesAndReloadsFavTab() throws Exception {
		main();
		DQUserInfo.loginByPhone(app, "13800000001");
		tab(3);
		// Logging out after the favourites tab was opened makes the product page's favourite
		// button ask for a login.
		DQUserInfo.logout(app);
		WebView fav = web(R.id.mtf_webview_container);
		DQWebViewActivity page = openPage("http://b2b.example/p");
		// duoquNotifyProductId shows the favourite and share buttons, with favourite unselected
		// unless the id is already in the favourite list, as p2 shows below.
		send(webViewOf(page), "[{'action':'duoquNotifyProductId','id':'p1','name':'东京'}]");
		View btn = page.getTCActionBar().tc_action_bar_right_btn;
		assertTrue(btn.isShown() && !btn.isSelected() && page.getTCActionBar().tc_action_bar_right_second_btn.isShown());
		btn.performClick();
		Intent login = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(DQLoginActivity.class.getName(), login.getComponent().getClassName());
		DQUserInfo.loginByPhone(app, "13800000001");
		// After the login returns RESULT_OK, the pending favourite is added, a toast confirms it,
		// and the favourites tab is posted again, which reset makes visible.
		reset(fav);
		shadowOf(page).receiveResult(login, Activity.RESULT_OK, null);
		idle(0);
		assertTrue(btn.isSelected() && "p1".equals(DQData.getInstance().getFavList().get(0).id));
		assertEquals("收藏成功，本商品已添加到“想买”", toast());
		assertEquals(FAV + "?uid=phone13800000001", lastPost(fav));
		// A second tap removes the product, unselects the button and toasts the removal.
		btn.performClick();
		assertTrue(!btn.isSelected() && DQData.getInstance().getFavList().isEmpty());
		assertEquals("取消收藏，本商品已从“想买”删除", toast());
		DQData.getInstance().addInFavList(DQData.getInstance().new DQProduct("p2", null, null));
		page = openPage("http://b2b.example/q");
		send(webViewOf(page), "[{'action':'duoquNotifyProductId','id':'p2','name':'大阪'}]");
		assertTrue(page.getTCActionBar().tc_action_bar_right_btn.isSelected());
	}

	@Test
	public void listActionsChangeDataAndOtherPages() throws Exception {
		main();
		DQUserInfo.loginByPhone(app, "13800000001");
		tab(3);
		WebView pk = web(R.id.mtp_webview_container), fav = web(R.id.mtf_webview_container);
		DQData data = DQData.getInstance();
		send(pk, "[{'action':'duoquAddPK','id':'p1','name':'东京'}]");
		// duoquAddPK on the PK page pushes the comparison list to the favourites page as well.
		assertEquals("p1", lastSentToWeb(fav).getJSONArray("comparison").getJSONObject(0).getString("id"));
		// Remove then get in one array run in order, so the reply holds an empty comparison list.
		send(pk, "[{'action':'duoquRemovePK','id':'p1'},{'action':'duoquGetPK'}]");
		assertEquals(0, lastSentToWeb(pk).getJSONArray("comparison").length());
		reset(fav);
		// An id array adds each id, here 2 favourites, and posts the favourites page again.
		send(pk, "[{'action':'duoquAddFavorites','id':['a','b']}]");
		assertEquals(2, data.getFavList().size());
		assertTrue(lastPost(fav).startsWith(FAV));
		reset(fav);
		send(fav, "[{'action':'duoquRemoveFavorites','id':['a']}]");
		assertEquals("b", data.getFavList().get(0).id);
		// Removing favourites from the favourites page itself does not post it again;
		// "about:blank?" is the post left by reset.
		assertEquals("about:blank?", lastPost(fav));
		send(pk, "[{'action':'duoquAddHistory','id':'h1','name':'大阪'}]");
		assertEquals("h1", data.getHistory().get(0).id);
		send(pk, "[{'action':'duoquRemoveHistory','id':['h1']}]");
		assertTrue(data.getHistory().isEmpty());
		// Text that is not JSON is still accepted by the bridge, since send asserts true.
		send(pk, "not json");
	}

	@Test
	public void bridgeEventsDriveTheMainScreen() throws Exception {
		main();
		tab(4);
		main.findViewById(R.id.my_aboutus).performClick();
		DQWebViewActivity page = (DQWebViewActivity) start(nextStarted(main));
		send(webViewOf(page), "[{'action':'duoquToPKTab'}]");
		// duoquToPKTab moves the pager to 2 and starts the main screen with CLEAR_TOP and
		// SINGLE_TOP, so the existing one comes to the front.
		assertEquals(2, pager.getCurrentItem());
		Intent toMain = nextStarted(main);
		assertEquals(DQMainActivity.class.getName(), toMain.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, toMain.getFlags());
		send(webViewOf(page), "[{'action':'duoquToHomeTab'}]");
		assertEquals(0, pager.getCurrentItem());
		shadowOf(main).clearNextStartedActivities();
		// Once an order number is set, back asks before leaving. Positive starts the main screen
		// and then the my orders page, type 7.
		send(webViewOf(page), "[{'action':'setOrderNo','data':'123'}]");
		page.onBackPressed();
		assertTrue(alertText().startsWith("马上就要预订成功了"));
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		// Started last first: my orders, after the main screen was brought back to the top.
		assertEquals(7, nextStarted(main).getIntExtra(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE, 0));
		assertEquals(DQMainActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}
}

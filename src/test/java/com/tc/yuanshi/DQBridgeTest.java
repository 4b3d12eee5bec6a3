/*
 * Robolectric tests for the web page screen DQWebViewActivity. Each test opens the screen by page
 * type or by URL, then drives it in one of three ways: bridge messages in JSON, link clicks passed
 * to the WebView client, or action bar buttons. It then checks what the page loaded or posted,
 * what it sent back to the web, and which dialogs, toasts and activities followed. Fields page and
 * w always refer to the screen opened most recently.
 */
package com.tc.yuanshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.tc.TCActionBar;
import com.tc.yuanshi.activity.DQLoginActivity;
import com.tc.yuanshi.activity.DQWebViewActivity;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class DQBridgeTest extends DQTestBase {
	private DQWebViewActivity page;
	private WebView w;

	/**
	 * Every other open overload ends here, so page and w are updated together for the helpers
	 * below.
	 */
	private WebView open(Intent intent) {
		page = (DQWebViewActivity) start(intent);
		return w = webViewOf(page);
	}

	private WebView open(int type) {
		return open(new Intent(app, DQWebViewActivity.class).putExtra(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE, type));
	}

	private WebView open(String url) {
		return open(new Intent(app, DQWebViewActivity.class).putExtra(DQWebViewActivity.INTENT_KEY_URL, url));
	}

	/**
	 * Single quotes let the JSON be written in Java strings without escapes; they become double
	 * quotes before sending. The assertion requires the bridge to accept the message, and idle(0)
	 * follows so that callers check the state after it was handled.
	 */
	private void act(String json) throws Exception {
		assertTrue(bridge(w, json.replace('\'', '"')));
		idle(0);
	}

	/**
	 * Calls shouldOverrideUrlLoading directly. True means the screen handled the URL itself (a new
	 * page, a dialog, a log) instead of loading it in place.
	 */
	private boolean link(String url) {
		return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
	}

	private TCActionBar bar() {
		return page.getTCActionBar();
	}

	@Test
	public void pageTypesLoadTheirPagesAndBackGoesBackOrCloses() {
		assertEquals("http://b2b.example/a", shadowOf(open("http://b2b.example/a")).getLastLoadedUrl());
		// Type 37 loads the about-us address and titles the bar 关于我们. A URL extra, as on the line
		// above, is loaded unchanged.
		assertEquals("http://api.travel.example/duoqu/v4.0/aboutus/", shadowOf(open(37)).getLastLoadedUrl());
		assertEquals("关于我们", bar().tc_action_bar_title.getText().toString());
		// The left button steps back in the WebView while it has history, and only finishes the
		// screen once it has none.
		shadowOf(w).setCanGoBack(true);
		bar().tc_action_bar_left_btn.performClick();
		assertTrue(shadowOf(w).getGoBackInvocations() == 1 && !page.isFinishing());
		shadowOf(w).setCanGoBack(false);
		bar().tc_action_bar_left_btn.performClick();
		assertTrue(page.isFinishing());
		// Type 17 needs the login: after loginByPhone with 13800000001, the uid becomes
		// phone13800000001.
		DQUserInfo.loginByPhone(app, "13800000001");
		open(17);
		assertEquals("http://api.travel.example/duoqu/voucher/getMyVoucher?uid=phone13800000001", shadowOf(w).getLastLoadedUrl());
		// On the voucher page the right button opens a help page titled 帮助, at an address ending
		// in getmyvoucherinstruciton.
		bar().tc_action_bar_right_btn.performClick();
		Intent help = nextStarted(page);
		assertEquals("帮助", help.getStringExtra("KEY_TC_TITLE"));
		assertTrue(help.getStringExtra("WEBVIEW_URL").endsWith("getmyvoucherinstruciton"));
	}

	@Test
	public void myOrdersLoadsSignedUrlAndRefreshes() {
		DQUserInfo.loginByPhone(app, "13800000001");
		Uri url = Uri.parse(shadowOf(open(7)).getLastLoadedUrl());
		assertEquals("/duoqu/orders/my", url.getPath());
		// A TreeMap orders the query parameters by name. The whole map, sign included, is passed
		// to getSign, and the result must equal the sign that was sent.
		Map<String, Object> params = new TreeMap<String, Object>();
		for (String name : url.getQueryParameterNames()) {
			params.put(name, url.getQueryParameter(name));
		}
		assertEquals("phone13800000001", params.get("wxid"));
		assertEquals(DQApplication.getSign(params), params.get("sign"));
		View refresh = bar().tc_action_bar_right_btn;
		// Refresh reloads once and starts a spinning animation on the button. onPageFinished
		// clears it and toasts 刷新成功, while onReceivedError toasts 刷新失败.
		refresh.performClick();
		assertEquals(1, shadowOf(w).getReloadInvocations());
		assertTrue(refresh.getAnimation() != null);
		shadowOf(w).getWebViewClient().onPageFinished(w, "x");
		assertNull(refresh.getAnimation());
		assertEquals("刷新成功", toast());
		shadowOf(w).getWebViewClient().onReceivedError(w, -2, "", "x");
		assertEquals("刷新失败", toast());
	}

	@Test
	public void historyPostsLocalHistoryAndEditsOnceAvailable() throws Exception {
		DQData data = DQData.getInstance();
		// Type 27 posts the local history to historylist, so the decoded body must contain the
		// stored id h1.
		data.addInHistory(data.new DQProduct("h1", "东京", null));
		open(27);
		String post = Uri.decode(lastPost(w));
		assertTrue(post.startsWith("http://api.travel.example/duoqu/v4.0/historylist?") && post.contains("h1"));
		View edit = bar().tc_action_bar_right_text;
		// Before the page reports duoquEditAvailable, a tap leaves the label at 编辑. Afterwards it
		// switches to 完成 and sends data "true" back to the page.
		edit.performClick();
		assertEquals("编辑", bar().tc_action_bar_right_text.getText().toString());
		act("[{'action':'duoquEditAvailable','data':true}]");
		edit.performClick();
		assertEquals("完成", bar().tc_action_bar_right_text.getText().toString());
		assertEquals("true", lastSentToWeb(w).getString("data"));
	}

	@Test
	public void userIdAndLoginStatusGoToThePage() throws Exception {
		open("http://b2b.example/a");
		// While logged out, getloginstatus answers "false". getuserid with 'false' answers
		// setuserid with no data, and with 'true' it opens DQLoginActivity.
		act("[{'action':'getloginstatus'}]");
		assertEquals("false", lastSentToWeb(w).getString("data"));
		act("[{'action':'getuserid','data':'false'}]");
		JSONObject sent = lastSentToWeb(w);
		assertTrue("setuserid".equals(sent.getString("action")) && !sent.has("data"));
		act("[{'action':'getuserid','data':'true'}]");
		assertEquals(DQLoginActivity.class.getName(), nextStarted(page).getComponent().getClassName());
		DQUserInfo.loginByPhone(app, "13800000001");
		// Login completion reaches the page only through this broadcast, the one WXEntryActivity
		// sends, after which the page receives the user id phone13800000001.
		app.sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 17));
		idle(0);
		assertEquals("phone13800000001", lastSentToWeb(w).getString("data"));
		act("[{'action':'getloginstatus'}]");
		assertEquals("true", lastSentToWeb(w).getString("data"));
	}

	@Test
	public void buttonsAndTitles() throws Exception {
		open("http://b2b.example/a");
		act("[{'action':'setTopBarText','data':'使用优惠券'}]");
		assertEquals("使用优惠券", bar().tc_action_bar_title.getText().toString());
		assertEquals(View.VISIBLE, bar().tc_action_bar_right_btn.getVisibility());
		act("[{'action':'setTopBarText','data':'填写订单'}]");
		assertEquals(View.GONE, bar().tc_action_bar_right_btn.getVisibility());
		assertTrue(link("app://setTopBarText/" + Uri.encode("新标题")));
		assertEquals("新标题", bar().tc_action_bar_title.getText().toString());
		act("[{'action':'duoquShowShareFavorBtn'}]");
		assertEquals(View.VISIBLE, bar().tc_action_bar_right_second_btn.getVisibility());
		act("[{'action':'duoquHideFavorBtn'}]");
		assertEquals(View.GONE, bar().tc_action_bar_right_btn.getVisibility());
		act("[{'action':'duoquHideShareFavorBtn'}]");
		assertEquals(View.GONE, bar().tc_action_bar_right_second_btn.getVisibility());
		// disableBack YES hides the left button, and onKeyDown returns true for the back key, so
		// the key is consumed. NO shows the button again.
		act("[{'action':'disableBack','data':'YES'}]");
		assertEquals(View.GONE, bar().tc_action_bar_left_btn.getVisibility());
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		act("[{'action':'disableBack','data':'NO'}]");
		assertEquals(View.VISIBLE, bar().tc_action_bar_left_btn.getVisibility());
	}

	@Test
	public void dialogsAndPageRequests() throws Exception {
		open("http://b2b.example/a");
		act("[{'action':'duoquShowAlert','title':'提示','content':'已售罄','cancel':'好'}]");
		assertEquals("已售罄", alertText());
		// In duoquAlert the right button is the positive one, so clicking it sends back callback
		// cbR. A dialog with only a right button also puts it on the positive side.
		act("[{'action':'duoquAlert','content':'去支付？','leftButton':{'title':'否','callback':'cbL'},'rightButton':{'title':'是','callback':'cbR'}}]");
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals("cbR", lastSentToWeb(w).getString("callback"));
		act("[{'action':'duoquAlert','content':'已下单','rightButton':{'title':'好','callback':'cbOk'}}]");
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals("cbOk", lastSentToWeb(w).getString("callback"));
		// Each gaTrack message is logged under the tag TCTrackAgent: category, action and label as
		// an event, pageview as a screen. The callback name is then sent back as the action.
		act("[{'action':'gaTrack','data':{'messages':[{'category':'c','action':'a','label':'l'},{'pageview':'pv'}],'callback':'gaDone'}}]");
		assertEquals("gaDone", lastSentToWeb(w).getString("action"));
		String log = ShadowLog.getLogsForTag("TCTrackAgent").toString();
		assertTrue(log.contains("event c a l") && log.contains("screen pv"));
		// Messages in one array run in order, and only the true refresh reloads, giving exactly
		// one reload.
		act("[{'action':'duoquShouldRefresh','data':false},{'action':'duoquShouldRefresh','data':true}]");
		assertEquals(1, shadowOf(w).getReloadInvocations());
		// With needCheckIsEmpty YES and no WebView history, back runs javascript:checkIsEmpty()
		// instead of closing.
		act("[{'action':'needCheckIsEmpty','data':'YES'}]");
		shadowOf(w).setCanGoBack(false);
		page.onBackPressed();
		assertEquals("javascript:checkIsEmpty()", shadowOf(w).getLastLoadedUrl());
		// With showDoNotQuitAlert YES the page asks before closing: negative keeps it open,
		// positive finishes it. On a fresh page, NO finishes at once.
		act("[{'action':'showDoNotQuitAlert','data':'YES'}]");
		assertTrue(alertText().startsWith("您的订单尚未提交"));
		clickAlert(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(page.isFinishing());
		act("[{'action':'showDoNotQuitAlert','data':'YES'}]");
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		assertTrue(page.isFinishing());
		open("http://b2b.example/b");
		act("[{'action':'showDoNotQuitAlert','data':'NO'}]");
		assertTrue(page.isFinishing());
	}

	@Test
	public void linksOpenPagesAndConfirmCalls() throws Exception {
		open("http://b2b.example/a");
		// open_new_window=false returns false, so the link loads in place; the links below each
		// start a new page instead.
		assertFalse(link("http://b2b.example/b?open_new_window=false"));
		String[][] links = {{"http://b2b.example/b?open_new_window=true", "http://b2b.example/b?open_new_window=true"},
				{"app://openUrl/" + Uri.encode("http://b2b.example/c?x=1"), "http://b2b.example/c?x=1"},
				{"app://product/p9", "http://b2b.example/duoqu/v4.0/productdetail?id=p9"}};
		for (String[] link : links) {
			assertTrue(link(link[0]));
			assertEquals(link[1], nextStarted(page).getStringExtra("WEBVIEW_URL"));
		}
		assertTrue(link("app://flurry/share/k/v"));
		assertTrue(link("app://flurry/buy/k"));
		assertTrue(ShadowLog.getLogsForTag("TCTrackAgent").toString().contains("flurry share {k=v}"));
		assertTrue(ShadowLog.getLogsForTag("TCTrackAgent").toString().contains("flurry buy {}"));
		assertTrue(link("tel:10086"));
		assertEquals("呼叫10086吗？", alertText());
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		Intent call = nextStarted(page);
		assertEquals(Intent.ACTION_CALL + " tel:10086", call.getAction() + " " + call.getData());
		assertTrue(link("app://callNumber/10010"));
		assertEquals("您要呼叫10010吗？", alertText());
		clickAlert(AlertDialog.BUTTON_NEGATIVE);
		assertNull(nextStarted(page));
		// Before QQ is installed, the link only shows an alert. Once the package is present, the
		// same link starts an activity with that link as its data.
		String qq = "mqqwpa://im/chat?uin=1";
		assertTrue(link(qq));
		assertTrue(alertText().contains("尚未安装QQ"));
		install("com.tencent.mobileqq", 1);
		assertTrue(link(qq));
		assertEquals(qq, nextStarted(page).getDataString());
	}
}

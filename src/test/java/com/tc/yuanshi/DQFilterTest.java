/*
 * Robolectric tests for the filter bar on the PK tab, the DQFilterActivity screen and its date
 * picker. Every choice that changes the shared filter in DQData posts the pklist page again, with
 * the whole filter as URL-encoded JSON, and posted() decodes it for checking. The bar's start,
 * destination and sort panels show lists in the left and right ListViews. The filter screen is
 * opened for a result, and leave() feeds that result back to the main screen. The 筛选 label turns
 * red while the filter screen's settings differ from the defaults.
 */
package com.tc.yuanshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tc.view.TCBookingDatePickerDialog;
import com.tc.yuanshi.activity.DQFilterActivity;
import com.tc.yuanshi.activity.DQMainActivity;
import com.tc.yuanshi.fragment.DQMainTabPKFragment;
import com.tc.yuanshi.fragment.DQSelectBarFragment;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DQFilterTest extends DQTestBase {
	/**
	 * Milliseconds in one day, for building dates relative to the current time.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	/**
	 * Weekday names indexed like Date.getDay, which returns 0 for Sunday.
	 */
	private static final String[] WEEK = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
	/**
	 * The filter JSON with nothing chosen: empty start and destination, default sort, no start
	 * date, zero days and no price limit.
	 */
	private static final String DEFAULT = "{\"start\":[],\"destination\":[],\"sort\":\"默认排序\",\"startDate\":\"\",\"dayCount\":0,\"price\":\"不限\"}";
	private DQMainActivity main;
	private View bar;
	private WebView pkWeb;
	private ListView left, right;
	private Intent filterIntent;

	/** The second start opens the main screen; then the PK tab. */
	private void openPK() {
		main = launchMain();
		main.main_tab_btns[DQMainTabPKFragment.TAB_INDEX].performClick();
		// After the tab click the test idles 400, and only then scans the fragments for the select
		// bar and the PK WebView container.
		idle(400);
		for (Fragment f : main.getFragmentManager().getFragments()) {
			if (f instanceof DQSelectBarFragment) {
				bar = f.getView();
			} else if (f.getId() == R.id.mtp_webview_container) {
				pkWeb = webViewOf(f);
			}
		}
		// list0 is the left (group) list, which only the destination panel uses; list1 is the
		// right (item) list.
		left = (ListView) bar.findViewById(R.id.selectbar_list0);
		right = (ListView) bar.findViewById(R.id.selectbar_list1);
	}

	private static View find(Object on, int id) {
		// Activity, Dialog and View each have their own findViewById, so the target is chosen by
		// type; anything else must be a View.
		return on instanceof Activity ? ((Activity) on).findViewById(id) : on instanceof Dialog ? ((Dialog) on)
				.findViewById(id) : ((View) on).findViewById(id);
	}

	private static void tap(Object on, int id) {
		find(on, id).performClick();
		idle(400);
	}

	private static void pick(ListView list, int position) {
		// A fresh row view from the adapter stands in for the clicked child, and position is
		// passed as both the position and its click index.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		idle(400);
	}

	private static String text(Object on, int id) {
		return ((TextView) find(on, id)).getText().toString();
	}

	/** Row titles of a list, "✓" after a checked one. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A visibility of 0 is View.VISIBLE, so a shown tick adds "✓". For example, a checked
			// 上海 row becomes "上海✓".
			rows.add(text(row, R.id.sb_list_text) + (row.findViewById(R.id.sb_list_gou).getVisibility() == 0 ? "✓" : ""));
		}
		return rows;
	}

	private boolean panelShown() {
		return bar.findViewById(R.id.selectbar_list_area).getVisibility() == View.VISIBLE;
	}

	private JSONObject posted() throws Exception {
		String post = lastPost(pkWeb);
		assertTrue(post.startsWith("http://api.example/duoqu/v4.0/pklist?filter="));
		// The URL has no '=' before filter=, so everything after the first '=' is the encoded
		// JSON.
		return new JSONObject(URLDecoder.decode(post.substring(post.indexOf('=') + 1), "UTF-8"));
	}

	/** Taps 筛选 and sets up the DQFilterActivity it opened. */
	private Activity openFilter() {
		tap(bar, R.id.selectbar_select_area);
		// The filter screen is started for a result, so the test starts that intent itself to get
		// the activity.
		filterIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		return (DQFilterActivity) start(filterIntent);
	}

	private void leave(Activity screen) {
		assertTrue(screen.isFinishing());
		// Only the result code goes back, with null data, so the main screen must act on the code
		// and on the shared filter alone.
		shadowOf(main).receiveResult(filterIntent, shadowOf(screen).getResultCode(), null);
		idle(400);
	}

	private static void price(Activity screen, int index) {
		((RadioGroup) screen.findViewById(R.id.filter_price_group)).getChildAt(index).performClick();
	}

	/** Whether 筛选 shows the given colour. */
	private boolean selectIs(int color) {
		// Compares the text colour with the resource colour, red after a filter is applied and
		// grey after reset or back.
		return ((TextView) bar.findViewById(R.id.selectbar_select_tv)).getCurrentTextColor() == main.getResources().getColor(color);
	}

	@Test
	public void startPlaceIsOneChoiceThatReloadsTheList() throws Exception {
		openPK();
		// The start list is single choice: a pick closes the panel, sets the bar text and posts a
		// one-item start array.
		tap(bar, R.id.selectbar_start_area);
		assertTrue(panelShown());
		assertEquals(Arrays.asList("北京", "上海", "广州", "成都"), rows(right));
		pick(right, 1);
		assertFalse(panelShown());
		assertEquals("上海", text(bar, R.id.selectbar_start_tv));
		assertEquals("[\"上海\"]", posted().getJSONArray("start").toString());
		tap(bar, R.id.selectbar_start_area);
		assertEquals(Arrays.asList("北京", "上海✓", "广州", "成都"), rows(right));
		pick(right, 3);
		assertEquals("[\"成都\"]", posted().getJSONArray("start").toString());
	}

	@Test
	public void destinationTakesAPlaceOrAGroupAndAllClearsIt() throws Exception {
		openPK();
		tap(bar, R.id.selectbar_destination_area);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(Arrays.asList("全部", "日本", "泰国", "韩国", "欧洲"), rows(left));
		assertEquals(Arrays.asList("全部目的地✓"), rows(right));
		// Left index 2 is 泰国, which shows its places. Picking a place posts just that place.
		pick(left, 2);
		assertEquals(Arrays.asList("全部", "曼谷", "普吉岛", "清迈"), rows(right));
		pick(right, 2);
		assertFalse(panelShown());
		assertEquals("普吉岛", text(bar, R.id.selectbar_destination_tv));
		assertEquals("[\"普吉岛\"]", posted().getJSONArray("destination").toString());
		tap(bar, R.id.selectbar_destination_area);
		assertEquals(Arrays.asList("全部", "曼谷", "普吉岛✓", "清迈"), rows(right));
		// Picking 全部 inside a group shows the group name on the bar and posts all of its places.
		// 全部 in the first group clears destination to an empty array.
		pick(right, 0);
		assertEquals("泰国", text(bar, R.id.selectbar_destination_tv));
		assertEquals("[\"曼谷\",\"普吉岛\",\"清迈\"]", posted().getJSONArray("destination").toString());
		tap(bar, R.id.selectbar_destination_area);
		assertEquals(Arrays.asList("全部✓", "曼谷", "普吉岛", "清迈"), rows(right));
		pick(left, 0);
		pick(right, 0);
		assertEquals("全部", text(bar, R.id.selectbar_destination_tv));
		assertEquals(0, posted().getJSONArray("destination").length());
		// the dimmed background closes an open panel, the filter unchanged
		tap(bar, R.id.selectbar_destination_area);
		assertEquals(View.VISIBLE, bar.findViewById(R.id.selectbar_list_area_bg).getVisibility());
		String before = lastPost(pkWeb);
		// Tapping the dimmed background closes the panel without posting again, so the last post
		// stays the same.
		tap(bar, R.id.selectbar_list_area_bg);
		assertFalse(panelShown());
		assertEquals(before, lastPost(pkWeb));
	}

	@Test
	public void sortIsOneChoiceShownByItsShortTitle() throws Exception {
		openPK();
		tap(bar, R.id.selectbar_sort_area);
		assertEquals(Arrays.asList("默认排序✓", "价格从低到高", "价格从高到低", "销量从高到低"), rows(right));
		pick(right, 2);
		assertFalse(panelShown());
		// The bar shows a short title, 价格↓ for 价格从高到低, while the post carries the full name.
		assertEquals("价格↓", text(bar, R.id.selectbar_sort_tv));
		assertEquals("价格从高到低", posted().getString("sort"));
		tap(bar, R.id.selectbar_sort_area);
		assertEquals(Arrays.asList("默认排序", "价格从低到高", "价格从高到低✓", "销量从高到低"), rows(right));
	}

	@Test
	public void filterScreenSetsDateAndPriceAndColoursTheBar() throws Exception {
		openPK();
		Activity screen = openFilter();
		tap(screen, R.id.filter_date);
		Dialog picker = ShadowDialog.getLatestDialog();
		// Day index 3 means three days from today; count index 1 means 2 days, since a count is
		// its index plus one.
		pick((ListView) picker.findViewById(R.id.tc_date_picker_list_date), 3);
		pick((ListView) picker.findViewById(R.id.tc_date_picker_list_day_count), 1);
		tap(picker, R.id.tc_date_picker_sure);
		Date day = new Date(System.currentTimeMillis() + 3 * DAY);
		// Date.getMonth counts from 0, hence the +1, and getDay picks the weekday name from WEEK.
		assertEquals((day.getMonth() + 1) + "月" + day.getDate() + "日 " + WEEK[day.getDay()] + "出发，2天",
				text(screen, R.id.filter_date_tv));
		// Price index 2 is 3000-6000元. OK then posts startDate as yyyy-MM-dd, dayCount 2 and the
		// price.
		price(screen, 2);
		tap(screen, R.id.filter_ok);
		leave(screen);
		assertTrue(selectIs(R.color.dq_red));
		JSONObject posted = posted();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day), posted.getString("startDate"));
		assertEquals(2, posted.getInt("dayCount"));
		assertEquals("3000-6000元", posted.getString("price"));
		// 重置 brings the defaults back: 筛选 grey again
		screen = openFilter();
		// 重置 followed by OK restores every field, so the post equals DEFAULT again.
		tap(screen, R.id.filter_reset);
		tap(screen, R.id.filter_ok);
		leave(screen);
		assertTrue(selectIs(R.color.dq_grey_drak));
		assertEquals(DEFAULT, posted().toString());
	}

	@Test
	public void aStartDayThatHasPassedOpensThePickerOnToday() throws Exception {
		openPK();
		// A start date two days in the past with one day set. The picker then opens on today, and
		// a sure gives a label containing 今天出发.
		DQData.getInstance().getDQFilter().startDate = new Date(System.currentTimeMillis() - 2 * DAY);
		DQData.getInstance().getDQFilter().dayCount = 1;
		Activity screen = openFilter();
		tap(screen, R.id.filter_date);
		TCBookingDatePickerDialog picker = (TCBookingDatePickerDialog) ShadowDialog.getLatestDialog();
		tap(picker, R.id.tc_date_picker_sure);
		assertTrue(text(screen, R.id.filter_date_tv).contains("今天出发"));
		Date today = picker.getStartDate();
		// Moving the start day to tomorrow gives the name 明天, so names are worked out from the
		// start day.
		picker.setStartDay(new Date(today.getYear(), today.getMonth(), today.getDate() + 1));
		assertEquals("明天", picker.getStartName());
	}

	@Test
	public void filterScreenLeftByBackKeepsNothingAndDoesNotReload() throws Exception {
		openPK();
		Activity screen = openFilter();
		// Back after changing the price keeps nothing: no new post, 筛选 stays grey, and on
		// reopening the group's checked id is still 1 as before.
		price(screen, 3);
		String before = lastPost(pkWeb);
		screen.onBackPressed();
		leave(screen);
		assertEquals(before, lastPost(pkWeb));
		assertTrue(selectIs(R.color.dq_grey_drak));
		assertEquals(1, ((RadioGroup) openFilter().findViewById(R.id.filter_price_group)).getCheckedRadioButtonId());
	}

	@Test
	public void clearFilterFromThePageResetsTheBarAndReloads() throws Exception {
		openPK();
		tap(bar, R.id.selectbar_start_area);
		pick(right, 0);
		Activity screen = openFilter();
		price(screen, 1);
		tap(screen, R.id.filter_ok);
		leave(screen);
		// duoquClearFilter from the page resets the bar text to 出发地, turns 筛选 grey and posts
		// DEFAULT.
		assertTrue(bridge(pkWeb, "[{\"action\":\"duoquClearFilter\"}]"));
		idle(400);
		assertEquals("出发地", text(bar, R.id.selectbar_start_tv));
		assertTrue(selectIs(R.color.dq_grey_drak));
		assertEquals(DEFAULT, posted().toString());
	}

	@Test
	public void pkListPostsTheWholeFilterAsJson() throws Exception {
		openPK();
		assertEquals(DEFAULT, posted().toString());
		tap(bar, R.id.selectbar_start_area);
		pick(right, 0);
		tap(bar, R.id.selectbar_destination_area);
		// Left index 1 with 全部 picked posts all four places of that group, as in the expected JSON
		// below.
		pick(left, 1);
		pick(right, 0);
		tap(bar, R.id.selectbar_sort_area);
		pick(right, 1);
		assertEquals("{\"start\":[\"北京\"],\"destination\":[\"东京\",\"大阪\",\"京都\",\"北海道\"],"
				+ "\"sort\":\"价格从低到高\",\"startDate\":\"\",\"dayCount\":0,\"price\":\"不限\"}", posted().toString());
	}

	@Test
	public void datePickerListsThirtyDaysAndDayCountsAndOnlySureAnswers() throws Exception {
		openPK();
		Activity screen = openFilter();
		tap(screen, R.id.filter_date);
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView days = (ListView) picker.findViewById(R.id.tc_date_picker_list_date);
		ListView counts = (ListView) picker.findViewById(R.id.tc_date_picker_list_day_count);
		// The date list covers 30 days starting today; the first three are named 今天, 明天 and 后天,
		// and the rest by weekday.
		assertEquals(30, days.getAdapter().getCount());
		long now = System.currentTimeMillis();
		for (int i = 0; i < 5; i++) {
			Date d = new Date(now + i * DAY);
			String name = i < 3 ? new String[] {"今天", "明天", "后天"}[i] : WEEK[d.getDay()];
			assertEquals((d.getMonth() + 1) + "月" + d.getDate() + "日 " + name, itemText(days, i));
		}
		assertEquals(6, counts.getAdapter().getCount());
		// Day counts start at 6 choices. The first label is the day of month of the end date plus
		// the count, for example "<day>日 共1天" with tomorrow's day.
		assertEquals(new Date(now + DAY).getDate() + "日 共1天", itemText(counts, 0));
		// Near the end of the 30-day list the counts shrink: index 27 leaves 2 choices and index
		// 29 leaves 1.
		pick(days, 27);
		assertEquals(2, counts.getAdapter().getCount());
		pick(days, 29);
		assertEquals(1, counts.getAdapter().getCount());
		// Cancel closes the picker without changing the screen, so the label stays 不限.
		tap(picker, R.id.tc_date_picker_cancel);
		assertFalse(picker.isShowing());
		assertEquals("不限", text(screen, R.id.filter_date_tv));

		tap(screen, R.id.filter_date);
		TCBookingDatePickerDialog second = (TCBookingDatePickerDialog) ShadowDialog.getLatestDialog();
		pick((ListView) second.findViewById(R.id.tc_date_picker_list_date), 1);
		// Count index 4 is 5 days. Sure sets the label to end with " 明天出发，5天", and the next picker
		// opens on that choice.
		pick((ListView) second.findViewById(R.id.tc_date_picker_list_day_count), 4);
		assertEquals("明天", second.getStartName());
		assertEquals(5, second.getDayCount());
		assertEquals(new Date(now + DAY).getDate(), second.getStartDate().getDate());
		tap(second, R.id.tc_date_picker_sure);
		assertFalse(second.isShowing());
		assertTrue(text(screen, R.id.filter_date_tv).endsWith(" 明天出发，5天"));
		// opened again, the picker starts at the chosen day
		tap(screen, R.id.filter_date);
		TCBookingDatePickerDialog third = (TCBookingDatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals("明天", third.getStartName());
		assertEquals(5, third.getDayCount());
	}

	private static String itemText(ListView list, int i) {
		// Each row of the picker lists is a TextView itself, so the cast reads its label directly.
		return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
	}
}

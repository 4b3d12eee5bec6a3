/*
 * Robolectric tests for app launch: the first launch shows the welcome pager and later launches go
 * straight to the main screen. They also check that the welcome pager's last page opens main, and
 * that the tab buttons move the main pager.
 */
package com.tc.yuanshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.tc.yuanshi.activity.DQMainActivity;
import com.tc.yuanshi.activity.DQWelcomeActivity;

import org.junit.Test;

public class DQLaunchTest extends DQTestBase {

	@Test
	public void firstStartShowsWelcomeThenLaterStartsShowMain() {
		assertTrue(launch(new Intent()) instanceof DQWelcomeActivity);
		assertTrue(launch(new Intent()) instanceof DQMainActivity);
	}

	@Test
	public void welcomeHasFourPagesAndTheLastOpensMain() {
		Activity welcome = launch(new Intent());
		// The pager is the first child of the content view.
		ViewPager pager = (ViewPager) ((android.view.ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3, false);
		idle(0);
		View last = null;
		// The pager may keep neighbouring pages as children. Only the page with a click listener
		// is taken, which the test expects to be the last page.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).hasOnClickListeners()) {
				last = pager.getChildAt(i);
			}
		}
		// Clicking it starts DQMainActivity and finishes the welcome screen, so welcome is not
		// shown when going back.
		last.performClick();
		assertEquals(DQMainActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void tabButtonsSwitchThePager() {
		DQMainActivity main = launchMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_fragment_container);
		// The tabs are visited out of order and end on 0, so each check follows a real change of
		// page and the button's selected state.
		for (int i : new int[] {1, 2, 4, 0}) {
			main.main_tab_btns[i].performClick();
			idle(0);

			assertEquals(i, pager.getCurrentItem());
			assertTrue(main.main_tab_btns[i].isSelected());
		}
	}
}

/*
 * Shows the ranking list in a web-view child fragment below a filter bar fragment, with
 * pull-to-refresh. reloadPK is the single load path. It runs when the filter bar reports a change,
 * on swipe, on the child's init callback and when the page asks for the filter to be re-posted.
 * The spinner it starts is stopped when the page finishes loading.
 */
package com.tc.yuanshi.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.view.TCSwipeRefreshLayout;
import com.tc.yuanshi.DQData;
import com.tc.yuanshi.R;

import java.util.HashMap;
import java.util.Map;

public class DQMainTabPKFragment extends TCFragment {
	public static final int TAB_INDEX = 2;
	private static final String PK_URL = "http://api.example/duoqu/v4.0/pklist";
	
	private DQWebviewFragment webviewFragment;
	private DQSelectBarFragment selectBarFragment;
	private TCSwipeRefreshLayout mtp_srw_srlayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_maintab_pk, null);
		
		selectBarFragment = new DQSelectBarFragment();
		selectBarFragment.setFilterListener(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean success, Object result) {
				reloadPK();
			}
		});
		// Unlike the web-view transaction below, this uses commit(), which throws if the host's
		// state has already been saved.
		getFragmentManager().beginTransaction().replace(R.id.mtp_selectbar_container, selectBarFragment).commit();
		
		mtp_srw_srlayout = (TCSwipeRefreshLayout) layout.findViewById(R.id.mtp_srw_srlayout);
		mtp_srw_srlayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_purple);
		mtp_srw_srlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reloadPK();
			}
		});
		// A swipe may start a refresh only when the web content is at its top.
		mtp_srw_srlayout.setTCCanChildScrollUpListener(new TCSwipeRefreshLayout.TCCanChildScrollUpListener() {
			@Override
			public boolean canChildScrollUp() {
				return !webviewFragment.isScrollTop();
			}
		});
		
		webviewFragment = new DQWebviewFragment();
		webviewFragment.setDQWebEventListener(new DQWebviewFragment.DQWebEventListener() {
			@Override
			public void setTitle(String title) {
			}

			@Override
			public void onPageFinished(boolean success) {
				// Stops the spinner regardless of success.
				mtp_srw_srlayout.setRefreshing(false);
			}

			@Override
			public void onNeedRepostFilter() {
				// The filter bar is reloaded first, then the list is re-posted with the filter
				// read from DQData.
				selectBarFragment.reload();
				reloadPK();
			}

			@Override
			public void onNeedRepostFav(boolean isFromSelf) {
			}

			@Override
			public void onNeedRepostHistory(boolean isFromSelf) {
			}

			@Override
			public void disableBack(boolean enable) {
			}

			@Override
			public void disableFav(boolean enable) {
			}

			@Override
			public void onSetWebEditAvaliable() {
			}

			@Override
			public void showShareBtn(String url, String pengyouquan, String weixin,
					String weibo, String qq, String imageurl) {
			}

			@Override
			public void showShareBtn4PK() {
			}

			@Override
			public void disableShareFav(boolean enable) {
			}

			@Override
			public void showCouponHelp(boolean enable) {
			}

			@Override
			public void detailInfo(String id, String name) {
			}
		});
		webviewFragment.setOnInitListener(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean success, Object result) {
				// The first load happens as soon as the child has initialised, with no visibility
				// check.
				reloadPK();
			}
		});
		getFragmentManager().beginTransaction().replace(R.id.mtp_webview_container, webviewFragment).commitAllowingStateLoss();
    	
    	TCTrackAgent.onGoogleAgentScreen("pk榜页面展现数");
		return layout;
	}
	
	/**
	 * Cancels any load in flight and shows the spinner before posting, so the spinner tracks this
	 * request.
	 */
	private void reloadPK() {
		webviewFragment.stopLoading();
		mtp_srw_srlayout.setRefreshing(true);
		Map<String, Object> parameters = new HashMap<String, Object>();
		// The filter object's string form is the only parameter sent.
		parameters.put("filter", DQData.getInstance().getDQFilter().toString());
		webviewFragment.postUrl(PK_URL, parameters);
	}
}

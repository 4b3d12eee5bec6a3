/*
 * Shows the home recommendation page in a DQWebviewFragment inside a pull-to-refresh layout, in
 * the same way as the ranking tab but without reloading on filter events. reloadRecommend turns on
 * the spinner and loads the page. It runs once the web fragment reports it is initialised and
 * again on each pull, and the page-finished callback turns the spinner off. The refresh layout
 * claims touches in a band at the top and starts a pull only when the web content is at its top.
 */
package com.tc.yuanshi.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.view.TCSelfTouchEventClass;
import com.tc.view.TCSwipeRefreshLayout;
import com.tc.yuanshi.R;

public class DQMainTabRecommendFragment extends TCFragment {
	/**
	 * Height of the top touch band in dp; it is turned into pixels through the host activity
	 * before each comparison.
	 */
	public static final int WEB_SLIDE_HEIGHT_IN_DP = 130;
	public static final int TAB_INDEX = 0;
	private static final String RECOMMEND_URL = "http://b2b.service.example/duoqu/v4.0/home";
	
	private TCSwipeRefreshLayout mtr_srw_srlayout;
	private DQWebviewFragment webviewFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_maintab_recommend, null);
		
        mtr_srw_srlayout = (TCSwipeRefreshLayout) layout.findViewById(R.id.mtr_srw_srlayout);
        mtr_srw_srlayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_purple);
        mtr_srw_srlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reloadRecommend();
			}
		});
        
        mtr_srw_srlayout.setTCCanChildScrollUpListener(new TCSwipeRefreshLayout.TCCanChildScrollUpListener() {
			@Override
			public boolean canChildScrollUp() {
				return !webviewFragment.isScrollTop();
			}
		});
        
        // Decides which touches the refresh layout handles itself and which it passes on to the
        // web page.
        mtr_srw_srlayout.setTCSelfTouchEventController(new TCSelfTouchEventClass.TCSelfTouchEventController() {
			@Override
			public boolean isHandleTouchEvent(MotionEvent event) {
				// Compares the touch's y position within the view to the band; if dp2px returned
				// 260, a touch at y=200 returns true.
				return event.getY() < getHostActivity().dp2px(WEB_SLIDE_HEIGHT_IN_DP);
			}
			
			// Returns false for every view and event.
			@Override
			public boolean isHandleTouchEvent(View v, MotionEvent event) {
				return false;
			}
		});
        
        webviewFragment = new DQWebviewFragment();
        webviewFragment.setDQWebEventListener(new DQWebviewFragment.DQWebEventListener() {
			@Override
			public void showShareBtn4PK() {
			}
			
			@Override
			public void showShareBtn(String url, String pengyouquan, String weixin, String weibo, String qq, String imageurl) {
			}
			
			@Override
			public void setTitle(String title) {
			}
			
			@Override
			public void onSetWebEditAvaliable() {
			}
			
			// Clears the spinner after each load, whether it succeeded or failed.
			@Override
			public void onPageFinished(boolean success) {
				mtr_srw_srlayout.setRefreshing(false);
			}
			
			@Override
			public void onNeedRepostHistory(boolean isFromSelf) {
			}
			
			@Override
			public void onNeedRepostFilter() {
			}
			
			@Override
			public void onNeedRepostFav(boolean isFromSelf) {
			}
			
			@Override
			public void disableShareFav(boolean enable) {
			}
			
			@Override
			public void disableFav(boolean enable) {
			}
			
			@Override
			public void disableBack(boolean enable) {
			}
			
			@Override
			public void detailInfo(String id, String name) {
			}
			
			@Override
			public void showCouponHelp(boolean show) {
			}
		});
        
        // The first load is held back until the web fragment signals it is initialised.
        webviewFragment.setOnInitListener(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean success, Object result) {
				reloadRecommend();
			}
		});
        getFragmentManager().beginTransaction().replace(R.id.mtr_webview_container, webviewFragment).commitAllowingStateLoss();
        
        
        TCTrackAgent.onGoogleAgentScreen("首页展现数");
		return layout;
	}
	
	/**
	 * Stops a load in progress, shows the spinner, then loads the home URL, so the pull and init
	 * paths share one routine.
	 */
	private void reloadRecommend() {
		webviewFragment.stopLoading();
		mtr_srw_srlayout.setRefreshing(true);
        webviewFragment.loadUrl(RECOMMEND_URL);
	}
}

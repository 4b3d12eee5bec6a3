/*
 * Hosts five tab buttons over a pager of lazily created fragments, and setTabSelected keeps button
 * selection and pager page in step in both directions. The favourites tab needs a logged-in user:
 * without one, selection falls back to the previous tab and the login screen opens for a result,
 * and a successful return reselects favourites. At start, the screen handles a link from the
 * launching intent after a delay, refreshes the coupon badge and checks for an app update. New
 * intents reuse the same link handling, and Back asks for confirmation before exiting.
 */
package com.tc.yuanshi.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.tc.TCAppUpdate;
import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.view.TCSelfTouchEventClass;
import com.tc.view.TCViewPager;
import com.tc.yuanshi.DQActivity;
import com.tc.yuanshi.DQApplication;
import com.tc.yuanshi.DQData;
import com.tc.yuanshi.DQUserInfo;
import com.tc.yuanshi.R;
import com.tc.yuanshi.fragment.DQMainTabFavFragment;
import com.tc.yuanshi.fragment.DQMainTabMyFragment;
import com.tc.yuanshi.fragment.DQMainTabPKFragment;
import com.tc.yuanshi.fragment.DQMainTabRankFragment;
import com.tc.yuanshi.fragment.DQMainTabRecommendFragment;

import java.util.Map;
import java.util.TreeMap;

public class DQMainActivity extends DQActivity implements View.OnClickListener {
	/**
	 * Request code for the login started when favourites is chosen without a user;
	 * onActivityResult matches on it.
	 */
	private static final int CALL_LOGIN_FOR_FAV_TAB = 7;
	private static final String MY_ORDER_DETAIL_URL = "http://b2b.shop.example/duoqu/orders/detail";
	
	/**
	 * Indexed by each fragment's TAB_INDEX, so those constants must be distinct values from 0 to 4
	 * to fit the array of five.
	 */
	public View[] main_tab_btns;
	public View main_tab_my_tip;
	/**
	 * Tab to fall back to when favourites is refused. It only ever holds the index of a button
	 * that was actually selected.
	 */
	private int preIndex;
	private TCViewPager main_fragment_container;
	/**
	 * Fragments created by getItem, kept under the same indices as the buttons so a repeated
	 * request returns the same instance.
	 */
	private TCFragment[] main_tab_fagments;

	private TCAppUpdate appUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		main_tab_btns = new View[5];
		main_tab_btns[DQMainTabRecommendFragment.TAB_INDEX] = findViewById(R.id.main_tab_recommend);
		main_tab_btns[DQMainTabRecommendFragment.TAB_INDEX].setOnClickListener(this);
		main_tab_btns[DQMainTabRankFragment.TAB_INDEX] = findViewById(R.id.main_tab_rank);
		main_tab_btns[DQMainTabRankFragment.TAB_INDEX].setOnClickListener(this);
		main_tab_btns[DQMainTabPKFragment.TAB_INDEX] = findViewById(R.id.main_tab_pk);
		main_tab_btns[DQMainTabPKFragment.TAB_INDEX].setOnClickListener(this);
		main_tab_btns[DQMainTabFavFragment.TAB_INDEX] = findViewById(R.id.main_tab_fav);
		main_tab_btns[DQMainTabFavFragment.TAB_INDEX].setOnClickListener(this);
		main_tab_btns[DQMainTabMyFragment.TAB_INDEX] = findViewById(R.id.main_tab_my);
		main_tab_btns[DQMainTabMyFragment.TAB_INDEX].setOnClickListener(this);
		
		main_tab_fagments = new TCFragment[5];
		
		main_fragment_container = (TCViewPager) findViewById(R.id.main_fragment_container);
		main_fragment_container.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
			
			@Override
			public int getCount() {
				return main_tab_fagments.length;
			}
			
			@Override
			public Fragment getItem(int position) {
				// Builds the fragment only on the first request for a position and caches it for
				// later calls.
				TCFragment fragment = main_tab_fagments[position];
				
				if(fragment == null) {
					switch (position) {
					case DQMainTabRecommendFragment.TAB_INDEX:
						fragment = new DQMainTabRecommendFragment();
						break;
					case DQMainTabRankFragment.TAB_INDEX:
						fragment = new DQMainTabRankFragment();
						break;
					case DQMainTabPKFragment.TAB_INDEX:
						fragment = new DQMainTabPKFragment();
						break;
					case DQMainTabFavFragment.TAB_INDEX:
						fragment = new DQMainTabFavFragment();
						break;
					case DQMainTabMyFragment.TAB_INDEX:
						fragment = new DQMainTabMyFragment();
						break;

					default:
						break;
					}
					
					main_tab_fagments[position] = fragment;
				}
				
				return fragment;
			}
		});
		
		main_fragment_container.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				// Swipes pass true, so setTabSelected updates the buttons without moving the pager
				// again.
				setTabSelected(arg0, true);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		// Returns true for any touch on the rank tab, and on the recommend tab only for touches
		// above WEB_SLIDE_HEIGHT_IN_DP converted to pixels; every other case returns false.
		main_fragment_container.setTCSelfTouchEventController(new TCSelfTouchEventClass.TCSelfTouchEventController() {
			
			@Override
			public boolean isHandleTouchEvent(View v, MotionEvent ev) {
				return false;
			}
			
			@Override
			public boolean isHandleTouchEvent(MotionEvent ev) {
				if(main_fragment_container.getCurrentItem() == DQMainTabRecommendFragment.TAB_INDEX) {
					if(ev.getY() < dp2px(DQMainTabRecommendFragment.WEB_SLIDE_HEIGHT_IN_DP)) {
						return true;
					}
				}else if(main_fragment_container.getCurrentItem() == DQMainTabRankFragment.TAB_INDEX) {
					return true;
				}
				
				return false;
			}
		});
		
		// Recommend starts selected, so a refused favourites tap always has a fallback.
		preIndex = DQMainTabRecommendFragment.TAB_INDEX;
		setTabSelected(DQMainTabRecommendFragment.TAB_INDEX, false);

		// Runs handleIntentData on the main thread 500 ms later, after onCreate has returned.
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				handleIntentData(getIntent());
			}
		}.sendEmptyMessageDelayed(0, 500);
		
		dqApplication.setMainActivity(this);
		
		//更新coupon信息
		main_tab_my_tip = findViewById(R.id.main_tab_my_tip);
		// The badge follows hasNewCoupon once the fetch reports back, whatever the success flag.
		DQData.getInstance().getCouponInfo(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean success, Object obj) {
				main_tab_my_tip.setVisibility((DQData.getInstance().hasNewCoupon() ? View.VISIBLE : View.GONE));
			}
		});

		//更新app
		appUpdate = new TCAppUpdate("http://service.shop.example/static/uploads/yuanshi/versions", DQApplication.appFileRoot+ "versions");
		// The update dialog is shown only when the check succeeds and getUpdateDialog returns a
		// dialog.
		appUpdate.update(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean success, Object obj) {
				if(success){
					Dialog dialog = appUpdate.getUpdateDialog(DQMainActivity.this);
					if(dialog != null) {
						dialog.show();
					}
				}
			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Handled at once, without the launch delay; getIntent keeps returning the launch intent
		// because setIntent is not called.
		handleIntentData(intent);
	}
	
	@Override
	public void onBackPressed() {
		 // Back never leaves this screen directly; only the OK button calls exit.
		 new AlertDialog.Builder(this).setMessage("退出程序？").setNegativeButton(android.R.string.cancel,  null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
	            @Override  
	            public void onClick(DialogInterface dialog, int which) {  
	                exit();
	            }  
	        }).show();  
	}

	@Override
	public void onClick(View v) {
		
		// -1 marks a view id outside the five tabs, and such clicks are ignored.
		int selectedIndex = -1;
		switch (v.getId()) {
		case R.id.main_tab_recommend:
			selectedIndex = DQMainTabRecommendFragment.TAB_INDEX;
			break;
		case R.id.main_tab_rank:
			selectedIndex = DQMainTabRankFragment.TAB_INDEX;
			break;
		case R.id.main_tab_pk:
			selectedIndex = DQMainTabPKFragment.TAB_INDEX;
			break;
		case R.id.main_tab_fav:
			selectedIndex = DQMainTabFavFragment.TAB_INDEX;
			break;
		case R.id.main_tab_my:
			selectedIndex = DQMainTabMyFragment.TAB_INDEX;
			break;

		default:
			break;
		}
		
		if(selectedIndex != -1) {
			setTabSelected(selectedIndex, false);
		}
	}
	
	@Override
	protected void onLoginFinished() {
		// Refreshes favourites and the coupon badge for the user who just logged in.
		DQData.getInstance().updateFav();
		
		//更新coupon信息
		DQData.getInstance().getCouponInfo(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean success, Object obj) {
				main_tab_my_tip.setVisibility((DQData.getInstance().hasNewCoupon() ? View.VISIBLE : View.GONE));
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Tests for a UID rather than the result code, so any completed login reopens favourites,
		// while a cancelled one leaves the fallback tab in place.
		if(requestCode == CALL_LOGIN_FOR_FAV_TAB && DQUserInfo.getUID(dqApplication) != null) {
			setTabSelected(DQMainTabFavFragment.TAB_INDEX, false);
		}
	}
	
	private void setTabSelected(int index, boolean isByFragmentSelected) {
		
		// Example: the user is on rank and swipes to favourites without logging in. The pager
		// reports favourites with true, but the rank button is still selected, so preIndex becomes
		// rank. The recursive call with false reselects rank and scrolls the pager back, then
		// login opens. The recursion ends because preIndex is never favourites.
		if(index == DQMainTabFavFragment.TAB_INDEX && DQUserInfo.getUID(dqApplication) == null) {
			for(int i=0; i<main_tab_btns.length; i++) {
				if(main_tab_btns[i].isSelected()) {
					preIndex = i;
				}
			}
			setTabSelected(preIndex, false);
			
			startActivityForResult(new Intent(dqApplication, DQLoginActivity.class), CALL_LOGIN_FOR_FAV_TAB);
			overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
		}else {
			for(View b : main_tab_btns) {
				b.setSelected(false);
			}
			
			main_tab_btns[index].setSelected(true);
			
			// A pager-initiated call skips setCurrentItem, so onPageSelected is not triggered
			// again.
			if(!isByFragmentSelected) {
				main_fragment_container.setCurrentItem(index, true);
			}
		}
		
		//统计tab点击
		if(!isByFragmentSelected) {
			switch (index) {
			case DQMainTabRecommendFragment.TAB_INDEX:
				TCTrackAgent.onGoogleAgentEvent("首页（4.0）", "首页TAB点击数");
				break;
			case DQMainTabRankFragment.TAB_INDEX:
				TCTrackAgent.onGoogleAgentEvent("排行榜", "排行榜TAB点击数");
				break;
			case DQMainTabPKFragment.TAB_INDEX:
				TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "全部TAB点击数");
				break;
			case DQMainTabFavFragment.TAB_INDEX:
				TCTrackAgent.onGoogleAgentEvent("想买（4.0）", "想买TAB点击数");
				break;
			case DQMainTabMyFragment.TAB_INDEX:
				TCTrackAgent.onGoogleAgentEvent("我的（4.0）", "我的TAB点击数");
				break;

			default:
				break;
			}
		}
		
	}
	
	private void handleIntentData(Intent intent) {
		//处理跳转
		Uri data = intent.getData();
		// With the tc.ys scheme, the last path segment is taken as an order number and its signed
		// detail page is opened. http and https links open as given, flagged as push and carrying
		// the push title. Other schemes, and intents without data, do nothing.
		if(data != null) {
			if("tc.ys".equals(data.getScheme())) {
				String orderNo = data.getLastPathSegment();
				
				String orderDetailUrl = getOrderDetailUrl(orderNo);
				
				startActivity(new Intent(dqApplication,DQWebViewActivity.class).putExtra("WEBVIEW_URL", orderDetailUrl));
			}else if("http".equals(data.getScheme()) || "https".equals(data.getScheme())) {
				startActivity(new Intent(dqApplication,DQWebViewActivity.class).putExtra("WEBVIEW_URL", data.toString()).
						putExtra("INTENT_KEY_IS_FROM_PUSH", true).putExtra("KEY_PUSH_TITLE", intent.getStringExtra("KEY_PUSH_TITLE")));
			}
		}
	}
	
	private String getOrderDetailUrl(String orderNo) {
		// Signs as the login does, with sorted keys and a sign computed over the other three. The
		// query comes out as appid, noncestr, orderno, sign in that order.
		Map<String, Object> hp = new TreeMap<String, Object>();
		hp.put("appid", "YOUR_APP_ID");
		hp.put("orderno", orderNo);
		hp.put("noncestr",DQApplication.getNoncestr());
		hp.put("sign",DQApplication.getSign(hp));
		
		String orderDetailUrl = MY_ORDER_DETAIL_URL+"?";
		
		for(Map.Entry<String, Object> e: hp.entrySet()) {
			orderDetailUrl += e.getKey() +"="+e.getValue();
			orderDetailUrl +="&";
		}
		
		// The map always holds four entries, so the string always ends with one surplus ampersand
		// to cut.
		orderDetailUrl = orderDetailUrl.substring(0, orderDetailUrl.length()-1);
		
		return orderDetailUrl;
	}
}

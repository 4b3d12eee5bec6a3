/*
 * Hosts a web-view child fragment that posts to the favorites endpoint and keeps a pull-to-refresh
 * spinner and an edit toggle button in step with it. Loads go through repostFav. It is called on
 * swipe, from setUserVisibleHint when the view is visible, from the child's init callback when a
 * deferred load is pending, and when the page asks for a repost that it did not trigger itself.
 * The needLoadonCreateView flag carries a load request made before the view was visible until the
 * child reports init. refreshEditBtn derives the button colour, its label and the child's edit
 * mode from the page's edit availability plus the button's selected state.
 */
package com.tc.yuanshi.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.view.TCSwipeRefreshLayout;
import com.tc.yuanshi.DQUserInfo;
import com.tc.yuanshi.R;

import java.util.HashMap;
import java.util.Map;

public class DQMainTabFavFragment extends TCFragment {
	public static final int TAB_INDEX = 3;
	private static final String FAV_URL = "http://api.example/duoqu/v4.0/myfavorites";
	
	/**
	 * Created in onCreateView, so repostFav and refreshEditBtn must not run before the view
	 * exists.
	 */
	private DQWebviewFragment webviewFragment;
	private TextView mtf_right_tv;
	private TCSwipeRefreshLayout mtf_srw_srlayout;
	/**
	 * Set when the tab becomes visible to the user while this view is not yet visible. It is read
	 * by the child's init listener and cleared by repostFav, so each deferred request produces one
	 * load.
	 */
	private boolean needLoadonCreateView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_maintab_fav, null);
		
		mtf_right_tv = (TextView) layout.findViewById(R.id.mtf_right_tv);
		// The button's selected state is the only record of whether the user wants edit mode.
		// Clicks are ignored while the page reports no edit support.
		mtf_right_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webviewFragment.isWebEditAvaliable()) {
					mtf_right_tv.setSelected(!mtf_right_tv.isSelected());
					refreshEditBtn();
				}
			}
		});
		
		mtf_srw_srlayout = (TCSwipeRefreshLayout) layout.findViewById(R.id.mtf_srw_srlayout);
		mtf_srw_srlayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_purple);
		mtf_srw_srlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				repostFav();
			}
		});
		// A swipe may start a refresh only when the web content is at its top; otherwise the
		// gesture scrolls the page.
		mtf_srw_srlayout.setTCCanChildScrollUpListener(new TCSwipeRefreshLayout.TCCanChildScrollUpListener() {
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
				// Stops the spinner started by repostFav whether or not the load succeeded. The
				// edit button is then re-derived, since the new page may change edit availability.
				mtf_srw_srlayout.setRefreshing(false);
				refreshEditBtn();
			}

			@Override
			public void onNeedRepostFilter() {
			}

			@Override
			public void onNeedRepostFav(boolean isFromSelf) {
				// A repost the page caused itself only needs the edit button refreshed; one from
				// elsewhere reloads the list.
				if (!isFromSelf) {
					repostFav();
				} else {
					refreshEditBtn();
				}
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
				refreshEditBtn();
			}

			@Override
			public void showShareBtn(String shareUrl, String sharePengyouquanText, String shareWeixinText,
					String shareWeiboText, String shareQQText, String imageurl) {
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
				// A load is issued here only if setUserVisibleHint asked for one before the view
				// was visible.
				if (needLoadonCreateView) {
					repostFav();
				}
			}
		});
		// commitAllowingStateLoss attaches the child even after state has been saved; the
		// transaction is then not kept in the saved state.
		getFragmentManager().beginTransaction().replace(R.id.mtf_webview_container, webviewFragment).commitAllowingStateLoss();
		
		TCTrackAgent.onGoogleAgentScreen("想买页面展现数");
		return layout;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Switching to this tab after its view is shown reloads at once. When isVisible() is
		// false, for example before onCreateView, only the flag is set and the load waits for the
		// child's init callback.
		if (isVisibleToUser) {
			if (isVisible()) {
				repostFav();
			} else {
				needLoadonCreateView = true;
			}
		}
	}
	
	private void repostFav() {
		// Cancels any load in flight so that the spinner and the page belong to this request.
		webviewFragment.stopLoading();
		needLoadonCreateView = false;
		mtf_srw_srlayout.setRefreshing(true);
		String uid = DQUserInfo.getUID(getHostActivity().tcApplication);
		// With no stored uid the endpoint is posted with no parameters; otherwise uid is the only
		// parameter.
		if (uid == null) {
			webviewFragment.postUrl(FAV_URL, null);
		} else {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("uid", uid);
			webviewFragment.postUrl(FAV_URL, parameters);
		}
		refreshEditBtn();
	}
	
	/**
	 * There are three outcomes. If editing is unavailable, the button gets the disabled colour,
	 * edit mode is turned off and the edit label is shown, regardless of selection. If editing is
	 * available and selected, edit mode is on with the done label. If available and not selected,
	 * edit mode is off with the edit label. Selection is not cleared while editing is unavailable,
	 * so it applies again once availability returns.
	 */
	private void refreshEditBtn() {
		if (webviewFragment.isWebEditAvaliable()) {
			mtf_right_tv.setTextColor(getResources().getColor(R.color.dq_red));
			
			if (mtf_right_tv.isSelected()) {
				webviewFragment.setWebEditMode(true);
				mtf_right_tv.setText("完成");
			} else {
				webviewFragment.setWebEditMode(false);
				mtf_right_tv.setText("编辑");
			}
		} else {
			mtf_right_tv.setTextColor(getResources().getColor(R.color.dq_red_disable));
			webviewFragment.setWebEditMode(false);
			mtf_right_tv.setText("编辑");
		}
	}
}

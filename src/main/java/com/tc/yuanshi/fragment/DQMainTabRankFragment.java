/*
 * Shows a ranking page in a DQWebviewFragment inside a pull-to-refresh layout, with a rule button
 * that opens a dialog. Every load goes through reloadRank, which runs when the web fragment
 * reports it is initialised, when the user pulls down and when the page asks for a filter repost.
 * reloadRank turns the spinner on and the page-finished callback turns it off. A pull can only
 * start while the web content is scrolled to its top.
 */
package com.tc.yuanshi.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.view.TCSwipeRefreshLayout;
import com.tc.yuanshi.R;

public class DQMainTabRankFragment extends TCFragment {
	/**
	 * Position of this tab among the main tabs; the recommend tab uses 0.
	 */
	public static final int TAB_INDEX = 1;
	private static final String RANK_URL = "http://b2b.service.example/duoqu/v4.0/rankhome";
	
	private View m_ruleBtnView;
	private TCSwipeRefreshLayout mtp_srw_srlayout;
	private DQWebviewFragment webviewFragment;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_maintab_rank, null);
		
		m_ruleBtnView = layout.findViewById(R.id.dq_rule_btn);
		// Each tap builds a new dialog and logs an analytics event.
		m_ruleBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DQRuleDialog dialog = new DQRuleDialog();
				dialog.show(getFragmentManager(), "");
				TCTrackAgent.onGoogleAgentEvent("排行榜","规则");
			}
		});
		

		mtp_srw_srlayout = (TCSwipeRefreshLayout) layout.findViewById(R.id.mtp_srw_srlayout);
		mtp_srw_srlayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_purple);
        mtp_srw_srlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reloadRank();
			}
		});
        
        // A pull only starts when this returns false, meaning the page is at its top; otherwise
        // the drag scrolls the page. The field is read at touch time, after the assignment below
        // has run.
        mtp_srw_srlayout.setTCCanChildScrollUpListener(new TCSwipeRefreshLayout.TCCanChildScrollUpListener() {
			@Override
			public boolean canChildScrollUp() {
				return !webviewFragment.isScrollTop();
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
			
			// Clears the spinner from reloadRank whether or not the load succeeded.
			@Override
			public void onPageFinished(boolean success) {
				mtp_srw_srlayout.setRefreshing(false);
			}
			
			@Override
			public void onNeedRepostHistory(boolean isFromSelf) {
			}
			
			// A filter change on the page reloads the whole ranking URL.
			@Override
			public void onNeedRepostFilter() {
				reloadRank();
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
        
        // The first load waits for this callback, so loadUrl is issued only after the web fragment
        // reports it is ready.
        webviewFragment.setOnInitListener(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean success, Object result) {
				reloadRank();
			}
		});
        // commitAllowingStateLoss lets the swap go ahead even if the activity state was already
        // saved.
        getFragmentManager().beginTransaction().replace(R.id.mtp_webview_container_rank, webviewFragment).commitAllowingStateLoss();
		
        TCTrackAgent.onGoogleAgentScreen("排行榜页面展现数");
		return layout;
	}
	
	
	/**
	 * Stops any load in progress before showing the spinner and loading again, so a repeated pull
	 * or filter event starts a fresh load.
	 */
	private void reloadRank() {
		webviewFragment.stopLoading();
		mtp_srw_srlayout.setRefreshing(true);
        webviewFragment.loadUrl(RANK_URL);
	}
	
	/**
	 * Static, so the framework can recreate it without an outer fragment; it closes itself from
	 * its OK button.
	 */
	public static class DQRuleDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View view = getActivity().getLayoutInflater().inflate(R.layout.rule_dialog, null);
			builder.setView(view);
			view.findViewById(R.id.dq_rule_ok_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getDialog().dismiss();
				}
			});
			return builder.create();
		}
		
	}
	

}

/*
 * Activity that shows one TCWebViewFragment in its container below the title bar and calls
 * onTCWebViewFragmentInit once the fragment's WebView exists, so subclasses configure and load
 * pages there. getProgressDialog lazily creates one loading dialog that is reused afterwards.
 */
package com.tc;

import android.app.ProgressDialog;
import android.os.Bundle;

public class TCWebViewActivity extends TCActivity {
	
	protected TCWebViewFragment tc_simple_webview_fragment;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_simple_container_layout);
		
		tc_simple_webview_fragment = new TCWebViewFragment();
		tc_simple_webview_fragment.setOnInitListener(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean success, Object obj) {
				onTCWebViewFragmentInit();
			}
		});
		// commitAllowingStateLoss lets the commit go through even if the activity state was
		// already saved.
		getFragmentManager().beginTransaction().replace(R.id.tc_simple_container, tc_simple_webview_fragment).commitAllowingStateLoss();
	}
	
	/**
	 * WebView创建完成后调用，子类在这里设置WebViewClient、加载网页
	 */
	protected boolean onTCWebViewFragmentInit() {
		return true;
	}
	
	public ProgressDialog getProgressDialog() {
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.tc_loading));
		}
		return progressDialog;
	}
}

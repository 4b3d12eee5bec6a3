/*
 * Fragment that builds a JavaScript-enabled WebView with a centred progress spinner over it and
 * exposes thin wrappers for loading, posting, navigation and scroll checks. The built-in client
 * shows the spinner when a page starts, only while isShowLoadingView is true, and hides it when a
 * page finishes or fails. An init listener tells the host when the WebView is ready: if it is set
 * before the view exists, it fires from onActivityCreated, otherwise at once. The wrappers use
 * webView or loadingView directly, so they must be called only after onCreateView.
 */
package com.tc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.tc.net.TCNetUtil;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class TCWebViewFragment extends TCFragment {
	
	private WebView webView;
	private View loadingView;
	private boolean isShowLoadingView = true;
	private TCStatusListener onInitListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built in code; the FrameLayout stacks the spinner on top of the full-size WebView.
		FrameLayout layout = new FrameLayout(getActivity());
		
		webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new TCWebViewClient(this));
		layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		loadingView = new ProgressBar(getActivity());
		// Hidden until a page starts loading.
		loadingView.setVisibility(View.GONE);
		layout.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// WebView已创建并放入界面
		if(onInitListener != null) {
			onInitListener.onTCStatus(true, null);
		}
	}
	
	public void setOnInitListener(TCStatusListener onInitListener) {
		this.onInitListener = onInitListener;
		if(webView != null) {
			// Fires immediately when the view already exists, for example when the listener is set
			// after onCreateView.
			onInitListener.onTCStatus(true, null);
		}
	}
	
	/**
	 * 是否在加载网页时显示loading
	 */
	public void showLoadingView(boolean show) {
		this.isShowLoadingView = show;
		// Shows or hides the spinner right away and also decides whether later page starts show
		// it.
		loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void setTCWebViewClient(TCWebViewClient tcWebViewClient) {
		webView.setWebViewClient(tcWebViewClient);
	}
	
	public void setWebChromeClient(WebChromeClient webChromeClient) {
		webView.setWebChromeClient(webChromeClient);
	}
	
	public void loadUrl(String url) {
		webView.loadUrl(url);
	}
	
	/**
	 * 以表单（application/x-www-form-urlencoded）POST
	 */
	public void postUrl(String url, Map<String, Object> params) {
		try {
			// The body is the URL-encoded params, as a form submission sends them: {a=1} becomes
			// a=1. The encoded string is ASCII, so the byte conversion does not alter it.
			webView.postUrl(url, TCNetUtil.encodeParams(params).getBytes());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public void stopLoading() {
		webView.stopLoading();
	}
	
	public void reload() {
		webView.reload();
	}
	
	public void goBack() {
		webView.goBack();
	}
	
	public boolean canGoBack() {
		return webView.canGoBack();
	}
	
	public void clearHistory() {
		webView.clearHistory();
	}
	
	public boolean isScrollTop() {
		// True only when the page is scrolled to its very top.
		return webView.getScrollY() == 0;
	}
	
	/**
	 * 从图库选图，结果回到本fragment的onActivityResult
	 */
	public void getPicFromLib(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		// Started from the fragment, so the picked image arrives in this fragment's
		// onActivityResult with the given requestCode.
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Default client set in onCreateView; a replacement passed to setTCWebViewClient keeps the
	 * spinner behaviour only if it extends this class and calls super.
	 */
	public static class TCWebViewClient extends WebViewClient {
		
		private TCWebViewFragment tcWebViewFragment;
		
		public TCWebViewClient(TCWebViewFragment tcWebViewFragment) {
			this.tcWebViewFragment = tcWebViewFragment;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Reads the fragment's private flag directly, which the nested class is allowed to do.
			if(tcWebViewFragment.isShowLoadingView) {
				tcWebViewFragment.loadingView.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			tcWebViewFragment.loadingView.setVisibility(View.GONE);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Hides on errors too, so a failed load does not leave the spinner showing.
			tcWebViewFragment.loadingView.setVisibility(View.GONE);
		}
	}
}

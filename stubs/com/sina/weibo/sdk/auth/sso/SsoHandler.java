// Stand-in for the Sina Weibo SDK's SSO handler (com.sina.weibo.sdk.auth.sso.SsoHandler); the real SDK
// is not served.
//
// Protocol: authorize starts for result (request code REQUEST_SSO) an Intent, action ACTION_SSO,
// package com.sina.weibo, extras "appKey", "redirectUri", "packageName". The Weibo app answers
// RESULT_OK with either String extras "access_token", "uid", "expires_in" (seconds) or a String "code";
// its extras Bundle goes to AuthListener.onComplete. Any other result goes to onCancel.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SsoHandler {
	public static final String WEIBO_PACKAGE = "com.sina.weibo";
	public static final String ACTION_SSO = "com.sina.weibo.action.SSO";
	public static final int REQUEST_SSO = 5901;

	public interface AuthListener {
		void onComplete(Bundle values);

		void onCancel();
	}

	private Activity activity;
	private String appKey;
	private String redirectUri;
	private AuthListener authListener;

	public SsoHandler(Activity activity, String appKey, String redirectUri) {
		this.activity = activity;
		this.appKey = appKey;
		this.redirectUri = redirectUri;
	}

	public void authorize(AuthListener listener) {
		authListener = listener;
		activity.startActivityForResult(new Intent(ACTION_SSO).setPackage(WEIBO_PACKAGE).putExtra("appKey", appKey)
				.putExtra("redirectUri", redirectUri).putExtra("packageName", activity.getPackageName()), REQUEST_SSO);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if(requestCode != REQUEST_SSO || authListener == null) {
			return;
		}
		AuthListener listener = authListener;
		authListener = null;
		if(resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
			listener.onComplete(data.getExtras());
		} else {
			listener.onCancel();
		}
	}
}

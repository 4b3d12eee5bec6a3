/*
 * Runs an OAuth2 implicit-grant login for a microblog service. getQuickAccessTokenUrl builds the
 * authorize page address, and isRedirectUrl tells a caller when a loaded URL is the callback.
 * setAuthorizeCode then parses the token from that callback and stores it in the
 * "TENCENT_WEIBO_TOKEN" preferences.
 */
package com.tc.sns;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.tc.TCStatusListener;

public class TCTencentWeibo {

	private static final String TENCENT_WEIBO_TOKEN = "TENCENT_WEIBO_TOKEN";

	private Context context;
	private String appKey;
	private String redirectUrl;

	public TCTencentWeibo(Context context, String appKey, String appSecret, String redirectUrl) {
		this.context = context;
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
	}

	public boolean isRedirectUrl(String url) {
		// This is a prefix match, so any path or query after the registered redirect address also
		// counts, while a null URL is rejected.
		return url != null && url.startsWith(redirectUrl);
	}

	public String getQuickAccessTokenUrl() {
		return "https://open.t.qq.com/cgi-bin/oauth2/authorize?client_id=" + appKey + "&response_type=token&redirect_uri="
				+ Uri.encode(redirectUrl);
	}

	// 回调地址的 # 或 ? 之后带 access_token、openid、expires_in
	public void setAuthorizeCode(Activity activity, String url, TCStatusListener tcStatusListener) {
		// The token arrives in the fragment, so the first "#" is turned into "?" (or "&" when a
		// query already exists) to let getQueryParameter read it;
		// "cb#access_token=a&expires_in=60" becomes "cb?access_token=a&expires_in=60".
		Uri uri = Uri.parse(url.replaceFirst("#", url.contains("?") ? "&" : "?"));
		String accessToken = uri.getQueryParameter("access_token");
		if(accessToken != null) {
			// Expiry is stored as an absolute time: now plus expires_in seconds times 1000, so 60
			// gives now + 60000 ms.
			context.getSharedPreferences(TENCENT_WEIBO_TOKEN, Context.MODE_PRIVATE).edit()
					.putString("access_token", accessToken)
					.putString("openid", uri.getQueryParameter("openid"))
					.putLong("expires_time", System.currentTimeMillis() + Long.parseLong(uri.getQueryParameter("expires_in")) * 1000)
					.commit();
		}
		// Success means only that a token was found; when there is none, nothing is stored.
		tcStatusListener.onTCStatus(accessToken != null, null);
	}
}

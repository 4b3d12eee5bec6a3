/*
 * Authorizes against the Weibo OAuth2 API and posts statuses. A token comes either from the web
 * flow, where the page redirected to redirectUrl carries a code, or from the installed client
 * through SsoHandler, which returns either a token or a code; codes are exchanged for a token in a
 * background POST. The token, uid and absolute expiry time live in the SINA_WEIBO_TOKEN
 * preferences, which isAuthorised reads and logOut clears. sendWeibo posts text with an optional
 * location and picture using the stored token and reports success through the listener.
 */
package com.tc.sns;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.net.TCNetUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class TCSinaWeibo {

	private static final String SINA_WEIBO_TOKEN = "SINA_WEIBO_TOKEN";

	private Context context;
	private String appKey;
	private String appSecret;
	private String redirectUrl;

	public TCSinaWeibo(Context context, String appKey, String appSecret, String redirectUrl) {
		this.context = context;
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.redirectUrl = redirectUrl;
	}

	public boolean isRedirectUrl(String url) {
		// A prefix match, so the redirect is recognized together with the code and any other query
		// after it.
		return url != null && url.startsWith(redirectUrl);
	}

	public String getAuthorizeUrl() {
		// Only the redirect URI needs encoding; response_type=code asks for the code that
		// setAuthorizeCode then exchanges.
		return "https://api.weibo.com/oauth2/authorize?client_id=" + appKey + "&redirect_uri=" + Uri.encode(redirectUrl)
				+ "&response_type=code";
	}

	public boolean isSinaClientInstalled(Context context) {
		try {
			// Looks up the client package; NameNotFoundException means it is not installed.
			context.getPackageManager().getPackageInfo(SsoHandler.WEIBO_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 网页授权：回调地址带 code，换取 access_token
	public void setAuthorizeCode(Activity activity, String url, TCStatusListener tcStatusListener) {
		String code = Uri.parse(url).getQueryParameter("code");
		// A redirect without a code reports failure without any network call.
		if(code == null) {
			tcStatusListener.onTCStatus(false, null);
		} else {
			getAccessToken(code, tcStatusListener);
		}
	}

	// 客户端授权：微博客户端返回 token 或 code
	public SsoHandler doSSO(Activity activity, final TCStatusListener tcStatusListener) {
		SsoHandler ssoHandler = new SsoHandler(activity, appKey, redirectUrl);
		ssoHandler.authorize(new SsoHandler.AuthListener() {
			@Override
			public void onComplete(Bundle values) {
				// A token in the result is saved at once; only a code triggers the exchange.
				if(values.getString("access_token") != null) {
					save(values.getString("access_token"), values.getString("uid"), values.getString("expires_in"));
					tcStatusListener.onTCStatus(true, null);
				} else if(values.getString("code") != null) {
					getAccessToken(values.getString("code"), tcStatusListener);
				} else {
					tcStatusListener.onTCStatus(false, null);
				}
			}

			@Override
			public void onCancel() {
				tcStatusListener.onTCStatus(false, null);
			}
		});
		return ssoHandler;
	}

	private void getAccessToken(String code, final TCStatusListener tcStatusListener) {
		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("client_id", appKey);
				parameters.put("client_secret", appSecret);
				parameters.put("grant_type", "authorization_code");
				parameters.put("code", params[0]);
				parameters.put("redirect_uri", redirectUrl);
				String responseBody = TCNetUtil.httpPost2String("https://api.weibo.com/oauth2/access_token", parameters, false);
				if(responseBody != null) {
					try {
						JSONObject jsonObject = new JSONObject(responseBody);
						// access_token and expires_in are required, otherwise the JSONException
						// leads to false; uid may be missing and is then stored as an empty
						// string.
						save(jsonObject.getString("access_token"), jsonObject.optString("uid"), jsonObject.getString("expires_in"));
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Runs on the main thread, so listeners may touch views.
				tcStatusListener.onTCStatus(result, null);
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, code);
	}

	private void save(String accessToken, String uid, String expiresIn) {
		// expires_in is in seconds and is stored as an absolute time in ms: 3600 at time t becomes
		// t + 3,600,000. commit writes synchronously, so the token can be read as soon as save
		// returns.
		context.getSharedPreferences(SINA_WEIBO_TOKEN, Context.MODE_PRIVATE).edit()
				.putString("access_token", accessToken)
				.putString("uid", uid)
				.putLong("expires_time", System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000)
				.commit();
	}

	public void logOut(Context context) {
		// Removes the token, uid and expiry together.
		context.getSharedPreferences(SINA_WEIBO_TOKEN, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public boolean isAuthorised() {
		SharedPreferences sp = context.getSharedPreferences(SINA_WEIBO_TOKEN, Context.MODE_PRIVATE);
		// A stored token past expires_time counts as not authorised.
		return sp.getString("access_token", null) != null && sp.getLong("expires_time", 0) > System.currentTimeMillis();
	}

	public void sendWeibo(String text, boolean hasLocation, double lat, double lon, String picPath,
			final TCStatusListener tcStatusListener) {
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// An empty string is sent when no token is stored.
		parameters.put("access_token", context.getSharedPreferences(SINA_WEIBO_TOKEN, Context.MODE_PRIVATE).getString("access_token", ""));
		parameters.put("status", text);
		if(hasLocation) {
			// The Doubles are sent as their text through String.valueOf in the encoder.
			parameters.put("lat", lat);
			parameters.put("long", lon);
		}
		String url = "https://api.weibo.com/2/statuses/update.json";
		// Only an existing file switches to the upload endpoint, and its FileBody also makes
		// TCNetUtil send the request as multipart.
		if(picPath != null && new File(picPath).exists()) {
			parameters.put("pic", new FileBody(new File(picPath)));
			url = "https://api.weibo.com/2/statuses/upload.json";
		}
		// url is reassigned above, so the inner class cannot capture it; it goes in as the task
		// argument and is read as params[0].
		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				String responseBody = TCNetUtil.httpPost2String(params[0], parameters, false);
				try {
					// Success means the response JSON has an id field; a null response or a body
					// that is not JSON counts as failure.
					return responseBody != null && new JSONObject(responseBody).has("id");
				} catch (JSONException e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				tcStatusListener.onTCStatus(result, null);
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, url);
	}
}

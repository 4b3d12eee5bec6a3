/*
 * Wraps one WeiXin SDK API object for a single app id. It checks whether the app is installed and
 * new enough, and it sends share, login-authorization and payment requests. It also turns the
 * SDK's response objects into TCStatusListener calls. Login takes two steps: callWeiXinAuth sends
 * the request, then the caller hands the SDK's response to handleWXEntryOnResp, where a background
 * task trades the returned code for a token, fetches the profile and stores it in private shared
 * preferences. getUserInfo later reads that stored profile back, and TCWeiXinUserInfo.logout
 * erases it.
 */
package com.tc.sns;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tc.R;
import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.net.TCNetUtil;
import com.tc.pay.TCPayStatus;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TCWeiXin {
	
	/**
	 * Created for the app id and registered with it in the constructor; every request and check
	 * below goes through this object.
	 */
	private IWXAPI iwxapi;
	/**
	 * The app id and secret are kept because the auth flow sends them, together with the login
	 * code, when asking for an access token.
	 */
	private String WEIXIN_APP_ID;
	private String WEIXIN_APP_SECRET;
	
	
	public TCWeiXin(Context context, String WEIXIN_APP_ID, String WEIXIN_APP_SECRET) {
		super();
		this.WEIXIN_APP_ID = WEIXIN_APP_ID;
		this.WEIXIN_APP_SECRET = WEIXIN_APP_SECRET;
		// The API object is created for this app id and then registered with it before any request
		// can be sent.
		this.iwxapi = WXAPIFactory.createWXAPI(context, WEIXIN_APP_ID);
		this.iwxapi.registerApp(WEIXIN_APP_ID);
	}


	/**
	 * True only if the app is installed and reports API support. With autoTip and a non-null
	 * context, a failure also shows a short toast, so callers can pass null to check silently.
	 */
	public boolean isWeiXinInstalledOrSupport(Context context, boolean autoTip) {
		boolean status = (iwxapi.isWXAppInstalled() && iwxapi.isWXAppSupportAPI());
		if(!status && context != null && autoTip) {
			Toast.makeText(context, R.string.tc_weixin_not_support, Toast.LENGTH_SHORT).show();
		}
		return status;
	}
	
	public boolean isTimeLineSupport(Context context, boolean autoTip) {
		boolean status = isWeiXinInstalledOrSupport(context, autoTip); 
		if(status) {
			// Timeline sharing needs a reported API level at or above this fixed threshold. The
			// installed check runs first and returns early on failure, so at most one toast is
			// shown.
			status = iwxapi.getWXAppSupportAPI() >= 0x21020001;
			if(!status && context != null && autoTip) {
				Toast.makeText(context, R.string.tc_weixin_timeline_not_support, Toast.LENGTH_SHORT).show();
			}
		}
		return status;
	}
	
	/**
	 * The same text is used both as the object text and as the message description. Passing true
	 * for weiXinOrTimeLine picks the session scene, and false picks the timeline scene.
	 */
	public void shareText2WeiXin(String text, boolean weiXinOrTimeLine) {
		WXTextObject wXTextObject = new WXTextObject();
		wXTextObject.text = text;
		
		WXMediaMessage wxMediaMessage = new WXMediaMessage();
		wxMediaMessage.mediaObject = wXTextObject;
		wxMediaMessage.description = text;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = wxMediaMessage;
		// The current time in milliseconds serves as the transaction id, so two requests built in
		// the same millisecond would share one.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.scene = weiXinOrTimeLine ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		iwxapi.sendReq(req);
	}
	
	/**
	 * The image is given by file path only and no thumbnail is set; the scene is chosen as in
	 * shareText2WeiXin.
	 */
	public void shareImg2WeiXin(String img, boolean weiXinOrTimeLine) {
		WXImageObject wxImageObject = new WXImageObject();
		wxImageObject.imagePath = img;
		
		WXMediaMessage wxMediaMessage = new WXMediaMessage();
		wxMediaMessage.mediaObject = wxImageObject;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = wxMediaMessage;
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.scene = weiXinOrTimeLine ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		iwxapi.sendReq(req);
	}

	/**
	 * Shares the link lp with a title, a description and thumbnail bytes, all passed to the SDK as
	 * given.
	 */
	public void shareWebpage2WeiXin(String title, String description, byte[] thumb_bytes, String lp, boolean weiXinOrTimeLine) {
		WXWebpageObject wXWebpageObject = new WXWebpageObject(lp);
		WXMediaMessage wxMediaMessage = new WXMediaMessage();
		wxMediaMessage.mediaObject = wXWebpageObject;
		wxMediaMessage.title = title;
		wxMediaMessage.description = description;
		wxMediaMessage.thumbData = thumb_bytes;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();  
		req.message = wxMediaMessage;  
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.scene = weiXinOrTimeLine ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;  
		iwxapi.sendReq(req);
	}
	
	public void callWeiXinAuth(Context context) {
		SendAuth.Req sendAuthReq = new SendAuth.Req();
		// Asks for user-info scope and sends the package name as state. The reply comes back as an
		// auth response, which handleWXEntryOnResp processes.
		sendAuthReq.scope = "snsapi_userinfo";
		sendAuthReq.state = context.getPackageName();
		iwxapi.sendReq(sendAuthReq);
	}
	
	/**
	 * Every payment field, sign included, is passed through as given and nothing here computes it.
	 * The return value says whether the SDK accepted the request, not whether payment succeeded;
	 * that outcome arrives later in handleWXPayEntryOnResp.
	 */
	public boolean callWeiXinPay(String appId, String nonceStr, String packageValue, String partnerId, String prepayId, String sign, String timeStamp) {
		PayReq request = new PayReq();
		request.appId = appId;
		request.nonceStr = nonceStr;
		request.packageValue = packageValue;
		request.partnerId = partnerId;
		request.prepayId = prepayId;
		request.sign = sign;
		request.timeStamp = timeStamp;
		return iwxapi.sendReq(request);
	}
	
	public boolean sendReq(BaseReq baseReq) {
		return iwxapi.sendReq(baseReq);
	}
	
	public void handleIntent(Intent intent, IWXAPIEventHandler iwxapiEventHandler) {
		this.iwxapi.handleIntent(intent, iwxapiEventHandler);
	}
	
	/**
	 * Only type 1 (auth) responses are handled; for any other type the listener is never called.
	 * On success the listener gets true only after both network calls return and the profile is
	 * parsed and saved. A null body, bad JSON or a missing field gives false.
	 */
	public void handleWXEntryOnResp(final Context context, final BaseResp resp, final TCStatusListener tcStatusListener) {
		// 1: auth response
		if(resp.getType() == 1) {
			final SendAuth.Resp response = (SendAuth.Resp) resp;
			switch (response.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				Toast.makeText(context, "登录中...请稍等", Toast.LENGTH_SHORT).show();
				// Network and JSON work run on the shared TC executor; onPostExecute then reports
				// the result on the main thread.
				new AsyncTask<String, Void, Boolean> (){
					@Override
					protected Boolean doInBackground(String... params) {
						boolean status = false;
						Map<String,Object> parameters = new HashMap<String, Object>();
						try {
							parameters.put("appid", WEIXIN_APP_ID);
							parameters.put("secret", WEIXIN_APP_SECRET);
							// params[0] is the one-time code from the auth response, passed in
							// through executeOnExecutor below.
							parameters.put("code", params[0]);
							parameters.put("grant_type", "authorization_code");
							
							String responseBody = TCNetUtil.httpGet2String("https://api.weixin.qq.com/sns/oauth2/access_token", parameters, false);
							if(responseBody != null) {
								JSONObject jsonObject = new JSONObject(responseBody);
								
								// The map is reused, so the token request's keys are cleared
								// first; the profile request then carries only the token and
								// openid.
								parameters.clear();
								parameters.put("access_token", jsonObject.getString("access_token"));
								parameters.put("openid", jsonObject.getString("openid"));
								
								responseBody = TCNetUtil.httpGet2String("https://api.weixin.qq.com/sns/userinfo", parameters, false);
								if(responseBody != null) {
									TCWeiXinUserInfo weiXinUserInfo = new TCWeiXinUserInfo(responseBody);
									// The profile is saved before status becomes true, so a false
									// result means no new profile was stored.
									weiXinUserInfo.save(context);
									status = true;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return status;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						if(tcStatusListener != null) {
							tcStatusListener.onTCStatus(result, null);
						}
					}
				}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, new String[]{response.code});
		        break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
			// Cancel, denial and any other error code all report false with no extra status.
			default:
				if(tcStatusListener != null) {
					tcStatusListener.onTCStatus(false, null);
				}
				break;
			}
		}
	}
	
	/**
	 * Only type 5 (pay) responses are handled. ERR_OK gives (true, Success), user cancel gives
	 * (false, Cancel), and any other code gives (false, Failed).
	 */
	public void handleWXPayEntryOnResp(BaseResp resp, TCStatusListener tcStatusListener) {
		// 5: pay response
		if(resp.getType() == 5) {
			boolean payStatus = false;
			TCPayStatus tcPayStatus = null;
			
			if(resp.errCode == BaseResp.ErrCode.ERR_OK) {
				payStatus = true;
				tcPayStatus = TCPayStatus.Success;
			} else if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				tcPayStatus = TCPayStatus.Cancel;
			} else {
				tcPayStatus = TCPayStatus.Failed;
			}
			
			if(tcStatusListener != null) {
				tcStatusListener.onTCStatus(payStatus, tcPayStatus);
			}
		}
	}
	
	/**
	 * Returns null when no profile has been saved, because the constructor throws in that case and
	 * the exception is dropped here.
	 */
	public TCWeiXinUserInfo getUserInfo(Context context) {
		TCWeiXinUserInfo weiXinUserInfo = null;
		try {
			weiXinUserInfo = new TCWeiXinUserInfo(context);
		} catch (Exception e) {}
		return weiXinUserInfo;
	}
	
	/**
	 * Holds the profile fields as strings, loaded either from the token-exchange JSON or from the
	 * private preferences file. Being an inner class, instances exist only through a TCWeiXin.
	 */
	public class TCWeiXinUserInfo {

		private static final String WEIXIN_USER_INFO = "WEIXIN_USER_INFO";
		
		public String headimgurl;
		public String city;
		public String openid;
		public String sex;
		public String nickname;
		public String country;
		public String province;
		public String unionid;
		
		private TCWeiXinUserInfo(Context context) throws Exception {
			SharedPreferences sp = context.getSharedPreferences(WEIXIN_USER_INFO, Context.MODE_PRIVATE);
			// The unionid key marks a saved login. Any other key that is missing comes back as
			// null.
			if(sp.contains("unionid")) {
				this.openid = sp.getString("openid", null);
				this.nickname = sp.getString("nickname", null);
				this.sex = sp.getString("sex", null);
				this.province = sp.getString("province", null);
				this.city = sp.getString("city", null);
				this.country = sp.getString("country", null);
				this.headimgurl = sp.getString("headimgurl", null);
				this.unionid = sp.getString("unionid", null);
			} else {
				throw new Exception(context.getPackageName() + " DOES NOT HAS WEIXIN AUTHORIZE");
			}
		}
		
		/**
		 * getString throws if any of the eight keys is absent, so a partial profile is rejected
		 * and never saved.
		 */
		private TCWeiXinUserInfo(String jsonString) throws JSONException {
			JSONObject jsonObject = new JSONObject(jsonString);
			this.openid = jsonObject.getString("openid");
			this.nickname = jsonObject.getString("nickname");
			this.sex = jsonObject.getString("sex");
			this.province = jsonObject.getString("province");
			this.city = jsonObject.getString("city");
			this.country = jsonObject.getString("country");
			this.headimgurl = jsonObject.getString("headimgurl");
			this.unionid = jsonObject.getString("unionid");
		}
		
		private void save(Context context){
			SharedPreferences sp = context.getSharedPreferences(WEIXIN_USER_INFO, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("openid", openid);
			editor.putString("nickname", nickname);
			editor.putString("sex", sex);
			editor.putString("province", province);
			editor.putString("city", city);
			editor.putString("country", country);
			editor.putString("headimgurl", headimgurl);
			editor.putString("unionid", unionid);
			// commit writes synchronously; save is only called from the background task.
			editor.commit();
		}
		
		public void logout(Context context) {
			// Clears the whole preferences file, so getUserInfo returns null afterwards.
			context.getSharedPreferences(WEIXIN_USER_INFO, Context.MODE_PRIVATE).edit().clear().commit();
		}
	}
}

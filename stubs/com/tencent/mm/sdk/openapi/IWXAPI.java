// Stand-in for the WeChat open SDK (com.tencent.mm.sdk) interface IWXAPI; the real SDK is not served.
//
// Protocol of this stand-in (WeChat = package com.tencent.mm):
// - installed: PackageManager.getPackageInfo("com.tencent.mm") succeeds.
// - getWXAppSupportAPI(): that package's versionCode (0 when missing); isWXAppSupportAPI(): installed.
// - sendReq(req): false when WeChat is missing; else starts an Intent, action ACTION_REQUEST, package
//   com.tencent.mm, FLAG_ACTIVITY_NEW_TASK, extras "callerAppId" (the id given to createWXAPI),
//   "callerPackage" and the request's fields: "type" (int: 1 auth, 2 message, 5 pay), "transaction";
//   auth: "scope", "state"; message: "scene" (int), "title", "description", "thumbData" (byte[]),
//   "text" | "imagePath" | "webpageUrl"; pay: "appId", "partnerId", "prepayId", "nonceStr",
//   "timeStamp", "packageValue", "sign". Answers true once started.
// - handleIntent(intent, handler): an Intent whose extras hold "type" and "errCode" (int) is an answer:
//   a BaseResp of that type (1 SendAuth.Resp, 5 PayResp) is filled from "errCode" (auth also "code")
//   and given to handler.onResp. Anything else: false.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	String WX_PACKAGE = "com.tencent.mm";
	String ACTION_REQUEST = "com.tencent.mm.sdk.action.REQUEST";

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	int getWXAppSupportAPI();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}

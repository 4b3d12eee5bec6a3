// Stand-in for the WeChat open SDK (com.tencent.mm.sdk) WXAPIFactory; the real SDK is not served.
// The protocol is described in IWXAPI.java.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * Builds an IWXAPI that checks WeChat's install through PackageManager and sends requests as
 * Intents.
 */
public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXAPI(context, appId);
	}

	private static class WXAPI implements IWXAPI {
		private Context context;
		private String appId;

		WXAPI(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			// Only stores the id; the WeChat SDK also registers the app with WeChat.
			this.appId = appId;
			return isWXAppInstalled();
		}

		@Override
		public boolean isWXAppInstalled() {
			return installedVersion() != null;
		}

		@Override
		public boolean isWXAppSupportAPI() {
			// Any installed version passes, unlike the SDK's minimum-version check.
			return isWXAppInstalled();
		}

		@Override
		public int getWXAppSupportAPI() {
			Integer version = installedVersion();
			return version == null ? 0 : version;
		}

		private Integer installedVersion() {
			try {
				return context.getPackageManager().getPackageInfo(WX_PACKAGE, 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if(!isWXAppInstalled()) {
				return false;
			}
			Bundle extras = new Bundle();
			req.toBundle(extras);
			Intent intent = new Intent(ACTION_REQUEST).setPackage(WX_PACKAGE).putExtras(extras)
					.putExtra("callerAppId", appId).putExtra("callerPackage", context.getPackageName())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			Bundle extras = intent.getExtras();
			if(extras == null || !extras.containsKey("errCode")) {
				return false;
			}
			int type = extras.getInt("type");
			BaseResp resp = type == 1 ? new SendAuth.Resp() : type == 5 ? new PayResp() : null;
			if(resp == null) {
				return false;
			}
			resp.fromBundle(extras);
			handler.onResp(resp);
			return true;
		}
	}
}

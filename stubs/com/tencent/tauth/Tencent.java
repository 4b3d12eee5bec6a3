// Stand-in for the QQ open SDK (com.tencent.tauth.Tencent); the real SDK is not served.
//
// Protocol: without the QQ app (package com.tencent.mobileqq) a share answers listener.onError with
// UiError("未安装QQ，无法分享"). With it, the share starts for result (request code
// REQUEST_SHARE) an Intent, action ACTION_SHARE, package com.tencent.mobileqq, whose extras are the
// share's Bundle plus "appId" and "target" ("qq" or "qzone"). The answer must come back through
// onActivityResult: RESULT_OK with no "errorCode" extra -> onComplete(the answer's extras Bundle);
// RESULT_OK with an "errorCode" extra (and "errorMessage") -> onError; any other result -> onCancel.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Tencent {
	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	public static final String ACTION_SHARE = "com.tencent.mobileqq.action.SHARE";
	public static final int REQUEST_SHARE = 5801;

	private String appId;
	private IUiListener pendingListener;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, "qq", listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, "qzone", listener);
	}

	private void share(Activity activity, Bundle params, String target, IUiListener listener) {
		try {
			activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			listener.onError(new UiError("未安装QQ，无法分享"));
			return;
		}
		pendingListener = listener;
		activity.startActivityForResult(new Intent(ACTION_SHARE).setPackage(QQ_PACKAGE).putExtras(params)
				.putExtra("appId", appId).putExtra("target", target), REQUEST_SHARE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode != REQUEST_SHARE || pendingListener == null) {
			return;
		}
		IUiListener listener = pendingListener;
		pendingListener = null;
		if(resultCode != Activity.RESULT_OK) {
			listener.onCancel();
		} else if(data != null && data.hasExtra("errorCode")) {
			listener.onError(new UiError(data.getStringExtra("errorMessage")));
		} else {
			listener.onComplete(data == null ? null : data.getExtras());
		}
	}
}

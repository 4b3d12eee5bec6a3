/*
 * Wraps a Tencent SDK instance, created once per app ID, to share to QQ friends and to QZone. Each
 * share method builds a Bundle of share parameters and passes it with the caller's IUiListener to
 * the SDK. onActivityResult must be forwarded from the hosting activity so the SDK can complete
 * the share.
 */
package com.tc.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class TCQQ {
	private Tencent tencent;
	private String QQ_APP_ID;
	private String QQ_APP_SECRET;

	public TCQQ(Context context, String QQ_APP_ID, String QQ_APP_SECRET) {
		this.QQ_APP_ID = QQ_APP_ID;
		this.QQ_APP_SECRET = QQ_APP_SECRET;
		// The SDK instance is bound to the app ID given here, and every share call goes through
		// it.
		tencent = Tencent.createInstance(QQ_APP_ID, context);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The SDK reports a share's outcome to the listener only after the activity result reaches
		// it here.
		tencent.onActivityResult(requestCode, resultCode, data);
	}
	
	public void share2Friend(Activity activity,String title,String summary,String url,String imgUrl,IUiListener listener) {
		final Bundle bundle = new Bundle();
		bundle.putInt("req_type", 1);
		bundle.putString("title", title);
		// An empty summary or image URL leaves its key out of the bundle instead of storing an
		// empty string.
		if(!TextUtils.isEmpty(summary)){
			bundle.putString("summary", summary);
		}
		bundle.putString("targetUrl", url);
		if(!TextUtils.isEmpty(imgUrl)){
			bundle.putString("imageUrl", imgUrl);
		}
		tencent.shareToQQ(activity, bundle, listener);
	}
	
	public void shareImg2Friend(Activity activity,String imgUrl,IUiListener listener) {
		final Bundle bundle = new Bundle();
		bundle.putInt("req_type", 5);
		// Only the local image key and req_type are set, with no title or target URL as in the
		// link share.
		bundle.putString("imageLocalUrl", imgUrl);
		tencent.shareToQQ(activity, bundle, listener);
	}
	
	public void share2QZone(Activity activity,String title,String summary,String url,ArrayList<String> imgUrls,IUiListener listener) {
		final Bundle bundle = new Bundle();
		bundle.putInt("req_type", 1);
		bundle.putString("title", title);
		if(!TextUtils.isEmpty(summary)){
			bundle.putString("summary", summary);
		}
		bundle.putString("targetUrl", url);
		// A null or empty list leaves the image key out; otherwise the whole list is put under
		// "imageUrl".
		if(imgUrls!=null&&!imgUrls.isEmpty()){
			bundle.putStringArrayList("imageUrl", imgUrls);
		}
		tencent.shareToQzone(activity, bundle, listener);
	}
	
}

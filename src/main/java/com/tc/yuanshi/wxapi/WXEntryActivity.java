/*
 * Receives WeChat login and share replies. Each incoming intent goes to the application's
 * TCWeiXin, with this activity passed as the event handler, and then the activity finishes. A
 * successful reply that reaches onResp is announced to the rest of the app as a broadcast.
 */
package com.tc.yuanshi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.sns.TCWeiXin;
import com.tc.yuanshi.DQApplication;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信登录、分享的回调页：把微信的回答交给 TCWeiXin，随即关闭。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	protected TCWeiXin tcWeiXin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared TCWeiXin comes from the application object, which this code requires to be a
		// TCApplication.
		tcWeiXin = ((TCApplication) getApplication()).getTCWeiXin();
		tcWeiXin.handleIntent(getIntent(), this);
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent pointing at the latest delivery. tcWeiXin is already set here,
		// because onCreate always runs before onNewIntent.
		setIntent(intent);
		tcWeiXin.handleIntent(intent, this);
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		tcWeiXin.handleWXEntryOnResp(getApplicationContext(), resp, new TCStatusListener() {
			@Override
			public void onTCStatus(boolean success, Object obj) {
				// Only success sends the broadcast, with event key 17. DQBridgeTest sends the same
				// event to stand for a finished login. On failure this listener does nothing.
				if(success) {
					// 登录完成广播
					sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 17));
				}
			}
		});
	}
}

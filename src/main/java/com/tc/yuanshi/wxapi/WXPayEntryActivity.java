package com.tc.yuanshi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.sns.TCWeiXin;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付的回调页：把支付结果交给 setPayStatusListner 设定的监听，随即关闭。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static TCStatusListener payStatusListener;

	private TCWeiXin tcWeiXin;

	public static void setPayStatusListner(TCStatusListener tcStatusListener) {
		payStatusListener = tcStatusListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tcWeiXin = ((TCApplication) getApplication()).getTCWeiXin();
		tcWeiXin.handleIntent(getIntent(), this);
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		tcWeiXin.handleIntent(intent, this);
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		tcWeiXin.handleWXPayEntryOnResp(resp, payStatusListener);
	}
}

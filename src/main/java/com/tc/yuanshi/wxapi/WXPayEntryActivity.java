/*
 * Handles WeChat payment replies through the same intent path as WXEntryActivity, but sends onResp
 * to the payment handler together with a listener kept in a static field.
 */
package com.tc.yuanshi.wxapi;

import com.tc.TCStatusListener;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * 微信支付的回调页：与 WXEntryActivity 一样收下微信的回答，支付结果交给 setPayStatusListner 设定的监听。
 */
public class WXPayEntryActivity extends WXEntryActivity {

	/**
	 * Static, so a caller can set it before this activity exists. It holds the last listener set,
	 * and every instance shares it.
	 */
	private static TCStatusListener payStatusListener;

	public static void setPayStatusListner(TCStatusListener tcStatusListener) {
		payStatusListener = tcStatusListener;
	}

	@Override
	public void onResp(BaseResp resp) {
		tcWeiXin.handleWXPayEntryOnResp(resp, payStatusListener);
	}
}

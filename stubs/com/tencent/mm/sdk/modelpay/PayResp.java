// Stand-in for the WeChat open SDK (com.tencent.mm.sdk) PayResp; the real SDK is not served.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
	@Override
	public int getType() {
		return 5;
	}
}

// Stand-in for the WeChat open SDK (com.tencent.mm.sdk) BaseResp; the real SDK is not served.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;

	public abstract int getType();

	public void fromBundle(Bundle bundle) {
		errCode = bundle.getInt("errCode");
	}
}

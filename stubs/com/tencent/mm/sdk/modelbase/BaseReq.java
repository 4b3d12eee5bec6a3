// Stand-in for the WeChat open SDK (com.tencent.mm.sdk) BaseReq; the real SDK is not served.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
	public String transaction;

	public abstract int getType();

	public void toBundle(Bundle bundle) {
		bundle.putInt("type", getType());
		bundle.putString("transaction", transaction);
	}
}

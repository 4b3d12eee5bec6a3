// Stand-in for the WeChat open SDK (com.tencent.mm.sdk) WXTextObject; the real SDK is not served.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;

	@Override
	public void toBundle(Bundle bundle) {
		bundle.putString("text", text);
	}
}

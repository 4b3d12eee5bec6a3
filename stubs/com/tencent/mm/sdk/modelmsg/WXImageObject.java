// Stand-in for the WeChat open SDK (com.tencent.mm.sdk) WXImageObject; the real SDK is not served.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public String imagePath;

	@Override
	public void toBundle(Bundle bundle) {
		bundle.putString("imagePath", imagePath);
	}
}

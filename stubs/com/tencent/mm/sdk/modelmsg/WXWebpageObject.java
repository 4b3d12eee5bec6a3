// Stand-in for the WeChat open SDK (com.tencent.mm.sdk) WXWebpageObject; the real SDK is not served.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;

	public WXWebpageObject(String url) {
		this.webpageUrl = url;
	}

	@Override
	public void toBundle(Bundle bundle) {
		bundle.putString("webpageUrl", webpageUrl);
	}
}

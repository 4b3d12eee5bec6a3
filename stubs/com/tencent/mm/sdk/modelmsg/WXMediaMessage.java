// Stand-in for the WeChat open SDK (com.tencent.mm.sdk) WXMediaMessage; the real SDK is not served.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXMediaMessage {

	public interface IMediaObject {
		void toBundle(Bundle bundle);
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	void toBundle(Bundle bundle) {
		bundle.putString("title", title);
		bundle.putString("description", description);
		bundle.putByteArray("thumbData", thumbData);
		mediaObject.toBundle(bundle);
	}
}

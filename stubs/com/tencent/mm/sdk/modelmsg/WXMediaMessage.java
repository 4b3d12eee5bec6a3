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

	static WXMediaMessage fromBundle(Bundle bundle) {
		WXMediaMessage message = new WXMediaMessage();
		message.title = bundle.getString("title");
		message.description = bundle.getString("description");
		message.thumbData = bundle.getByteArray("thumbData");
		if(bundle.containsKey("webpageUrl")) {
			message.mediaObject = new WXWebpageObject(bundle.getString("webpageUrl"));
		} else if(bundle.containsKey("imagePath")) {
			WXImageObject image = new WXImageObject();
			image.imagePath = bundle.getString("imagePath");
			message.mediaObject = image;
		} else if(bundle.containsKey("text")) {
			WXTextObject text = new WXTextObject();
			text.text = bundle.getString("text");
			message.mediaObject = text;
		}
		return message;
	}
}

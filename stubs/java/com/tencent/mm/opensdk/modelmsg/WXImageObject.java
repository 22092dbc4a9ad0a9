// Stand-in for the WeChat open SDK: image content (PNG bytes), written from this app's calls.
package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;
import android.os.Bundle;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public byte[] imageData;

    public WXImageObject(Bitmap bitmap) {
        imageData = WXMediaMessage.bytes(bitmap, Bitmap.CompressFormat.PNG);
    }

    public void toBundle(Bundle b) {
        b.putByteArray("imageData", imageData);
    }
}

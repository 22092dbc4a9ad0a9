// Stand-in for the WeChat open SDK: a shared message, written from this app's calls.
package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {
    public interface IMediaObject {
        void toBundle(Bundle b);
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject object) {
        mediaObject = object;
    }

    /**
     * No size check on the thumbnail here; WeChat's SDK rejects thumbData over 32 KB when the
     * request is sent.
     */
    public void setThumbImage(Bitmap bitmap) {
        thumbData = bytes(bitmap, Bitmap.CompressFormat.JPEG);
    }

    static byte[] bytes(Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    public void toBundle(Bundle b) {
        b.putString("title", title);
        b.putString("description", description);
        b.putByteArray("thumbData", thumbData);
        if (mediaObject != null) mediaObject.toBundle(b);
    }
}

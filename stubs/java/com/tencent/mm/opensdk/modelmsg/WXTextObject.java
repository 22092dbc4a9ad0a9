// Stand-in for the WeChat open SDK: text content, written from this app's calls.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;

    public void toBundle(Bundle b) {
        b.putString("text", text);
    }
}

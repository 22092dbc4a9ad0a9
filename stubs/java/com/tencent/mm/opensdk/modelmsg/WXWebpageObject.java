// Stand-in for the WeChat open SDK: web page content, written from this app's calls.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    public void toBundle(Bundle b) {
        b.putString("webpageUrl", webpageUrl);
    }
}

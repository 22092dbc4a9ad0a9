// Stand-in for the Weibo SDK: a shared web page, written from this app's calls.
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class WebpageObject extends MediaObject {
    public String actionUrl;

    void toBundle(Bundle b) {
        super.toBundle(b);
        b.putString("actionUrl", actionUrl);
    }
}

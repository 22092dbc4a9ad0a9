// Stand-in for the Weibo SDK: the message handed to Weibo's share screen, written from this app's calls.
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class WeiboMultiMessage {
    public TextObject textObject;
    public MediaObject mediaObject;

    public Bundle toBundle(Bundle b) {
        if (textObject != null) b.putString("text", textObject.text);
        if (mediaObject != null) mediaObject.toBundle(b);
        return b;
    }
}

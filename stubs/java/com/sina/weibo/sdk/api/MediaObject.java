// Stand-in for the Weibo SDK: shared media, written from this app's calls.
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public abstract class MediaObject {
    public String identify;
    public String title;
    public byte[] thumbData;

    void toBundle(Bundle b) {
        b.putString("identify", identify);
        b.putString("title", title);
        b.putByteArray("thumbData", thumbData);
    }
}

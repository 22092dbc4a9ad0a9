// Stand-in for the Weibo SDK: shared media, written from this app's calls.
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public abstract class MediaObject {
    public String identify;
    public String title;
    public String description;
    public byte[] thumbData;

    void toBundle(Bundle b) {
        b.putString("identify", identify);
        b.putString("title", title);
        b.putString("description", description);
        b.putByteArray("thumbData", thumbData);
    }
}

// Stand-in for the WeChat open SDK: mini program content, written from this app's calls.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXMiniProgramObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
    public String userName;
    public String path;
    public boolean withShareTicket;
    public int miniprogramType;

    public void toBundle(Bundle b) {
        b.putString("webpageUrl", webpageUrl);
        b.putString("userName", userName);
        b.putString("path", path);
        b.putBoolean("withShareTicket", withShareTicket);
        b.putInt("miniprogramType", miniprogramType);
    }
}

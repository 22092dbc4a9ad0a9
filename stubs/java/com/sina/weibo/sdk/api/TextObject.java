// Stand-in for the Weibo SDK: shared text, written from this app's calls.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}

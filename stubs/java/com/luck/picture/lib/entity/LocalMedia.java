// Stand-in for PictureSelector: a picked item, written from this app's calls.
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String m_path;

    public LocalMedia(String path) {
        m_path = path;
    }

    public String getPath() {
        return m_path;
    }
}

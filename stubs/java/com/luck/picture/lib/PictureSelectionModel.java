// Stand-in for PictureSelector: the builder; only the media kind and the selection mode reach the
// system picker, the other settings have no counterpart there. Written from this app's calls.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.List;

public class PictureSelectionModel {
    // Indexed by the PictureMimeType.ofAll/ofImage/ofVideo/ofAudio values.
    private static final String[] TYPES = {"*/*", "image/*", "video/*", "audio/*"};
    private final Activity m_activity;
    private final int m_mimeType;
    private int m_selectionMode = PictureConfig.SINGLE;

    PictureSelectionModel(Activity activity, int mimeType) {
        m_activity = activity;
        m_mimeType = mimeType;
    }

    public PictureSelectionModel selectionMode(int mode) {
        m_selectionMode = mode;
        return this;
    }

    public PictureSelectionModel theme(int styleId) { return this; }
    /**
     * With MULTIPLE, the system picker sets no cap, so more than maxSelectNum items can come back,
     * unlike PictureSelector, which stops at the limit.
     */
    public PictureSelectionModel maxSelectNum(int n) { return this; }
    public PictureSelectionModel minSelectNum(int n) { return this; }
    public PictureSelectionModel previewImage(boolean b) { return this; }
    public PictureSelectionModel previewVideo(boolean b) { return this; }
    public PictureSelectionModel enablePreviewAudio(boolean b) { return this; }
    public PictureSelectionModel isCamera(boolean b) { return this; }
    public PictureSelectionModel isZoomAnim(boolean b) { return this; }
    public PictureSelectionModel sizeMultiplier(float f) { return this; }
    public PictureSelectionModel setOutputCameraPath(String path) { return this; }
    public PictureSelectionModel enableCrop(boolean b) { return this; }
    public PictureSelectionModel compress(boolean b) { return this; }
    public PictureSelectionModel isGif(boolean b) { return this; }
    public PictureSelectionModel selectionMedia(List<LocalMedia> list) { return this; }
    public PictureSelectionModel previewEggs(boolean b) { return this; }

    public void forResult(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(TYPES[m_mimeType])
                .addCategory(Intent.CATEGORY_OPENABLE);
        if (m_selectionMode == PictureConfig.MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        m_activity.startActivityForResult(intent, requestCode);
    }
}

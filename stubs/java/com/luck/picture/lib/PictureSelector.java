// Stand-in for PictureSelector: picking is done by the system picker (ACTION_GET_CONTENT) for a
// result; its answer is read back into LocalMedia, each with a file path as the library gives
// (picked content is copied into a file in the app's cache). Written from this app's calls.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class PictureSelector {
    private static Context ms_context;
    private final Activity m_activity;

    private PictureSelector(Activity activity) {
        m_activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        ms_context = activity.getApplicationContext();
        return new PictureSelector(activity);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(m_activity, mimeType);
    }

    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> list = new ArrayList<>();
        if (data == null) return list;
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                add(list, clip.getItemAt(i).getUri());
            }
        } else {
            add(list, data.getData());
        }
        return list;
    }

    private static void add(List<LocalMedia> list, Uri uri) {
        if (uri == null) {
            return;
        }
        if ("file".equals(uri.getScheme())) {
            list.add(new LocalMedia(uri.getPath()));
            return;
        }
        // A uri that can't be read or copied is logged and dropped here, so the list may be
        // shorter than what was picked; PictureSelector returns every item selected on its own
        // screen.
        try (InputStream in = ms_context.getContentResolver().openInputStream(uri)) {
            File file = File.createTempFile("picked", "", ms_context.getCacheDir());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            list.add(new LocalMedia(file.getPath()));
        } catch (IOException e) {
            Log.e("PictureSelector", "can't read " + uri, e);
        }
    }
}

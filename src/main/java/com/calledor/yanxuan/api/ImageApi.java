/*
 * Bridges JavaScript calls from a web page to Android media capture and gallery saving. preview
 * lets the user pick images, video or audio from a gallery, or capture with the camera, and
 * storage saves a remote or base64 image into the device gallery. A preview call stores its JS
 * context in m_lastPreviewContext and may first start a permission request. It is finished later,
 * when the host activity forwards onPermissionsGranted, onPermissionsDenied or onActivityResult
 * with the matching request code. Those callbacks read the stored context's parameters again and
 * clear the field once they reply, and mFilePath carries the camera's output path from takePicture
 * or takeVideo to onActivityResult.
 */
package com.calledor.yanxuan.api;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.calledor.yanxuan.R;
import com.calledor.yanxuan.permission.PermissionData;
import com.calledor.yanxuan.permission.PmManager;
import com.calledor.yanxuan.ui.CrossWebViewJsContext;
import com.calledor.yanxuan.ui.CrossWebViewJsInterface;
import com.calledor.yanxuan.util.Constant;
import com.calledor.yanxuan.util.DiskStatus;
import com.calledor.yanxuan.util.FinishListener;
import com.calledor.yanxuan.util.Image;
import com.calledor.yanxuan.util.SystemInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ImageApi {
    /**
     * Default maxSize handed to Image.compressImages when the page sends no parsable "maxSize"
     * parameter.
     */
    private static int s_maxImageSize = 300;

    /**
     * Cast from the constructor's Context, because startActivityForResult and the permission
     * helper need an Activity; passing a non-Activity Context fails with ClassCastException at
     * construction.
     */
    private Activity m_context;
    /**
     * Pending preview request: set by preview and cleared by whichever callback replies, so every
     * reply path reads count, accept, format and size limits from this stored context rather than
     * from its own arguments.
     */
    private CrossWebViewJsContext m_lastPreviewContext;
    /**
     * True from the moment this class starts a permission request until either permission callback
     * runs; both callbacks reset it before doing anything else.
     */
    private boolean m_hasLaunchPermission = false;
    /**
     * Set only when the camera request sent with INTENT_REQUEST_IMAGE_PERMISSION is denied, and
     * never reset, so for the rest of this object's life preview stops offering the gallery's
     * camera button.
     */
    private boolean m_hasCanceledImagePermission = false;
    /**
     * Output path given to the camera app as EXTRA_OUTPUT; onActivityResult returns it as a URL or
     * compresses it.
     */
    private String mFilePath;

    public ImageApi(Context context) {
        this.m_context = (Activity)context;
    }

    /**
     * Exposed to page JavaScript. "sourceType" selects the flow: both album and camera (also the
     * default when it is absent) opens the gallery with an in-gallery camera button, "camera"
     * alone launches the system camera directly, and "album" alone opens the gallery without that
     * button. When a needed permission is missing it requests it and returns without replying; the
     * permission callbacks resume the matching branch.
     */
    @CrossWebViewJsInterface
    public void preview(CrossWebViewJsContext context) {
        // A preview that is still open and not waiting on a permission prompt makes the new call
        // fail with code 1; while a prompt is outstanding, the new call goes on and overwrites the
        // stored context.
        if (!m_hasLaunchPermission && m_lastPreviewContext != null) {
            context.setReturn(1, "正在查看图片中", null);
            return;
        }

        //判断剩余存储空间是否足够（10MB），不足时不显示拍照按钮
        boolean hasEnoughSpace = false;
        // Free bytes on external storage when present, else internal; 10485760 is 10 × 1024 ×
        // 1024. Exactly 10 MB counts as too little. Low space only shows a toast and hides the
        // camera button; the gallery still opens.
        long size = DiskStatus.externalMemoryAvailable() ? DiskStatus.getAvailableExternalMemorySize(): DiskStatus.getAvailableInternalMemorySize();
        if (size <= 10485760L) {
            Toast.makeText(m_context.getApplicationContext(), "空间不足，无法使用拍摄功能，请及时清理空间", Toast.LENGTH_LONG).show();
        } else {
            hasEnoughSpace = true;
        }

        // Stored before any permission check, so the permission callbacks and previewInner can
        // read this call's parameters later.
        m_lastPreviewContext = context;

        List<String> sourceTypes = context.getParameters("sourceType");
        // A missing or empty list behaves exactly like ["album", "camera"].
        if (sourceTypes == null || sourceTypes.size() == 0) {
            sourceTypes = new ArrayList<>();
            sourceTypes.add("album");
            sourceTypes.add("camera");
        }

        if (sourceTypes.contains("album") && sourceTypes.contains("camera")) {
            if (!PmManager.Companion.single().hasPermissions(m_context, PermissionData.EXTERNAL, PermissionData.CAMERA)) {
                m_hasLaunchPermission = true;
                // The request code is how onPermissionsGranted and onPermissionsDenied know to
                // resume this combined branch with previewInner(true).
                PmManager.Companion.single().permissionApply(m_context, "上传图片需要存储和拍照权限", Constant.INTENT_REQUEST_IMAGE_EXTERNAL_CAMERA, PermissionData.EXTERNAL, PermissionData.CAMERA);
                return;
            } else {
                // The camera button needs both more than 10 MB free and no earlier denial of the
                // follow-up camera request.
                if (hasEnoughSpace && !m_hasCanceledImagePermission) {
                    previewInner(true);
                } else {
                    previewInner(false);
                }
            }
        } else if (sourceTypes.contains("camera")) {
            if (!PmManager.Companion.single().hasPermissions(m_context, PermissionData.CAMERA)) {
                m_hasLaunchPermission = true;
                PmManager.Companion.single().permissionApply(m_context, "上传图片需要拍照权限", Constant.INTENT_REQUEST_IMAGE_CAMERA_SELECT, PermissionData.CAMERA);
                return;
            } else {
                String accept = context.getParameter("accept");
                boolean isUseTakeVideo = accept != null && accept.contains("video/");
                if (isUseTakeVideo) {
                    takeVideo();
                } else {
                    takePicture();
                }
            }
        } else if (sourceTypes.contains("album")) {
            if (!PmManager.Companion.single().hasPermissions(m_context, PermissionData.EXTERNAL)) {
                m_hasLaunchPermission = true;
                PmManager.Companion.single().permissionApply(m_context, "上传图片需要存储权限", Constant.INTENT_REQUEST_IMAGE_EXTERNAL, PermissionData.EXTERNAL);
                return;
            } else {
                // The album-only source never shows the camera button, whatever the free space.
                previewInner(false);
            }
        }
    }

    /**
     * Exposed to page JavaScript: saves the image named by "src" (an http or https URL, or a
     * data:image base64 URI) to the gallery and replies with storageImage's code. It fails with
     * code 1 when 10 MB or less is free, or with "参数错误" when src is null or empty. When a
     * permission must be asked for first, no reply is set and the context is not kept, so the page
     * must call again after the user grants it.
     */
    @CrossWebViewJsInterface
    public void storage(CrossWebViewJsContext context) {
        boolean hasEnoughSpace = false;
        long size = DiskStatus.externalMemoryAvailable() ? DiskStatus.getAvailableExternalMemorySize(): DiskStatus.getAvailableInternalMemorySize();
        if (size <= 10485760L) {
            Toast.makeText(m_context.getApplicationContext(), "空间不足，无法保存图片，请及时清理空间", Toast.LENGTH_LONG).show();
        } else {
            hasEnoughSpace = true;
        }

        if (!hasEnoughSpace) {
            context.setReturn(1, "空间不足，无法保存图片，请及时清理空间", null);
            return;
        }

        String src = context.getParameter("src");
        String referer = context.getParameter("referer");
        if (src != null && !src.isEmpty()) {
            // With external storage present, the runtime storage permission is required.
            // Otherwise, on API 23 and later, Settings.System.canWrite is checked instead, and
            // below API 23 the image is saved with no check.
            if (DiskStatus.externalMemoryAvailable()) {
                if (PmManager.Companion.single().hasPermissions(m_context, PermissionData.EXTERNAL)) {
                    storageImage(src, referer, new FinishListener<String>() {
                        @Override
                        public void onFinish(int code, String msg, String data) {
                            context.setReturn(code, msg, data);
                        }
                    });
                } else {
                    Log.d("ImageApi", "request permission");
                    PmManager.Companion.single().permissionApply(m_context, "保存图片需要存储权限", Constant.INTENT_REQUEST_STORAGE_PERMISSION, PermissionData.EXTERNAL);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean hasSystemPermission = Settings.System.canWrite(m_context);
                    if (!hasSystemPermission) {
                        // Opens the system write-settings screen for this package. Its result
                        // comes back as INTENT_REQUEST_STORAGE_PERMISSION, a code onActivityResult
                        // here returns on without acting.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + m_context.getPackageName()));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        m_context.startActivityForResult(intent, Constant.INTENT_REQUEST_STORAGE_PERMISSION);
                    } else {
                        storageImage(src, referer, new FinishListener<String>() {
                            @Override
                            public void onFinish(int code, String msg, String data) {
                                context.setReturn(code, msg, data);
                            }
                        });
                    }
                } else {
                    storageImage(src, referer, new FinishListener<String>() {
                        @Override
                        public void onFinish(int code, String msg, String data) {
                            context.setReturn(code, msg, data);
                        }
                    });
                }
            }
        } else {
            context.setReturn(1, "参数错误", null);
        }
    }

    /**
     * Starts the system camera, writing to a new timestamped file such as
     * "<dir>/示例应用拍照/<millis>.jpg". The result arrives in onActivityResult as
     * INTENT_REQUEST_IMAGE_CAMERA, which reads the path from mFilePath.
     */
    private void takePicture() {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        File fileDir;
        if (DiskStatus.externalMemoryAvailable()) {
            fileDir = new File(Environment.getExternalStorageDirectory(), "示例应用拍照");
        } else {
            fileDir = new File(m_context.getCacheDir(), "示例应用拍照");
        }

        // mkdir creates just this one folder, under the external storage root or the app cache
        // directory.
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }

        // Millisecond timestamps keep successive shots from overwriting each other. The path is
        // stored before launch because the activity result does not carry it.
        mFilePath = fileDir + "/" + System.currentTimeMillis() + ".jpg";
        File imageFile = new File(mFilePath);
        // The grant flags let the camera app read and write the URI placed in EXTRA_OUTPUT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        Uri imageUri = SystemInfo.parUri(m_context, imageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        m_context.startActivityForResult(intent, Constant.INTENT_REQUEST_IMAGE_CAMERA);
    }

    /**
     * Same flow as takePicture, for video capture. EXTRA_VIDEO_QUALITY 1 asks for high quality,
     * and the result arrives as INTENT_REQUEST_VIDEO_CAMERA, where only the path is returned and
     * no size limits apply.
     */
    private void takeVideo() {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        File fileDir;
        if (DiskStatus.externalMemoryAvailable()) {
            fileDir = new File(Environment.getExternalStorageDirectory(), "示例应用");
        } else {
            fileDir = new File(m_context.getCacheDir(), "示例应用");
        }

        if (!fileDir.exists()) {
            fileDir.mkdir();
        }

        // Unlike photos, the name has no extension; the page receives exactly this path string.
        mFilePath = fileDir + "/" + System.currentTimeMillis();
        File videoFile = new File(mFilePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        Uri videoUri = SystemInfo.parUri(m_context, videoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
        m_context.startActivityForResult(intent, Constant.INTENT_REQUEST_VIDEO_CAMERA);
    }

    /**
     * Chooses how to get a Bitmap from src. URLs are fetched through Image.getBitmapFromUrlAsync,
     * sending the referer, and saved in its callback. Base64 data URIs are decoded inline on the
     * calling thread. Anything else gets code 1001 at once. src must be non-null, which storage
     * checks before calling.
     */
    public void storageImage(String src, String referer, FinishListener<String> listener) {
        if (src.matches("^(http|https)://.+$")) {
            Log.d("koma", "网络图片链接,src:" + src);
            Image.getBitmapFromUrlAsync(m_context, src, referer, 0, 0, Image.SCALE_FITCENTER, new FinishListener<Bitmap>() {
                @Override
                public void onFinish(int code, String msg, Bitmap bitmap) {
                    Log.d("koma", "code:" + code + "msg:" + msg + "," + "url:" + src);
                    if (code == 0) {
                        storageImage2Galary(bitmap, listener);
                    } else {
                        listener.onFinish(code, msg, null);
                    }
                }
            });
        } else if (src.matches("^data:image/.+;base64,(.+)$")) {
            Log.d("koma", "图片链接,src: base64");
            //data:image/png;base64,
            byte[] imageBytes = Base64.decode(src.replaceAll("^data:image/.+;base64,(.+)$", "$1"), Base64.DEFAULT);
            Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            storageImage2Galary(bm, listener);
        } else {
            Log.d("koma", "图片链接非法,src:" + src);
            listener.onFinish(1001, "图片链接非法", null);
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100. From API 30 it inserts a MediaStore row under
     * Pictures and streams into it; earlier it writes a timestamped file directly and uses its
     * file URI. Both paths broadcast a media scan and then report 0. Failure codes: 1 for a null
     * bitmap, a MediaStore failure or FileNotFoundException; 2 for IOException; 3 for any other
     * write error; and 1 with the exception's message from the outer catch.
     */
    private void storageImage2Galary(Bitmap bitmap, FinishListener<String> listener) {
        try {
            if (bitmap == null) {
                listener.onFinish(1, "保存出错", null);
                return;
            }

            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    ContentValues values = new ContentValues();
                    // Every save asks for the same display name, "image.jpg"; RELATIVE_PATH places
                    // the entry in the shared Pictures folder.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, "image" + ".jpg");
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

                    uri = m_context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    OutputStream imageOut = m_context.getContentResolver().openOutputStream(uri);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOut);
                    imageOut.close();
                } catch (Exception e) {
                    listener.onFinish(1, "保存出错", null);
                    e.printStackTrace();
                    return;
                }
            } else {
                String fileName = null;
                File fileDir;
                if (DiskStatus.externalMemoryAvailable()) {
                    fileDir = new File(Environment.getExternalStorageDirectory(), "示例应用");
                } else {
                    fileDir = new File(m_context.getCacheDir(), "示例应用");
                }

                if (!fileDir.exists()) {
                    fileDir.mkdir();
                }

                long time = System.currentTimeMillis();
                fileName = time + ".jpg";
                // The file name is "<millis>.jpg", so saves within the same millisecond share a
                // name.
                File imageFile = new File(fileDir, fileName);

                try {
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    listener.onFinish(1, "保存出错", null);
                    e.printStackTrace();
                    return;
                } catch (IOException e) {
                    listener.onFinish(2, "保存出错", null);
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    listener.onFinish(3, "保存出错", null);
                    e.printStackTrace();
                    return;
                }

                uri = Uri.fromFile(imageFile);
            }

            // Sent on both branches so gallery apps pick up the new image; on API 30 and later the
            // URI is the MediaStore content URI from insert.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            m_context.sendBroadcast(intent);
            listener.onFinish(0, "保存成功", null);
        } catch (Exception e) {
            listener.onFinish(1, e.getMessage(), null);
        }
    }

    /**
     * Opens the PictureSelector gallery, configured from the stored context's "count", "multi" and
     * "accept". isCamera only shows the camera button when images are allowed. The result returns
     * to the host activity as INTENT_REQUEST_IMAGE. If no preview is pending, it returns without
     * doing anything.
     */
    private void previewInner(boolean isCamera) {
        if (m_lastPreviewContext == null) {
            return;
        }

        String countStr = m_lastPreviewContext.getParameter("count");
        String accept = m_lastPreviewContext.getParameter("accept");

        // Default 9. "count" takes priority; "multi"="0" gives 1 only when count is absent or
        // empty. A non-numeric count such as "abc" keeps 9.
        int count = 9;
        if (countStr != null && !countStr.isEmpty()) {
            try {
                count = Integer.parseInt(countStr);
            } catch (NumberFormatException e) {

            }
        } else {
            String multiStr = m_lastPreviewContext.getParameter("multi");
            if ("0".equals(multiStr)) {
                count = 1;
            }
        }

        boolean isOpenGelleryImage = accept == null || accept.isEmpty() || accept.contains("image/");
        boolean isOpenGelleryVideo = accept != null && (accept.isEmpty() || accept.contains("video/"));
        boolean isOpenGelleryAudio = accept != null && (accept.isEmpty() || accept.contains("audio/"));

        Log.e("imageApi", "accept: " + accept + " previewImage：" + isOpenGelleryImage + " previewVideo:" + isOpenGelleryVideo + " previewAudio:" + isOpenGelleryAudio);

        int mimeType;
        if (isOpenGelleryImage && isOpenGelleryAudio && isOpenGelleryVideo) {
            mimeType = PictureMimeType.ofAll();
        } else if (isOpenGelleryVideo) {
            mimeType = PictureMimeType.ofVideo();
        } else if (isOpenGelleryAudio) {
            mimeType = PictureMimeType.ofAudio();
        } else {
            mimeType = PictureMimeType.ofImage();
        }

        // A count of 1 or less selects SINGLE mode; the same count is still passed to
        // maxSelectNum.
        int selectionMode = count > 1 ? PictureConfig.MULTIPLE : PictureConfig.SINGLE;

        // forResult delivers the selection to the host activity; this class sees it only when the
        // host forwards onActivityResult.
        PictureSelector.create(m_context)
                .openGallery(mimeType)// 全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                .theme(R.style.picture_xys_style)//主题样式
                .maxSelectNum(count)// 最大图片选择数量
                .minSelectNum(1)// 最小选择数量
                .selectionMode(selectionMode)// 多选 or 单选PictureConfig.MULTIPLE or PictureConfig.SINGLE
                .previewImage(isOpenGelleryImage)// 是否可预览图片
                .previewVideo(isOpenGelleryVideo)// 是否可预览视频
                .enablePreviewAudio(isOpenGelleryAudio) // 是否可播放音频
                .isCamera(isCamera && isOpenGelleryImage)// 是否显示拍照按钮
                .isZoomAnim(true)// 图片列表点击 缩放效果
                .sizeMultiplier(0.5f)// glide 加载图片大小 0~1之间
                .setOutputCameraPath("/示例应用")// 自定义拍照保存路径
                .enableCrop(false)// 是否裁剪
                .compress(false)
                .isGif(false)
                .selectionMedia(null)
                .previewEggs(true)
                .forResult(Constant.INTENT_REQUEST_IMAGE);
    }

    /**
     * Called by the host with the code given to permissionApply, and resumes the branch of preview
     * that asked. Each branch checks the permissions again instead of trusting perms, so a
     * callback covering only part of a request cannot open the UI early.
     */
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d("ImageApi", "onPermissionsGranted");
        m_hasLaunchPermission = false;
        if (requestCode == Constant.INTENT_REQUEST_IMAGE_EXTERNAL_CAMERA) {
            // Returning here keeps the preview pending, but m_hasLaunchPermission has already been
            // reset above.
            if (!isCameraAnswered(perms)) return;
            if (!PmManager.Companion.single().hasPermissions(m_context, PermissionData.EXTERNAL, PermissionData.CAMERA)) {
                // Of all the branches, only this one tolerates a cleared context.
                if (m_lastPreviewContext != null) {
                    m_lastPreviewContext.setReturn(1, "上传图片需要读取存储权限和相机权限");
                    m_lastPreviewContext = null;
                }
                return;
            }

            previewInner(true);
        } else if (requestCode == Constant.INTENT_REQUEST_IMAGE_CAMERA_SELECT) {
            if (!PmManager.Companion.single().hasPermissions(m_context, PermissionData.CAMERA)) {
                m_lastPreviewContext.setReturn(1, "上传图片需要相机权限");
                m_lastPreviewContext = null;
                return;
            }

            String accept = m_lastPreviewContext.getParameter("accept");
            if (accept != null && accept.contains("video/")) {
                takeVideo();
            } else {
                takePicture();
            }
        } else if (requestCode == Constant.INTENT_REQUEST_IMAGE_EXTERNAL) {
            if (!PmManager.Companion.single().hasPermissions(m_context, PermissionData.EXTERNAL)) {
                m_lastPreviewContext.setReturn(1, "上传图片需要读取存储权限");
                m_lastPreviewContext = null;
                return;
            }

            previewInner(false);
        } else if (requestCode == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION) {
            if (PmManager.Companion.single().hasPermissions(m_context, PermissionData.CAMERA)) {
                previewInner(true);
            } else {
                //需要申请相机权限
                if (!m_hasCanceledImagePermission) {
                    Log.d("ImageApi", "request permission");
                    m_hasLaunchPermission = true;
                    PmManager.Companion.single().permissionApply(m_context, "上传图片需要拍照权限", Constant.INTENT_REQUEST_IMAGE_PERMISSION, PermissionData.CAMERA);
                } else {
                    previewInner(false);
                }
            }
        } else if (requestCode == Constant.INTENT_REQUEST_IMAGE_PERMISSION) {
            // Reached once the camera request above is granted; previewInner(true) opens the
            // gallery with the camera button.
            previewInner(true);
        }
    }

    /**
     * PmManager asks for storage, then for the camera: an album+camera preview is answered only
     * once the camera's group has been answered, or needed no asking.
     */
    private boolean isCameraAnswered(List<String> perms) {
        return perms.contains(Manifest.permission.CAMERA) || PmManager.Companion.single().hasPermissions(m_context, PermissionData.CAMERA);
    }

    /**
     * A denial still checks again, because the permissions this branch needs may already be held.
     * If they all are, the preview continues; otherwise the page gets code 1 with a message and
     * the context is cleared. Denying the follow-up camera request under
     * INTENT_REQUEST_IMAGE_PERMISSION instead opens the gallery without the camera button.
     */
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("ImageApi", "onPermissionsDenied");
        m_hasLaunchPermission = false;
        if (requestCode == Constant.INTENT_REQUEST_IMAGE_EXTERNAL_CAMERA) {
            if (!isCameraAnswered(perms)) return;
            if (!PmManager.Companion.single().hasPermissions(m_context, PermissionData.EXTERNAL, PermissionData.CAMERA)) {
                m_lastPreviewContext.setReturn(1, "上传图片需要读取存储权限和相机权限");
                m_lastPreviewContext = null;
                return;
            }

            previewInner(true);
        } else if (requestCode == Constant.INTENT_REQUEST_IMAGE_CAMERA_SELECT) {
            if (!PmManager.Companion.single().hasPermissions(m_context, PermissionData.CAMERA)) {
                m_lastPreviewContext.setReturn(1, "上传图片需要相机权限");
                m_lastPreviewContext = null;
                return;
            }

            previewInner(true);
        } else if (requestCode == Constant.INTENT_REQUEST_IMAGE_EXTERNAL) {
            if (!PmManager.Companion.single().hasPermissions(m_context, PermissionData.EXTERNAL)) {
                m_lastPreviewContext.setReturn(1, "上传图片需要读取存储权限");
                m_lastPreviewContext = null;
                return;
            }

            previewInner(true);
        } else if (requestCode == Constant.INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION) {
            Toast.makeText(m_context.getApplicationContext(), "上传图片需要读取存储权限", Toast.LENGTH_SHORT).show();
            m_lastPreviewContext.setReturn(1, "上传图片需要读取存储权限", null);
            m_lastPreviewContext = null;
        } else if (requestCode == Constant.INTENT_REQUEST_IMAGE_PERMISSION) {
            // Lasts for this object's lifetime: later combined previews pass false to previewInner
            // at the check in preview.
            m_hasCanceledImagePermission = true;
            previewInner(false);
        }
    }

    /**
     * Acts only on the gallery, photo and video request codes; any other code is ignored. A
     * cancelled activity replies code 1. "maxWidth" and "maxHeight" default to 1920 and "maxSize"
     * to s_maxImageSize, and unparsable values keep those defaults. format "url" returns raw
     * paths; otherwise each image becomes a JPEG data URI at quality 80 inside a JSONArray.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != Constant.INTENT_REQUEST_IMAGE && requestCode != Constant.INTENT_REQUEST_IMAGE_CAMERA
                && requestCode != Constant.INTENT_REQUEST_VIDEO_CAMERA) {
            return;
        }

        // Nothing is pending (already answered, or a result for a storage call), so the result is
        // dropped.
        if (m_lastPreviewContext == null) {
            return;
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            m_lastPreviewContext.setReturn(1, "用户取消查看图片", null);
            m_lastPreviewContext = null;
            return;
        }

        String maxWidthStr = m_lastPreviewContext.getParameter("maxWidth");
        String maxHeightStr = m_lastPreviewContext.getParameter("maxHeight");
        String maxSizeStr = m_lastPreviewContext.getParameter("maxSize");
        // Example: maxWidth="800" with no maxHeight gives bounds of 800 × 1920.
        int maxWidth = 1920;
        int maxHeight = 1920;
        int maxSize = s_maxImageSize;
        if (maxWidthStr != null && !maxWidthStr.isEmpty()) {
            try {
                maxWidth = Integer.parseInt(maxWidthStr);
            } catch (NumberFormatException e) {

            }
        }

        if (maxHeightStr != null && !maxHeightStr.isEmpty()) {
            try {
                maxHeight = Integer.parseInt(maxHeightStr);
            } catch (NumberFormatException e) {

            }
        }

        if (maxSizeStr != null && !maxSizeStr.isEmpty()) {
            try {
                maxSize = Integer.parseInt(maxSizeStr);
            } catch (NumberFormatException e) {

            }
        }

        if (requestCode == Constant.INTENT_REQUEST_IMAGE_CAMERA) {
            // Covers a photo result with no recorded path, replying as a cancel.
            if (mFilePath == null || mFilePath.isEmpty()) {
                m_lastPreviewContext.setReturn(1, "用户取消查看图片");
                m_lastPreviewContext = null;
                return;
            }

            String format = m_lastPreviewContext.getParameter("format");
            if ("url".equals(format)) {
                List<String> urlList = new ArrayList<>();
                urlList.add(mFilePath);
                m_lastPreviewContext.setReturn(0, "", urlList);
                m_lastPreviewContext = null;
            } else {
                Image.compressImages(m_context, mFilePath, maxWidth, maxHeight, maxSize, new FinishListener<Bitmap>() {
                    @Override
                    public void onFinish(int code, String msg, Bitmap bitmap) {
                        if (code == 0) {
                            String imgStr = null;
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            try {
                                out.flush();
                                out.close();
                                byte[] imgBytes = out.toByteArray();//转为byte数组
                                imgStr = Base64.encodeToString(imgBytes, Base64.DEFAULT);//转换为Base64

                                // Base64.DEFAULT wraps the output with line breaks every 76
                                // characters, so the data URI carries newlines inside its payload.
                                imgStr = "data:image/jpg;base64," + imgStr;
                                JSONArray list = new JSONArray();
                                list.put(imgStr);
                                m_lastPreviewContext.setReturn(0, "", list);
                            } catch (IOException e) {
                                e.printStackTrace();
                                m_lastPreviewContext.setReturn(10001, "加载图片失败", null);
                            } finally {
                                m_lastPreviewContext = null;
                            }
                        } else {
                            m_lastPreviewContext.setReturn(10001, "加载图片失败", null);
                            m_lastPreviewContext = null;
                        }
                    }
                });
            }
        } else if (requestCode == Constant.INTENT_REQUEST_VIDEO_CAMERA) {
            // The video path is returned as is; maxWidth, maxHeight and maxSize do not apply to
            // video.
            if (mFilePath == null || mFilePath.isEmpty()) {
                m_lastPreviewContext.setReturn(1, "用户取消录制视频");
                m_lastPreviewContext = null;
                return;
            }

            List<String> urlList = new ArrayList<>();
            urlList.add(mFilePath);
            m_lastPreviewContext.setReturn(0, "", urlList);
            m_lastPreviewContext = null;
        } else if (requestCode == Constant.INTENT_REQUEST_IMAGE) {
            // The paths sent back are LocalMedia.getPath values, in the order PictureSelector
            // returns them.
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            Log.d("koma", "selectList length:" + selectList.size());
            if (selectList.isEmpty()) {
                m_lastPreviewContext.setReturn(1, "用户取消查看图片", null);
                m_lastPreviewContext = null;
                return;
            }

            List<String> results = new ArrayList<>();
            int length = selectList.size();
            for (int i = 0; i < length; ++i) {
                results.add(selectList.get(i).getPath());
            }

            String format = m_lastPreviewContext.getParameter("format");
            if ("url".equals(format)) {
                m_lastPreviewContext.setReturn(0, "", results);
                m_lastPreviewContext = null;
            } else {
                // finishedCallbacks counts callbacks. When it reaches the number selected, the
                // page gets one reply, using the code and msg of the callback that finished last,
                // and dataList holds only the images that succeeded. Example: of 3 images the
                // second fails, so dataList has 2 entries and the reply code comes from whichever
                // callback ran third.
                List<Integer> finishedCallbacks = new ArrayList<>();
                JSONArray dataList = new JSONArray();
                FinishListener<Bitmap> listener = new FinishListener<Bitmap>() {
                    @Override
                    public void onFinish(int code, String msg, Bitmap bitmap) {
                        // Counted before the success check, so failed images also count toward
                        // completion and the reply is still sent.
                        finishedCallbacks.add(1);
                        if (code == 0) {
                            String imgStr = null;
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            try {
                                out.flush();
                                out.close();
                                byte[] imgBytes = out.toByteArray();//转为byte数组
                                imgStr = Base64.encodeToString(imgBytes, Base64.DEFAULT);//转换为Base64

                                imgStr = "data:image/jpg;base64," + imgStr;
                                dataList.put(imgStr);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // 所有图片都处理完后统一返回
                        if (finishedCallbacks.size() == results.size()) {
                            m_lastPreviewContext.setReturn(code, msg, dataList);
                            m_lastPreviewContext = null;
                        }
                    }
                };
                length = selectList.size();
                for (int i = 0; i < length; ++i) {
                    // All selected images share the single listener, so dataList entries are
                    // appended in the order the callbacks run.
                    Image.compressImages(m_context, selectList.get(i), maxWidth, maxHeight, maxSize, listener);
                }
            }
        }
    }
}

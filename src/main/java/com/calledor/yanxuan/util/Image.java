package com.calledor.yanxuan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Image {
    public static final int SCALE_CENTERCROP = 1;
    public static final int SCALE_FITCENTER = 2;

    //下载到缓存目录（文件名为url的hash加扩展名），返回本地路径；已缓存则直接返回
    public static void getCacheFromUrlAsync(Context context, String url, final FinishListener<String> listener) {
        String name = Uri.parse(url).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        final File file = new File(context.getCacheDir(), "image_" + Integer.toHexString(url.hashCode()) + (dot < 0 ? "" : name.substring(dot)));
        if (file.exists()) {
            listener.onFinish(0, "", file.getAbsolutePath());
            return;
        }
        Network.getFile(context, url, file.getAbsolutePath(), new FinishListener<Object>() {
            @Override
            public void onFinish(int code, String msg, Object data) {
                listener.onFinish(code, msg, code == 0 ? file.getAbsolutePath() : null);
            }
        }, new ProgressListener<Object>() {
            @Override
            public void onProgress(int current, int total, Object returnObject) {
            }
        });
    }

    //w、h大于0时缩放到w×h；结果在主线程返回
    public static void getBitmapFromUrlAsync(Context context, String url, String referer, int w, int h, int scaleType, final FinishListener<Bitmap> listener) {
        Object model = url;
        if (referer != null && !referer.isEmpty() && url.matches("^(http|https)://.+$")) {
            model = new GlideUrl(url, new LazyHeaders.Builder().addHeader("Referer", referer).build());
        }
        RequestBuilder<Bitmap> builder = Glide.with(context.getApplicationContext()).asBitmap().load(model);
        builder = scaleType == SCALE_CENTERCROP ? builder.centerCrop() : builder.fitCenter();
        if (w > 0 && h > 0) {
            builder = builder.override(w, h);
        }
        builder.into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                listener.onFinish(0, "", resource);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                listener.onFinish(1, "加载图片失败：" + url, null);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }

    public static void compressImages(Context context, LocalMedia media, int maxWidth, int maxHeight, int maxSizeKB, FinishListener<Bitmap> listener) {
        compressImages(context, media.getPath(), maxWidth, maxHeight, maxSizeKB, listener);
    }

    /**
     * 在后台线程解码path（文件路径），缩放到maxWidth×maxHeight之内，再逐步缩小直到
     * 按调用方使用的JPEG质量80压缩后不超过maxSizeKB。0表示不限制。结果在主线程返回。
     */
    public static void compressImages(final Context context, final String path, final int maxWidth, final int maxHeight, final int maxSizeKB, final FinishListener<Bitmap> listener) {
        final Handler handler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String error = "";
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    decode(path, options);
                    int w = options.outWidth, h = options.outHeight;
                    float scale = 1f;
                    if (maxWidth > 0) scale = Math.min(scale, (float) maxWidth / w);
                    if (maxHeight > 0) scale = Math.min(scale, (float) maxHeight / h);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = 1;
                    while (w / (options.inSampleSize * 2) >= w * scale && h / (options.inSampleSize * 2) >= h * scale) {
                        options.inSampleSize *= 2;
                    }
                    bitmap = decode(path, options);
                    while (bitmap != null) {
                        int tw = Math.max(1, (int) (w * scale)), th = Math.max(1, (int) (h * scale));
                        if (bitmap.getWidth() != tw || bitmap.getHeight() != th) {
                            bitmap = Bitmap.createScaledBitmap(bitmap, tw, th, true);
                        }
                        if (maxSizeKB <= 0 || (tw == 1 && th == 1)) break;
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        if (out.size() <= maxSizeKB * 1024) break;
                        scale *= 0.8f;
                    }
                } catch (Exception e) {
                    error = e.getMessage();
                }
                final Bitmap result = bitmap;
                final String msg = "压缩图片失败：" + path + " " + error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            listener.onFinish(1, msg, null);
                        } else {
                            listener.onFinish(0, "", result);
                        }
                    }
                });
            }
        }).start();
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) throws IOException {
        InputStream is = new FileInputStream(path);
        try {
            return BitmapFactory.decodeStream(is, null, options);
        } finally {
            is.close();
        }
    }
}

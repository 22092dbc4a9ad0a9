/*
 * Drives the page's native APIs through the bridge on a real MainActivity page. Tests check the
 * replies and the side effects: started intents, permission requests, dialogs, toasts, content
 * inserts and the clipboard. Permission prompts are answered with answer and activity results with
 * receiveResult, both through Android's own dispatch, so the app's whole request and callback path
 * runs. Immediate replies are read from call; replies that wait on a result or on background work
 * are read by callback id with reply or await.
 */
package com.calledor.yanxuan;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.TextView;

import com.calledor.yanxuan.api.FastLoginApi;
import com.calledor.yanxuan.asm.PrivateInfoHandler;
import com.calledor.yanxuan.fastlogin.IFastLogin;
import com.calledor.yanxuan.permission.PermissionData;
import com.calledor.yanxuan.permission.PermissionHintDialog;
import com.calledor.yanxuan.permission.PmManager;
import com.calledor.yanxuan.ui.CrossWebView;
import com.calledor.yanxuan.ui.CrossWebViewJsContextStub;
import com.calledor.yanxuan.util.Constant;
import com.calledor.yanxuan.util.FinishListener;
import com.calledor.yanxuan.util.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * /image, /system, /jpush, /faceVerify, /fastLogin, /visit called from a page, and the
 * rules they rest on. The permission package is instrumented so that PmManager reads Robolectric's
 * clock: whether a denial came "within 300 ms" (the settings prompt) is then up to the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calledor.yanxuan.permission")
public class DeviceApiTest {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;
    private ActivityController<MainActivity> m_controller;
    private MainActivity m_activity;
    private CrossWebView m_view;

    @Before
    public void open() throws Exception {
        // Clearing the singleton makes the app create a fresh permission manager for this test.
        Backend.field(PmManager.class, "mPmManager").set(null, null);
        Backend.forgetFileProviderRoots();
        ((Map<?, ?>) Backend.field(PrivateInfoHandler.class, "cacheMap").get(null)).clear();
        m_controller = Bridge.openPage("https://www.app-host.example/page");
        m_activity = m_controller.get();
        m_view = Bridge.page(m_activity).getCrossWebView();
        // 100000 blocks of 4 KB is about 400 MB, so the low-space toast stays away unless a test
        // lowers it.
        space(Environment.getDataDirectory(), 100000);
    }

    @After
    public void close() {
        m_controller.destroy();
    }

    /** Free space in 4 KB blocks. */
    private static void space(File path, int blocks) {
        // The same count is registered as total, free and available blocks.
        ShadowStatFs.registerStats(path, blocks, blocks, blocks);
    }

    private JSONObject call(String url, String argv) throws Exception {
        return Bridge.call(m_view, url, argv);
    }

    private JSONObject await(String what) {
        String id = Bridge.lastId();
        // The id is read before idling because lastId changes with the next call.
        Backend.idleUntil(what, () -> reply(id) != null);
        return reply(id);
    }

    private JSONObject reply(String id) {
        try {
            return Bridge.reply(m_view, id);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void grant(String... permissions) {
        shadowOf(m_activity.getApplication()).grantPermissions(permissions);
    }

    /**
     * Answers the last permission request as the user would (a result per permission, the last one
     * standing for the rest), through Android's own result dispatch.
     */
    private ShadowActivity.PermissionsRequest answer(int... given) {
        // The app asks through Android's request-permissions intent. That intent is taken from the
        // started queue so its result can be sent back as the system would send it.
        ShadowActivity.PermissionsRequest request = shadowOf(m_activity).getLastRequestedPermission();
        Intent asked = started();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        String[] names = request.requestedPermissions;
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // With answer(GRANTED, DENIED) on the two storage permissions, read is granted and
            // write denied; with one value, every permission gets it. given must not be empty.
            results[i] = given[Math.min(i, given.length - 1)];
            if (results[i] == GRANTED) {
                grant(names[i]);
            } else {
                shadowOf(m_activity.getApplication()).denyPermissions(names[i]);
            }
        }
        // The names and results extras match what the system returns, so the activity's own
        // permission callback runs.
        shadowOf(m_activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        Backend.idle();
        return request;
    }

    private Intent started() {
        return shadowOf(m_activity).getNextStartedActivityForResult().intent;
    }

    private File png(String name, int w, int h) throws Exception {
        File file = new File(m_activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Bitmap dataUrl(String url) {
        assertTrue(url, url.startsWith("data:image/jpg;base64,"));
        // Everything after the first comma is the base64 payload.
        byte[] bytes = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as connected and of the given type, which is what fast
        // login's availability follows.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void imagePreviewAlbumAnswersPathsOrBase64() throws Exception {
        grant(STORAGE);
        grant(CAMERA);
        File a = png("a.png", 400, 300), b = png("b.png", 40, 30);
        // Pickers answer content uris: the page gets the path of a copy.
        Uri content = Uri.parse("content://media/external/images/media/31");
        shadowOf(m_activity.getContentResolver()).registerInputStream(content, new FileInputStream(b));

        // No reply yet: an album request is answered only when the picker returns.
        assertNull(call("/image/preview", "{\"sourceType\":[\"album\"],\"format\":\"url\",\"count\":2}"));
        String id = Bridge.lastId();
        Intent picker = started();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A second preview while the picker is open is answered at once with a message instead of
        // opening another picker.
        assertEquals("正在查看图片中", call("/image/preview", "{}").getString("msg"));
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(a));
        clip.addItem(new ClipData.Item(content));
        Intent data = new Intent();
        data.setClipData(clip);
        // A file uri is answered with its own path. A content uri is copied and the copy's path is
        // given, so the copy's bytes must match b.
        shadowOf(m_activity).receiveResult(picker, Activity.RESULT_OK, data);
        Backend.idle();
        JSONArray paths = reply(id).getJSONArray("data");
        assertEquals(a.getPath(), paths.getString(0));
        assertTrue(Arrays.equals(Files.readAllBytes(b.toPath()), Files.readAllBytes(Paths.get(paths.getString(1)))));

        // multi 0 turns off multiple selection, and maxWidth makes the reply a base64 jpg scaled
        // down: the 400x300 image comes back 100 wide.
        call("/image/preview", "{\"sourceType\":[\"album\"],\"maxWidth\":100,\"multi\":0}");
        picker = started();
        assertFalse(picker.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        shadowOf(m_activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(a)));
        JSONObject result = await("the base64 image");
        assertEquals(100, dataUrl(result.getJSONArray("data").getString(0)).getWidth());

        // Too little free space: a toast, and the album still opens.
        assertEquals(0, ShadowToast.shownToastCount());
        // 100 blocks is about 400 KB free, which brings the toast.
        space(Environment.getDataDirectory(), 100);
        call("/image/preview", "{}");
        assertEquals("空间不足，无法使用拍摄功能，请及时清理空间", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_GET_CONTENT, started().getAction());
    }

    @Test
    public void imagePreviewCameraAnswersTheCaptureOrACancel() throws Exception {
        grant(CAMERA);
        call("/image/preview", "{\"sourceType\":[\"camera\"],\"maxWidth\":50}");
        Intent camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture goes to a FileProvider uri under the app's authority, which the test opens
        // for writing as a camera app would.
        assertEquals("content://com.calledor.yanxuan.fileprovider", output.getScheme() + "://" + output.getAuthority());
        try (OutputStream out = m_activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(m_activity).receiveResult(camera, Activity.RESULT_OK, null);
        // maxWidth 50 scales the 200x100 capture by a quarter, so the height is 25.
        assertEquals(25, dataUrl(await("the photo").getJSONArray("data").getString(0)).getHeight());

        call("/image/preview", "{\"sourceType\":[\"camera\"],\"accept\":\"video/*\"}");
        String id = Bridge.lastId();
        Intent video = started();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        shadowOf(m_activity).receiveResult(video, Activity.RESULT_OK, null);
        Backend.idle();
        String path = reply(id).getJSONArray("data").getString(0);
        // A video reply is the path of the recorded file, whose name matches the output uri's last
        // segment.
        assertEquals(((Uri) video.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment(), new File(path).getName());

        call("/image/preview", "{\"sourceType\":[\"camera\"]}");
        id = Bridge.lastId();
        shadowOf(m_activity).receiveResult(started(), Activity.RESULT_CANCELED, null);
        Backend.idle();
        assertEquals("用户取消查看图片", reply(id).getString("msg"));
    }

    @Test
    public void imagePreviewAsksForMissingPermissions() throws Exception {
        call("/image/preview", "{\"sourceType\":[\"album\"]}");
        // With storage not granted, the hint dialog for the storage group shows before the request
        // is made.
        Backend.idleUntil("the hint", () -> ShadowDialog.getLatestDialog() instanceof PermissionHintDialog);
        assertEquals(PermissionData.EXTERNAL.getTitle(), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText());
        ShadowActivity.PermissionsRequest request = answer(GRANTED);
        assertEquals(Constant.INTENT_REQUEST_IMAGE_EXTERNAL, request.requestCode);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
        // The hint is dismissed once the request is answered.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent picker = started();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Cancelling the picker leaves no preview pending for the next call.
        shadowOf(m_activity).receiveResult(picker, Activity.RESULT_CANCELED, null);

        shadowOf(m_activity.getApplication()).denyPermissions(STORAGE);
        call("/image/preview", "{\"sourceType\":[\"album\"]}");
        String id = Bridge.lastId();
        // The denial is answered without advancing the clock, so it counts as immediate: the page
        // gets code 1, and a prompt that leads to the app's settings is shown.
        answer(DENIED);
        JSONObject result = reply(id);
        assertEquals(1, result.getInt("code"));
        assertEquals("上传图片需要读取存储权限", result.getString("msg"));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("授权提醒", ((TextView) prompt.findViewById(R.id.tv_title)).getText());
        prompt.findViewById(R.id.tv_setting).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(m_activity).getNextStartedActivity().getAction());
    }

    @Test
    public void imageStorageSavesToTheGallery() throws Exception {
        // The gallery save is given mounted external storage, room on it, and the storage
        // permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        space(Environment.getExternalStorageDirectory(), 100000);
        grant(STORAGE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        // A data url is decoded and inserted at once, so the reply comes back within the call.
        JSONObject result = call("/image/storage", "{\"src\":\"data:image/png;base64," + base64 + "\"}");
        assertEquals(0, result.getInt("code"));
        assertEquals("保存成功", result.getString("msg"));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(m_activity.getContentResolver()).getInsertStatements().get(0).getUri());

        // An http source is downloaded from the local backend first, so its reply has to be
        // awaited; it adds a second insert.
        call("/image/storage", "{\"src\":\"https://static.app-host.example/img/ad.png\"}");
        assertEquals("保存成功", await("the http image").getString("msg"));
        assertEquals(2, shadowOf(m_activity.getContentResolver()).getInsertStatements().size());

        // An unsupported scheme gives code 1001, while an empty src gives code 1 with the
        // parameter error.
        assertEquals(1001, call("/image/storage", "{\"src\":\"ftp://x/a.png\"}").getInt("code"));
        result = call("/image/storage", "{\"src\":\"\"}");
        assertEquals(1, result.getInt("code"));
        assertEquals("参数错误", result.getString("msg"));
    }

    @Test
    public void systemApiAnswersFromTheDevice() throws Exception {
        // setEnv with no arguments is refused with 10001.
        assertEquals(10001, call("/system/setEnv", "{}").getInt("code"));
        grant(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        JSONObject info = call("/system/getSystemInfo", "{}").getJSONObject("data");
        assertEquals(Build.BRAND, info.getString("brand"));
        assertEquals(Build.MODEL, info.getString("model"));
        // Until the privacy state is "1", the ip and device id come back empty even with
        // READ_PHONE_STATE granted.
        assertEquals("", info.getString("ip"));
        assertEquals("", info.getString("deviceid"));
        Store.set(m_activity, Constant.APP_PRIVICY_STATE, "1");
        info = call("/system/getSystemInfo", "{}").getJSONObject("data");
        assertEquals("861234567890123", info.getString("deviceid"));
        assertTrue(info.has("ip"));

        assertEquals(0, call("/system/sendSms", "{\"to\":\"10086\",\"text\":\"查询\"}").getInt("code"));
        // The app does not send the message itself: it starts a SENDTO intent carrying the number
        // and the body.
        Intent sms = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("查询", sms.getStringExtra("sms_body"));
        assertEquals("发送短信的内容为空", call("/system/sendSms", "{\"to\":\"10086\",\"text\":\"\"}").getString("msg"));

        assertEquals(0, call("/system/setClipboard", "{\"type\":\"text\",\"data\":\"订单123\"}").getInt("code"));
        assertEquals("订单123", call("/system/getClipboard", "{}").getJSONObject("data").getString("data"));
        // Only text can be set; an image type gets code 1.
        assertEquals(1, call("/system/setClipboard", "{\"type\":\"image\",\"data\":\"x\"}").getInt("code"));

    }

    @Test
    public void privateInfoNeedsConsentAndForegroundAndIsCached() throws Exception {
        grant(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("861");
        // Before consent the device id read returns null. After consent the first id read is
        // cached, so the changed id 862 is not seen.
        assertNull(PrivateInfoHandler.getDeviceId(tm));
        Store.set(m_activity, Constant.APP_PRIVICY_STATE, "1");
        assertEquals("861", PrivateInfoHandler.getDeviceId(tm));
        shadowOf(tm).setDeviceId("862");
        assertEquals("861", PrivateInfoHandler.getDeviceId(tm));

        ((Map<?, ?>) Backend.field(PrivateInfoHandler.class, "cacheMap").get(null)).clear();
        // With the cache cleared and the activity stopped, reads are refused: the device id is
        // null and the network interfaces call throws.
        m_controller.pause().stop();
        assertNull(PrivateInfoHandler.getDeviceId(tm));
        try {
            PrivateInfoHandler.getNetworkInterfaces();
            fail("network interfaces in the background");
        } catch (SocketException expected) {
        }
        m_controller.start();
        // Back in the foreground, a fresh read sees the new id.
        assertEquals("862", PrivateInfoHandler.getDeviceId(tm));
    }

    @Test
    public void jpushApiSwitchesPushAndAnswersTheRegistrationId() throws Exception {
        // Before the push SDK is set up, the registration id call fails with code 1.
        assertEquals(1, call("/jpush/getRegistrationId", "{}").getInt("code"));
        SplashActivity.initSDK(m_activity);
        JSONObject id = call("/jpush/getRegistrationId", "{}");
        assertEquals(0, id.getInt("code"));
        assertEquals(cn.jpush.android.api.JPushInterface.getRegistrationID(m_activity), id.getString("data"));

        call("/jpush/disablePush", "{}");
        assertFalse(call("/jpush/isPushEnabled", "{}").getBoolean("data"));
        call("/jpush/enablePush", "{}");
        assertTrue(call("/jpush/isPushEnabled", "{}").getBoolean("data"));
        assertEquals(0, call("/jpush/setAlias", "{\"alias\":\"u1\"}").getInt("code"));
        assertEquals(0, call("/jpush/setTags", "{\"tags\":[\"a\",\"b\"]}").getInt("code"));
    }

    @Test
    public void faceVerifyAsksForTheCameraThenMeetsTheProviders() throws Exception {
        // The list gives FACEID before TENCENT.
        assertEquals("[\"FACEID\",\"TENCENT\"]", call("/faceVerify/getSupportList", "{}").getJSONArray("data").toString());
        String tencent = "{\"provider\":\"TENCENT\",\"userId\":\"u\",\"orderNo\":\"o\",\"faceId\":\"f\",\"nonceStr\":\"n\",\"sign\":\"s\"}";
        call("/faceVerify/faceService", tencent);
        String id = Bridge.lastId();
        // The camera request is denied, so the provider is never reached and the page gets 10001.
        assertEquals(Constant.INTENT_REQUEST_FACEVERIFY_CAMERA_RECORD_AUDIO, answer(DENIED).requestCode);
        assertEquals(10001, reply(id).getInt("code"));

        call("/faceVerify/faceService", tencent);
        id = Bridge.lastId();
        answer(GRANTED);
        JSONObject refused = reply(id);
        // With the camera granted, the provider's SDK itself answers, here with a licence failure,
        // code 20001.
        assertEquals(20001, refused.getInt("code"));
        assertEquals("licence校验失败", refused.getString("msg"));

        // FACEID needs a faceToken; with one, the call returns 6002.
        assertEquals("缺少faceToken参数", call("/faceVerify/faceService", "{\"provider\":\"FACEID\"}").getString("msg"));
        assertEquals(6002, call("/faceVerify/faceService", "{\"provider\":\"FACEID\",\"faceToken\":\"t\"}").getInt("code"));
    }

    @Test
    public void faceVerifyNamesTheFirstMissingParameter() throws Exception {
        grant(CAMERA);
        String[] names = {"userId", "orderNo", "faceId", "nonceStr", "sign"};
        JSONObject argv = new JSONObject().put("provider", "TENCENT");
        // Each round adds the parameter just reported missing, so the next call names the next one
        // in the order userId, orderNo, faceId, nonceStr, sign.
        for (String name : names) {
            JSONObject result = call("/faceVerify/faceService", argv.toString());
            assertEquals(1001, result.getInt("code"));
            assertEquals("缺少" + name + "参数", result.getString("msg"));
            argv.put(name, "v");
        }
    }

    @Test
    public void fastLoginFollowsTheNetwork() throws Exception {
        SplashActivity.initSDK(m_activity);
        network(ConnectivityManager.TYPE_MOBILE);
        // On a mobile network the state is 1 and preLogin succeeds; login returns 6002 with its
        // message.
        assertEquals(1, call("/fastLogin/state", "{}").getInt("data"));
        assertEquals(0, call("/fastLogin/preLogin", "{}").getInt("code"));
        JSONObject login = call("/fastLogin/login", "{}");
        assertEquals(6002, login.getInt("code"));
        assertEquals("用户取消登录", login.getString("msg"));
        assertEquals(0, call("/fastLogin/close", "{}").getInt("code"));

        // On wifi the state is 0, and preLogin and login are refused with 10001.
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(0, call("/fastLogin/state", "{}").getInt("data"));
        assertEquals(10001, call("/fastLogin/preLogin", "{}").getInt("code"));
        assertEquals(10001, call("/fastLogin/login", "{}").getInt("code"));
    }

    @Test
    public void fastLoginAutoFinishIsOffOnlyForZero() throws Exception {
        // The API is built directly rather than reached through the bridge, so login gets a stub
        // context holding argv.
        FastLoginApi api = new FastLoginApi(m_activity);
        List<Boolean> seen = new ArrayList<>();
        // The private fastLogin field is replaced by a recorder, so only the autoFinish value
        // passed to login is seen.
        Backend.field(FastLoginApi.class, "fastLogin").set(api, new IFastLogin() {
            public void state(Context context, FinishListener<Integer> listener) {
            }
            public void preLogin(Context context, FinishListener<String> listener) {
            }
            public void login(Context context, boolean autoFinish, FinishListener<String> listener) {
                seen.add(autoFinish);
            }
            public void close(Context context, FinishListener<String> listener) {
            }
        });
        // autoFinish is false only for the string "0"; an absent value, "2" and a non-number all
        // give true.
        for (String argv : new String[]{"{}", "{\"autoFinish\":\"0\"}", "{\"autoFinish\":\"2\"}", "{\"autoFinish\":\"abc\"}"}) {
            api.login(new CrossWebViewJsContextStub(new JSONObject(argv), null));
        }
        assertEquals(Arrays.asList(true, false, true, true), seen);
    }

    @Test
    public void visitUserRegisterAnswersZero() throws Exception {
        assertEquals(0, call("/visit/userRegister", "{}").getInt("code"));
    }

    @Test
    public void pmManagerAsksGroupByGroupAndMatchesTheResult() throws Exception {
        List<String> failed = new ArrayList<>();
        // Two groups, storage then camera, share one request code. The listener is called once,
        // after the last group.
        PmManager.Companion.single().permissionApply(m_activity, "x", 1234,
                new PermissionData[]{PermissionData.EXTERNAL, PermissionData.CAMERA}, new PmManager.OnListener() {
                    public void onFailure(ArrayList<String> permissions) {
                        failed.addAll(permissions);
                    }
                    public void onSuccess() {
                        failed.add("none");
                    }
                });
        ShadowActivity.PermissionsRequest first = shadowOf(m_activity).getLastRequestedPermission();
        assertEquals(1234, first.requestCode);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(first.requestedPermissions));
        // A result with another request code is ignored and does not move on to the next group.
        PmManager.Companion.single().permissionsResult(999, STORAGE, new int[]{GRANTED, GRANTED});
        assertEquals(first, shadowOf(m_activity).getLastRequestedPermission());

        // Read granted and write denied: the camera group is still asked, and no failure is
        // reported until it is answered.
        answer(GRANTED, DENIED);
        ShadowActivity.PermissionsRequest second = shadowOf(m_activity).getLastRequestedPermission();
        assertEquals(1234, second.requestCode);
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(second.requestedPermissions));
        assertTrue(failed.isEmpty());
        answer(GRANTED);
        // The failure lists the whole storage group, not just the denied write permission, and
        // onSuccess is not called.
        assertEquals(Arrays.asList(STORAGE), failed);
    }

    @Test
    public void imageApiPermissionBranchesAndResultCodes() throws Exception {
        // Album and camera, nothing granted: the page is answered once, after the camera's group.
        call("/image/preview", "{}");
        String id = Bridge.lastId();
        // Default sourceType asks both groups: storage under INTENT_REQUEST_IMAGE_EXTERNAL_CAMERA
        // first, then camera. The picker opens only after both are granted.
        assertEquals(Constant.INTENT_REQUEST_IMAGE_EXTERNAL_CAMERA, answer(GRANTED).requestCode);
        assertNull(reply(id));
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(answer(GRANTED).requestedPermissions));
        Intent picker = started();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertNull(reply(id));
        shadowOf(m_activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // Both refused: one error, after the camera's group.
        shadowOf(m_activity.getApplication()).denyPermissions(CAMERA);
        shadowOf(m_activity.getApplication()).denyPermissions(STORAGE);
        call("/image/preview", "{}");
        id = Bridge.lastId();
        answer(DENIED);
        assertNull(reply(id));
        answer(DENIED);
        // The two denials are combined into a single message naming both storage and camera.
        assertEquals("上传图片需要读取存储权限和相机权限", reply(id).getString("msg"));

        call("/image/preview", "{\"sourceType\":[\"camera\"]}");
        assertEquals(Constant.INTENT_REQUEST_IMAGE_CAMERA_SELECT, answer(GRANTED).requestCode);
        Intent camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        id = Bridge.lastId();
        // A file chooser result sent straight to the page does not answer a pending camera
        // preview; only the camera's own cancel does.
        Bridge.page(m_activity).onActivityResult(Constant.INTENT_REQUEST_FILE_CHOOSER_RESULT_CODE, Activity.RESULT_OK, new Intent());
        Backend.idle();
        assertNull(reply(id));
        shadowOf(m_activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        Backend.idle();
        assertEquals("用户取消查看图片", reply(id).getString("msg"));
        // a cancel with no preview pending is ignored
        shadowOf(m_activity).receiveResult(camera, Activity.RESULT_CANCELED, null);

        // Camera only, refused while storage is granted: the refusal is answered.
        shadowOf(m_activity.getApplication()).denyPermissions(CAMERA);
        // Camera denied with storage already granted: only the camera is asked, and the message
        // names the camera alone.
        grant(STORAGE);
        call("/image/preview", "{\"sourceType\":[\"camera\"]}");
        id = Bridge.lastId();
        answer(DENIED);
        assertEquals("上传图片需要相机权限", reply(id).getString("msg"));
    }
}

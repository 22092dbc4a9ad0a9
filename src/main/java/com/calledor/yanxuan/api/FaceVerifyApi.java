/*
 * Runs face verification for the web view. faceService stores the JS context, asks for camera
 * permission if it is missing, and then sends the call by its provider parameter to a FACEID token
 * flow or a TENCENT flow. The stored context is the state they share: the permission callbacks
 * resume or reject the pending call through it, and the SDK listeners answer it and then clear it,
 * so later callbacks find null and do nothing. getSupportList reports the two provider names the
 * dispatcher accepts.
 */
package com.calledor.yanxuan.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.webank.facelight.ui.FaceVerifyStatus;
import com.calledor.yanxuan.permission.PermissionData;
import com.calledor.yanxuan.permission.PmManager;
import com.calledor.yanxuan.ui.CrossWebViewJsContext;
import com.calledor.yanxuan.ui.CrossWebViewJsInterface;
import com.calledor.yanxuan.util.Config;
import com.calledor.yanxuan.util.Constant;
import com.calledor.yanxuan.util.FinishListener;
import com.calledor.yanxuan.wbCloudFaceLive.FaceVerify;

import java.util.List;

import org.json.JSONArray;

public class FaceVerifyApi {

    private Activity m_context = null;
    /**
     * Holds one pending call only; a new faceService call replaces any earlier context that has
     * not yet been answered.
     */
    private CrossWebViewJsContext m_FaceVerifyContext;

    public FaceVerifyApi(Context context) {
        this.m_context = (Activity) context;
    }

    /**
     * Runs after the permission request made in faceService. The camera is checked again before
     * going on, and 10001 is answered if it is still missing.
     */
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d("devtag", "" + m_FaceVerifyContext);

        // Null means no verification is waiting, so a grant from another request does nothing
        // here.
        if (m_FaceVerifyContext == null) {
            return;
        }

        Log.d("devtag", "faceVerifyApi onPermissionsGranted");

        // Only the face-verify request code is handled; other codes fall through without an
        // answer.
        switch (requestCode) {
            case Constant.INTENT_REQUEST_FACEVERIFY_CAMERA_RECORD_AUDIO: {
                if (!PmManager.Companion.single().hasPermissions(this.m_context, new PermissionData[]{PermissionData.CAMERA})) {
                    m_FaceVerifyContext.setReturn(10001, "人脸核身需要相机");
                    m_FaceVerifyContext = null;
                    return;
                }

                // Only FACEID and TENCENT start a verification; any other value is answered 1.
                String provider = m_FaceVerifyContext.getParameter("provider");
                if (provider.equals("FACEID")) {
                    _faceIdService();
                } else if (provider.equals("TENCENT")) {
                    _faceService();
                } else {
                    m_FaceVerifyContext.setReturn(1, "不支持的provider参数" + provider);
                    m_FaceVerifyContext = null;
                }

                break;
            }
        }
    }

    /**
     * A denial of the camera request ends the pending call with 10001 and clears it.
     */
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("devtag", "" + m_FaceVerifyContext);

        if (m_FaceVerifyContext == null) {
            return;
        }

        Log.d("devtag faceVerifyApi", "faceVerifyApi onPermissionsDenied");

        switch (requestCode) {
            case Constant.INTENT_REQUEST_FACEVERIFY_CAMERA_RECORD_AUDIO: {
                m_FaceVerifyContext.setReturn(10001, "人脸核身需要相机");
                m_FaceVerifyContext = null;
                break;
            }
        }
    }

    @CrossWebViewJsInterface
    public void faceService(CrossWebViewJsContext jsContext) {
        this.m_FaceVerifyContext = jsContext;

        if (!PmManager.Companion.single().hasPermissions(this.m_context, new PermissionData[]{PermissionData.CAMERA})) { //只需要相机权限
            // When permission is missing, the method returns here and the flow continues in
            // onPermissionsGranted or onPermissionsDenied with this request code.
            PmManager.Companion.single().permissionApply(this.m_context, "人脸核身需要相机",
                    Constant.INTENT_REQUEST_FACEVERIFY_CAMERA_RECORD_AUDIO, new PermissionData[]{PermissionData.CAMERA});
            return;
        }

        this.m_FaceVerifyContext = jsContext;

        String provider = this.m_FaceVerifyContext.getParameter("provider");
        Log.d("devtag", "provider" + provider);
        if (provider.equals("FACEID")) {
            _faceIdService();
        } else if (provider.equals("TENCENT")) {
            _faceService();
        } else {
            this.m_FaceVerifyContext.setReturn(1, "不支持的provider参数" + provider);
            this.m_FaceVerifyContext = null;
        }
    }

    /**
     * Needs five call parameters plus the app ID and key licence from Config, with REFLECTION
     * mode. The parameters are checked in order, and the first empty one is answered with 1001
     * naming it; for example, with userId set and orderNo empty, the answer is 1001 "缺少orderNo参数".
     */
    private void _faceService() {

        if (this.m_FaceVerifyContext == null) {
            return;
        }
        String userId = this.m_FaceVerifyContext.getParameter("userId");
        String orderNo = this.m_FaceVerifyContext.getParameter("orderNo");
        String faceId = this.m_FaceVerifyContext.getParameter("faceId");
        String nonceStr = this.m_FaceVerifyContext.getParameter("nonceStr");
        String sign = this.m_FaceVerifyContext.getParameter("sign");

        String appId = Config.get("sdk_faceverify_appid");
        FaceVerifyStatus.Mode mode = FaceVerifyStatus.Mode.REFLECTION;
        String keyLicence = Config.get("sdk_faceverify_keylicence");

        if (userId.equals("")) {
            this.m_FaceVerifyContext.setReturn(1001, "缺少userId参数");
            return;
        } else if (orderNo.equals("")) {
            this.m_FaceVerifyContext.setReturn(1001, "缺少orderNo参数");
            return;
        } else if (faceId.equals("")) {
            this.m_FaceVerifyContext.setReturn(1001, "缺少faceId参数");
            return;
        } else if (nonceStr.equals("")) {
            this.m_FaceVerifyContext.setReturn(1001, "缺少nonceStr参数");
            return;
        } else if (sign.equals("")) {
            this.m_FaceVerifyContext.setReturn(1001, "缺少sign参数");
            return;
        }

        // The listener passes the SDK's code, message and data through unchanged, and the null
        // check keeps a result from being sent twice.
        FaceVerify.wbFaceVerify(m_context, appId, orderNo, sign, faceId, nonceStr, userId, mode, keyLicence, new FinishListener<Object>() {
            @Override
            public void onFinish(int code, String message, Object data) {
                if (FaceVerifyApi.this.m_FaceVerifyContext != null) {
                    FaceVerifyApi.this.m_FaceVerifyContext.setReturn(code, message, data);
                    FaceVerifyApi.this.m_FaceVerifyContext = null;
                }
            }
        });
    }

    /**
     * The FACEID flow needs only the faceToken parameter; an empty token is answered with 1001.
     */
    private void _faceIdService() {

        if (this.m_FaceVerifyContext == null) {
            return;
        }

        String faceToken = this.m_FaceVerifyContext.getParameter("faceToken");

        if (faceToken.equals("")) {
            this.m_FaceVerifyContext.setReturn(1001, "缺少faceToken参数");
            return;
        }

        FaceVerify.megFaceVerify(m_context, faceToken, new FinishListener<Object>() {
            @Override
            public void onFinish(int code, String message, Object data) {
                if (FaceVerifyApi.this.m_FaceVerifyContext != null) {
                    FaceVerifyApi.this.m_FaceVerifyContext.setReturn(code, message, data);
                    FaceVerifyApi.this.m_FaceVerifyContext = null;
                }
            }
        });
    }

    @CrossWebViewJsInterface
    public void getSupportList(final CrossWebViewJsContext jsContext) {

        Log.d("devtag", "getSupportList");

        // The order is fixed, FACEID then TENCENT, and these strings match the provider values the
        // dispatch accepts.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put("FACEID");
        jsonArray.put("TENCENT");
        jsContext.setReturn(0, "", jsonArray);
    }
}

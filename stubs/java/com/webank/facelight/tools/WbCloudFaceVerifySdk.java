// Stand-in for the face verification SDK. The real check needs the vendor's licence server,
// which is not here, so no licence is ever accepted: initSdk always answers onLoginFailed.
// Written from this app's calls.
package com.webank.facelight.tools;

import android.content.Context;
import android.os.Bundle;

import com.webank.facelight.contants.WbFaceError;
import com.webank.facelight.contants.WbFaceVerifyResult;
import com.webank.facelight.listerners.WbCloudFaceVeirfyLoginListner;
import com.webank.facelight.listerners.WbCloudFaceVeirfyResultListener;
import com.webank.facelight.ui.FaceVerifyStatus;

import java.io.Serializable;

/**
 * A single shared instance answers both calls at once on the caller's thread with the same licence
 * error, ignoring context, bundle and listener-independent input, so verification never succeeds.
 */
public class WbCloudFaceVerifySdk {
    private static final WbCloudFaceVerifySdk s_instance = new WbCloudFaceVerifySdk();

    public static class InputData implements Serializable {
        public final String faceId, orderNo, appId, version, nonce, userId, sign, keyLicence;
        public final FaceVerifyStatus.Mode mode;

        public InputData(String faceId, String orderNo, String appId, String version, String nonce, String userId,
                         String sign, FaceVerifyStatus.Mode mode, String keyLicence) {
            this.faceId = faceId;
            this.orderNo = orderNo;
            this.appId = appId;
            this.version = version;
            this.nonce = nonce;
            this.userId = userId;
            this.sign = sign;
            this.mode = mode;
            this.keyLicence = keyLicence;
        }
    }

    public static WbCloudFaceVerifySdk getInstance() {
        return s_instance;
    }

    private static WbFaceError licenceRefused() {
        return new WbFaceError("WBFaceErrorDomainLicence", "20001", "licence校验失败", "keyLicence未被接受");
    }

    public void initSdk(Context context, Bundle data, WbCloudFaceVeirfyLoginListner listener) {
        listener.onLoginFailed(licenceRefused());
    }

    public void startWbFaceVeirifySdk(Context context, WbCloudFaceVeirfyResultListener listener) {
        listener.onFinish(new WbFaceVerifyResult(licenceRefused()));
    }
}

// Stand-in for the face verification SDK: licence check result, written from this app's calls.
package com.webank.facelight.listerners;

import com.webank.facelight.contants.WbFaceError;

/**
 * One callback per check outcome.
 */
public interface WbCloudFaceVeirfyLoginListner {
    void onLoginSuccess();

    void onLoginFailed(WbFaceError error);
}

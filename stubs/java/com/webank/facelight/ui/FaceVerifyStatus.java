// Stand-in for the face verification SDK: verification modes, written from this app's calls.
package com.webank.facelight.ui;

/**
 * Holds only one mode.
 */
public class FaceVerifyStatus {
    public enum Mode {
        REFLECTION
    }
}

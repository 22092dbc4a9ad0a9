/*
 * Runs one of two face-verification flows and reports the outcome through a FinishListener, with 0
 * meaning success. wbFaceVerify packs the caller's order and signing values plus fixed options
 * into a Bundle and calls initSdk. Only from the login-success callback does it start
 * verification, then turns the result into a JSONObject or an error code. megFaceVerify runs
 * preDetect and, only when that finishes with code 1000, startDetect, returning the token and
 * delta string. No Handler is used here, so the listener is called on whichever thread each SDK
 * uses for its callbacks.
 */
package com.calledor.yanxuan.wbCloudFaceLive;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;
import com.megvii.meglive_sdk.manager.MegLiveManager;
import com.webank.facelight.contants.WbFaceError;
import com.webank.facelight.contants.WbFaceVerifyResult;
import com.webank.facelight.listerners.WbCloudFaceVeirfyLoginListner;
import com.webank.facelight.listerners.WbCloudFaceVeirfyResultListener;
import com.webank.facelight.tools.WbCloudFaceVerifySdk;
import com.webank.facelight.ui.FaceVerifyStatus;
import com.calledor.yanxuan.util.FinishListener;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceVerify {
    public static void wbFaceVerify(final Activity activity, String appId, String orderNo, String sign,
                                          String faceId, String nonce, String userId,
                                          FaceVerifyStatus.Mode mode,
                                          String keyLicence,
                                          final FinishListener<Object> finishListener) {
        Bundle inputData = new Bundle();
        Log.d("david", "我是进来的；appId="+appId+"；userId="+userId+"；orderNo="+orderNo+"；faceId="+faceId+"；nonce="+nonce+"；mode="+mode);
        // All caller-supplied identifiers travel inside this one serializable InputData under the
        // key "inputData", and the whole Bundle is what initSdk receives.
        inputData.putSerializable("inputData", new WbCloudFaceVerifySdk.InputData(
                faceId,
                orderNo,
                appId,
                "1.0.0",
                nonce,
                userId,
                sign,
                mode,
                keyLicence));
        // These options are fixed for every call, so callers cannot change pages, color mode,
        // video upload, voice or compare type.
        inputData.putBoolean("showSuccessPage", true);
        inputData.putBoolean("showFailPage", true);
        inputData.putString("colorMode","black");
        inputData.putBoolean("videoUpload", true);
        inputData.putBoolean("enableCloseEyes", false);
        inputData.putBoolean("playVoice", true);
        inputData.putString("compareType","idCard");
        inputData.putBoolean("isIpv6",true);
        WbCloudFaceVerifySdk.getInstance().initSdk(activity, inputData, new WbCloudFaceVeirfyLoginListner() {
            @Override
            public void onLoginSuccess() {
                // Verification is started only inside onLoginSuccess, so initSdk must finish
                // logging in first. A failed login never reaches this call.
                WbCloudFaceVerifySdk.getInstance().startWbFaceVeirifySdk(activity, new WbCloudFaceVeirfyResultListener() {
                    @Override
                    public void onFinish(WbFaceVerifyResult result) {
                        if(result != null){
                            if(result.isSuccess()){
                                try{
                                    // On success the listener gets an object with sign, liveRate,
                                    // similarity and orderNo copied from the result.
                                    JSONObject returnObject = new JSONObject();
                                    returnObject.put("sign", result.getSign());
                                    returnObject.put("liveRate", result.getLiveRate());
                                    returnObject.put("similarity", result.getSimilarity());
                                    returnObject.put("orderNo", result.getOrderNo());
                                    finishListener.onFinish(0, "刷脸成功", returnObject);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                Log.d("david",
                                        "刷脸成功! Sign="+result.getSign()
                                                +"; liveRate="+result.getLiveRate()
                                                +"; similarity="+result.getSimilarity()
                                                +"orderNo="+result.getOrderNo());
                            }else{
                                WbFaceError error = result.getError();
                                if(error!=null){
                                    // The SDK's string code is parsed into the int code, so the
                                    // listener sees the SDK's own number. The ""+ turns a null
                                    // description into the text "null".
                                    finishListener.onFinish(Integer.parseInt(error.getCode()), ""+error.getDesc(), null);
                                    Log.d("david", "刷脸失败！domain="+error.getDomain()
                                            +" ;code= "+error.getCode()
                                            +" ;desc="+error.getDesc()
                                            +";reason="+error.getReason());
                                    // Only errors in the compare-server domain also log liveRate
                                    // and similarity.
                                    if(error.getDomain().equals("WBFaceErrorDomainCompareServer")){
                                        Log.d("david", "对比失败，liveRate=" + result.getLiveRate()+"; similarity=" + result.getSimilarity());
                                    }
                                }else{
                                    Log.d("david", "sdk返回error为空！");
                                    // 999999 is the code used when the SDK gives no error object,
                                    // and also below when it gives no result at all.
                                    finishListener.onFinish(999999, "sdk返回error为空！", null);
                                }
                            }
                        }else{
                            Log.d("david", "sdk返回结果为空！");
                            finishListener.onFinish(999999, "sdk返回error为空！", null);
                        }
                    }
                });
            }
            @Override
            public void onLoginFailed(WbFaceError error) {
                Log.d("david", "onLoginFailed!");
                if(error!=null){
                    Log.d("david", "登录失败！domain="+error.getDomain()+" ;code= "
                            +error.getCode()+" ;desc="+error.getDesc()+";reason="+error.getReason());
                    // Both branches call the listener the same way, with the parsed code and the
                    // description. They differ only in what is logged.
                    if(error.getDomain().equals("WBFaceErrorDomainParams")){
                        Log.d("david", "2");
                        finishListener.onFinish(Integer.parseInt(error.getCode()), error.getDesc(), null);
                    }
                    else{
                        Log.d("david", "1");
                        finishListener.onFinish(Integer.parseInt(error.getCode()), error.getDesc(), null);
                    }
                }else{
                    Log.d("david", "sdk返回error为空！");
                    finishListener.onFinish(999999, "sdk返回error为空", null);
                }
            }
        });
    }

    /**
     * Kept static so the nested callbacks can reach the manager. Each megFaceVerify call reassigns
     * it from getInstance.
     */
    private static MegLiveManager megLiveManager;
    public static void megFaceVerify(final Context context, String bizToken, final FinishListener<Object> finishListener) {
        megLiveManager = MegLiveManager.getInstance();
        Log.d("david","bizToken bizToken"+bizToken);

        // preDetect receives the bizToken, the language "zh" and a fixed endpoint. onPreStart does
        // nothing, so only onPreFinish drives the flow.
        megLiveManager.preDetect(context, bizToken, "zh", "https://api-ipv6.megvii.com", new PreCallback(){
            @Override
            public void onPreStart(){
            }
            @Override
            public void onPreFinish(String token,int errCode, String errMessage)
            {
                Log.d("david","onPreFinish"+errCode+errMessage);
                // Only code 1000 moves on to detection. Any other code goes straight to the
                // listener with its message, and startDetect is never called.
                if (errCode == 1000)
                {
                    megLiveManager.setVerticalDetectionType(1);
                    megLiveManager.startDetect(new DetectCallback() {
                        @Override
                        public void onDetectFinish(String bizTokenStr,int errCode, String errMessage, String deltaString)
                        {
                            Log.d("david","onDetectFinish"+errCode+errMessage);
                            // A detection code of 1000 is turned into 0 for the listener, with an
                            // object holding bizTokenStr, deltaData and msg. Any other code is
                            // passed through as it is.
                            if (errCode == 1000)
                            {
                                JSONObject returnObject = new JSONObject();
                                try{
                                    returnObject.put("bizTokenStr", bizTokenStr);
                                    returnObject.put("deltaData", deltaString);
                                    returnObject.put("msg", errMessage);
                                } catch (JSONException e){
                                    e.printStackTrace();
                                }
                                finishListener.onFinish(0, "人脸识别完成", returnObject);
                            }
                            else {finishListener.onFinish(errCode, errMessage, null);}
                        }
                    });
                }
                else {finishListener.onFinish(errCode, errMessage, null);}
            }
        });
    }
}

/*
 * Maps four Android permissions to the title and explanation text shown to the user, shaped to fit
 * the title and content parameters of the permission dialogs.
 */
package com.calledor.yanxuan.permission

import android.Manifest

/**
 *
 *@description 权限对应提示
 */
enum class PermissionData(val permission: String, val title: String, val content: String) {
    CAMERA(Manifest.permission.CAMERA, "小雨伞严选申请获取您的摄像头权限", "以拍摄照片、视频并上传用于理赔和反馈问题"),
    /**
     * Uses coarse rather than fine location.
     */
    LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION, "小雨伞严选申请获取您的位置信息权限", "使用的时候访问你的位置"),
    AUDIO(Manifest.permission.RECORD_AUDIO, "小雨伞严选申请获取您的麦克风权限", "以在客服咨询中录制音频并上传"),
    EXTERNAL(Manifest.permission.READ_EXTERNAL_STORAGE, "小雨伞严选申请获取您的存储权限", "用于在反馈问题、更换头像、投保及理赔流程中上传照片、发布图片以及" +
            "保存内容到设备")
}

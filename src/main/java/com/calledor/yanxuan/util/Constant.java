package com.calledor.yanxuan.util;

public class Constant {
    public static final int SERVER_UPDATE_NO = 0;
    public static final int SERVER_UPDATE_NORMAL = 1;
    public static final int SERVER_UPDATE_FORCE = 2;

    public static final int INIT_STATE_NO = 0;
    public static final int INIT_STATE_ING = 1;
    public static final int INIT_STATE_YES = 2;

    //页面返回的结果码，不能与RESULT_OK/RESULT_CANCELED/RESULT_FIRST_USER重复
    public static final int INTENT_RESPONSE_NORMAL = 100;
    public static final int INTENT_RESPONSE_REFRESH = 101;
    public static final int INTENT_RESPONSE_TOP = 102;

    //请求码，各不相同
    public static final int INTENT_REQUEST_START_ACTIVITY = 1001;
    public static final int INTENT_REQUEST_FILE_CHOOSER_RESULT_CODE = 1002;
    public static final int INTENT_REQUEST_IMAGE = 1003;
    public static final int INTENT_REQUEST_IMAGE_CAMERA = 1004;
    public static final int INTENT_REQUEST_VIDEO_CAMERA = 1005;
    public static final int INTENT_REQUEST_IMAGE_CAMERA_SELECT = 1006;
    public static final int INTENT_REQUEST_IMAGE_EXTERNAL = 1007;
    public static final int INTENT_REQUEST_IMAGE_EXTERNAL_CAMERA = 1008;
    public static final int INTENT_REQUEST_IMAGE_PERMISSION = 1009;
    public static final int INTENT_REQUEST_EXTERNAL_STORAGE_PERMISSION = 1010;
    public static final int INTENT_REQUEST_STORAGE_PERMISSION = 1011;
    public static final int INTENT_REQUEST_READ_PHONE_STATE = 1012;
    public static final int INTENT_REQUEST_FACEVERIFY_CAMERA_RECORD_AUDIO = 1013;

    public static final String REFRESH_STYLE_PULL = "pull";
    public static final String REFRESH_STYLE_CIRCLE = "circle";
    public static final String REFRESH_STYLE_PULL_AND_CIRCLE = "pullAndCircle";

    public static final int ERROR_NETWORK_CODE = 10000;
    public static final int ERROR_USER_CANCEL_CODE = 2;
    public static final String ERROR_USER_CANCEL_MSG = "用户取消";

    public static final String ACTION_NOTIFY = "com.calledor.yanxuan.NOTIFY";

    public static final String APP_PRIVICY_STATE = "appPrivicyState";
    public static final String STORE_HASGUIDE = "hasGuide";
    public static final String STORE_HOME_PAGE_SETTING_CACHE = "homePageSettingCache";
    public static final String STORE_ORIGIN_LAUNCH_ACTIVITY = "originLaunchActivity";

    //占位的应用id，不是真实的key
    public static final String SDK_WEIXIN_APPID = "wx0000000000000000";
    public static final String SDK_WEIBO_APPID = "0000000000";

    public static final String SHARE_WEIXIN_FRIEND = "weixinFriend";
    public static final String SHARE_WEIXIN_TIMELINE = "weixinTimeline";
    public static final String SHARE_WEIBO = "weibo";
}

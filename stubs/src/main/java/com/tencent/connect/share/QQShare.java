package com.tencent.connect.share;

/**
 * Stand-in for the QQ SDK's share constants (com.tencent.connect.share): the Bundle keys and
 * values of Tencent.shareToQQ.
 */
public class QQShare {
    public static final String SHARE_TO_QQ_IMAGE_LOCAL_URL = "imageLocalUrl";
    public static final String SHARE_TO_QQ_APP_NAME = "appName";
    public static final String SHARE_TO_QQ_KEY_TYPE = "shareType";
    public static final String SHARE_TO_QQ_EXT_INT = "extFlags";
    public static final int SHARE_TO_QQ_TYPE_IMAGE = 1;
    public static final int SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN = 1;
}

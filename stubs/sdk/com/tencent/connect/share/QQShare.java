// Stand-in for the QQ open SDK's com.tencent.connect.share.QQShare (not available here): the share keys the app puts in its Bundle.
package com.tencent.connect.share;

public class QQShare {
    public static final String SHARE_TO_QQ_KEY_TYPE = "key_type";
    public static final String SHARE_TO_QQ_TITLE = "title";
    public static final String SHARE_TO_QQ_SUMMARY = "summary";
    public static final String SHARE_TO_QQ_TARGET_URL = "target_url";
    public static final String SHARE_TO_QQ_APP_NAME = "app_name";
    public static final String SHARE_TO_QQ_EXT_INT = "ext_int";

    /** SHARE_TO_QQ_KEY_TYPE: a link with title, summary and picture. */
    public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;
    /** SHARE_TO_QQ_EXT_INT: open the Qzone share at once. */
    public static final int SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN = 1;
}

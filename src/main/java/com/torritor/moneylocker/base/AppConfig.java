/*
 * Holds process-wide static state shared by every screen. That covers server addresses, device and
 * push identifiers, values handed between steps of the verification and payment flows, and objects
 * created at start-up. The static initializer sets the addresses before any code can read them.
 * setBaseUrl can later point all of them at another server in one call.
 */
package com.torritor.moneylocker.base;

import android.speech.tts.TextToSpeech;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torritor.moneylocker.activity.safepay.PageRange;
import com.torritor.moneylocker.bean.Account;

/**
 * 全局配置：服务器地址与运行时共享的状态，全部为静态字段。
 * Several fields carry something other than their name says (see the comments); the names are kept
 * because the screens already use them.
 */
public class AppConfig {
    /** 网关地址，PostJsonBuilder 的默认请求地址 */
    public static String gateUrl;
    /** H5 页面地址前缀 */
    public static String baseUrl;
    /** 天付宝下载页 */
    public static String adUrl;
    /** 银行图标地址前缀，后接 "b" + bank_segment + ".png" */
    public static String bankImageUrl;
    /** 资料图片上传地址 */
    public static String uploadFilesUrl;
    /** 证件图片上传地址 */
    public static String uploadCertUrl;

    /** 版本名称，取自安装包信息 */
    public static String versionName;
    /** 屏幕宽度（px） */
    public static int screenWidth;
    /** 设备 UUID（prefs "uuid"） */
    public static String deviceId;
    /** 百度推送 channel id（prefs "bd_device_id"） */
    public static String baiduChannelId;
    /** 极光推送 registration id（prefs "jg_device_id"） */
    public static String jpushRegistrationId;
    /** 短信验证返回的 serialno，在验证流程的各个界面之间传递；未取得时为 null */
    public static String serialNo;
    /** 身份验证返回的 verifytoken */
    public static String verifyToken;
    /** 选中的安全支付价格方案（1/2/3） */
    public static int loginStatus;
    /** 购买安全支付前的剩余次数 */
    public static int retryCount;
    /** 安全支付价格方案 */
    public static PageRange[] safePayItems;
    /** 会员升级已付款 */
    public static boolean offlineMode;
    /** 安全支付已付款 */
    public static boolean autoLogin;
    /** 共享的 Jackson 映射器，由 BaseApplication 创建 */
    public static ObjectMapper objectMapper;
    /** 语音播报；null 表示语音关闭（prefs "tts_usable"） */
    public static TextToSpeech speechSynthesizer;
    /** 当前登录账户，由 BaseApplication 恢复，从进程启动起不为 null */
    public static Account currentAccount;

    static {
        // This runs on first use of the class, so the address fields are filled before any reader
        // sees them.
        setBaseUrl("http://127.0.0.1:8080");
    }

    /** Derives every server address from one base address, e.g. "http://127.0.0.1:8080". */
    public static void setBaseUrl(String base) {
        // All addresses are rebuilt together so they always share one server. For a base B, a bank
        // icon becomes B + "/bank/" + "b" + bank_segment + ".png", which is why bankImageUrl ends
        // with a slash.
        gateUrl = base + "/gateway";
        uploadFilesUrl = base + "/upload";
        uploadCertUrl = base + "/upload/cert";
        // baseUrl is the base itself with no suffix; H5 page paths are appended to it.
        baseUrl = base;
        adUrl = base + "/tfb.html";
        bankImageUrl = base + "/bank/";
    }
}

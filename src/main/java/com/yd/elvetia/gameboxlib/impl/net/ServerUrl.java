/*
 * Holds the SDK's global network settings in mutable static fields: credentials, channel names and
 * every endpoint URL, all derived from SERVER_HOST. Static initialisation follows declaration
 * order, so SERVER_HOST is set before the URLs that read it. An init call must run before requests
 * so the secret needed by RequestHelper is present and HttpClientUtils receives the credentials
 * and channel. The URLs are rebuilt only through initUrl, which has to run after SERVER_HOST is
 * chosen.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.text.TextUtils;

import elvetia.gamebox.CloudLogger;
import elvetia.gamebox.HttpClientUtils;

public class ServerUrl {
    public static String HTTP_API_APPKEY;
    public static String HTTP_API_APPSECRET;
    public static String DISTRIBUTE_CHANNEL;
    public static String SUB_CHANNEL;
    public static boolean IS_NEW_PASS = true;
    private static String SERVER_HOST = "https://api.gamebox.example/";
    public static String GAME_HOST = SERVER_HOST + "api/armcmapi/sdk/v1";
    public static String OLD_GAME_HOST = SERVER_HOST + "api/v1";
    public static String REPORT_URL = GAME_HOST + "/report/android";
    public static String GAME_LIST_URL = GAME_HOST + "/app/list/page";
    public static String DEVICE_CONNECT_URL = GAME_HOST + "/device/connect/apply";
    public static String DEVICE_RELEASE_URL = GAME_HOST + "/device/connect/release";
    public static String QUEUE_JOIN_URL = GAME_HOST + "/queue/join";
    public static String QUEUE_INFO_URL = GAME_HOST + "/queue/info";
    public static String QUEUE_JUMP_URL = GAME_HOST + "/queue/jump";
    public static String QUEUE_EXIT_URL = GAME_HOST + "/queue/exit";

    /**
     * Forwards with isDeveloper true, so IS_NEW_PASS ends up true.
     */
    public static void init(String appKey, String appSecret, String dc) {
        init(appKey, appSecret, dc, true);
    }

    /**
     * Always selects the default host and then rebuilds the URLs, so a host chosen by an earlier
     * five-argument call is replaced.
     */
    public static void init(String appKey, String appSecret, String dc, boolean isDeveloper) {
        HTTP_API_APPKEY = appKey;
        HTTP_API_APPSECRET = appSecret;
        IS_NEW_PASS = isDeveloper;
        SERVER_HOST = "https://api.gamebox.example/";
        initUrl();
        HttpClientUtils.setCredentials(appKey, appSecret);
        HttpClientUtils.setChannel(dc);
        DISTRIBUTE_CHANNEL = dc;
    }

    /**
     * In release builds the default host is used; otherwise isDeveloper chooses between two
     * non-release hosts. The host must be chosen before initUrl, which reads it.
     */
    public static void init(String appKey, String appSecret, String dc, boolean isDeveloper, boolean isRelease) {
        HTTP_API_APPKEY = appKey;
        HTTP_API_APPSECRET = appSecret;
        IS_NEW_PASS = isDeveloper;
        if (!isRelease) {
            if (isDeveloper) {
                SERVER_HOST = "http://10.117.142.17:8788/";
            } else {
                SERVER_HOST = "http://sandbox.gamebox.example/";
            }
        } else {
            SERVER_HOST = "https://api.gamebox.example/";
        }
        initUrl();
        HttpClientUtils.setCredentials(appKey, appSecret);
        HttpClientUtils.setChannel(dc);
        DISTRIBUTE_CHANNEL = dc;
    }

    private static void initUrl() {
        // The gamebox.host setting (host[:port]) points the library at another server.
        String host = System.getProperty("gamebox.host");
        if (!TextUtils.isEmpty(host)) {
            SERVER_HOST = "http://" + host + "/";
        }
        GAME_HOST = SERVER_HOST + "api/armcmapi/sdk/v1";
        OLD_GAME_HOST = SERVER_HOST + "api/v1";
        REPORT_URL = GAME_HOST + "/report/android";
        GAME_LIST_URL = GAME_HOST + "/app/list/page";
        DEVICE_CONNECT_URL = GAME_HOST + "/device/connect/apply";
        DEVICE_RELEASE_URL = GAME_HOST + "/device/connect/release";
        QUEUE_JOIN_URL = GAME_HOST + "/queue/join";
        QUEUE_INFO_URL = GAME_HOST + "/queue/info";
        QUEUE_JUMP_URL = GAME_HOST + "/queue/jump";
        QUEUE_EXIT_URL = GAME_HOST + "/queue/exit";
    }

    /**
     * An empty string is handed to HttpClientUtils as null, but SUB_CHANNEL keeps the value
     * exactly as passed.
     */
    public static void setSubChannel(String subChannel) {
        if (!TextUtils.isEmpty(subChannel)) {
            HttpClientUtils.setSubChannel(subChannel);
        } else {
            HttpClientUtils.setSubChannel(null);
        }
        SUB_CHANNEL = subChannel;
    }

    /**
     * Logging is configured only for a non-empty path, and an exception from the logger is printed
     * rather than thrown.
     */
    public static void initLc(String logPath) {
        try {
            if (!TextUtils.isEmpty(logPath)) {
                CloudLogger.setLogLevel(3);
                CloudLogger.setLogPath(logPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

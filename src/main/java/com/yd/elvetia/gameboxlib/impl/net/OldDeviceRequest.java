/*
 * Wraps the older device endpoints under ServerUrl.OLD_GAME_HOST. Each network method builds a
 * JSON body, passes it through RequestHelper.encryptPostBody and posts it with HttpClientUtils. It
 * then either turns the "response" object into a DeviceInfo or only reports success. A game device
 * is built by parseDeviceInfo, which takes queue data from parseQueueInfo and quality presets from
 * parseGameQualityInfo; a phone device gets one fixed preset instead. Every network method
 * swallows failures as null, false or nothing, and the encryption key comes from
 * ServerUrl.HTTP_API_APPSECRET, so requests made before ServerUrl.init end in that same failure
 * path.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.content.Context;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.GameInfo;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.GameQualityInfo;
import com.yd.elvetia.gameboxlib.impl.model.QueueRankInfoInner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import elvetia.gamebox.ClientIdUtils;
import elvetia.gamebox.HttpClientUtils;
import elvetia.gamebox.RequestOptions;

public class OldDeviceRequest {
    private static final String TAG = "OldDeviceRequest";

    /**
     * Asks the server for a device to run the given game, sending the client id, device type, the
     * game id as a string and whether queueing is allowed. Any failure returns null: network
     * errors, a reply that is not JSON, and a reply without a "response" object, since the null
     * object's toString then throws inside the try.
     */
    public static DeviceInfo acquireDevice(Context context,
                                           GameInfo gameInfo,
                                           boolean supportPlayQueue,
                                           DeviceInfo.DeviceType type
    ) {
        try {
            JSONObject request = new JSONObject();
            request.put("cuid", ClientIdUtils.getClientId(context));
            request.put("type", type.getType());
            request.put("appId", String.valueOf(gameInfo.gid));
            request.put("playQueue", supportPlayQueue);
            String rsp = HttpClientUtils.postString(context,
                    ServerUrl.OLD_GAME_HOST + "/device/apply",
                    RequestHelper.encryptPostBody(request.toString())
            );
            JSONObject object = new JSONObject(rsp).optJSONObject("response");
            if (!TextUtils.isEmpty(object.toString())) {
                // supportPlayQueue is passed on so that queue fields are read only when the
                // request allowed queueing.
                return OldDeviceRequest.parseDeviceInfo(object, supportPlayQueue);
            } else {
                return null;
            }
        } catch (Exception e) {
            // no op
        }
        return null;
    }

    /**
     * Same flow as acquireDevice against the phone endpoint, keyed by padCode instead of a game
     * id, and parsed with the fixed single-preset parser.
     */
    public static DeviceInfo acquirePhoneDevice(Context context,
                                                String padCode,
                                                DeviceInfo.DeviceType type) {
        try {
            JSONObject request = new JSONObject();
            request.put("cuid", ClientIdUtils.getClientId(context));
            request.put("type", type.getType());
            request.put("padCode", padCode);
            String rsp = HttpClientUtils.postString(context,
                    ServerUrl.OLD_GAME_HOST + "/pip/search/apply",
                    RequestHelper.encryptPostBody(request.toString())
            );
            JSONObject object = new JSONObject(rsp).optJSONObject("response");
            if (!TextUtils.isEmpty(object.toString())) {
                return OldDeviceRequest.parsePhoneDeviceInfo(object);
            } else {
                return null;
            }
        } catch (Exception e) {
            // no op
        }
        return null;
    }

    /**
     * Forwards with a null package name, which the four-argument overload leaves out of the
     * request.
     */
    public static void mockDeviceInfo(Context context, String padCode, Map<String, String> xInfoMap) {
        mockDeviceInfo(context, padCode, null, xInfoMap);
    }

    /**
     * Uploads key/value pairs for a device under "padInfo", and the reply is ignored. padInfo is
     * added to the request while still empty; JSONObject keeps the reference, so the entries put
     * into it afterwards still appear when the request is serialized.
     */
    public static void mockDeviceInfo(Context context, String padCode, String packageName, Map<String, String> xInfoMap) {
        try {
            JSONObject request = new JSONObject();
            JSONObject padInfo = new JSONObject();
            request.put("padCode", padCode);
            request.put("padInfo", padInfo);
            if (!TextUtils.isEmpty(packageName)) {
                request.put("packageName", packageName);
            }
            if (xInfoMap != null && xInfoMap.size() > 0) {
                for (String key : xInfoMap.keySet()) {
                    padInfo.put(key, xInfoMap.get(key));
                }
            }
            HttpClientUtils.postString(context,
                    ServerUrl.OLD_GAME_HOST + "/device/baseinfo",
                    RequestHelper.encryptPostBody(request.toString())
            );
        } catch (Exception e) {
        }
    }

    /**
     * Runs a device operation whose path is opType appended directly to "/device", so opType has
     * to carry its own leading slash. Both timeouts are 240 * 1000 ms, i.e. four minutes. Unlike
     * acquireDevice, "appId" here carries a package name. The method returns true for any reply
     * that parses, whatever its content, and false on any exception.
     */
    public static boolean operateDevice(Context context,
                                        String opType,
                                        DeviceInfo deviceInfo,
                                        String pkg) {
        try {
            RequestOptions options = new RequestOptions();
            options.connectTimeout = 240 * 1000;
            options.readTimeout = 240 * 1000;

            JSONObject request = new JSONObject();
            request.put("cuid", ClientIdUtils.getClientId(context));
            request.put("padCode", deviceInfo.getDeviceId());
            request.put("deviceToken", deviceInfo.getToken());
            request.put("appId", pkg);
            String rsp = HttpClientUtils.postBody(context,
                    ServerUrl.OLD_GAME_HOST + "/device" + opType,
                    RequestHelper.encryptPostBody(request.toString())
                            .getBytes(),
                    options
            );
            // parsing only checks that the reply is valid JSON
            new JSONObject(rsp).optJSONObject("response");
            return true;
        } catch (Exception e) {
            // no op
        }
        return false;
    }

    /**
     * Missing scalar fields fall back to the opt defaults: "" for strings and 0 for numbers.
     */
    public static DeviceInfo parseDeviceInfo(JSONObject json, boolean supportPlayQueue) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceId(json.optString("padCode"));
        deviceInfo.setStatus(json.optInt("status"));
        deviceInfo.setUsedTime(json.optInt("usedTime"));
        deviceInfo.setTotalTime(json.optInt("totalTime"));
        deviceInfo.setToken(json.optString("deviceToken"));
        if (supportPlayQueue) {
            // parseQueueInfo returns null when no positive ranking is present, so queue info stays
            // null for a device that is not queued.
            deviceInfo.setQueueInfo(parseQueueInfo(json));
        }
        try {
            // If "app" or "demoAdapt" is absent, the chained call throws a NullPointerException;
            // it is caught below, and the device is returned without quality presets.
            JSONObject demoAdapt = json.optJSONObject("app").optJSONObject("demoAdapt");
            JSONArray valueArray = demoAdapt.optJSONArray("values");
            // Fewer than three presets are not applied, and the device keeps whatever presets
            // DeviceInfo has by default.
            if (valueArray != null && valueArray.length() >= 3) {
                GameQualityInfo[] gameQualityInfos = new GameQualityInfo[valueArray.length()];
                for (int i = 0; i < valueArray.length(); i++) {
                    GameQualityInfo gameQualityInfo = parseGameQualityInfo(valueArray.getJSONObject(i));
                    // Overrides the level that parseGameQualityInfo derived from resolution: with
                    // 3 values, indexes 0, 1, 2 get levels 3, 2, 1, so the first entry ranks
                    // highest.
                    gameQualityInfo.setResolutionLevel(valueArray.length() - i);
                    gameQualityInfos[i] = gameQualityInfo;
                }
                deviceInfo.setGameQualityInfos(new ArrayList<GameQualityInfo>(Arrays.asList(gameQualityInfos)));
                // Stores the server index plus one; a missing "defaultIndex" counts as 1 and gives
                // 2, and "defaultIndex": 0 gives 1.
                deviceInfo.setDefaultGameQualityIndex(demoAdapt.optInt("defaultIndex", 1) + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    /**
     * Copies encoder settings from one preset object and keeps the raw JSON alongside. The
     * compression type is always 2, whatever the server sent.
     */
    public static GameQualityInfo parseGameQualityInfo(JSONObject obj) {
        GameQualityInfo gameQualityInfo = new GameQualityInfo();
        gameQualityInfo.setRaw(obj);
        gameQualityInfo.setGOP(obj.optInt("GOP"));
        gameQualityInfo.setBitRate(obj.optInt("bitRate"));
        gameQualityInfo.setCompressionType(2);
        gameQualityInfo.setMaxDescentFrame(obj.optInt("maxDescentFrame"));
        gameQualityInfo.setMinDescentFrame(obj.optInt("minDescentFrame"));
        gameQualityInfo.setMaxFrameRate(obj.optInt("maxFrameRate"));
        gameQualityInfo.setMinFrameRate(obj.optInt("minFrameRate"));
        gameQualityInfo.setResolution(obj.optInt("resolution"));
        // The level is derived as 5 minus resolution; resolution 2 gives level 3, and a missing
        // resolution gives 5.
        gameQualityInfo.setResolutionLevel(5 - gameQualityInfo.getResolution());
        gameQualityInfo.setSound(obj.optInt("sound"));
        return gameQualityInfo;
    }

    /**
     * Builds three presets with resolutions 2, 3 and 4, bit rates 2048, 4096 and 8192, and levels
     * 3, 2 and 1. These levels match the 5 - resolution rule used in parseGameQualityInfo.
     */
    private static List<GameQualityInfo> getDefaultList() {
        List<GameQualityInfo> list = new ArrayList<>();
        for (int resolution = 0; resolution < 3; resolution++) {
            GameQualityInfo qualityInfo = new GameQualityInfo();
            qualityInfo.setGOP(50);
            qualityInfo.setCompressionType(2);
            qualityInfo.setMaxDescentFrame(1);
            qualityInfo.setMaxFrameRate(25);
            qualityInfo.setMinDescentFrame(1);
            qualityInfo.setMinFrameRate(20);
            qualityInfo.setResolution(resolution + 2);
            if (resolution == 0) {
                qualityInfo.setBitRate(2048);
                qualityInfo.setResolutionLevel(3);
            } else if (resolution == 1) {
                qualityInfo.setBitRate(4096);
                qualityInfo.setResolutionLevel(2);
            } else if (resolution == 2) {
                qualityInfo.setBitRate(8192);
                qualityInfo.setResolutionLevel(1);
            }
            qualityInfo.setSound(1);
            list.add(qualityInfo);
        }
        return list;
    }

    /**
     * A missing "queueRanking" defaults to -1, and only a ranking above 0 yields an object;
     * otherwise the caller gets null. A missing "playQueueCount" likewise reads as -1.
     */
    public static QueueRankInfoInner parseQueueInfo(JSONObject body) {
        QueueRankInfoInner queueInfo = new QueueRankInfoInner();
        queueInfo.queueRanking = body.optInt("queueRanking", -1);
        queueInfo.playQueueCount = body.optInt("playQueueCount", -1);
        queueInfo.queueWaitTime = body.optInt("queueWaitTime");
        queueInfo.supportPlayQueue = body.optBoolean("supportPlayQueue");
        return queueInfo.queueRanking > 0 ? queueInfo : null;
    }

    /**
     * Releases a phone device acquired through acquirePhoneDevice, with the same four-minute
     * timeouts and the same success rule as operateDevice.
     */
    public static boolean releaseCloudPhone(Context context, DeviceInfo deviceInfo) {
        try {
            RequestOptions options = new RequestOptions();
            options.connectTimeout = 240 * 1000;
            options.readTimeout = 240 * 1000;
            JSONObject request = new JSONObject();
            request.put("cuid", ClientIdUtils.getClientId(context));
            request.put("padCode", deviceInfo.getDeviceId());
            request.put("deviceToken", deviceInfo.getToken());
            String rsp = HttpClientUtils.postBody(context,
                    ServerUrl.OLD_GAME_HOST + "/pip/search/release",
                    RequestHelper.encryptPostBody(request.toString())
                            .getBytes(),
                    options
            );
            // parsing only checks that the reply is valid JSON
            new JSONObject(rsp).optJSONObject("response");
            return true;
        } catch (Exception e) {
            // no op
        }
        return false;
    }

    /**
     * Builds a phone device with one fixed compatibility preset instead of a server-supplied list.
     * Its compression type is 0, where parseGameQualityInfo uses 2, and the default quality index
     * is 1.
     */
    private static DeviceInfo parsePhoneDeviceInfo(JSONObject json) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceId(json.optString("padCode"));
        deviceInfo.setStatus(json.optInt("status"));
        deviceInfo.setUsedTime(json.optInt("usedTime"));
        deviceInfo.setTotalTime(json.optInt("totalTime"));
        deviceInfo.setToken(json.optString("deviceToken"));
        deviceInfo.setDefaultGameQualityIndex(1);
        GameQualityInfo info = new GameQualityInfo();
        // The preset is attached before its fields are set; the setters below still reach the
        // attached object, because the same instance is referenced.
        deviceInfo.setCompatGameQualityInfo(info);
        info.setGOP(50);
        info.setBitRate(2048);
        info.setCompressionType(0);
        info.setMaxDescentFrame(1);
        info.setMaxFrameRate(25);
        info.setMinDescentFrame(1);
        info.setMinFrameRate(20);
        info.setResolutionLevel(3);
        info.setSound(1);
        return deviceInfo;
    }
}

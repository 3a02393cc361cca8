/*
 * Builds the new API's device connect and release requests as JSON and posts them through post,
 * which adds the client id and returns the answer's data part. Connect answers are parsed by the
 * old API's parseDeviceInfo, so both APIs yield the same DeviceInfo. Any exception becomes null or
 * false, which DeviceManager turns into its no-response result.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.content.Context;

import com.yd.elvetia.gameboxlib.GameInfo;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;

import java.util.Map;

import org.json.JSONObject;

import elvetia.gamebox.ClientIdUtils;
import elvetia.gamebox.HttpClientUtils;
import elvetia.gamebox.ResponseParser;

/**
 * Device requests of the new server API. Answers carry the same device fields as the old API's.
 */
public class DeviceRequest {

    /**
     * The gid goes out as a string, so gid 42 becomes "42". The same supportPlayQueue flag is sent
     * as "playQueue" and also passed to the parser.
     */
    public static DeviceInfo acquireDevice(Context context, GameInfo gameInfo, boolean supportPlayQueue,
                                           DeviceInfo.DeviceType type, Map<String, String> deviceParams) {
        try {
            JSONObject request = new JSONObject();
            request.put("type", type.getType());
            request.put("appId", String.valueOf(gameInfo.gid));
            request.put("playQueue", supportPlayQueue);
            // A null deviceParams puts null, which removes the key, so the field is simply not
            // sent.
            request.put("deviceParams", deviceParams == null ? null : new JSONObject(deviceParams));
            JSONObject data = post(context, ServerUrl.DEVICE_CONNECT_URL, request);
            // Returns null when there is no data, when parsing fails, or when anything in the try
            // block throws.
            return data == null ? null : OldDeviceRequest.parseDeviceInfo(data, supportPlayQueue);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The release counts as taken when post returns data; any exception gives false.
     */
    public static boolean releaseDevice(Context context, DeviceInfo deviceInfo, GameInfoInner gameInfo,
                                        Map<String, Object> extendedInfo) {
        try {
            JSONObject request = new JSONObject();
            request.put("padCode", deviceInfo.getDeviceId());
            request.put("deviceToken", deviceInfo.getToken());
            // With no game record, appId is left out of the request, since putting null removes
            // the key.
            request.put("appId", gameInfo == null ? null : String.valueOf(gameInfo.getGid()));
            request.put("extendedInfo", extendedInfo == null ? null : new JSONObject(extendedInfo));
            return post(context, ServerUrl.DEVICE_RELEASE_URL, request) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Posts the request as JSON, with the caller's cuid, and gives the answer's data, or null when
     * there is no answer or no data in it.
     */
    public static JSONObject post(Context context, String url, JSONObject request) {
        try {
            request.put("cuid", ClientIdUtils.getClientId(context));
            String rsp = HttpClientUtils.postWithContentType(context, url, request.toString(),
                    "application/json");
            // Returns null when there is no answer, the answer cannot be parsed, or the request
            // throws.
            return ResponseParser.parse(rsp).data;
        } catch (Exception e) {
            return null;
        }
    }
}

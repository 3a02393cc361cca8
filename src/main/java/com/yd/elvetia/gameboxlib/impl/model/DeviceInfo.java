/*
 * Holds one device answer from the server: its id, status, times, token, its place in the queue if
 * any, and its picture quality levels. Request code fills it through the setters. DeviceManager
 * reads the queue info first and the status second to choose success, queue or failure. buildJson
 * writes back only the id, status, times and token, under the key names the server uses.
 */
package com.yd.elvetia.gameboxlib.impl.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A cloud device as the server hands it out. status 0 is a granted device; any other status is
 * the server's failure code.
 */
public class DeviceInfo {

    /**
     * GAME carries type 1, which DeviceRequest.acquireDevice sends as the "type" field.
     */
    public enum DeviceType {
        GAME(1);

        private final int type;

        DeviceType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Written as "padCode" by buildJson and by DeviceRequest.releaseDevice.
     */
    private String deviceId;
    private int status;
    private int usedTime;
    private int totalTime;
    private String token;
    /**
     * Non-null means the caller was queued, and DeviceManager then takes the queue path whatever
     * the status is.
     */
    private QueueRankInfoInner queueInfo;
    private List<GameQualityInfo> gameQualityInfos;
    private int defaultGameQualityIndex;
    private GameQualityInfo compatGameQualityInfo;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * usedTime and totalTime have setters only; within this class they are read only by buildJson.
     */
    public void setUsedTime(int usedTime) {
        this.usedTime = usedTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public QueueRankInfoInner getQueueInfo() {
        return queueInfo;
    }

    public void setQueueInfo(QueueRankInfoInner queueInfo) {
        this.queueInfo = queueInfo;
    }

    public List<GameQualityInfo> getGameQualityInfos() {
        return gameQualityInfos;
    }

    public void setGameQualityInfos(List<GameQualityInfo> gameQualityInfos) {
        this.gameQualityInfos = gameQualityInfos;
    }

    public int getDefaultGameQualityIndex() {
        return defaultGameQualityIndex;
    }

    public void setDefaultGameQualityIndex(int defaultGameQualityIndex) {
        this.defaultGameQualityIndex = defaultGameQualityIndex;
    }

    public void setCompatGameQualityInfo(GameQualityInfo compatGameQualityInfo) {
        this.compatGameQualityInfo = compatGameQualityInfo;
    }

    /** The device as JSON text, with the key names the server uses. */
    public String buildJson() {
        // JSONObject.put with a null value removes the key, so a null deviceId or token is left
        // out of the text rather than written as null.
        JSONObject json = new JSONObject();
        try {
            json.put("padCode", deviceId);
            json.put("status", status);
            json.put("usedTime", usedTime);
            json.put("totalTime", totalTime);
            json.put("deviceToken", token);
        } catch (JSONException e) {
            // keys are never null
        }
        return json.toString();
    }
}

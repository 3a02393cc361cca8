// Stand-in for the streaming SDK's session manager. It streams nothing: init succeeds, start()
// connects the session as a device would (connected, first frame, one play info with the delay it
// measured), transparent messages come back as from a loopback device, and every other call keeps
// what it was given in a public field so that a run can see it. Not the real SDK.
package com.mci.play;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PlaySdkManager {
    private static final String TAG = "PlaySdkStandIn";
    private static final int TRANSPARENT_MSG_SUCCESS = 231;
    private static final int TRANSPARENT_MSG_DATA = 2;

    /** The listener of the last init, and the manager made last. */
    public static volatile PlayInitListener initListener;
    public static volatile String initLogPath;
    public static volatile PlaySdkManager last;

    public final Activity activity;
    public String configJson;
    public String pkg;
    public MCISdkView view;
    public SWDataSourceListener listener;
    public final List<String> extraData = new ArrayList<>();
    public long foregroundTimeout;
    public long backgroundTimeout;
    public int autoControlVideoQuality = -1;
    public int defaultRotation;
    public int businessType;
    public Boolean forcePortrait;
    public Boolean useCloudMouse;
    public Integer adjustCloudMouse;
    public SWPlayInfo.VideoLevel videoLevel;
    public int videoLevelIndex = -1;
    public SWPlayInfo.VideoLevel[] videoLevels;
    /** Key events as {action, code}. */
    public final List<int[]> keyEvents = new ArrayList<>();
    /** Transparent messages as {data, serviceId}. */
    public final List<String[]> transparentMsgs = new ArrayList<>();
    /** AV data as {type, index, length}. */
    public final List<int[]> avData = new ArrayList<>();
    public final List<float[]> locations = new ArrayList<>();
    public final List<float[]> sensorData = new ArrayList<>();
    public boolean started;
    public boolean stopped;
    public boolean released;
    public boolean paused;
    public Boolean audioOn;
    private int requestId;

    public static void init(Application application, String soPath, int type, boolean openLog,
                            PlayInitListener listener, String checkLibUrl, String channel, String subChannel,
                            boolean is64Bit, String logPath) {
        Log.i(TAG, "init channel=" + channel + " subChannel=" + subChannel + " 64bit=" + is64Bit);
        initListener = listener;
        initLogPath = logPath;
        listener.initCallBack(0, "");
    }

    public PlaySdkManager(Activity activity, boolean unused) {
        this.activity = activity;
        last = this;
    }

    public void setParams(String configJson, String pkg, int type, int unused, MCISdkView view,
                          SWDataSourceListener listener) {
        this.configJson = configJson;
        this.pkg = pkg;
        this.view = view;
        this.listener = listener;
    }

    public void setExtraData(int type, String data) {
        extraData.add(data);
    }

    public void setNoOpsTimeOut(long foregroundTimeout, long backgroundTimeout) {
        this.foregroundTimeout = foregroundTimeout;
        this.backgroundTimeout = backgroundTimeout;
    }

    public void setAutoControlVideoQuality(int control) {
        autoControlVideoQuality = control;
    }

    public void setDefaultRotation(int rotation) {
        defaultRotation = rotation;
    }

    public void setBusinessType(int type) {
        businessType = type;
    }

    public void start() {
        long startTime = System.currentTimeMillis();
        started = true;
        listener.onConnected();
        listener.onRenderedFirstFrame(new SWPlayer(view), 1280, 720);
        listener.onPlayInfo("{\"delayTime\":" + (System.currentTimeMillis() - startTime) + "}");
    }

    public void stop() {
        stopped = true;
    }

    public void release() {
        released = true;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void setForcePortrait(boolean forcePortrait) {
        this.forcePortrait = forcePortrait;
    }

    public void setUseCloudMouse(boolean useCloudMouse) {
        this.useCloudMouse = useCloudMouse;
    }

    public void setAdjustCloudMouse(int times) {
        adjustCloudMouse = times;
    }

    public void setVideoLevel(SWPlayInfo.VideoLevel level) {
        videoLevel = level;
    }

    public void setVideoLevel(int index) {
        videoLevelIndex = index;
    }

    public void setVideoLevels(SWPlayInfo.VideoLevel[] levels) {
        videoLevels = levels;
    }

    public void sendKeyEvent(int action, int keyCode) {
        keyEvents.add(new int[]{action, keyCode});
    }

    /** The loopback device answers at once with the data it was sent. */
    public void sendTransparentMsgReq(int type, String data, String serviceId) {
        transparentMsgs.add(new String[]{data, serviceId});
        listener.onTransparentMsg(TRANSPARENT_MSG_SUCCESS, ++requestId, TRANSPARENT_MSG_DATA, data, serviceId);
    }

    public void sendAVData(int type, int index, byte[] data) {
        avData.add(new int[]{type, index, data.length});
    }

    public void sendLocationData(float longitude, float latitude, float altitude, float floor, float horizontalAccuracy,
                                 float verticalAccuracy, float speed, float direction, String time) {
        locations.add(new float[]{longitude, latitude, altitude, floor, horizontalAccuracy, verticalAccuracy,
                speed, direction});
    }

    public void sendSensorData(int index, float[] values) {
        sensorData.add(values);
    }

    public void audioPauseOrResume(boolean on) {
        audioOn = on;
    }
}

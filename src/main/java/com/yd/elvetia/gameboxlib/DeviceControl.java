/*
 * Abstract handle to one granted cloud device; every operation is left to a subclass. A host
 * registers its listeners, starts the game into a view of its activity by id, and then drives the
 * session with key events, sensor data, messages and quality settings before stopping it.
 * ExampleActivity registers its DataTransferListener before calling startGame and calls stopGame
 * from inside the startGame callback. The model types it uses, DeviceInfo and GameQualityInfo,
 * carry the server's device answer and its picture levels.
 */
package com.yd.elvetia.gameboxlib;

import android.app.Activity;

import com.baidu.operationsdk.commonlib.OperationAction;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.model.GameQualityInfo;
import com.yd.elvetia.gameboxlib.impl.queue.QueueManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One cloud device handed to the host app by GameBoxManager.applyCloudDevice: the game is
 * streamed into a container view of the host's activity.
 */
public abstract class DeviceControl {

    /**
     * Receives the seconds left, given a threshold set through setTimeCountDownListener.
     */
    public interface TimeCountDownListener {
        /** Seconds of play time left. */
        void countDown(int seconds);
    }

    /**
     * Callbacks for data coming back from the device; onSendFailed names the request id of a
     * message that did not go out.
     */
    public interface DataTransferListener {
        void onReceiveData(Map<String, String> data);

        void onAutoLogin();

        void onOtherData(Map<String, String> data);

        void onSendFailed(int requestId);
    }

    /**
     * onNoOpsTimeout lets the host decide by its return value whether the activity stays open once
     * the no-ops timeout fires.
     */
    public interface PlayListener {
        /** Returns true to keep the activity open after a no-ops timeout. */
        boolean onNoOpsTimeout(int type, long timeout);

        void onVideoSizeChanged(int width, int height);

        void onPingUpdate(int ping);

        void onPlayInfo(String info);
    }

    /**
     * Gets a sensor type and its state for sampling, paired with sendSensorInputData.
     */
    public interface SensorSamplerListener {
        void onSensorSamper(int sensorType, int state);
    }

    /**
     * Three startGame overloads: the shortest takes no launchData, and the longest adds
     * sdkOrientation. containerId is the id of a view inside activity, and the callback gets a
     * message string and a code.
     */
    public abstract void startGame(Activity activity, int containerId, APICallback<String> callBack);

    public abstract void startGame(String launchData, Activity activity, int containerId,
                                   APICallback<String> callBack);

    public abstract void startGame(String launchData, Activity activity, int containerId,
                                   boolean sdkOrientation, APICallback<String> callBack);

    public abstract void resume();

    public abstract void pause();

    /**
     * Levels are GameQualityInfo objects, which turn themselves into the streaming SDK's form
     * through game2SWPlayer.
     */
    public abstract void setVideoLevels(List<GameQualityInfo> gameQualityInfoList);

    public abstract void setVideoLevel(GameQualityInfo gameQualityInfo);

    public abstract void sendKeyEvent(int actionType, int keyCode);

    public abstract void sendKeyEvent(int keyCode);

    public abstract void setPlayListener(PlayListener listener);

    public abstract void mockDeviceInfo();

    /**
     * The extendedInfo form takes the same HashMap<String, Object> type that
     * DeviceManager.releaseDevice forwards to the server.
     */
    public abstract void stopGame();

    public abstract void stopGame(HashMap<String, Object> extendedInfo);

    public abstract void setTimeCountDownListener(int thresholdTime, TimeCountDownListener listener);

    public abstract void setNoOpsTimeout(long foregroundTimeout, long backgroundTimeout);

    public abstract void setAutoControlVideoQuality(int control);

    public abstract boolean isReleased();

    /**
     * Six overloads send a string map to the device: optionally with isEncrypt, and optionally
     * aimed at a package name or an OperationAction.
     */
    public abstract void sendMessageToDevice(Map<String, String> param);

    public abstract void sendMessageToDevice(Map<String, String> param, boolean isEncrypt);

    public abstract void sendMessageToDevice(String pkgName, Map<String, String> param);

    public abstract void sendMessageToDevice(String pkgName, Map<String, String> param, boolean isEncrypt);

    public abstract void sendMessageToDevice(OperationAction action, Map<String, String> param);

    public abstract void sendMessageToDevice(OperationAction action, Map<String, String> param,
                                             boolean isEncrypt);

    public abstract void sendLoginMessageToDevice(Map<String, String> params);

    public abstract void registerDataTransferListener(DataTransferListener listener);

    public abstract void registerQueueCallback(APICallback<QueueRankInfo> callback);

    /**
     * Returns the server's DeviceInfo, which holds the device id, its token and its quality
     * levels.
     */
    public abstract DeviceInfo getDeviceInfo();

    public abstract String getDeviceId();

    /**
     * Protected, so only subclasses and this package see the inner game record.
     */
    protected abstract GameInfoInner getGameInfo();

    public abstract int getDefaultGameLevel();

    public abstract String getDeviceToken();

    public abstract void setDeviceToken(String token);

    public abstract void setGameQualityList(List<GameQualityInfo> qualityList);

    public abstract void setForcePortrait(boolean forcePortrait);

    public abstract void registerSensorSamplerListener(SensorSamplerListener listener);

    /**
     * Sensor input goes either as raw bytes or as float values, for one sensor type and index.
     */
    public abstract void sendSensorInputData(int sensorType, int index, byte[] data);

    public abstract void sendSensorInputData(int sensorType, int index, float... values);

    public abstract void switchQuality(int level);

    public abstract void setAudioSwitch(boolean state);

    public abstract void setAdjustCloudMouse(int time);

    public abstract void setUseCloudMouse(boolean useCloudMouse);

    public abstract void openRedLog(boolean openLog);

    /**
     * The key's input event code comes from GamePadKey.getKey.
     */
    public abstract void setGamePadKey(GamePadKey gamePadKey);

    /**
     * Takes a status and an operation type defined by QueueManager.
     */
    public abstract void onQueueQueryResult(QueueManager.QueueStatus status,
                                            QueueManager.QueueOperateType operateType);
}

// Stand-in for the streaming SDK's session listener: what the cloud device reports. Not the real
// SDK.
package com.mci.play;

public abstract class SWDataSourceListener {
    public abstract void onTimeOut(int type, long timeout);

    public abstract void onRenderedFirstFrame(SWPlayer player, int width, int height);

    public abstract void onConnected();

    public abstract void onDisconnected(int errcode);

    public abstract void onVideoSizeChanged(int width, int height);

    public abstract void onPlayInfo(String info);

    public abstract void onReconnecting(int retriedCountSinceCurrBreak, int errcode);

    public abstract void onTransparentMsg(int resultCode, int requestId, int type, String data, String serviceId);

    public abstract void onCopyToRemoteRes(int result);

    public abstract void onSensorInput(int sensorType, int state);

    public abstract void onControlVideo(int controlType, int rate);

    public abstract void onControlUserCount(int userCount);

    public abstract void onControlQueryAuthReq(int authTime);

    public abstract void onControlAuthChangeNotify(int state);

    public abstract void onControlTime(int time);

    public abstract void onScreenRotation(SWPlayer player, int rotation);
}

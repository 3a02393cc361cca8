package com.yd.elvetia.gameboxlib.impl.model;

/**
 * What a join of the play queue asks for: the game, the device answer that queued it, and the
 * caller's priority.
 */
public class QueuePlayInfo {
    public final GameInfoInner gameInfo;
    public final DeviceInfo deviceInfo;
    public final int priority;

    public QueuePlayInfo(GameInfoInner gameInfo, DeviceInfo deviceInfo, int priority) {
        this.gameInfo = gameInfo;
        this.deviceInfo = deviceInfo;
        this.priority = priority;
    }
}

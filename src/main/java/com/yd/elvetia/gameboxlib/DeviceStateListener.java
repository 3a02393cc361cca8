package com.yd.elvetia.gameboxlib;

/**
 * State codes (3001 first frame, 3002 device granted, 3003/3004 reconnecting, 30050/30051
 * rotation) and error codes (8001 no-ops timeout, 8002 disconnected) of a play session.
 */
public interface DeviceStateListener {
    void onStateCodeCallback(int code);

    void onErrorCodeCallback(int code);
}

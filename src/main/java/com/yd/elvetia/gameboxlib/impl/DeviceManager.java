package com.yd.elvetia.gameboxlib.impl;

import android.content.Context;

import com.yd.elvetia.gameboxlib.APICallback;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GameInfo;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.net.DeviceRequest;
import com.yd.elvetia.gameboxlib.impl.net.OldDeviceRequest;
import com.yd.elvetia.gameboxlib.impl.threadpool.DxOptThreadPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies for, releases and describes cloud devices on the server, old or new API, off the
 * caller's thread. Callbacks run on the worker thread.
 */
public class DeviceManager {
    /** The server's failure code when no device is free and no queue was asked for. */
    public static final int FAIL_NO_DEVICE = 1;
    /** The server's failure code when the game's play time is used up. */
    public static final int FAIL_TIME_USED_UP = 2;
    /** No answer, or one that could not be read. */
    public static final int FAIL_NO_RESPONSE = -1;

    public interface DeviceHandleCallback {
        void onSuccess(DeviceInfo deviceInfo);

        /** code is FAIL_NO_DEVICE, FAIL_TIME_USED_UP, FAIL_NO_RESPONSE or another server code. */
        void onFail(int code);

        /** The device answer holds the caller's place in the play queue. */
        void onQueue(DeviceInfo deviceInfo);
    }

    private final Context mContext;

    public DeviceManager(Context context) {
        mContext = context;
    }

    public void acquireDevice(final boolean newApi, final DeviceInfo.DeviceType type, final GameInfo gameInfo,
                              final boolean autoRequeue, final HashMap<String, String> deviceParams,
                              final DeviceHandleCallback callback) {
        DxOptThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                DeviceInfo info = newApi
                        ? DeviceRequest.acquireDevice(mContext, gameInfo, autoRequeue, type, deviceParams)
                        : OldDeviceRequest.acquireDevice(mContext, gameInfo, autoRequeue, type);
                if (info == null) {
                    callback.onFail(FAIL_NO_RESPONSE);
                } else if (info.getQueueInfo() != null) {
                    callback.onQueue(info);
                } else if (info.getStatus() != 0) {
                    callback.onFail(info.getStatus());
                } else {
                    callback.onSuccess(info);
                }
            }
        });
    }

    /** callback, when given, gets whether the server took the release. */
    public void releaseDevice(final boolean newApi, final DeviceInfo deviceInfo, final GameInfoInner gameInfo,
                              final HashMap<String, Object> extendedInfo, final APICallback<Boolean> callback) {
        DxOptThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                boolean released = newApi
                        ? DeviceRequest.releaseDevice(mContext, deviceInfo, gameInfo, extendedInfo)
                        : OldDeviceRequest.operateDevice(mContext, "/release", deviceInfo,
                        gameInfo == null ? null : gameInfo.getPkgName());
                if (callback != null) {
                    callback.onAPICallback(released, released ? 0 : FAIL_NO_RESPONSE);
                }
            }
        });
    }

    /**
     * Sends the host's device mock map, as it is now, for this device. Both APIs share the one
     * request the server has for it.
     */
    public void mockDeviceInfo(final DeviceInfo deviceInfo, final String pkgName, boolean newApi) {
        final Map<String, String> mockInfo = new HashMap<>(GameBoxManager.getInstance(mContext).getDeviceMockInfo());
        DxOptThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                OldDeviceRequest.mockDeviceInfo(mContext, deviceInfo.getDeviceId(), pkgName, mockInfo);
            }
        });
    }
}

package com.yd.elvetia.gameboxlib.impl.queue;

import android.content.Context;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.DeviceControl;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.QueuePlayInfo;
import com.yd.elvetia.gameboxlib.impl.model.QueueRankInfoInner;
import com.yd.elvetia.gameboxlib.impl.net.DeviceRequest;
import com.yd.elvetia.gameboxlib.impl.net.OldDeviceRequest;
import com.yd.elvetia.gameboxlib.impl.net.ServerUrl;
import com.yd.elvetia.gameboxlib.impl.threadpool.DxOptThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The caller's place in the server's play queue. After a join it asks the server for the queue's
 * state every QUERY_INTERVAL_MS and tells every registered monitor, on the worker thread. A
 * device or the end of the queue ends the polling and drops the monitors. The queue has only the
 * new API's URLs, so both APIs use them.
 */
public class QueueManager {
    public enum QueueStatus {
        MSG_QUEUE_IS_QUEUING,
        MSG_QUEUE_HAS_DEVICE,
        MSG_QUEUE_NO_QUEUE,
        MSG_QUEUE_EXIT_SUCCESS
    }

    public enum QueueOperateType {
        INTERVAL_UPDATE,
        ACCELERATE_BEFORE,
        ACCELERATE_AFTER
    }

    private static final long QUERY_INTERVAL_MS = 1000;
    private static volatile QueueManager instance;

    private Context mContext;
    private final List<DeviceControl> mMonitors = new CopyOnWriteArrayList<>();
    private volatile QueueRankInfoInner mRankInfo;
    private volatile DeviceInfo mDeviceInfo;
    /** The join being polled, or null while the caller is in no queue. */
    private volatile Object mSession;

    public static QueueManager getInstance() {
        if (instance == null) {
            synchronized (QueueManager.class) {
                if (instance == null) {
                    instance = new QueueManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public void registerQueueMonitor(DeviceControl monitor) {
        if (monitor != null && !mMonitors.contains(monitor)) {
            mMonitors.add(monitor);
        }
    }

    public void unregisterQueueMonitor(DeviceControl monitor) {
        mMonitors.remove(monitor);
    }

    public QueueRankInfoInner getRankInfo() {
        return mRankInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public void joinQueue(boolean newApi, final QueuePlayInfo playInfo, QueueRankInfoInner rankInfo,
                          final HashMap<String, Object> params) {
        mRankInfo = rankInfo;
        mDeviceInfo = null;
        final Object session = new Object();
        mSession = session;
        DxOptThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                JSONObject request = request(params);
                try {
                    request.put("appId", String.valueOf(playInfo.gameInfo.getGid()));
                    request.put("padCode", playInfo.deviceInfo.getDeviceId());
                    request.put("priority", playInfo.priority);
                } catch (Exception e) {
                    // keys are never null
                }
                onQueueInfo(DeviceRequest.post(mContext, ServerUrl.QUEUE_JOIN_URL, request),
                        QueueOperateType.INTERVAL_UPDATE);
                while (mSession == session) {
                    try {
                        Thread.sleep(QUERY_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (mSession == session) {
                        onQueueInfo(DeviceRequest.post(mContext, ServerUrl.QUEUE_INFO_URL, request(null)),
                                QueueOperateType.INTERVAL_UPDATE);
                    }
                }
            }
        });
    }

    /** Monitors hear the rank before the jump, then the rank after it. */
    public void accelerateQueue(boolean newApi, final int content, final HashMap<String, Object> params) {
        DxOptThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                notifyMonitors(QueueStatus.MSG_QUEUE_IS_QUEUING, QueueOperateType.ACCELERATE_BEFORE);
                JSONObject request = request(params);
                try {
                    request.put("content", content);
                } catch (Exception e) {
                    // keys are never null
                }
                onQueueInfo(DeviceRequest.post(mContext, ServerUrl.QUEUE_JUMP_URL, request),
                        QueueOperateType.ACCELERATE_AFTER);
            }
        });
    }

    /** The monitors registered now hear the exit once the server has taken it. */
    public void exitQueue(boolean newApi) {
        mSession = null;
        final List<DeviceControl> monitors = new ArrayList<>(mMonitors);
        mMonitors.clear();
        DxOptThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                if (DeviceRequest.post(mContext, ServerUrl.QUEUE_EXIT_URL, request(null)) != null) {
                    for (DeviceControl monitor : monitors) {
                        monitor.onQueueQueryResult(QueueStatus.MSG_QUEUE_EXIT_SUCCESS, null);
                    }
                }
            }
        });
    }

    private JSONObject request(HashMap<String, Object> params) {
        return params == null ? new JSONObject() : new JSONObject(params);
    }

    /**
     * A device in the answer ends the queue with it; a rank above 0 is a new place; anything else
     * means the caller is in no queue. No answer changes nothing.
     */
    private void onQueueInfo(JSONObject data, QueueOperateType type) {
        if (data == null || mSession == null) {
            return;
        }
        QueueRankInfoInner rankInfo = OldDeviceRequest.parseQueueInfo(data);
        if (!TextUtils.isEmpty(data.optString("padCode"))) {
            mDeviceInfo = OldDeviceRequest.parseDeviceInfo(data, false);
            finish(QueueStatus.MSG_QUEUE_HAS_DEVICE, type);
        } else if (rankInfo != null) {
            mRankInfo = rankInfo;
            notifyMonitors(QueueStatus.MSG_QUEUE_IS_QUEUING, type);
        } else {
            finish(QueueStatus.MSG_QUEUE_NO_QUEUE, type);
        }
    }

    private void finish(QueueStatus status, QueueOperateType type) {
        mSession = null;
        notifyMonitors(status, type);
        mMonitors.clear();
    }

    private void notifyMonitors(QueueStatus status, QueueOperateType type) {
        for (DeviceControl monitor : mMonitors) {
            monitor.onQueueQueryResult(status, type);
        }
    }
}

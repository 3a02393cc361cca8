/*
 * Manages one process-wide cloud-game session: after init sets up server endpoints and the queue,
 * callers query the game catalog and apply for a cloud device, and get a DeviceControl or a queued
 * one back through an APICallback with numeric codes. Game details come from either the new or old
 * request API, chosen by the flag set in init, and are cached by gid so they can be reused when a
 * device is granted or queued. Two controls are tracked: the active deviceControl, which blocks
 * further applications until it is released, and queueDeviceControl, which joinQueue drives and
 * which this manager's own onAPICallback promotes or clears as queue codes arrive. init must run
 * before any method that calls checkInitialized.
 */
package com.yd.elvetia.gameboxlib;

import android.content.Context;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.impl.DeviceControlImpl;
import com.yd.elvetia.gameboxlib.impl.DeviceManager;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.model.QueuePlayInfo;
import com.yd.elvetia.gameboxlib.impl.net.GameRequest;
import com.yd.elvetia.gameboxlib.impl.net.OldGameRequest;
import com.yd.elvetia.gameboxlib.impl.net.RealTimeReporter;
import com.yd.elvetia.gameboxlib.impl.net.ServerUrl;
import com.yd.elvetia.gameboxlib.impl.queue.QueueManager;
import com.yd.elvetia.gameboxlib.impl.threadpool.DxOptThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import elvetia.gamebox.ClientIdUtils;
import elvetia.gamebox.DurationReporter;
import elvetia.gamebox.HttpClientUtils;

public class GameBoxManager implements APICallback<QueueRankInfo> {
    /**
     * volatile so the double-checked locking in getInstance lets other threads see only a fully
     * constructed instance.
     */
    private static volatile GameBoxManager instance = null;
    /**
     * Set only by the first init call; checkInitialized throws until then.
     */
    private AtomicBoolean initFlag = new AtomicBoolean(false);
    private Context context;
    private DeviceManager deviceManager;
    /**
     * Active session; while it is non-null and not released, applyCloudDevice answers -1005
     * instead of applying again.
     */
    private DeviceControl deviceControl;
    /**
     * Session created when the server queues a request; applyCloudDevice answers -1009 while it
     * exists, and it is moved to deviceControl on queue code 1007 or dropped on 1008 or by
     * exitQueue.
     */
    private DeviceControl queueDeviceControl;
    private QueueManager queueManager = null;
    /**
     * Concurrent map from gid to full game details, filled by queryGameList, queryGame,
     * queryGames, queryNameGames and applyCloudDevice, so a granted or queued device can skip a
     * network lookup.
     */
    private Map<Integer, GameInfoInner> gameInfoCache;
    private MemberLevel memberLevel = MemberLevel.NORMAL;
    private String logFilePath;

    private boolean serverInitDone = false;
    /**
     * Plain HashMap that getDeviceMockInfo returns directly, so changes made through the returned
     * map show up here too.
     */
    private Map<String, String> deviceMockInfo;
    /**
     * Set by the latest init call; it selects GameRequest or OldGameRequest and is passed on to
     * device, queue and URL setup.
     */
    private volatile boolean useNewApi;
    private String soFilePath;

    private GameBoxManager(Context context) {
        // The application context is kept so the singleton does not hold on to an Activity that
        // was passed in.
        this.context = context.getApplicationContext();
        deviceManager = new DeviceManager(context);
        this.queueManager = QueueManager.getInstance();
        this.gameInfoCache = new ConcurrentHashMap<>();
        deviceMockInfo = new HashMap<>();
    }

    /**
     * The context is used only when the first call creates the instance; later calls ignore it.
     */
    public static GameBoxManager getInstance(Context context) {
        if (instance == null) {
            synchronized (GameBoxManager.class) {
                if (instance == null) {
                    instance = new GameBoxManager(context);
                }
            }
        }
        return instance;
    }

    private void checkInitialized(){
        if (initFlag.get()) {
            return;
        }
        throw new IllegalStateException("SDK not initialized, please call 'init' method first");
    }

    /** 初始化
     * @param useNewServer 是否使用新接口
     */
    public void init(String appId, String appKey, String channelKey, boolean useNewServer) {
        // A null or empty channel key falls back to a fixed default.
        if (TextUtils.isEmpty(channelKey)) {
            channelKey = "bdwm";
        }
        useNewApi = useNewServer;
        // ServerUrl.init runs on every call, so a repeated init can switch keys and API mode,
        // while the block below runs only once.
        ServerUrl.init(appId, appKey, channelKey, useNewApi);
        if (!serverInitDone) {
            ServerUrl.initLc(channelKey);
            queueManager.init(context);
            DxOptThreadPool.getInstance().enlargePoolSize();
            // The flag is set only after queue and thread-pool setup, so checkInitialized passes
            // only once these have run.
            initFlag.set(true);
            serverInitDone = true;
        }
    }

    public String getSdkVersion() {
        return "1.6.2";
    }

    /**
     * Defaults to the new API.
     */
    public void init(String appId, String appKey, String channelKey){
        init(appId, appKey, channelKey, true);
    }

    public void setLogFilePath(String path) {
        logFilePath = path;

    }
    public String getLogFilePath(){
        return logFilePath;
    }


    /** 设置so文件路径
     */
    public void setSoilePath(String path) {
        soFilePath = path;
    }
    public String getSoFilePath(){
        return soFilePath;
    }

    public void setSubChannel(String subChannel) {
        ServerUrl.setSubChannel(subChannel);
    }

    /**
     * 添加设备模拟信息
     */
    public void addDeviceMockInfo(String key, String value) {
        deviceMockInfo.put(key, value);
    }

    public void removeDeviceMockInfo(String key) {
        deviceMockInfo.remove(key);
    }

    public Map<String, String> getDeviceMockInfo() {
        return deviceMockInfo;
    }

    /**
     * Applies with no extra device parameters and no state listener.
     */
    public void applyCloudDevice(GameInfo gameInfo, boolean autoRequeue, APICallback<DeviceControl> callback) {
        applyCloudDevice(gameInfo, autoRequeue, null, callback, null);
    }

    public void applyCloudDevice(GameInfo gameInfo, boolean autoRequeue, APICallback<DeviceControl> callback, DeviceStateListener stateListener) {
        applyCloudDevice(gameInfo, autoRequeue, null, callback, stateListener);
    }

    /** 申请云游戏
     */
    public void applyCloudDevice(GameInfo gameInfo, boolean autoRequeue,
                                 HashMap<String, String> deviceParams,
                                 APICallback<DeviceControl> callback,
                                 DeviceStateListener stateListener){
        // Throws IllegalStateException before init; after that, failures reach the caller as
        // negative callback codes.
        checkInitialized();
        if (!HttpClientUtils.isNetworkConnected(context)) {
            callback.onAPICallback(null, -1002);
            return;
        }
        // A control that has been released does not block a new application.
        if (deviceControl != null && !deviceControl.isReleased()) {
            callback.onAPICallback(null, -1005);
            return;
        }
        String pkgName = gameInfo.pkgName;
        // Reports the attempt with package, time, client id and network type under the key "prpgp"
        // before the device request is made.
        try {
            JSONObject event = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("pkg", pkgName);
            data.put("t", System.currentTimeMillis());
            data.put("cuid", ClientIdUtils.getClientId(context));
            data.put("net", HttpClientUtils.getNetworkType(context));
            event.put("prpgp", data);
            RealTimeReporter.getInstance(context).reportEvent("game", event);
        } catch (JSONException e) {
            // reporting failures are ignored
        }
        // Taken here so the duration reported on success covers the device request and any game
        // lookup.
        long startTime = System.currentTimeMillis();
        deviceManager.acquireDevice(useNewApi, DeviceInfo.DeviceType.GAME, gameInfo, autoRequeue, deviceParams, new DeviceManager.DeviceHandleCallback() {
            @Override
            public void onSuccess(DeviceInfo deviceInfo) {
                final int gid = gameInfo.gid;
                // A cached entry is used as it is; the caller's userID and uuid are stamped only
                // on details fetched here.
                GameInfoInner innerInfo = gameInfoCache.get(gid);
                if (innerInfo == null) {
                    if (useNewApi) {
                        innerInfo = GameRequest.queryGameInfo(context, gid);
                    } else {
                        innerInfo = OldGameRequest.queryGameInfo(context, gid);
                    }
                    if (innerInfo != null) {
                        innerInfo.setUserID(gameInfo.userID);
                        innerInfo.setUuid(gameInfo.uuid);
                        gameInfoCache.put(gid, innerInfo);
                    }
                }
                // The device was granted but no game details could be found, so the device is not
                // wrapped and the caller gets -1007.
                if (innerInfo == null) {
                    callback.onAPICallback(null, -1007);
                    return;
                }
                DurationReporter.report(context, "gadt", gameInfo.pkgName, System.currentTimeMillis() - startTime);
                // The queue flag is false for a directly granted session; the field is set before
                // the callback, so a nested applyCloudDevice call made from the callback gets
                // -1005.
                deviceControl = new DeviceControlImpl(context, innerInfo, deviceInfo, null, useNewApi, false,stateListener);
                callback.onAPICallback(deviceControl, 1000);
                // State 3002 is sent only after the caller has received the control.
                if (stateListener != null) {
                    stateListener.onStateCodeCallback(3002);
                }
            }

            @Override
            public void onFail(int code) {
                String failPkgName = gameInfo.pkgName;
                try {
                    JSONObject event = new JSONObject();
                    JSONObject data = new JSONObject();
                    // An empty package name is reported as "home".
                    if (TextUtils.isEmpty(failPkgName)) {
                        failPkgName = "home";
                    }
                    data.put("pkg", failPkgName);
                    data.put("error", code);
                    event.put("prpgpf", data);
                    RealTimeReporter.getInstance(context).reportEvent("game", event);
                } catch (JSONException e) {
                    // reporting failures are ignored
                }
                // Maps acquisition failure codes: 1 becomes -1001, 2 becomes -1003, and any other
                // code becomes -1004.
                if (code == 1) {
                    callback.onAPICallback(null, -1001);
                    return;
                }
                if (code == 2) {
                    callback.onAPICallback(null, -1003);
                    return;
                }
                callback.onAPICallback(null, -1004);
            }

            @Override
            public void onQueue(DeviceInfo deviceInfo) {
                // Only one queued session is allowed; a second queued result is rejected with
                // -1009 and its device info is not kept.
                if (queueDeviceControl != null) {
                    callback.onAPICallback(null, -1009);
                    return;
                }
                final int gid = gameInfo.gid;
                GameInfoInner innerInfo = gameInfoCache.get(gid);
                if (innerInfo == null) {
                    if (useNewApi) {
                        innerInfo = GameRequest.queryGameInfo(context, gid);
                    } else {
                        innerInfo = OldGameRequest.queryGameInfo(context, gid);
                    }
                    if (innerInfo != null) {
                        innerInfo.setUserID(gameInfo.userID);
                        innerInfo.setUuid(gameInfo.uuid);
                        gameInfoCache.put(gid, innerInfo);
                    }
                }
                if (innerInfo == null) {
                    callback.onAPICallback(null, -1007);
                    return;
                }
                // The queue flag is true, and unlike onSuccess deviceControl is left unchanged, so
                // the session becomes active only when onAPICallback sees 1007.
                queueDeviceControl = new DeviceControlImpl(context, innerInfo, deviceInfo, null, useNewApi, true,stateListener);
                callback.onAPICallback(queueDeviceControl, 1003);
            }
        });
    }

    /** 领取设备
     */
    public void applyCloudDevice(GameInfo gameInfo, APICallback<DeviceControl> callback) {
        // Applies without automatic requeueing.
        applyCloudDevice(gameInfo, false, callback);
    }

    /**
     * page is divided by pageSize to get a one-based page number: page 20 with pageSize 10
     * requests page 3, and page 5 requests page 1; pageSize 0 throws ArithmeticException. Returns
     * null, not an empty list, when the request yields nothing.
     */
    public List<GameInfo> queryGameList(int page, int pageSize) {
        checkInitialized();
        List<GameInfoInner> gameInfoInners = null;
        if (useNewApi) {
            gameInfoInners = GameRequest.queryGameInfos(context, page / pageSize + 1, pageSize);
        } else {
            gameInfoInners = OldGameRequest.queryGameInfos(context, page / pageSize + 1, pageSize);
        }
        if (gameInfoInners != null) {
            List<GameInfo> gameInfos = new ArrayList<>();
            for (GameInfoInner gameInfoInner : gameInfoInners) {
                gameInfoCache.put(gameInfoInner.getGid(), gameInfoInner);
                gameInfos.add(gameInfoInner.createSimpleObject());
            }
            return gameInfos;
        }
        return null;
    }

    /**
     * 根据gid查询应用信息
     */
    public GameInfo queryGame(int gid) {
        checkInitialized();
        GameInfoInner gameInfoInner;
        if (useNewApi) {
            gameInfoInner = GameRequest.queryGameInfo(context, gid);
        } else {
            gameInfoInner = OldGameRequest.queryGameInfo(context, gid);
        }
        if (gameInfoInner != null) {
            gameInfoCache.put(gid, gameInfoInner);
            return gameInfoInner.createSimpleObject();
        }
        return null;
    }

    /**
     * 根据关键字搜索应用信息列表
     */
    public List<GameInfo> queryGames(String keyword) {
        checkInitialized();
        List<GameInfoInner> gameInfoInners = null;
        if (useNewApi) {
            // The new API asks for page 1 with size 1, filtered by keyword; the old API searches
            // by keyword directly.
            gameInfoInners = GameRequest.queryGameInfos(context, 1,1, null, keyword, null);
        } else {
            gameInfoInners = OldGameRequest.queryGameInfo(context, keyword);
        }
        if (gameInfoInners != null) {
            List<GameInfo> gameInfos = new ArrayList<>();
            for (GameInfoInner gameInfoInner : gameInfoInners) {
                gameInfoCache.put(gameInfoInner.getGid(), gameInfoInner);
                gameInfos.add(gameInfoInner.createSimpleObject());
            }
            return gameInfos;
        }
        return null;
    }

    /**
     * 根据游戏名称查询具体游戏
     * @param gameName 游戏名称
     */
    public List<GameInfo> queryNameGames(String gameName) {
        // Under the old API this returns null before the initialization check, so no exception is
        // thrown.
        if (!useNewApi) {
           return null;
        }
        checkInitialized();
        List<GameInfoInner> gameInfoInners = GameRequest.queryGameInfos(context, 1,1, null, null, gameName);
        if (gameInfoInners != null) {
            List<GameInfo> gameInfos = new ArrayList<>();
            for (GameInfoInner gameInfoInner : gameInfoInners) {
                gameInfoCache.put(gameInfoInner.getGid(), gameInfoInner);
                gameInfos.add(gameInfoInner.createSimpleObject());
            }
            return gameInfos;
        }
        return null;
    }

    /**
     * 更新应用详细信息
     */
    public GameInfo updateGameInfo(GameInfo gameInfo) {
        // Copies only the time, count, URL and size fields into the caller's object in place;
        // name, package, userID and uuid are left as they were, and the cache is not updated. If
        // the lookup fails, the object is returned unchanged.
        checkInitialized();
        if (gameInfo != null) {
            GameInfoInner gameInfoInner;
            if (useNewApi){
                gameInfoInner = GameRequest.queryGameInfo(context, gameInfo.gid);
            } else {
                gameInfoInner = OldGameRequest.queryGameInfo(context, gameInfo.gid);
            }
            if (gameInfoInner != null) {
                gameInfo.totalTime = gameInfoInner.getTotalTime();
                gameInfo.usedTime = gameInfoInner.getUsedTime();
                gameInfo.playCount = gameInfoInner.getPlayCount();
                gameInfo.downloadUrl = gameInfoInner.getDownloadUrl();
                gameInfo.iconUrl = gameInfoInner.getIconUrl();
                gameInfo.size = gameInfoInner.getSize();
            }
        }
        return gameInfo;
    }

    public boolean joinQueue(GameInfo gameInfo, int priority,
                             APICallback<QueueRankInfo> queueRankInfoAPICallback,
                             HashMap<String, Object> params) {
        // Joins only when a queued control exists for the same gid; otherwise it returns false
        // without contacting the queue.
        if (queueDeviceControl != null && gameInfo != null && queueDeviceControl.getGameInfo().getGid() == gameInfo.gid) {
            queueDeviceControl.registerQueueCallback(queueRankInfoAPICallback);
            // This manager registers too, so that onAPICallback can promote or clear
            // queueDeviceControl.
            queueDeviceControl.registerQueueCallback(this);
            queueManager.registerQueueMonitor(queueDeviceControl);
            // The details are already cached, because onQueue fetched or found them before
            // creating the queued control.
            GameInfoInner gameInfoInner = gameInfoCache.get(gameInfo.gid);
            QueuePlayInfo queuePlayInfo = new QueuePlayInfo(gameInfoInner, queueDeviceControl.getDeviceInfo(), priority);
            queueManager.joinQueue(useNewApi, queuePlayInfo, queueDeviceControl.getDeviceInfo().getQueueInfo(), params);
            return true;
        }
        return false;
    }
    /**
     * Joins with no extra parameters.
     */
    public boolean joinQueue(GameInfo gameInfo, int priority,
                             APICallback<QueueRankInfo> queueRankInfoAPICallback) {
        return joinQueue(gameInfo, priority, queueRankInfoAPICallback, null);
    }

    /**
     * 设置会员等级
     */
    public void setMemberLevel(MemberLevel memberLevel) {
        // Only stored and returned here.
        this.memberLevel = memberLevel;
    }

    /**
     * 获取会员等级
     */
    public MemberLevel getMemberLevel() {
        return memberLevel;
    }

    /**
     * Forwarded with the current API mode; there is no initialization or queue check.
     */
    public void accelerateQueue(int content, HashMap<String, Object> params) {
        queueManager.accelerateQueue(useNewApi, content, params);
    }

    /**
     * 直接退出排队队列
     */
    public void exitQueue() {
        // The monitor is unregistered with the current queued control before that control is
        // cleared; clearing it lets applyCloudDevice queue again.
        queueManager.exitQueue(useNewApi);
        queueManager.unregisterQueueMonitor(queueDeviceControl);
        queueDeviceControl = null;
    }

    @Override
    public void onAPICallback(QueueRankInfo queueRankInfo, int code) {
        // 1007 hands the queued control over as the active session, so later applyCloudDevice
        // calls get -1005 until it is released; 1008 only drops the queued control.
        if (code == 1007) {
            deviceControl = queueDeviceControl;
            queueDeviceControl = null;
        } else if (code == 1008) {
            queueDeviceControl = null;
        }
    }
}

/*
 * Runs one cloud-device play session: it holds the device and game info, boots the streaming play
 * SDK, attaches its view to a container in the caller's activity, and releases the device when the
 * game stops. startGame stores the launch settings and calls initSDK. The SDK init callback posts
 * MSG_INIT to a main-looper Handler. doInit builds the view and the PlaySdkManager through
 * initManager, then posts MSG_START_DEVICE, which applies the stored options and starts playback.
 * Setters called before the start are kept in fields and take effect only in initManager or
 * MSG_START_DEVICE. An inner listener turns SDK callbacks into state codes, APICallback results
 * and listener calls, while queue results arrive through onQueueQueryResult and fan out to the
 * registered callbacks.
 */
package com.yd.elvetia.gameboxlib.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ViewGroup;

import com.baidu.operationsdk.commonlib.OperationAction;
import com.mci.play.MCISdkView;
import com.mci.play.PlayInitListener;
import com.mci.play.PlaySdkManager;
import com.mci.play.SWDataSourceListener;
import com.mci.play.SWPlayInfo;
import com.mci.play.SWPlayer;
import com.mci.play.log.MCILog;
import com.yd.elvetia.gameboxlib.APICallback;
import com.yd.elvetia.gameboxlib.DeviceControl;
import com.yd.elvetia.gameboxlib.DeviceStateListener;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GamePadKey;
import com.yd.elvetia.gameboxlib.QueueRankInfo;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.DeviceToken;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.model.GameQualityInfo;
import com.yd.elvetia.gameboxlib.impl.model.QueueRankInfoInner;
import com.yd.elvetia.gameboxlib.impl.net.RealTimeReporter;
import com.yd.elvetia.gameboxlib.impl.net.ServerUrl;
import com.yd.elvetia.gameboxlib.impl.queue.QueueManager;
import com.yd.elvetia.gameboxlib.impl.threadpool.DxOptThreadPool;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import elvetia.gamebox.DeviceEnvUtils;
import elvetia.gamebox.ClientIdUtils;
import elvetia.gamebox.TransparentMsgCodec;
import elvetia.gamebox.MessageEncryptor;
import elvetia.gamebox.DurationReporter;
import elvetia.gamebox.GameDelayTracer;
import elvetia.gamebox.HttpClientUtils;
import elvetia.gamebox.ElapsedTimer;
import elvetia.gamebox.MainThreadRunner;

public class DeviceControlImpl extends DeviceControl {
    private static final String TAG = "DeviceControl";
    private static final String CONTAG = "VideoConfig";
    private static final String CHECK_LIB_URL = "https://libcheck.example";
    private static final String TRANSFER_DATA_SERVICE = "com.baidu.cloud.service";
    /**
     * Result codes compared in onTransparentMsg: 231 decodes an incoming message, 232 reports a
     * failed send to the data transfer listener.
     */
    private static final int TRANSPARENT_MSG_SUCCESS = 231;
    private static final int TRANSPARENT_MSG_FAILED = 232;

    /**
     * Float sensor input is forwarded only when the value count matches exactly: 3 values for the
     * pressure-style types and 8 for location. Any other length is dropped without notice.
     */
    private static final int PRESSURE_DATA_LENGTH = 3;
    private static final int LOCATION_DATA_LENGTH = 8;

    /**
     * Message codes handled by mHandler; each one runs on the main thread, whatever thread posted
     * it.
     */
    private static final int MSG_INIT = 0x01;
    private static final int MSG_START_DEVICE = 0x02;
    private static final int MSG_RELEASE = 0x03;
    private static final int MSG_REMIND_TIME = 0x04;

    /**
     * Set by onGamePlayingSuccess; onConnected reads it so that it reports success only when no
     * success has been reported yet.
     */
    private boolean isPlaySucceeded = false;
    protected DeviceInfo mDeviceInfo;
    private Context mAppContext;
    private Activity mActivity;
    private MCISdkView mciSdkView;
    private int mContainerId;
    private DeviceStateListener mStateListener;
    private TimeCountDownListener mTimeCountDownListener;
    /**
     * Compared against the remaining time in milliseconds in notifyTimeCountDown; zero or a
     * negative value means every tick is reported.
     */
    private int mTimeCountDownThreshold = 0;
    /**
     * Taken at construction, not at startGame; both the end-of-session timer and the countdown
     * measure from this instant.
     */
    private long mDeviceStartTime;
    /**
     * Created in doInit; until then scheduleCountDownTimer has no timer to use and schedules
     * nothing.
     */
    private Timer mTimer;
    /**
     * Becomes true once doRelease has torn the session down; isReleased reads it from any thread.
     */
    private AtomicBoolean isReleased = new AtomicBoolean(false);
    private DeviceManager mDeviceManager;
    private GameInfoInner mGameInfo;
    private DeviceToken mDeviceToken;
    /**
     * Set when initSDK begins; the first rendered frame reports the time elapsed since this value
     * as "grtt".
     */
    private volatile long mStartLaunchTime;

    private ElapsedTimer mStartDuration;

    private APICallback<String> mCallBack;

    private GameDelayTracer mGameDelayTracer;

    private RedFingerSDKListener mRedFingerSDKListener;

    /**
     * Guarded by its own monitor when callbacks are registered and notified; the list is cleared
     * after each terminal queue result.
     */
    private final List<APICallback<QueueRankInfo>> mQueueQueryCallback = new ArrayList<>();

    /**
     * Both timeouts must be positive for MSG_START_DEVICE to pass them to the SDK; otherwise the
     * SDK keeps its own setting.
     */
    private long mForegroundTimeout;
    private long mBackgroundTimeout;

    private Integer mAutoControlVideoQuality = 0;
    /**
     * These wrappers stay null until their setter is called, and initManager passes each one to
     * the SDK only when it is non-null.
     */
    private Boolean mIsForcePortrait;
    private Boolean mUseCloudMouse;
    private Boolean mOpenLog = false;
    private Integer mAdjustCloudMouseTime;

    private DataTransferListener mDataTransferListener;
    private String mLaunchData;
    private PlayListener mPlayListener;

    private SensorSamplerListener  mSensorSamplerListener;

    /**
     * Selects which package name initManager passes to setParams: GAME uses the demo package name,
     * any other type uses the regular one.
     */
    private DeviceInfo.DeviceType mDeviceType = DeviceInfo.DeviceType.GAME;
    private List<GameQualityInfo> mGameQualityInfoList;
    private GameQualityInfo mGameQualityInfo;

    //当前状态是否为正在排队中
    private volatile boolean waitingQueue = false ;
    /**
     * Passed through to DeviceManager when the device is released or mocked.
     */
    private volatile boolean useNewApi = true;
    private String mKuid;
    /**
     * When true, the PlaySdkManager is built with the activity; when false it is built with null.
     */
    private boolean mSdkOrientation;

    private ViewGroup mContentGroup;

    private PlaySdkManager mPlaySdkManager;

    /**
     * Convenience form: empty game info, no token, not queued and no state listener, so the token
     * is built from the device info.
     */
    public DeviceControlImpl(Context context, DeviceInfo info, boolean useNewApi) {
        this(context, new GameInfoInner(), info, null, useNewApi, false, null);
    }

    public DeviceControlImpl(Context context, GameInfoInner gameInfoInner,
                             DeviceInfo info, String token, boolean useNewApi, boolean waitingQueue, DeviceStateListener listener) {
        mAppContext = context;
        mDeviceInfo = info;
        mDeviceStartTime = System.currentTimeMillis();
        mGameInfo = gameInfoInner;
        mDeviceManager = new DeviceManager(mAppContext);
        // mGameInfo and mDeviceInfo must already be assigned here, because the token takes its gid
        // from the game info and, without a token, its body from the device info's JSON.
        createDeviceToken(token);
        this.waitingQueue = waitingQueue;
        this.useNewApi = useNewApi;
        mStateListener = listener;
    }


    /**
     * Moves init, start, release and countdown ticks onto the main looper, so view creation and
     * SDK calls happen on the UI thread even when the SDK callback or a Timer thread triggers
     * them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    doInit();
                    break;
                case MSG_START_DEVICE:
                    // Launch data given to startGame is forwarded only when it is non-empty.
                    if (!TextUtils.isEmpty(mLaunchData)) {
                        mPlaySdkManager.setExtraData(2, mLaunchData);
                    }
                    // For example, 300000 and 0 leaves the SDK default, because both values must
                    // be above zero.
                    if (mForegroundTimeout > 0 && mBackgroundTimeout > 0) {
                        mPlaySdkManager.setNoOpsTimeOut(mForegroundTimeout, mBackgroundTimeout);
                    }
                    if (mOpenLog) {
                        MCILog.addLogSwitchTypes("14");
                    }
                    // mAutoControlVideoQuality starts at 0 and its setter takes an int, so a value
                    // is always passed.
                    if (mAutoControlVideoQuality != null) {
                        mPlaySdkManager.setAutoControlVideoQuality(mAutoControlVideoQuality);
                    }
                    // These fixed settings are applied on every start, just before start() is
                    // called.
                    mPlaySdkManager.setDefaultRotation(1);
                    mPlaySdkManager.setBusinessType(2);
                    mPlaySdkManager.start();
                    break;
                case MSG_RELEASE:
                    doRelease((HashMap<String, Object>) msg.obj);
                    break;
                case MSG_REMIND_TIME:
                    notifyTimeCountDown();
                    break;
            }
        }
    };

    /**
     * Called from MSG_INIT after a successful SDK init. The view, the manager and the start
     * message happen only when the activity is still alive and the container id resolves to a
     * view. The session end timer is scheduled in every case.
     */
    private void doInit() {
        mGameDelayTracer = new GameDelayTracer();
        mRedFingerSDKListener = new RedFingerSDKListener();
        if (mActivity != null && !mActivity.isFinishing()) {
            mContentGroup = mActivity.findViewById(mContainerId);
            if (mContentGroup != null) {
                // An existing view is reused, so a second init does not add a second view to the
                // container.
                if (mciSdkView == null) {
                    mciSdkView = new MCISdkView(mActivity);
                    mContentGroup.addView(mciSdkView);
                }
                initManager();
                // The start is not run inline: it goes through the pool's UI task queue and then
                // back into the handler as MSG_START_DEVICE.
                DxOptThreadPool.getInstance().addUiTask(new
                        Runnable() {
                            @Override
                            public void run() {
                                mHandler.sendEmptyMessage(MSG_START_DEVICE);
                            }
                        });

            }
        }

        mTimer = new Timer();

        // The remaining time is in seconds. For example, a start at 1,000,000 ms with 600 s
        // remaining gives an end at 1,600,000 ms. A date already in the past makes java.util.Timer
        // run the task at once.
        long endTime = mDeviceStartTime + mGameInfo.getRemainingTime() * 1000;
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer thread, not the main thread. Cancelling the Timer also
                // ends the countdown ticks. Without a play manager there is nothing to stop.
                PlaySdkManager playSdkManager = mPlaySdkManager;
                if (playSdkManager != null) {
                    playSdkManager.stop();
                }
                mTimer.cancel();
            }
        }, new Date(endTime));
    }

    /**
     * Builds the manager and applies the optional settings, then hands the config JSON, the
     * package name, the view and the listener to setParams. Any exception is printed and setParams
     * is skipped, which leaves the manager without parameters.
     */
    private void initManager() {
        if (mSdkOrientation){
            mPlaySdkManager = new PlaySdkManager(mActivity, false);
        }else {
            mPlaySdkManager = new PlaySdkManager(null,false);
        }
        if (mIsForcePortrait != null) {
            mPlaySdkManager.setForcePortrait(mIsForcePortrait);
        }
        if (mUseCloudMouse != null) {
            mPlaySdkManager.setUseCloudMouse(mUseCloudMouse);
        }
        if (mAdjustCloudMouseTime != null) {
            mPlaySdkManager.setAdjustCloudMouse(mAdjustCloudMouseTime);
        }
        JSONObject configJson = new JSONObject();
        try {
            String pkg = "";
            if (mDeviceType == DeviceInfo.DeviceType.GAME) {
                pkg = mGameInfo.getDemoPkgName();
            } else {
                pkg = mGameInfo.getPkgName();
            }
            configJson.put("padCode", mDeviceInfo.getDeviceId());
            configJson.put("resultCode", 0);
            // The device token must be JSON object text; otherwise the JSONObject constructor
            // throws and control jumps to the catch before setParams runs.
            configJson.put("resultInfo", new JSONObject(mDeviceInfo.getToken()));

            // A single level set through setVideoLevel takes precedence. Otherwise a list given
            // through setVideoLevels replaces the device info's list before it is converted.
            if (mGameQualityInfo != null) {
                mPlaySdkManager.setVideoLevel(mGameQualityInfo.game2SWPlayer());
            } else {
                if (mGameQualityInfoList != null) {
                    mDeviceInfo.setGameQualityInfos(mGameQualityInfoList);
                }
                if (mDeviceInfo.getGameQualityInfos() != null && mDeviceInfo.getGameQualityInfos().size() > 0) {
                    SWPlayInfo.VideoLevel[] levels = new SWPlayInfo.VideoLevel[mDeviceInfo
                            .getGameQualityInfos().size()];
                    // Levels keep the list order: levels[i] comes from quality entry i.
                    for (int i = 0; i < mDeviceInfo.getGameQualityInfos().size(); i++) {
                        levels[i] = mDeviceInfo.getGameQualityInfos().get(i).game2SWPlayer();
                    }
                    mPlaySdkManager.setVideoLevels(levels);
                }
            }

            mPlaySdkManager.setParams(configJson.toString(), pkg, 1, 0,mciSdkView, mRedFingerSDKListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the SDK's asynchronous init and records the launch time. The init callback decides
     * whether startup goes on.
     */
    private void initSDK() {
        if (mOpenLog) {
            HttpClientUtils.logInfo(TAG, "initSDK() ");
            String logPath = Environment.getExternalStorageDirectory()
                    .getPath() + "/Redfinger/Log";
            GameBoxManager.getInstance(mAppContext).setLogFilePath(logPath);
        }
        mStartLaunchTime = System.currentTimeMillis();
        String logFilePath = GameBoxManager.getInstance(mAppContext).getLogFilePath();
        String soFilePath = GameBoxManager.getInstance(mAppContext).getSoFilePath();
        boolean is64Bit;
        // API 23 and above ask the process directly. Older systems check os.arch only when
        // DeviceEnvUtils asks for it, where for example "aarch64" counts as 64-bit because it
        // contains "64". Otherwise 32-bit is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            is64Bit = android.os.Process.is64Bit();
        } else if (DeviceEnvUtils.needsArchCheck()) {
            // fall back to the reported architecture name
            String arch = System.getProperty("os.arch");
            HttpClientUtils.logInfo("DeviceUtils", "processIs64Bit arc: " + arch);
            is64Bit = arch != null && arch.contains("64");
        } else {
            is64Bit = false;
        }
        PlaySdkManager.init((Application) mAppContext,soFilePath,1,mOpenLog,
                new PlayInitListener() {
                    @Override
                    public void initCallBack(int code, String message) {
                        // Code 0 continues into doInit through the handler; any other code is
                        // reported to startGame's callback as -1006.
                        if (code == 0) {
                            mHandler.sendEmptyMessage(MSG_INIT);
                        }else {
                            mCallBack.onAPICallback("SDK init failed", -1006);
                        }
                    }
                }, CHECK_LIB_URL, ServerUrl.DISTRIBUTE_CHANNEL, ServerUrl.SUB_CHANNEL,
                is64Bit,  TextUtils.isEmpty(logFilePath)?null:logFilePath);
    }

    /**
     * Runs on the main thread via MSG_RELEASE. It releases the SDK, then the server device, drops
     * the listeners, marks the session released, cancels the timer and reports the collected delay
     * samples. Finally it reports 1011.
     */
    private void doRelease(HashMap<String, Object> params) {
        if (mOpenLog) {
            HttpClientUtils.logInfo(TAG, "DeviceControl doRelease");
        }
        // While the session is still queued, release does nothing at all: isReleased stays false
        // and no callback fires. A released device is not released on the server a second time.
        if (!waitingQueue && !isReleased.get()) {
            mActivity = null;
            if (mPlaySdkManager != null) {
                mPlaySdkManager.release();
                mPlaySdkManager = null;
            }
            if (mDeviceManager != null && mDeviceInfo != null) {
                // params is the extendedInfo given to stopGame and may be null.
                mDeviceManager.releaseDevice(useNewApi, mDeviceInfo, mGameInfo, params, null);
            }
            mDataTransferListener = null;
            mTimeCountDownListener = null;
            mRedFingerSDKListener = null;
            isReleased.set(true);
            if (mTimer != null) {
                mTimer.cancel();
            }
            // Delay samples are reported only once the tracer has stopped, and only when at least
            // one was collected.
            if (mGameDelayTracer != null) {
                mGameDelayTracer.stop();
                List<Pair<Long, Integer>> delays = mGameDelayTracer.getDelays();
                if (!delays.isEmpty()) {
                    String pkgName = null;
                    if (mGameInfo != null) {
                        pkgName = mGameInfo.getPkgName();
                    }
                    final String EVENT_TYPE = "game";
                    final String DESC_GAME_DELAY = "grdl";
                    final int MAX_COLLECT_DELAY_COUNT = 600;

                    try {
                        JSONObject map = new JSONObject();
                        JSONObject dataMap = new JSONObject();

                        // At most the earliest 600 samples are kept. For example, 700 samples are
                        // cut to indexes 0 to 599, so "et" is the timestamp of sample 599.
                        if (delays.size() > MAX_COLLECT_DELAY_COUNT) {
                            delays = delays.subList(0, MAX_COLLECT_DELAY_COUNT);
                        }

                        // "st" and "et" are the timestamps of the first and last kept samples;
                        // only the delay values go into the array.
                        long startTime = delays.get(0).first;
                        long endTime = delays.get(delays.size() - 1).first;

                        JSONArray delaysArray = new JSONArray();
                        for (Pair<Long, Integer> pair : delays) {
                            delaysArray.put(pair.second);
                        }
                        // A session without a package name is reported under "home".
                        if (TextUtils.isEmpty(pkgName)) {
                            pkgName = "home";
                        }
                        dataMap.put("pkg", pkgName);
                        dataMap.put("delays", delaysArray);
                        dataMap.put("cuid", ClientIdUtils.getClientId(mAppContext));
                        dataMap.put("st", startTime);
                        dataMap.put("et", endTime);

                        map.put(DESC_GAME_DELAY, dataMap);

                        RealTimeReporter.getInstance(mAppContext).reportEvent(EVENT_TYPE, map);

                    } catch (JSONException e) {

                    }
                }
            }
            if (mOpenLog) {
                HttpClientUtils.logInfo(TAG, "stop doRelease");
            }
            // The callback is cleared after reporting, so release success reaches it at most once.
            if (mCallBack != null) {
                mCallBack.onAPICallback("Release Success", 1011);
                mCallBack = null;
            }

        }
    }

    /**
     * The first tick comes at once, then one every 1000 ms with fixed delay. Each tick hops to the
     * main thread as MSG_REMIND_TIME. Cancelling the timer at the session end or at release stops
     * the ticks.
     */
    private void scheduleCountDownTimer() {
        if (mTimer != null) {
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(MSG_REMIND_TIME);
                }
            }, 0, 1000);
        }
    }

    /**
     * For example, with 600 s remaining and 590,500 ms elapsed, leftTime is 9,500 ms; a 10,000
     * threshold lets it through and the listener gets 9, because integer division truncates. After
     * expiry the value goes negative, so -1,500 ms becomes -1.
     */
    private void notifyTimeCountDown() {
        long remainingTime = mGameInfo.getRemainingTime() * 1000;
        long timeSinceStart = System.currentTimeMillis() - mDeviceStartTime;
        long leftTime = remainingTime - timeSinceStart;
        if ((leftTime <= mTimeCountDownThreshold || mTimeCountDownThreshold <= 0)
                && mTimeCountDownListener != null) {
            mTimeCountDownListener.countDown((int) (leftTime / 1000L));
        }
    }

    /**
     * The gid comes from the game info when there is one. An empty token is replaced by the device
     * info's JSON, which is why the queue path calls this with "" after a device is assigned.
     */
    private void createDeviceToken(String token) {
        mDeviceToken = new DeviceToken();
        if (mGameInfo != null) {
            mDeviceToken.setGid(mGameInfo.getGid());
        }
        if (TextUtils.isEmpty(token)) {
            mDeviceToken.setToken(mDeviceInfo.buildJson());
        } else {
            mDeviceToken.setToken(token);
        }
    }

    private void notifyQueueQueryCallback(QueueRankInfo rankInfo,
                                          int operateType) {
        if (mOpenLog) {
            HttpClientUtils.logInfo(TAG, "notifyQueueQueryCallback rankInfo: " + rankInfo + ", QueueOperateType: " + operateType);
        }
        // Callbacks are invoked in registration order while the list's lock is held.
        synchronized (mQueueQueryCallback) {
            for (int i = 0; i < mQueueQueryCallback.size(); i++) {
                if (mQueueQueryCallback.get(i) != null) {
                    mQueueQueryCallback.get(i).onAPICallback(rankInfo, operateType);
                } else {
                    mQueueQueryCallback.remove(mQueueQueryCallback.get(i));
                }
            }
        }
    }

    /**
     * Reports a "prgc" event for the package, marks play as succeeded, starts delay tracing and
     * passes the code to startGame's callback. It relies on doInit having created the tracer and
     * on startGame having set the callback.
     */
    private void onGamePlayingSuccess(String msg, int code) {
        if (mOpenLog) {
            HttpClientUtils.logDebug(TAG, String.format("onGamePlayingSuccess() totalTime %s ", mStartDuration.toString()));
        }
        String eventType = "game";
        String descPlayReady = "prgc";

        String appPackageName = mGameInfo.getPkgName();

        try {
            JSONObject map = new JSONObject();
            JSONObject dataMap = new JSONObject();

            if (TextUtils.isEmpty(appPackageName)) {
                appPackageName = "home";
            }

            dataMap.put("pkg", appPackageName);

            map.put(descPlayReady, dataMap);

            RealTimeReporter.getInstance(mAppContext).reportEvent(eventType, map);

        } catch (JSONException e) {

        }
        isPlaySucceeded = true;
        mGameDelayTracer.start();
        mCallBack.onAPICallback(msg, code);
    }

    /**
     * Defaults to no launch data.
     */
    @Override
    public void startGame(Activity activity, int containerId,
                          APICallback<String> callBack) {
        startGame(null, activity, containerId, callBack);
    }

    /**
     * Defaults sdkOrientation to true, so the SDK is built with the activity.
     */
    @Override
    public void startGame(String launchData, Activity activity, int containerId,
                          APICallback<String> callBack) {
        startGame(launchData, activity, containerId, true, callBack);
    }

    @Override
    public void startGame(String launchData, Activity activity, int containerId,
                          boolean sdkOrientation, APICallback<String> callBack) {
        // A queued session is refused at once, and none of the arguments are stored.
        if (waitingQueue) {
            callBack.onAPICallback(
                    "waiting device queue", -1008);
            return;
        }
        mLaunchData = launchData;
        mSdkOrientation = sdkOrientation;
        mActivity = activity;
        mContainerId = containerId;
        mCallBack = callBack;
        HttpClientUtils.logDebug(TAG, String.format("startAcquirePhone() mAcquireDeviceRequested = %b",
                true));

        // Measured from here; stopGame reports it as "grt".
        mStartDuration = new ElapsedTimer();
        initSDK();
    }

    /**
     * Does nothing before the manager exists or after release has cleared it.
     */
    @Override
    public void resume() {
        if (mPlaySdkManager != null) {
            mPlaySdkManager.resume();
        }
    }

    @Override
    public void pause() {
        if (mPlaySdkManager != null) {
            mPlaySdkManager.pause();
        }
    }

    /**
     * Only stored; initManager uses it when no single level has been set.
     */
    @Override
    public void setVideoLevels(List<GameQualityInfo> gameQualityInfoList) {
        mGameQualityInfoList = gameQualityInfoList;
    }

    /**
     * A null level is ignored. Otherwise the level is kept for a later initManager and is also
     * applied at once when a manager already exists.
     */
    @Override
    public void setVideoLevel(GameQualityInfo gameQualityInfo) {
        if (gameQualityInfo != null) {
            mGameQualityInfo = gameQualityInfo;
            if (mPlaySdkManager != null) {
                mPlaySdkManager.setVideoLevel(gameQualityInfo.game2SWPlayer());
            }
        }
    }

    /**
     * Needs a started session, because mPlaySdkManager is dereferenced without a check.
     */
    @Override
    public void sendKeyEvent(int actionType, int keyCode) {
        mPlaySdkManager.sendKeyEvent(actionType, keyCode);
    }

    /**
     * Sends the key with action type 0 and then with action type 1.
     */
    @Override
    public void sendKeyEvent(int keyCode) {
        mPlaySdkManager.sendKeyEvent(0, keyCode);
        mPlaySdkManager.sendKeyEvent(1, keyCode);
    }

    @Override
    public void setPlayListener(PlayListener listener) {
        mPlayListener = listener;
    }

    @Override
    public void mockDeviceInfo() {
        // The package name is empty when there is no game info.
        if (mDeviceManager != null) {
            String pkgName = "";
            if (mGameInfo != null) {
                pkgName = mGameInfo.getPkgName();
            }
            mDeviceManager.mockDeviceInfo(mDeviceInfo, pkgName, useNewApi);
        }
    }

    @Override
    public void stopGame() {
        stopGame(null);
    }

    /**
     * Reports the session duration and stops playback at once. The release is queued to the
     * handler, so doRelease runs on the main thread after any messages already pending.
     */
    @Override
    public void stopGame(HashMap<String, Object> extendedInfo) {
        if (mStartDuration != null) {
            DurationReporter.report(mAppContext, "grt", mGameInfo.getPkgName(), mStartDuration.elapsed());
        }
        if (mPlaySdkManager != null) {
            mPlaySdkManager.stop();
        }
        Message msg = Message.obtain();
        msg.obj = extendedInfo;
        msg.what = MSG_RELEASE;
        mHandler.sendMessage(msg);
    }

    /**
     * Each call schedules another repeating tick task, and ticks run only if doInit has already
     * created the timer.
     */
    @Override
    public void setTimeCountDownListener(int thresholdTime, TimeCountDownListener listener) {
        mTimeCountDownListener = listener;
        mTimeCountDownThreshold = thresholdTime;

        scheduleCountDownTimer();
    }

    /**
     * Stored until MSG_START_DEVICE, which applies them only when both are positive.
     */
    @Override
    public void setNoOpsTimeout(long foregroundTimeout, long backgroundTimeout) {
        mForegroundTimeout = foregroundTimeout;
        mBackgroundTimeout = backgroundTimeout;
    }

    /**
     * Stored until MSG_START_DEVICE passes it to the SDK.
     */
    @Override
    public void setAutoControlVideoQuality(int control) {
        mAutoControlVideoQuality = control;
    }

    @Override
    public boolean isReleased() {
        return isReleased.get();
    }

    @Override
    public void sendMessageToDevice(Map<String, String> param) {
        sendMessageToDevice(param, true);
    }

    /**
     * Encodes the map as a CUSTOM_DATA message for the game's package. The session key is looked
     * up by that same package, and the request type is 1.
     */
    @Override
    public void sendMessageToDevice(Map<String, String> param, boolean isEncrypt) {
        String tranParam = TransparentMsgCodec.encodeMessage(mGameInfo.getPkgName(),
                OperationAction.CUSTOM_DATA, param, isEncrypt);
        mPlaySdkManager.sendTransparentMsgReq(1, tranParam,
                TransparentMsgCodec.getSessionKey(mGameInfo.getPkgName()));
    }

    @Override
    public void sendMessageToDevice(String pkgName, Map<String, String> param) {
        sendMessageToDevice(pkgName, param, true);
    }

    /**
     * Same as the game-package form, except that the caller picks the package for both the
     * encoding and the session key.
     */
    @Override
    public void sendMessageToDevice(String pkgName, Map<String, String> param, boolean isEncrypt) {
        String tranParam = TransparentMsgCodec.encodeMessage(pkgName,
                OperationAction.CUSTOM_DATA, param, isEncrypt);
        mPlaySdkManager.sendTransparentMsgReq(1, tranParam,
                TransparentMsgCodec.getSessionKey(pkgName));
    }

    @Override
    public void sendMessageToDevice(OperationAction action, Map<String, String> param) {
        sendMessageToDevice(action, param, true);
    }

    /**
     * Like the CUSTOM_DATA form, but with the caller's action.
     */
    @Override
    public void sendMessageToDevice(OperationAction action, Map<String, String> param, boolean isEncrypt) {
        String tranParam = TransparentMsgCodec.encodeMessage(mGameInfo.getPkgName(),
                action, param, isEncrypt);
        mPlaySdkManager.sendTransparentMsgReq(1, tranParam,
                TransparentMsgCodec.getSessionKey(mGameInfo.getPkgName()));
    }

    /**
     * Builds a CLOUD_LOGIN JSON with the package, the action name and the optional extra data as a
     * nested object, then passes it through MessageEncryptor. On a JSONException the empty string
     * is sent instead.
     */
    @Override
    public void sendLoginMessageToDevice(Map<String, String> params) {
        String pkgName = mGameInfo.getPkgName();
        OperationAction action = OperationAction.CLOUD_LOGIN;
        String data = "";
        try {
            JSONObject value = new JSONObject();
            value.put("pkg", pkgName);
            value.put("action", "CLOUD_LOGIN");
            if (params != null) {
                value.put("extraData", new JSONObject(params));
            }
            data = MessageEncryptor.encrypt(value.toString(), 65537,
                            "D1889DD681CFE66E0D78EF1EADCB952AE2524E07660D859691637524C7E881207E43EDF7E17EB1EDF38941A8A2E4EB18CC4EC18BEEB92ED810654FD0F77177089BB0E058821217849D18071E90CD5300150DC89A019A3B67FA3E74692A206ADBC834A5615719927091C12068DB85BDB70BF55D1095CB5F9C3CD9C9B8ABBC5C49");
        } catch (JSONException e) {
        }
        mPlaySdkManager.sendTransparentMsgReq(1, data, TransparentMsgCodec.getSessionKey(mGameInfo.getPkgName()));
    }

    @Override
    public void registerDataTransferListener(DataTransferListener listener) {
        mDataTransferListener = listener;
    }

    /**
     * A null callback is ignored, and a callback already in the list (the same instance) is not
     * added twice.
     */
    @Override
    public void registerQueueCallback(APICallback<QueueRankInfo> callback) {
        if (callback != null) {
            synchronized (mQueueQueryCallback) {
                for (APICallback<QueueRankInfo> cb : mQueueQueryCallback) {
                    if (cb == callback) {
                        return;
                    }
                }
                mQueueQueryCallback.add(callback);
            }
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public String getDeviceId() {
        // Without device info the id is the empty string.
        if (mDeviceInfo == null) {
            return "";
        }
        return mDeviceInfo.getDeviceId();
    }

    @Override
    protected GameInfoInner getGameInfo() {
        return mGameInfo;
    }

    @Override
    public int getDefaultGameLevel() {
        return mDeviceInfo.getDefaultGameQualityIndex();
    }

    @Override
    public String getDeviceToken() {
        return DeviceToken.buildJson(mDeviceToken);
    }

    @Override
    public void setDeviceToken(String token) {
        // An empty token or missing device info leaves the current token unchanged.
        if (!TextUtils.isEmpty(token) && mDeviceInfo != null) {
            mDeviceInfo.setToken(token);
        }
    }

    @Override
    public void setGameQualityList(List<GameQualityInfo> qualityList) {
        // Lists with fewer than three entries are ignored.
        if (qualityList != null && qualityList.size() >= 3) {
            mDeviceInfo.setGameQualityInfos(qualityList);
        }
    }

    @Override
    public void setForcePortrait(boolean forcePortrait) {
        mIsForcePortrait = forcePortrait;
    }

    @Override
    public void registerSensorSamplerListener(DeviceControl.SensorSamplerListener listener) {
        mSensorSamplerListener = listener;
    }

    @Override
    public void sendSensorInputData(int sensorType, int index, byte[] data) {
        // 199 is sent to the device as 212
        switch (sensorType) {
            case 199:
            case 212:
                mPlaySdkManager.sendAVData(212, index, data);
                break;
            case 211:
                mPlaySdkManager.sendAVData(211, index, data);
                break;
            default:
        }

    }

    @Override
    public void sendSensorInputData(int sensorType, int index, float... values) {
        switch (sensorType) {
            case 201:
                // Location needs exactly eight values, sent in order with the current time in
                // milliseconds as a string.
                if (values.length == LOCATION_DATA_LENGTH) {
                    mPlaySdkManager.sendLocationData(values[0], values[1], values[2], values[3],
                            values[4], values[5], values[6], values[7],
                            String.valueOf(System.currentTimeMillis()));
                }
                break;
            case 202:
            case 203:
            case 204:
            case 205:
            case 213:
                if (values.length == PRESSURE_DATA_LENGTH) {
                    mPlaySdkManager.sendSensorData(index, values);
                }
                break;
            default:
        }

    }

    @Override
    public void switchQuality(int level) {
        // Applies the level to the running SDK at once; a manager must exist.
        HttpClientUtils.logInfo(CONTAG,"switchQuality---"+level);
        mPlaySdkManager.setVideoLevel(level);
    }

    @Override
    public void setAudioSwitch(boolean state) {
        // Needs a started session, because the manager is not checked.
        mPlaySdkManager.audioPauseOrResume(state);
    }

    @Override
    public void setAdjustCloudMouse(int time) {
        // Stored until initManager applies it.
        mAdjustCloudMouseTime = time;
    }

    @Override
    public void setUseCloudMouse(boolean useCloudMouse) {
        mUseCloudMouse = useCloudMouse;
    }

    @Override
    public void openRedLog(boolean openLog) {
        // Stored; the flag controls logging and the SDK log switch at init and start.
        mOpenLog = openLog;
    }

    @Override
    public void setGamePadKey(GamePadKey gamePadKey) {
        if (gamePadKey != null) {
            // Menu, back and home use sendKeyEvent(int), which sends both action types; any other
            // key sends only action type 0.
            if (gamePadKey == GamePadKey.GAMEPAD_MENU) {
                sendKeyEvent(GamePadKey.GAMEPAD_MENU.getKey());
            } else if (gamePadKey == GamePadKey.GAMEPAD_BACK){
                sendKeyEvent(GamePadKey.GAMEPAD_BACK.getKey());
            }else if (gamePadKey == GamePadKey.GAMEPAD_HOME){
                sendKeyEvent(GamePadKey.GAMEPAD_HOME.getKey());
            }else{
                mPlaySdkManager.sendKeyEvent(0, gamePadKey.getKey());
            }
        }
    }

    /**
     * While queuing, the internal rank info is copied into a public QueueRankInfo, and the operate
     * type maps to 1004, 1005 or 1006; any other operate type notifies nobody. A terminal status
     * (device assigned 1007 or missing 1009, no queue 1010, exit 1008) notifies and then clears
     * every callback.
     */
    @Override
    public void onQueueQueryResult(QueueManager.QueueStatus status,
                                   QueueManager.QueueOperateType operateType) {
        if (status == QueueManager.QueueStatus.MSG_QUEUE_IS_QUEUING) {
            QueueRankInfoInner rankInfo = QueueManager.getInstance().getRankInfo();
            // A queuing status without rank info is dropped.
            if (rankInfo == null) {
                return;
            }
            QueueRankInfo queueRankInfo = new QueueRankInfo();
            queueRankInfo.gameInfo = mGameInfo.createSimpleObject();
            queueRankInfo.queueRanking = rankInfo.queueRanking;
            queueRankInfo.queueWaitTime = rankInfo.queueWaitTime;
            if (operateType == QueueManager.QueueOperateType.INTERVAL_UPDATE) {
                if (mOpenLog) {
                    HttpClientUtils.logInfo(TAG, "onQueueQueryResult interval update: " + rankInfo);
                }
                notifyQueueQueryCallback(queueRankInfo, 1004);
            } else if (operateType == QueueManager.QueueOperateType.ACCELERATE_BEFORE) {
                if (mOpenLog) {
                    HttpClientUtils.logInfo(TAG, "onQueueQueryResult accelerate before: " + rankInfo);
                }
                notifyQueueQueryCallback(queueRankInfo, 1005);
            } else if (operateType == QueueManager.QueueOperateType.ACCELERATE_AFTER) {
                if (mOpenLog) {
                    HttpClientUtils.logInfo(TAG, "onQueueQueryResult accelerate after: " + rankInfo);
                }
                notifyQueueQueryCallback(queueRankInfo, 1006);
            }
        } else if (status == QueueManager.QueueStatus.MSG_QUEUE_HAS_DEVICE) {
            if (mOpenLog) {
                HttpClientUtils.logInfo(TAG, "onQueueQueryResult has device");
            }
            DeviceInfo info = QueueManager.getInstance().getDeviceInfo();
            if (info != null) {
                // The queued device replaces the current one, and the token is rebuilt from it
                // because the argument is empty.
                mDeviceInfo = info;
                waitingQueue = false;
                createDeviceToken("");
                notifyQueueQueryCallback(null, 1007);
            } else {
                notifyQueueQueryCallback(null, 1009);
            }
            mQueueQueryCallback.clear();
        } else if (status == QueueManager.QueueStatus.MSG_QUEUE_NO_QUEUE) {
            notifyQueueQueryCallback(null, 1010);
            mQueueQueryCallback.clear();
        } else if (status == QueueManager.QueueStatus.MSG_QUEUE_EXIT_SUCCESS) {
            notifyQueueQueryCallback(null, 1008);
            mQueueQueryCallback.clear();
        }
    }

    /**
     * Turns play SDK events into state and error codes, APICallback results and listener calls,
     * reading the outer session's fields.
     */
    private class RedFingerSDKListener extends SWDataSourceListener {

        @Override
        public void onTimeOut(final int type, final long timeout) {
            // Error 8001 is reported on the SDK's calling thread, before the main-thread work
            // below.
            if (mStateListener != null) {
                mStateListener.onErrorCodeCallback(8001);
            }
            MainThreadRunner.runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (mOpenLog) {
                        HttpClientUtils.logInfo(TAG, "NoOpsTimeOut---type" + type + "--timeout----" + timeout);
                    }
                    // The activity is finished only when a play listener exists and returns false;
                    // without a play listener the activity stays open.
                    if (mPlayListener != null && !mPlayListener.onNoOpsTimeout(type, timeout)) {
                        if (mActivity != null && !mActivity.isFinishing()) {
                            mActivity.finish();
                        }
                    }
                }
            });
        }


        /**
         * Reports state 3001 and success 1001, then the time since initSDK began as "grtt".
         */
        @Override
        public void onRenderedFirstFrame(SWPlayer player, int width, int height) {
            if (mOpenLog) {
                HttpClientUtils.logInfo(TAG, "RedFingerSDKListener onReceiverBuffer, timeused = " + mStartDuration);
            }
            if (mStateListener != null) {
                mStateListener.onStateCodeCallback(3001);
            }
            onGamePlayingSuccess("Play Success", 1001);

            DurationReporter.report(mAppContext, "grtt", mGameInfo.getPkgName(), System.currentTimeMillis() - mStartLaunchTime);
        }

        @Override
        public void onConnected() {
            // Reports success with code 1002 only when no success has been reported yet.
            if (!isPlaySucceeded) {
                onGamePlayingSuccess("", 1002);
            }
        }

        @Override
        public void onDisconnected(int errcode) {
            if (mOpenLog) {
                HttpClientUtils.logInfo(TAG, "onDisconnected--errcode-->" + errcode);
            }
            // Code 10010 also raises error 8002 to the state listener.
            if (errcode == 10010 && mStateListener != null) {
                mStateListener.onErrorCodeCallback(8002);
            }
            // Without a network connection the callback gets -1002 and a null message in place of
            // the SDK code.
            if (mAppContext != null && !HttpClientUtils.isNetworkConnected(mAppContext)) {
                mCallBack.onAPICallback(null, -1002);
                return;
            }
            mCallBack.onAPICallback("", errcode);
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            if (mOpenLog) {
                HttpClientUtils.logInfo(TAG, "onVideoSizeChanged = " + width + "  height = " + height);
            }
            if (mPlayListener != null) {
                mPlayListener.onVideoSizeChanged(width, height);
            }
        }

        @Override
        public void onPlayInfo(final String info) {
            if (mOpenLog) {
                HttpClientUtils.logInfo(TAG, "onPlayInfo = " + info);
            }
            try {
                JSONObject jsonObject = new JSONObject(info);
                // optInt yields 0 when "delayTime" is missing. Text that is not valid JSON is
                // printed and skipped.
                final int ping = jsonObject.optInt("delayTime");
                MainThreadRunner.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayListener != null) {
                            // A delay is recorded only while tracing is on and a play listener is
                            // set.
                            if (mGameDelayTracer != null && mGameDelayTracer.isTracing()) {
                                mGameDelayTracer.addDelay(ping);
                            }
                            if (mPlayListener != null) {
                                mPlayListener.onPingUpdate(ping);
                                mPlayListener.onPlayInfo(info);
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReconnecting(int retriedCountSinceCurrBreak, int errcode) {
            if (mOpenLog) {
                HttpClientUtils.logInfo(TAG, "onReconnecting---errcode->" + errcode);
            }
            if (mStateListener != null) {
                // 196628 maps to state 3004. 3003 covers codes strictly between 262145 and 262276
                // (so 262146 to 262275) plus 262293, 262294 and 65539. Any other code raises no
                // state.
                if (errcode == 196628) {
                    mStateListener.onStateCodeCallback(3004);
                } else if ((errcode > 262145 && errcode < 262276) || errcode == 262293 || errcode == 262294 || errcode == 65539) {
                    mStateListener.onStateCodeCallback(3003);
                }
            }
        }

        @Override
        public void onTransparentMsg(int resultCode, int requestId, int type, String data, String serviceId) {
            // Only successful messages of type 2 are decoded; other types are ignored.
            if (resultCode == TRANSPARENT_MSG_SUCCESS) {
                if (type == 2) {
                    Map<String, String> result = TransparentMsgCodec.decodeMessage(data);
                    if (mOpenLog) {
                        HttpClientUtils.logInfo(TAG, String.format("onTransparentMsgSuccess: type = %d data = %s  service = %s ",
                                type, result.toString(), serviceId));
                    }
                    String action = result.get("action");
                    // A message without an action is ignored.
                    if (TextUtils.isEmpty(action)) {
                        return;
                    }
                    try {
                        // valueOf throws for an action name that is not an OperationAction
                        // constant; the catch prints it and drops the message. Both login-style
                        // actions trigger onAutoLogin.
                        switch (OperationAction.valueOf(action)) {
                            case CLIENT_AUTH:
                            case CLOUD_LOGIN:
                                if (mDataTransferListener != null) {
                                    mDataTransferListener.onAutoLogin();
                                }
                                break;
                            case CUSTOM_DATA:
                                if (mDataTransferListener != null) {
                                    mDataTransferListener.onReceiveData(result);
                                }
                                break;
                            default:
                                if (mDataTransferListener != null) {
                                    mDataTransferListener.onOtherData(result);
                                }
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (resultCode == TRANSPARENT_MSG_FAILED) {
                // A failed send reports the request id to the data transfer listener.
                if (mDataTransferListener != null) {
                    mDataTransferListener.onSendFailed(requestId);
                }
            }
        }

        @Override
        public void onCopyToRemoteRes(int result) {

        }

        @Override
        public void onSensorInput(int sensorType, int state) {
            if (mOpenLog) {
                HttpClientUtils.logInfo(TAG, "onSensorInput = " +sensorType + "  state = " + state);
            }
            if (mSensorSamplerListener != null) {
                mSensorSamplerListener.onSensorSamper(sensorType, state);
            }
        }

        /**
         * The control callbacks are accepted and ignored.
         */
        @Override
        public void onControlVideo(int controlType, int rate) {

        }

        @Override
        public void onControlUserCount(int userCount) {

        }

        @Override
        public void onControlQueryAuthReq(int authTime) {

        }

        @Override
        public void onControlAuthChangeNotify(int state) {

        }

        @Override
        public void onControlTime(int time) {

        }

        @Override
        public void onScreenRotation(SWPlayer player, int rotation) {
            if (mStateListener != null) {
                // Rotation 0 maps to state 30050; any other rotation maps to 30051.
                if (rotation == 0) {
                    mStateListener.onStateCodeCallback(30050);
                } else {
                    mStateListener.onStateCodeCallback(30051);
                }
            }
        }
    }
}

/*
 * Checks a play session end to end. applyCloudDevice gives a control for a game, and startGame
 * puts the SDK view into an activity's container. The tests then read the fields of
 * PlaySdkManager.last and what the host's listeners heard. They cover start and a single stop, SDK
 * init failure and the end of play time, quality levels, keys and sensors, passed-through
 * messages, the countdown, settings and play info, the device token with state codes, and GameInfo
 * parceling. Idling the main looper lets main-thread work run before each assert.
 */
package com.yd.elvetia.gameboxlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.widget.FrameLayout;

import com.baidu.operationsdk.commonlib.OperationAction;
import com.mci.play.MCISdkView;
import com.mci.play.PlaySdkManager;
import com.mci.play.SWDataSourceListener;
import com.mci.play.log.MCILog;
import com.yd.elvetia.gameboxlib.impl.model.GameQualityInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import elvetia.gamebox.TransparentMsgCodec;

public class PlaySessionTest extends ServerTestBase {
    /**
     * The id given to the activity's container; startGame is handed this id to find where the SDK
     * view goes.
     */
    private static final int CONTAINER_ID = 4242;

    private Activity activity;
    private FrameLayout container;
    /**
     * Collects the startGame callbacks across a test, while events collects the state listener's
     * codes as text such as "state 3001".
     */
    private final Calls<String> started = new Calls<>();
    private final List<String> events = new CopyOnWriteArrayList<>();

    /** A control for the game from applyCloudDevice, with the host's state listener. */
    private DeviceControl apply(int gid) throws Exception {
        // Each call inits the manager again on the new API and builds a fresh activity and
        // container, so a second apply in one test replaces both.
        init(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        container.setId(CONTAINER_ID);
        activity.setContentView(container);
        GameInfo game = new GameInfo();
        game.gid = gid;
        Calls<DeviceControl> calls = new Calls<>();
        manager.applyCloudDevice(game, false, calls, new DeviceStateListener() {
            @Override
            public void onStateCodeCallback(int code) {
                events.add("state " + code);
            }

            @Override
            public void onErrorCodeCallback(int code) {
                events.add("error " + code);
            }
        });
        // Gids 1 and 3 must apply with code 1000.
        return calls.next(1000);
    }

    /**
     * Idling after startGame runs the main-thread work that creates the SDK, so
     * PlaySdkManager.last is this start's instance.
     */
    private PlaySdkManager start(DeviceControl control) throws Exception {
        control.startGame(activity, CONTAINER_ID, started);
        idle();
        return PlaySdkManager.last;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsIntoTheContainerAndStopsOnce() throws Exception {
        DeviceControl control = apply(1);
        control.setPlayListener(new Recorder());
        PlaySdkManager sdk = start(control);
        // Exactly one MCISdkView is added to the container.
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof MCISdkView);
        JSONObject config = new JSONObject(sdk.configJson);
        // The device id appears both at the top level of the config and inside its resultInfo.
        assertEquals("pad-1", config.getString("padCode"));
        assertEquals("pad-1", config.getJSONObject("resultInfo").getString("padCode"));
        assertEquals("com.test.racer.demo", sdk.pkg);
        // startGame first reports 1002, then 1001 with the text "Play Success", and the state
        // listener hears 3001.
        started.next(1002);
        assertEquals("Play Success", started.next(1001));
        assertTrue(events.contains("state 3001"));
        awaitReceived("report", "grtt", "com.test.racer");

        // Stopping twice must release only once: started gets a single 1011 and nothing after it,
        // the SDK is stopped and released, and after a 200 ms wait the server has seen exactly one
        // release line.
        control.stopGame();
        control.stopGame();
        idle();
        started.next(1011);
        assertTrue(started.calls.isEmpty());
        assertTrue(sdk.stopped && sdk.released && control.isReleased());
        awaitReceived("release", "pad-1");
        // Stopping also sends a grt report, and a grdl report whose data holds a delays array.
        awaitReceived("report", "grt\"");
        Thread.sleep(200);
        int releases = 0;
        for (String line : server.received) {
            releases += line.startsWith("release ") ? 1 : 0;
        }
        assertEquals(1, releases);
        assertTrue(awaitReceived("report", "grdl").contains("\"delays\":["));
    }

    @Test
    public void sdkInitFailureAndTheEndOfPlayTime() throws Exception {
        DeviceControl control = apply(3);
        PlaySdkManager sdk = start(control);
        started.next(1002);
        // The SDK's init callback with -3 is followed by 1001 and then -1006 on the start
        // callback.
        PlaySdkManager.initListener.initCallBack(-3, "no library");
        started.next(1001);
        started.next(-1006);
        // The end of play time stops the SDK within 3 s (60 × 50 ms) but leaves the device
        // unreleased.
        for (int i = 0; i < 60 && !sdk.stopped; i++) {
            Thread.sleep(50);
        }
        assertTrue(sdk.stopped);
        assertFalse(control.isReleased());
    }

    @Test
    public void theEndOfPlayTimeWithoutAContainer() throws Exception {
        // Starting into a container id that does not exist must neither add a view nor throw on
        // any thread over the next 2.5 s. The default uncaught handler collects throwables from
        // other threads and is restored in finally.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            DeviceControl control = apply(3);
            control.startGame(activity, CONTAINER_ID + 1, started);
            idle();
            Thread.sleep(2500);
            assertEquals(0, container.getChildCount());
            assertTrue(uncaught.toString(), uncaught.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void qualityLevelsReachTheSdk() throws Exception {
        DeviceControl control = apply(1);
        // The default level is 1, and the SDK gets four video levels; the first has bitrate 8192
        // at resolution level 4, and the third has 2048.
        assertEquals(1, control.getDefaultGameLevel());
        PlaySdkManager sdk = start(control);
        assertEquals(4, sdk.videoLevels.length);
        assertEquals(8192, sdk.videoLevels[0].bitrate);
        assertEquals(4, sdk.videoLevels[0].resolutionLevel);
        assertEquals(2048, sdk.videoLevels[2].bitrate);
        // switchQuality passes on the index, and setVideoLevel passes on the level object with its
        // bitrate.
        control.switchQuality(2);
        assertEquals(2, sdk.videoLevelIndex);
        GameQualityInfo level = new GameQualityInfo();
        level.setBitRate(1024);
        control.setVideoLevel(level);
        assertEquals(1024, sdk.videoLevel.bitrate);

        control.stopGame();
        idle();
        control = apply(1);
        // Video levels set on the control win over the quality list: the SDK gets a single level
        // of 1024 and no single video level.
        control.setGameQualityList(Arrays.asList(level, level));
        control.setVideoLevels(new ArrayList<>(Arrays.asList(level)));
        sdk = start(control);
        assertEquals(1, sdk.videoLevels.length);
        assertEquals(1024, sdk.videoLevels[0].bitrate);
        assertNull(sdk.videoLevel);
    }

    @Test
    public void keysAndSensorsReachTheSdk() throws Exception {
        DeviceControl control = apply(1);
        final List<String> sensed = new ArrayList<>();
        control.registerSensorSamplerListener(new DeviceControl.SensorSamplerListener() {
            @Override
            public void onSensorSamper(int sensorType, int state) {
                sensed.add(sensorType + ":" + state);
            }
        });
        PlaySdkManager sdk = start(control);
        // sendKeyEvent with an action passes it through, and with a code alone sends down (0) then
        // up (1). The menu key sends 139 down and up, A sends only 304 down, and null sends
        // nothing.
        control.sendKeyEvent(1, 30);
        control.sendKeyEvent(31);
        control.setGamePadKey(GamePadKey.GAMEPAD_MENU);
        control.setGamePadKey(GamePadKey.GAMEPAD_A);
        control.setGamePadKey(null);
        List<String> keys = new ArrayList<>();
        for (int[] key : sdk.keyEvents) {
            keys.add(key[0] + ":" + key[1]);
        }
        assertEquals(Arrays.asList("1:30", "0:31", "1:31", "0:139", "1:139", "0:304"), keys);

        // Sensor 199 reaches the SDK as 212 with its byte length 4, 211 passes unchanged, and 300
        // is dropped.
        control.sendSensorInputData(199, 0, new byte[4]);
        control.sendSensorInputData(211, 1, new byte[2]);
        control.sendSensorInputData(300, 1, new byte[2]);
        assertArrayEquals(new int[]{212, 0, 4}, sdk.avData.get(0));
        assertArrayEquals(new int[]{211, 1, 2}, sdk.avData.get(1));
        assertEquals(2, sdk.avData.size());
        // A 201 call with eight values becomes one location whose eighth value is 8. The short 201
        // call is dropped, and of the 202 and 213 calls only one sample reaches sensorData.
        control.sendSensorInputData(201, 0, 1, 2, 3, 4, 5, 6, 7, 8);
        control.sendSensorInputData(201, 0, 1, 2, 3);
        control.sendSensorInputData(202, 0, 1, 2, 3);
        control.sendSensorInputData(213, 0, 1, 2);
        assertEquals(1, sdk.locations.size());
        assertEquals(8f, sdk.locations.get(0)[7], 0f);
        assertEquals(1, sdk.sensorData.size());
        // A sensor event from the SDK reaches the registered sampler listener as its type and
        // state.
        sdk.listener.onSensorInput(202, 1);
        assertEquals(Arrays.asList("202:1"), sensed);
    }

    @Test
    public void messagesGoOutEncodedAndComeBackToTheListener() throws Exception {
        DeviceControl control = apply(1);
        Recorder recorder = new Recorder();
        control.registerDataTransferListener(recorder);
        PlaySdkManager sdk = start(control);
        Map<String, String> data = new HashMap<>();
        data.put("score", "12");
        // Five messages give four listener entries in order: the two plain messages as received
        // data with action CUSTOM_DATA, CLIENT_AUTH as an auto-login, and APP_NOTIFY as other
        // data. The login message adds no entry.
        control.sendMessageToDevice(data);
        control.sendMessageToDevice("com.other", data, false);
        control.sendMessageToDevice(OperationAction.CLIENT_AUTH, data);
        control.sendMessageToDevice(OperationAction.APP_NOTIFY, data, false);
        control.sendLoginMessageToDevice(data);
        assertEquals(Arrays.asList("receive {score=12, action=CUSTOM_DATA}", "receive {score=12, action=CUSTOM_DATA}",
                "login", "other {score=12, action=APP_NOTIFY}"), recorder.seen);
        // Each message is sent under the session key of its target package, and the first
        // message's text does not show its parameters in plain form.
        assertEquals(TransparentMsgCodec.getSessionKey("com.test.racer"), sdk.transparentMsgs.get(0)[1]);
        assertEquals(TransparentMsgCodec.getSessionKey("com.other"), sdk.transparentMsgs.get(1)[1]);
        assertFalse(sdk.transparentMsgs.get(0)[0].contains("score"));
        // The login message, the fifth one sent, shows neither its action name nor its parameters.
        String login = sdk.transparentMsgs.get(4)[0];
        assertFalse(login.contains("CLOUD_LOGIN") || login.contains("score"));
        // A failed send reported by the SDK reaches onSendFailed with its request id, 9 here.
        sdk.listener.onTransparentMsg(232, 9, 0, null, null);
        assertEquals("failed 9", recorder.seen.get(4));
    }

    @Test
    public void countDownTicksOnlyUnderTheThreshold() throws Exception {
        DeviceControl control = apply(1);
        start(control);
        final List<Integer> left = new CopyOnWriteArrayList<>();
        DeviceControl.TimeCountDownListener listener = new DeviceControl.TimeCountDownListener() {
            @Override
            public void countDown(int seconds) {
                left.add(seconds);
            }
        };
        // A 400 s threshold gives no tick. At 600 s the first tick falls between 490 and 500
        // seconds left, so ticks come only once the time left is under the threshold.
        control.setTimeCountDownListener(400 * 1000, listener);
        Thread.sleep(300);
        idle();
        assertTrue(left.isEmpty());
        control.setTimeCountDownListener(600 * 1000, listener);
        Thread.sleep(300);
        idle();
        assertTrue(left.size() >= 1);
        assertTrue(left.get(0) <= 500 && left.get(0) >= 490);
    }

    @Test
    public void settingsAreReadAtStartAndPlayInfoReachesTheListener() throws Exception {
        DeviceControl control = apply(1);
        // Settings made before startGame must be applied when the SDK is set up.
        control.setNoOpsTimeout(10, 20);
        control.setAutoControlVideoQuality(1);
        control.setForcePortrait(true);
        control.setUseCloudMouse(true);
        control.setAdjustCloudMouse(3);
        control.openRedLog(true);
        Recorder recorder = new Recorder();
        control.setPlayListener(recorder);
        // With this startGame form the extra data reaches the SDK as one item, and with false the
        // SDK is given no activity.
        control.startGame("level=2", activity, CONTAINER_ID, false, started);
        idle();
        PlaySdkManager sdk = PlaySdkManager.last;
        assertNull(sdk.activity);
        assertEquals(Arrays.asList("level=2"), sdk.extraData);
        assertEquals(10, sdk.foregroundTimeout);
        assertEquals(20, sdk.backgroundTimeout);
        assertEquals(1, sdk.autoControlVideoQuality);
        assertTrue(sdk.forcePortrait && sdk.useCloudMouse);
        assertEquals(3, (int) sdk.adjustCloudMouse);
        // openRedLog turns on log switch type 14, and the SDK's init log path ends in a fixed Log
        // folder.
        assertTrue(MCILog.logSwitchTypes.contains("14"));
        assertTrue(PlaySdkManager.initLogPath.endsWith("/Redfinger/Log"));
        // The first play-listener events are a ping and then play info that starts with delayTime.
        assertTrue(recorder.seen.get(0).startsWith("ping "));
        assertTrue(recorder.seen.get(1).startsWith("info {\"delayTime\""));
        control.pause();
        assertTrue(sdk.paused);
        control.resume();
        assertFalse(sdk.paused);
        control.setAudioSwitch(false);
        assertFalse(sdk.audioOn);
        sdk.listener.onVideoSizeChanged(720, 1280);
        assertEquals("size 720x1280", recorder.seen.get(2));

        // The return of onNoOpsTimeout decides the outcome: true keeps the activity open, while
        // false finishes it and the state listener hears error 8001.
        recorder.keepOpen = true;
        sdk.listener.onTimeOut(1, 10);
        assertFalse(activity.isFinishing());
        recorder.keepOpen = false;
        sdk.listener.onTimeOut(1, 10);
        assertTrue(activity.isFinishing());
        assertTrue(events.contains("error 8001"));
    }

    @Test
    public void deviceTokenAndStateCallbacks() throws Exception {
        DeviceControl control = apply(1);
        // The device token is JSON holding the gid and a token string with the device's padCode. A
        // token set before start replaces the resultInfo the SDK gets, as its session value shows.
        JSONObject token = new JSONObject(control.getDeviceToken());
        assertEquals(1, token.getInt("gid"));
        assertEquals("pad-1", new JSONObject(token.getString("token")).getString("padCode"));
        control.setDeviceToken("{\"padCode\":\"pad-1\",\"session\":\"given\"}");
        PlaySdkManager sdk = start(control);
        assertEquals("given", new JSONObject(sdk.configJson).getJSONObject("resultInfo").getString("session"));
        assertEquals("pad-1", control.getDeviceId());

        SWDataSourceListener device = sdk.listener;
        // The reconnects, rotations and disconnect add the listed state codes in order, ending
        // with error 8002.
        device.onReconnecting(1, 196628);
        device.onReconnecting(1, 262146);
        device.onReconnecting(1, 262276);
        device.onScreenRotation(null, 0);
        device.onScreenRotation(null, 1);
        device.onDisconnected(10010);
        assertEquals(Arrays.asList("state 3002", "state 3001", "state 3004", "state 3003", "state 30050",
                "state 30051", "error 8002"), events);
        // startGame heard 1002, then 1001, then the disconnect code 10010 itself.
        started.next(1002);
        started.next(1001);
        started.next(10010);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, a disconnect reaches startGame as -1002 instead of its own code.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        device.onDisconnected(10011);
        started.next(-1002);
    }

    @Test
    public void gameInfoSurvivesAParcel() {
        GameInfo info = new GameInfo();
        info.gid = 5;
        info.pkgName = "com.test";
        info.name = "Test";
        info.iconUrl = "i";
        info.downloadUrl = "d";
        info.playCount = 3;
        info.totalTime = 60;
        info.usedTime = 20;
        // A size of 2^40 checks that the size survives the parcel as a full long.
        info.size = 1L << 40;
        info.userID = "u";
        info.uuid = "id";
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        GameInfo copy = GameInfo.CREATOR.createFromParcel(parcel);
        assertEquals(Arrays.asList(5, "com.test", "Test", "i", "d", 3, 60, 20, 1L << 40, "u", "id"),
                Arrays.<Object>asList(copy.gid, copy.pkgName, copy.name, copy.iconUrl, copy.downloadUrl,
                        copy.playCount, copy.totalTime, copy.usedTime, copy.size, copy.userID, copy.uuid));
    }

    /** What the host's play and data listeners were told, in order. */
    private static class Recorder implements DeviceControl.PlayListener, DeviceControl.DataTransferListener {
        /**
         * A thread-safe list, since SDK and manager callbacks may arrive on other threads.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        boolean keepOpen;

        @Override
        public boolean onNoOpsTimeout(int type, long timeout) {
            return keepOpen;
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            seen.add("size " + width + "x" + height);
        }

        @Override
        public void onPingUpdate(int ping) {
            seen.add("ping " + ping);
        }

        @Override
        public void onPlayInfo(String info) {
            seen.add("info " + info);
        }

        @Override
        public void onReceiveData(Map<String, String> data) {
            seen.add("receive " + data);
        }

        @Override
        public void onAutoLogin() {
            seen.add("login");
        }

        @Override
        public void onOtherData(Map<String, String> data) {
            seen.add("other " + data);
        }

        @Override
        public void onSendFailed(int requestId) {
            seen.add("failed " + requestId);
        }
    }
}

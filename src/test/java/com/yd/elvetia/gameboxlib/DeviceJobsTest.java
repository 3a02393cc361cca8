/*
 * Drives the manager's device calls against the test server: the sub-channel in signed URLs, a
 * refused secret, applying, holding and releasing a device, the failure codes, queueing for a busy
 * device, and the mock device info. Each test inits the manager on one API or both. It then waits,
 * through Calls or awaitReceived, for results that come back from other threads. Idling the main
 * looper lets work posted to the main thread finish before a release is checked.
 */
package com.yd.elvetia.gameboxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import elvetia.gamebox.ClientIdUtils;

public class DeviceJobsTest extends ServerTestBase {

    /**
     * A bare GameInfo with only a gid and a package, so later asserts show which fields the
     * manager fills in.
     */
    private static GameInfo game(int gid) {
        GameInfo info = new GameInfo();
        info.gid = gid;
        info.pkgName = "com.test.game" + gid;
        return info;
    }

    @Test
    public void subChannelIsSignedIntoUrlsAndNamedGamesOnlyOnTheNewApi() throws Exception {
        // On the old API a search for named games gives null, yet the sub-channel still goes into
        // the request as sc and the URL carries an s parameter.
        init(false).setSubChannel("sub-7");
        assertNull(manager.queryNameGames("Racer"));
        manager.queryGameList(0, 10);
        assertTrue(awaitReceived("/api/v1/apps", "sc=sub-7").contains("&s="));
        init(true);
        List<GameInfo> named = manager.queryNameGames("Racer");
        assertEquals(1, named.size());
        assertEquals(1, named.get(0).gid);
        GameInfo stale = game(1);
        // updateGameInfo fills the passed object in place: it returns a totalTime of 600, and the
        // same object gains its downloadUrl.
        assertEquals(600, manager.updateGameInfo(stale).totalTime);
        assertEquals("racer.apk", stale.downloadUrl);
    }

    @Test
    public void wrongSecretIsRefusedByTheServer() {
        // The key is right but the secret differs, so the list call yields null instead of
        // throwing.
        manager.init(APP_KEY, "another-secret-0123456789ab", null, true);
        assertNull(manager.queryGameList(0, 10));
    }

    @Test
    public void appliesHoldsAndReleasesADeviceOnBothApis() throws Exception {
        for (boolean newApi : new boolean[]{true, false}) {
            init(newApi);
            // Cleared on each pass so that the awaits below can only match requests from this API.
            server.received.clear();
            // A thread-safe list, because the state listener may run on a thread other than the
            // test's.
            final List<Integer> states = new java.util.concurrent.CopyOnWriteArrayList<>();
            DeviceStateListener stateListener = new DeviceStateListener() {
                @Override
                public void onStateCodeCallback(int code) {
                    states.add(code);
                }

                @Override
                public void onErrorCodeCallback(int code) {
                    states.add(code);
                }
            };
            Calls<DeviceControl> calls = new Calls<>();
            manager.applyCloudDevice(game(1), false, calls, stateListener);
            DeviceControl control = calls.next(1000);
            assertEquals("pad-1", control.getDeviceId());
            // A successful apply is reported twice, once with the package and once as a duration
            // event.
            awaitReceived("report", "prpgp", "com.test.game1");
            awaitReceived("report", "gadt", "duration");
            // Polls up to 50 times at 20 ms, one second in all, for the first state code, which
            // must be 3002.
            for (int i = 0; i < 50 && states.isEmpty(); i++) {
                Thread.sleep(20);
            }
            assertEquals(3002, (int) states.get(0));
            // A second apply while this device is held fails with -1005.
            manager.applyCloudDevice(game(1), calls);
            calls.next(-1005);

            // The extended parameters show up in the release request only on the new API, as the
            // assert on the release line checks.
            HashMap<String, Object> extended = new HashMap<>();
            extended.put("reason", "done-" + newApi);
            control.stopGame(extended);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(control.isReleased());
            String release = awaitReceived("release", "pad-1");
            assertEquals(newApi, release.contains("done-" + newApi));
            // After the release the same game can be applied again, and stopGame without
            // parameters also sends a release.
            manager.applyCloudDevice(game(1), calls);
            server.received.clear();
            calls.next(1000).stopGame();
            shadowOf(Looper.getMainLooper()).idle();
            awaitReceived("release", "pad-1");
        }
    }

    @Test
    public void failuresMapToTheirCodes() throws Exception {
        init(true);
        Calls<DeviceControl> calls = new Calls<>();
        // Game 2 fails with -1003 and sends a prpgpf report that carries error 2.
        manager.applyCloudDevice(game(2), calls);
        calls.next(-1003);
        awaitReceived("report", "prpgpf", "\"error\":2");
        // An unknown gid gives -1007.
        manager.applyCloudDevice(game(99), calls);
        calls.next(-1007);
        // A device held by another client gives -1001.
        server.apply("someone-else", "1", false);
        manager.applyCloudDevice(game(1), calls);
        calls.next(-1001);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the apply fails with -1002. The network is restored afterwards so
        // that the later steps can reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.applyCloudDevice(game(1), calls);
        calls.next(-1002);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the server stopped, the request fails outright with -1004.
        server.stop();
        init(false);
        manager.applyCloudDevice(game(1), calls);
        calls.next(-1004);
    }

    @Test
    public void queuesForABusyDevice() throws Exception {
        init(true);
        // Another client holds game 1's device, so an apply that allows queueing answers 1003 with
        // a control that has no device yet.
        server.apply("someone-else", "1", false);
        Calls<DeviceControl> applies = new Calls<>();
        Calls<QueueRankInfo> ranks = new Calls<>();
        manager.applyCloudDevice(game(1), true, applies);
        DeviceControl queued = applies.next(1003);
        // A second queueing apply while the first is still pending gives -1009.
        manager.applyCloudDevice(game(1), true, applies);
        applies.next(-1009);
        Calls<String> starts = new Calls<>();
        // Starting the queued control before it has a device gives -1008.
        queued.startGame(null, 0, starts);
        starts.next(-1008);
        // joinQueue returns true, and the ranks callback hears 1004 with place 1 and the game's
        // name filled in.
        assertTrue(manager.joinQueue(game(1), 0, ranks));
        QueueRankInfo rank = ranks.next(1004);
        assertEquals(1, rank.queueRanking);
        assertEquals("Racer", rank.gameInfo.name);
        // Accelerating reports 1005 and then 1006, one before the jump and one after it.
        manager.accelerateQueue(1, null);
        ranks.next(1005);
        ranks.next(1006);
        manager.exitQueue();
        ranks.next(1008);

        manager.applyCloudDevice(game(1), true, applies);
        applies.next(1003);
        assertTrue(manager.joinQueue(game(1), 0, ranks));
        ranks.next(1004);
        // When the server drops this client from the queue, the ranks callback hears 1010.
        server.exitQueue(ClientIdUtils.getClientId(app));
        ranks.next(1010);
        manager.exitQueue();

        manager.applyCloudDevice(game(1), true, applies);
        queued = applies.next(1003);
        // joinQueue for a game other than the pending apply's game returns false.
        assertFalse(manager.joinQueue(game(2), 0, ranks));
        assertTrue(manager.joinQueue(game(1), 0, ranks));
        ranks.next(1004);
        // Releasing the held device hands it to the queued control: the ranks callback hears 1007,
        // and the control now reports pad-1.
        server.release("pad-1");
        ranks.next(1007);
        assertEquals("pad-1", queued.getDeviceId());
        Thread.sleep(200); // the manager hears 1007 after the host's callback

        // The device is now held by this client, so a further apply fails with -1005.
        manager.applyCloudDevice(game(1), applies);
        applies.next(-1005);
    }

    @Test
    public void serverKeepsTheMockMapCurrentForTheDevice() throws Exception {
        init(true);
        Calls<DeviceControl> calls = new Calls<>();
        manager.applyCloudDevice(game(1), calls);
        DeviceControl control = calls.next(1000);
        // Only what is in the mock map when mockDeviceInfo is called gets sent; the removal and
        // addition after it wait for the next call.
        manager.addDeviceMockInfo("imei", "123");
        control.mockDeviceInfo();
        manager.removeDeviceMockInfo("imei");
        manager.addDeviceMockInfo("model", "X1");
        // Polls for up to two seconds until the first mock map reaches the server.
        for (int i = 0; i < 100 && server.mockInfo("pad-1") == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("123", server.mockInfo("pad-1").getString("imei"));
        control.mockDeviceInfo();
        JSONObject mock = null;
        // Waits until the server's map has lost imei, which shows that the second call replaced
        // the whole map, leaving only model.
        for (int i = 0; i < 100 && (mock == null || mock.has("imei")); i++) {
            Thread.sleep(20);
            mock = server.mockInfo("pad-1");
        }
        assertEquals("{\"model\":\"X1\"}", mock.toString());
    }
}

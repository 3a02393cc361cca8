/*
 * Base for Robolectric tests that talk over HTTP to a local CloudServer. Before each test it nulls
 * three static fields by reflection, writes GAMES to a temporary games.json, and starts the server
 * on a port the system picks. It then points the gamebox.host property at that port and gets a
 * GameBoxManager for the Robolectric application. After each test it exits the queue and stops the
 * server. Subclasses call init, then wait on the server's received lines with awaitReceived and on
 * callback results with Calls.
 */
package com.yd.elvetia.gameboxlib;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.yd.elvetia.gameboxlib.impl.net.RealTimeReporter;
import com.yd.elvetia.gameboxlib.impl.queue.QueueManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudserver.CloudServer;
import elvetia.gamebox.HttpClientUtils;

/** Starts the stand-in server on a free port with a games file of its own, and a fresh library. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    static final String APP_KEY = "test-app";
    static final String APP_SECRET = "test-secret-0123456789abcdef";
    /**
     * Three games: Racer has time left and four demoAdapt bit-rate and resolution pairs; Puzzle's
     * usedTime equals its totalTime, so CloudServer.apply answers TIME_USED_UP for it; Chess has
     * totalTime 2 and usedTime 0.
     */
    static final String GAMES = "[{\"id\":1,\"pkgName\":\"com.test.racer\",\"name\":\"Racer\",\"size\":1200,"
            + "\"logo\":\"racer.png\",\"downloadUrl\":\"racer.apk\",\"launchCount\":7,\"totalTime\":600,"
            + "\"usedTime\":100,\"demoPkgName\":\"com.test.racer.demo\",\"demoAdapt\":{\"defaultIndex\":0,"
            + "\"values\":[{\"bitRate\":8192,\"resolution\":2},{\"bitRate\":4096,\"resolution\":3},"
            + "{\"bitRate\":2048,\"resolution\":4},{\"bitRate\":1024,\"resolution\":5}]}},"
            + "{\"id\":2,\"pkgName\":\"com.test.puzzle\",\"name\":\"Puzzle\",\"totalTime\":300,\"usedTime\":300},"
            + "{\"id\":3,\"pkgName\":\"com.test.chess\",\"name\":\"Chess\",\"totalTime\":2,\"usedTime\":0}]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Application app;
    protected CloudServer server;
    protected GameBoxManager manager;

    /**
     * Number of devices the server starts with; with 1, a second apply finds no free device until
     * the first is released. Subclasses override it for a bigger pool.
     */
    protected int poolSize() {
        return 1;
    }

    @Before
    public void startServer() throws Exception {
        // These fields are static, so without the reset a test would reuse the manager, reporter
        // and connectivity manager left by the previous test.
        clear(GameBoxManager.class, "instance");
        clear(RealTimeReporter.class, "sReporter");
        clear(HttpClientUtils.class, "connectivityManager");
        File games = folder.newFile("games.json");
        Files.write(games.toPath(), GAMES.getBytes(StandardCharsets.UTF_8));
        server = new CloudServer(0, games.getPath(), APP_KEY, APP_SECRET, poolSize());
        // The port is known only once the server has bound, so the host property is set after it
        // starts.
        System.setProperty("gamebox.host", "127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        manager = GameBoxManager.getInstance(app);
    }

    @After
    public void stopServer() {
        // Exits the queue while the server can still answer, then stops the server with no delay.
        QueueManager.getInstance().exitQueue(true);
        server.stop();
    }

    protected GameBoxManager init(boolean newApi) {
        // Passes the key and secret the server was built with, so its signature check accepts the
        // library's requests.
        manager.init(APP_KEY, APP_SECRET, null, newApi);
        return manager;
    }

    /** Waits for a line that the server received and that contains all the parts. */
    protected String awaitReceived(String... parts) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, so about five seconds, because requests reach the
        // list on the server's thread.
        for (int i = 0; i < 100; i++) {
            for (String line : server.received) {
                boolean all = true;
                for (String part : parts) {
                    all &= line.contains(part);
                }
                if (all) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("server received no line with " + String.join(", ", parts));
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Collects the codes and results a callback gets, from any thread. */
    protected static class Calls<T> implements APICallback<T> {
        /**
         * Each entry is {result, code}; the blocking queue lets the test thread wait for calls
         * made on other threads.
         */
        final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

        @Override
        public void onAPICallback(T result, int code) {
            calls.add(new Object[]{result, code});
        }

        /** The next call, past queue rank updates (1004) unless those are asked for. */
        @SuppressWarnings("unchecked")
        T next(int code) throws InterruptedException {
            Object[] call;
            do {
                call = calls.poll(10, TimeUnit.SECONDS);
                assertTrue("no callback with " + code, call != null);
            } while (code != 1004 && (Integer) call[1] == 1004);
            if ((Integer) call[1] != code) {
                throw new AssertionError("expected " + code + " but got " + call[1]);
            }
            return (T) call[0];
        }
    }
}

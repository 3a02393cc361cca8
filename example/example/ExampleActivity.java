/*
 * Runs one cloud play session end to end for a host app. onCreate puts a FrameLayout with id
 * CONTAINER_ID on screen and initialises the GameBoxManager. A worker thread then lists the games,
 * queries the first one again, and applies for a cloud device. When a device comes back, play runs
 * on the UI thread, registers a data listener and starts the game into the container. The
 * no-games, no-device and code-1011 paths set done, which ExampleRun polls to learn that the run
 * is over.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.yd.elvetia.gameboxlib.APICallback;
import com.yd.elvetia.gameboxlib.DeviceControl;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GameInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A host app's part: lists the games, plays the first one in a container view, sends it one
 * message, and stops it. The app id and key come from the gamebox.appId and gamebox.appKey
 * settings, the ones the server was started with.
 */
public class ExampleActivity extends Activity {
    /**
     * startGame is handed this id together with the activity, so it must match the id given to the
     * FrameLayout in onCreate.
     */
    static final int CONTAINER_ID = 1;
    /**
     * Written from the worker thread and from library callbacks, and read by ExampleRun's polling
     * loop, so it is volatile so that every thread sees the latest value.
     */
    volatile boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        final GameBoxManager manager = GameBoxManager.getInstance(this);
        manager.init(System.getProperty("gamebox.appId"), System.getProperty("gamebox.appKey"), null);
        // queryGameList and queryGame return their results directly, so they are called here
        // rather than on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Asks for page 0 with up to 20 games; a null or empty answer ends the run at
                // once.
                List<GameInfo> games = manager.queryGameList(0, 20);
                if (games == null || games.isEmpty()) {
                    print("no games");
                    done = true;
                    return;
                }
                for (GameInfo game : games) {
                    print("game " + game.gid + " " + game.pkgName + " \"" + game.name + "\" "
                            + game.usedTime + "/" + game.totalTime + " s");
                }
                // Fetches the first listed game again by its gid before a device is applied for
                // with it.
                GameInfo game = manager.queryGame(games.get(0).gid);
                print("queried game " + game.gid + ": " + game.name);
                manager.applyCloudDevice(game, new APICallback<DeviceControl>() {
                    @Override
                    public void onAPICallback(final DeviceControl control, int code) {
                        print("applyCloudDevice code " + code);
                        // A null control means no device was granted; done is set so the runner
                        // stops waiting.
                        if (control == null) {
                            done = true;
                            return;
                        }
                        // startGame takes the activity and a view id, so play is posted to the UI
                        // thread rather than run on whatever thread delivered this callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                play(control);
                            }
                        });
                    }
                });
            }
        }).start();
    }

    private void play(final DeviceControl control) {
        print("device " + control.getDeviceId());
        control.registerDataTransferListener(new DeviceControl.DataTransferListener() {
            @Override
            public void onReceiveData(Map<String, String> data) {
                print("device sent back " + data);
            }

            @Override
            public void onAutoLogin() {
                print("device asked for login");
            }

            @Override
            public void onOtherData(Map<String, String> data) {
                print("device sent " + data);
            }

            @Override
            public void onSendFailed(int requestId) {
                print("message " + requestId + " failed");
            }
        });
        control.startGame(this, CONTAINER_ID, new APICallback<String>() {
            @Override
            public void onAPICallback(String message, int code) {
                print("startGame code " + code + " " + message);
                // On 1001 the example sends one "hello" message and then stops the game; only 1011
                // marks the run finished, and any other code is just printed.
                if (code == 1001) {
                    control.sendMessageToDevice(Collections.singletonMap("hello", "cloud"));
                    control.stopGame();
                } else if (code == 1011) {
                    print("release code " + code);
                    done = true;
                }
            }
        });
    }

    /**
     * The "EXAMPLE " prefix lets these lines be picked out of the test runner's output.
     */
    static void print(String line) {
        System.out.println("EXAMPLE " + line);
    }
}

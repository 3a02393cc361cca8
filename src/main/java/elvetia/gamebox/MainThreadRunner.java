/*
 * Runs a Runnable on the main thread: at once and synchronously if already there, otherwise posted
 * to the main looper's queue.
 */
package elvetia.gamebox;

import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == mainHandler.getLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}

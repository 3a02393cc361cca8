/*
 * Measures milliseconds since construction using SystemClock.elapsedRealtime, which keeps counting
 * through deep sleep; toString appends "ms".
 */
package elvetia.gamebox;

import android.os.SystemClock;

public class ElapsedTimer {
    private final long startTime;

    public ElapsedTimer() {
        startTime = SystemClock.elapsedRealtime();
    }

    public long elapsed() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    @Override
    public String toString() {
        return String.valueOf(SystemClock.elapsedRealtime() - startTime) + "ms";
    }
}

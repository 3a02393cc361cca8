package elvetia.gamebox;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the pings seen while tracing, each with the time it came in.
 */
public class GameDelayTracer {
    private final List<Pair<Long, Integer>> mDelays = new ArrayList<>();
    private volatile boolean mTracing;

    public void start() {
        mTracing = true;
    }

    public void stop() {
        mTracing = false;
    }

    public boolean isTracing() {
        return mTracing;
    }

    public synchronized void addDelay(int delay) {
        mDelays.add(new Pair<>(System.currentTimeMillis(), delay));
    }

    /** (time in ms, delay in ms) pairs in the order they came. */
    public synchronized List<Pair<Long, Integer>> getDelays() {
        return new ArrayList<>(mDelays);
    }
}

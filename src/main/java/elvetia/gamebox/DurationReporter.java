package elvetia.gamebox;

import android.content.Context;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.impl.net.RealTimeReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports how long a step took, as a "game" event named by key.
 */
public class DurationReporter {

    public static void report(Context context, String key, String pkgName, long durationMs) {
        try {
            JSONObject event = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("pkg", TextUtils.isEmpty(pkgName) ? "home" : pkgName);
            data.put("duration", durationMs);
            data.put("cuid", ClientIdUtils.getClientId(context));
            event.put(key, data);
            RealTimeReporter.getInstance(context).reportEvent("game", event);
        } catch (JSONException e) {
            // reporting failures are ignored
        }
    }
}

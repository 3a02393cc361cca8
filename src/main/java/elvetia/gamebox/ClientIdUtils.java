/*
 * Gives each install one client id: the first call reads it from private preferences, or makes a
 * random UUID without dashes in upper case (32 hex digits) and stores it, and later calls return
 * the cached value.
 */
package elvetia.gamebox;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The id of this install: made once and kept in the app's preferences.
 */
public class ClientIdUtils {
    private static final String PREFS_NAME = "gamebox_client";
    private static final String KEY_CLIENT_ID = "cuid";
    private static String sClientId;

    /**
     * Synchronized so that two first callers cannot each make and store a different id.
     */
    public static synchronized String getClientId(Context context) {
        if (sClientId == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            sClientId = prefs.getString(KEY_CLIENT_ID, null);
            if (sClientId == null) {
                sClientId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                prefs.edit().putString(KEY_CLIENT_ID, sClientId).apply();
            }
        }
        return sClientId;
    }
}

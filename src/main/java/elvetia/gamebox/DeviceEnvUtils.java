package elvetia.gamebox;

import android.os.Build;
import android.util.Pair;

import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class DeviceEnvUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    /**
     * The query's pairs in order, decoded with charset. A pair without '=' has an empty value.
     */
    public static List<Pair<String, String>> parseQuery(URI uri, String charset)
            throws UnsupportedEncodingException {
        List<Pair<String, String>> result = new ArrayList<>();
        String query = uri.getRawQuery();
        if (query == null || query.isEmpty()) {
            return result;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.add(new Pair<>(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset)));
        }
        return result;
    }

    /** 64-bit processes exist from Lollipop on; before it the architecture need not be asked. */
    public static boolean needsArchCheck() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}

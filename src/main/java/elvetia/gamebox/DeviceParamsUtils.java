package elvetia.gamebox;

import android.content.Context;
import android.os.Build;

/**
 * The device's parameters as an encoded query string, signed with the rest of the URL.
 */
public class DeviceParamsUtils {

    public static String build(Context context) {
        return HttpClientUtils.encodePair("cuid", ClientIdUtils.getClientId(context))
                + "&" + HttpClientUtils.encodePair("os", "android")
                + "&" + HttpClientUtils.encodePair("osv", String.valueOf(Build.VERSION.SDK_INT))
                + "&" + HttpClientUtils.encodePair("model", String.valueOf(Build.MODEL))
                + "&" + HttpClientUtils.encodePair("pkg", context.getPackageName())
                + "&" + HttpClientUtils.encodePair("net", String.valueOf(HttpClientUtils.getNetworkType(context)));
    }
}

/*
 * Looks up the system HTTP proxy host and port with the API that fits the SDK level. Below Jelly
 * Bean it uses the per-context getters, and from Jelly Bean MR1 the default getters. On Jelly Bean
 * itself it uses a Proxy.getProxy(Context, String) method found by reflection once, at class load.
 * Both getters share that lookup and report no proxy as null or -1.
 */
package elvetia.gamebox;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

public class ProxySettings {
    /**
     * Null when the reflective lookup fails, which makes the Jelly Bean path report no proxy.
     */
    private static Method getProxyMethod;

    static {
        try {
            getProxyMethod = Proxy.class.getMethod("getProxy", Context.class, String.class);
        } catch (NoSuchMethodException unused) {
            getProxyMethod = null;
        }
    }

    public static String getProxyHost(Context context, String url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return Proxy.getHost(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Proxy.getDefaultHost();
        }
        // Reached only on SDK level 16, which falls between the two version checks above.
        Method method = getProxyMethod;
        if (method == null) {
            return null;
        }
        try {
            java.net.Proxy proxy = (java.net.Proxy) method.invoke(null, context, url);
            // NO_PROXY means a direct connection, so it is reported the same way as a missing
            // proxy.
            if (proxy == null || proxy == java.net.Proxy.NO_PROXY) {
                return null;
            }
            return ((InetSocketAddress) proxy.address()).getHostName();
        } catch (IllegalAccessException | InvocationTargetException unused) {
            return null;
        }
    }

    public static int getProxyPort(Context context, String url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return Proxy.getPort(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Proxy.getDefaultPort();
        }
        Method method = getProxyMethod;
        if (method == null) {
            return -1;
        }
        try {
            java.net.Proxy proxy = (java.net.Proxy) method.invoke(null, context, url);
            // Returns -1 for no proxy, matching the null host from getProxyHost.
            if (proxy == null || proxy == java.net.Proxy.NO_PROXY) {
                return -1;
            }
            return ((InetSocketAddress) proxy.address()).getPort();
        } catch (IllegalAccessException | InvocationTargetException unused) {
            return -1;
        }
    }
}

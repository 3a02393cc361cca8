/*
 * Builds, signs and sends HTTP requests, and also offers network-state, logging and connection
 * helpers. Each request method fills a RequestOptions, rewrites the URL through buildUrl, then
 * hands it to HttpRequester for a GET or POST. buildUrl either just appends the query string or,
 * when signRequest is set, adds auth, device and channel parameters plus an s= signature over the
 * sorted query pairs. The static credential and channel fields are read directly by postBody and
 * fetchSigned, and RequestOptions copies them when it is constructed, so the setters must run
 * before requests are built.
 */
package elvetia.gamebox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.yd.elvetia.gameboxlib.impl.net.ServerUrl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public class HttpClientUtils {

    /**
     * Cached after the first lookup in connectivity(); later calls reuse it whatever Context they
     * pass.
     */
    private static ConnectivityManager connectivityManager;

    /**
     * Set through setCredentials, setChannel and setSubChannel, and copied into every new
     * RequestOptions as its defaults.
     */
    static String appKey;
    static String appSecret;
    static String channel;
    static String subChannel;

    /**
     * Compresses the whole array in memory into one GZIP stream; any failure is rethrown unchecked
     * through sneakyThrow.
     */
    public static byte[] gzip(final byte[] data) {
        GZIPOutputStream gzip = null;
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(output);
            gzip.write(data);
            gzip.flush();
            // finish() writes the GZIP trailer, so it must run before toByteArray or the returned
            // data would be incomplete.
            gzip.finish();
            return output.toByteArray();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        } finally {
            // Closes the GZIP stream on both the success and the failure path.
            DeviceEnvUtils.closeQuietly(gzip);
        }
    }

    /**
     * Replaces any existing options.queryString with time and sign, builds the final URL and posts
     * body through HttpRequester. sign comes from the timestamp plus the static appSecret, not
     * from options.appSecret.
     */
    public static String postBody(Context context, String url, byte[] body, RequestOptions options) throws IOException {
        final HttpRequester http = HttpRequester.create();
        // Millisecond timestamp as a decimal string; the same value goes into the query and into
        // the signed input.
        final String time = System.currentTimeMillis() + "";
        final String sign = Md5HexUtils.md5Hex(time + appSecret, true);
        options.queryString = new StringBuilder()
                .append("time=").append(time)
                .append('&')
                .append("sign=").append(sign)
                .toString();
        // With a fresh RequestOptions, signRequest is true, so buildUrl also adds the auth_ver
        // parameters and an s= signature on top of time and sign.
        url = buildUrl(context, url, options);
        return http.post(context, url, body, options);
    }

    /**
     * Encodes body as UTF-8 and uses default-constructed options, so the URL takes the signed
     * buildUrl path with a 20000 ms connect timeout.
     */
    public static String postString(Context context, String url, String body) throws IOException {
        RequestOptions options = new RequestOptions();
        return postBody(context, url, body.getBytes("UTF-8"), options);
    }

    /**
     * Uses defaultOptions (signRequest false), so only time and sign are appended to the URL; the
     * checked IOException escapes unchecked through sneakyThrow.
     */
    public static String postWithContentType(Context context, String url, String body, String contentType) {
        try {
            final RequestOptions options = defaultOptions();
            if (options.headers == null) {
                options.headers = new HashMap<>();
            }
            options.headers.put("Content-Type", contentType);
            return postBody(context, url, body.getBytes("UTF-8"), options);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The new RequestOptions has signRequest true, so query is appended and the URL is then signed
     * before the GET.
     */
    public static String fetchWithQuery(Context context, String url, String query) throws IOException {
        RequestOptions options = new RequestOptions();
        options.queryString = query;
        final HttpRequester http = HttpRequester.create();
        url = buildUrl(context, url, options);
        return http.get(context, url, options);
    }

    /**
     * Appends time and a sign built from the values in params to query, then issues a GET that
     * buildUrl leaves unsigned because defaultOptions turns signRequest off. params is changed in
     * place: its "time" entry is added or overwritten.
     */
    public static String fetchSigned(Context context, String url, String query, Map<String, Object> params) throws IOException {
        final RequestOptions options = defaultOptions();
        options.queryString = query;
        if (params != null) {
            final String time = System.currentTimeMillis() + "";
            params.put("time", time);
            String sign = "";
            final List<String> keys = new ArrayList<>();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                keys.add(entry.getKey());
            }
            if (keys.size() != 0) {
                // Keys are sorted, but only their values enter the signed string, and empty values
                // are skipped. Example: {b="2", a="1", time="T"} gives "12T", then appSecret is
                // appended before hashing.
                Collections.sort(keys);
                StringBuffer buffer = new StringBuffer("");
                for (String key : keys) {
                    String val = params.get(key).toString();
                    if (TextUtils.isEmpty(val)) {
                        continue;
                    }
                    buffer.append(val);
                }
                sign = buffer.toString();
            }
            sign = Md5HexUtils.md5Hex(sign + appSecret, true);
            // Joined with a leading &, after the caller's query.
            options.queryString += "&time=" + time + "&sign=" + sign;
        }
        final HttpRequester http = HttpRequester.create();
        url = buildUrl(context, url, options);
        return http.get(context, url, options);
    }

    /**
     * Options for unsigned requests: buildUrl only appends queryString, each request carries the
     * ServerUrl API key as an appKey header, and both timeouts are 240000 ms (4 minutes).
     */
    public static RequestOptions defaultOptions() {
        final RequestOptions options = new RequestOptions();
        options.signRequest = false;
        options.headers = new HashMap<>();
        options.headers.put("appKey", ServerUrl.HTTP_API_APPKEY);
        options.connectTimeout = 240000;
        options.readTimeout = 240000;
        return options;
    }

    /**
     * Without signRequest, queryString is joined to the URL with '?' or '&'. With it, auth_ver,
     * appkey, nonce, device parameters, dc, optional sc and the raw query are appended, then an s=
     * signature over all query pairs. Errors, including the IOException for an unparsable URL, are
     * rethrown unchecked.
     */
    private static String buildUrl(Context context, String url, RequestOptions options) {
        try {
            if (!options.signRequest) {
                String query = options.queryString;
                if (!TextUtils.isEmpty(query)) {
                    final StringBuilder builder = new StringBuilder();
                    builder.append(url);
                    if (!url.contains("?")) {
                        builder.append('?');
                    } else if (!url.endsWith("?")) {
                        builder.append("&");
                    }
                    builder.append(query);
                    url = builder.toString();
                }
                return url;
            }

            final String rawQuery = options.queryString;
            final String appKey = options.appKey;
            final String appSecret = options.appSecret;
            final String channel = options.channel;
            final String subChannel = options.subChannel;
            // Millisecond timestamp used as the nonce, so two requests in the same millisecond
            // share it.
            final long nonce = System.currentTimeMillis();
            final StringBuilder builder = new StringBuilder();
            builder.append(url);
            if (!url.contains("?")) {
                builder.append('?');
            } else if (!url.endsWith("?")) {
                builder.append("&");
            }
            builder.append("auth_ver=2");
            // Falls back to ServerUrl's API key when options carry none; the secret below falls
            // back to ServerUrl the same way.
            builder.append("&appkey=").append(appKey != null ? appKey : ServerUrl.HTTP_API_APPKEY);
            builder.append("&nonce=").append(nonce);
            String paramString = DeviceParamsUtils.build(context);
            if (!TextUtils.isEmpty(paramString)) {
                builder.append("&").append(paramString);
            }
            // Channel defaults to "unknown", so dc is always sent; sc is added only when
            // subChannel is non-empty.
            paramString = encodePair("dc", channel != null ? channel : "unknown");
            if (!TextUtils.isEmpty(paramString)) {
                builder.append("&").append(paramString);
            }
            if (!TextUtils.isEmpty(subChannel)) {
                paramString = encodePair("sc", subChannel);
                if (!TextUtils.isEmpty(paramString)) {
                    builder.append("&").append(paramString);
                }
            }
            if (!TextUtils.isEmpty(rawQuery)) {
                builder.append("&").append(rawQuery);
            }
            String uUrl = builder.toString();
            String uAppSecret = appSecret != null ? appSecret : ServerUrl.HTTP_API_APPSECRET;
            List<Pair<String, String>> params;
            try {
                // Parses every pair in the assembled URL, including any already in the original
                // url or the raw query, so all of them are covered by the signature.
                params = DeviceEnvUtils.parseQuery(new URI(uUrl), "UTF-8");
            } catch (URISyntaxException e) {
                throw new IOException("failed to parse url: " + uUrl);
            }
            // TreeMap sorts the keys and keeps only the last value for a repeated key, so
            // duplicates add one entry to the signature.
            TreeMap<String, String> sortedQueryMap = new TreeMap<>();
            for (Pair<String, String> p : params) {
                sortedQueryMap.put(p.first, p.second);
            }
            builder.setLength(0);
            for (Map.Entry<String, String> p : sortedQueryMap.entrySet()) {
                // Each pair adds its key then its value with no separator, and an empty value
                // becomes "-". Example: pairs b=2 and a= give "a-b2", followed by the secret
                // before hashing.
                builder.append(p.getKey()).append(TextUtils.isEmpty(p.getValue()) ? "-" : p.getValue());
            }
            builder.append(uAppSecret);
            String signature = Md5HexUtils.md5Hex(builder.toString(), false);
            builder.setLength(0);
            // The signature is appended last, so it is not part of its own input.
            builder.append(uUrl).append("&s=").append(signature);
            return builder.toString();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * URL-encodes key and value separately as UTF-8; the empty string is returned only if UTF-8
     * were unsupported, and buildUrl then appends nothing.
     */
    public static String encodePair(String key, String value) {
        try {
            return URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Reaches only RequestOptions created after the call, since RequestOptions copies these values
     * at construction; postBody and fetchSigned read appSecret at call time.
     */
    public static void setCredentials(String appKey, String appSecret) {
        HttpClientUtils.appKey = appKey;
        HttpClientUtils.appSecret = appSecret;
    }

    /**
     * Like setCredentials, this reaches only RequestOptions created after the call.
     */
    public static void setChannel(String channel) {
        HttpClientUtils.channel = channel;
    }

    public static void setSubChannel(String subChannel) {
        HttpClientUtils.subChannel = subChannel;
    }

    /**
     * Log debug info
     *
     * @param tag       Additional info for the TAG
     * @param msg       The message you would like logged.
     */
    public static void logDebug(String tag, String msg) {
        Log.d("GameBoxSDK", formatLog(tag, msg));
    }

    /**
     * Log info info
     *
     * @param tag       Additional info for the TAG
     * @param msg       The message you would like logged.
     */
    public static void logInfo(String tag, String msg) {
        Log.i("GameBoxSDK", formatLog(tag, msg));
    }

    /**
     * Log error info
     *
     * @param tag       Additional info for the TAG
     * @param msg       The message you would like logged.
     * @param exception An exception to log
     */
    public static void logError(String tag, String msg, Throwable exception) {
        // Renders the full stack trace into a string so it is logged inside the single error
        // message.
        StringWriter stackTrace = new StringWriter(1024);
        PrintWriter printWriter = new PrintWriter(stackTrace);
        exception.printStackTrace(printWriter);
        printWriter.close();
        String exceptionDetails = stackTrace.toString();
        Log.e("GameBoxSDK", formatLog(tag, msg + " Exception: " + exceptionDetails));
    }

    private static String formatLog(String tag, String msg) {
        // Produces "[tag] msg".
        return "[" + tag + "] " + msg;
    }

    private static ConnectivityManager connectivity(Context context) {
        if (connectivityManager == null) {
            // Looked up only once, through whichever context is passed first.
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    /**
     * Returns -1 when there is no manager, no active network, or an MMS or Bluetooth network
     * without a mobile subtype, and 1 for Wi-Fi, WiMAX or Ethernet. Mobile, or Bluetooth with a
     * positive subtype, gives 3 for the listed UMTS/HSPA/EVDO/eHRPD subtypes, 5 for LTE and 2
     * otherwise; any other type gives 2.
     */
    public static int getNetworkType(Context context) {
        final ConnectivityManager cm = connectivity(context);
        if (cm == null) {
            return -1;
        }
        NetworkInfo netinfo = null;
        try {
            // Any exception here is swallowed, leaving netinfo null so the method returns -1.
            netinfo = cm.getActiveNetworkInfo();
        } catch (Exception e) {
        }
        if (netinfo != null) {
            final int type = netinfo.getType();
            final int subtype = netinfo.getSubtype();
            if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX || type == ConnectivityManager.TYPE_ETHERNET) {
                return 1;
            }
            if (type == ConnectivityManager.TYPE_MOBILE
                    || (type == ConnectivityManager.TYPE_BLUETOOTH && subtype > 0)) {
                switch (subtype) {
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return 3;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return 5;
                    default:
                        return 2;
                }
            }
            if (type == ConnectivityManager.TYPE_MOBILE_MMS || type == ConnectivityManager.TYPE_BLUETOOTH) {
                return -1;
            }
            return 2;
        }
        return -1;
    }

    /**
     * True only when an active network exists and reports connected; a failed lookup counts as
     * disconnected.
     */
    public static boolean isNetworkConnected(Context context) {
        final ConnectivityManager cm = connectivity(context);
        if (cm == null) {
            return false;
        }
        NetworkInfo netinfo = null;
        try {
            netinfo = cm.getActiveNetworkInfo();
        } catch (Exception e) {
        }
        return netinfo != null && netinfo.isConnected();
    }

    /**
     * Uses an HTTP proxy from ProxySettings only when the active network is mobile and a proxy
     * host and port come back; otherwise it connects directly. Failures, including
     * MalformedURLException, are rethrown unchecked.
     */
    public static HttpURLConnection openConnection(Context context, String urlString) {
        try {
            String hostString;
            // Stays -1 off mobile networks, which skips the proxy branch and forces a direct
            // connection.
            int port = -1;

            URL url = new URL(urlString);
            hostString = url.getHost();
            if (TextUtils.isEmpty(hostString))
                throw new MalformedURLException("Malformed URL: " + urlString);

            ConnectivityManager cm = connectivity(context);
            boolean isMobile = false;
            if (cm != null) {
                NetworkInfo activeNetwork = null;
                try {
                    activeNetwork = cm.getActiveNetworkInfo();
                } catch (Exception e) {
                }
                isMobile = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
            }

            if (isMobile) {
                // hostString is overwritten with the proxy host, so a null result here also leads
                // to a direct connection.
                hostString = ProxySettings.getProxyHost(context, urlString);
                port = ProxySettings.getProxyPort(context, urlString);
            }
            if (hostString != null && port != -1) {
                try {
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostString, port));
                    return (HttpURLConnection) url.openConnection(proxy);
                } catch (IllegalArgumentException e) {
                    // An invalid proxy address, such as a port outside 0 to 65535, is logged and
                    // the code falls back to a direct connection.
                    Log.w("NetworkUtils", "Unexpected exception: ", e);
                }
            }
            return (HttpURLConnection) url.openConnection();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

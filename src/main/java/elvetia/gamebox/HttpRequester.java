/*
 * Performs blocking HTTP GET and POST calls that return the response body as a string. Both paths
 * open the connection through openConnection, which applies RequestOptions: timeouts, compression
 * and caller headers, the method, and an optional SSL socket factory. They then copy the chosen
 * response headers into options.responseHeaders and read the body with readResponse, which undoes
 * gzip or deflate. Each call disconnects when done, and non-IO failures are rethrown wrapped in
 * IOException.
 */
package elvetia.gamebox;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

class HttpRequester {
    private HttpRequester() {}

    public static HttpRequester create() {
        return new HttpRequester();
    }

    private HttpURLConnection openConnection(Context context, String url, boolean post,
                                             RequestOptions options) throws IOException {
        HttpURLConnection connect = HttpClientUtils
                .openConnection(context, url);
        connect.setConnectTimeout(options.connectTimeout);
        connect.setReadTimeout(options.readTimeout);
        connect.setDoInput(true);
        connect.setUseCaches(false);
        connect.setRequestProperty("Accept-Encoding", "gzip,deflate");
        connect.setRequestProperty("Charset", options.charset);
        // addRequestProperty appends, so a caller header whose name is already set, such as
        // Accept-Encoding, adds a second value instead of replacing the first.
        if (options.headers != null) {
            for (Map.Entry<String, String> header : options.headers.entrySet()) {
                connect.addRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (post) {
            connect.setDoOutput(true);
            connect.setRequestMethod("POST");
        } else {
            connect.setRequestMethod("GET");
        }
        SSLContext sslContext = options.sslContext;
        // The SSL context applies only to HTTPS connections; plain HTTP URLs ignore it.
        if (sslContext != null && connect instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connect).setSSLSocketFactory(sslContext.getSocketFactory());
        }
        return connect;
    }

    private void copyResponseHeaders(HttpURLConnection connect, List<String> keys,
                                     HashMap<String, List<String>> result) {
        // The map is cleared first, so a key missing from this response keeps no value from an
        // earlier call.
        result.clear();
        final Map<String, List<String>> headers = connect.getHeaderFields();
        if (headers == null) {
            return;
        }
        for (String key : keys) {
            // On SDK levels below Honeycomb, a null key, which getHeaderFields uses for the status
            // line, is skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && key == null) {
                continue;
            }
            List<String> values = headers.get(key);
            // A missing or empty ETag falls back to the Custom-ETag header, but the values are
            // still stored under the ETag key.
            if ("ETag".equals(key) && (values == null || values.isEmpty())) {
                values = headers.get("Custom-ETag");
            }
            if (values == null || values.isEmpty()) {
                continue;
            }
            result.put(key, values);
        }
    }

    private String readResponse(HttpURLConnection connect, boolean readErrorStream, String charset)
            throws IOException {
        String encoding = connect.getContentEncoding();
        InputStream inputStream = null;
        try {
            // With readErrorStream set, an IOException from getInputStream, as on an error status,
            // switches to the error stream so the error body is still returned.
            if (readErrorStream) {
                try {
                    inputStream = connect.getInputStream();
                } catch (IOException e) {
                    inputStream = connect.getErrorStream();
                }
            } else {
                inputStream = connect.getInputStream();
            }
        } catch (IllegalStateException e) {
            inputStream = null;
        }
        if (inputStream == null) {
            throw new IOException("HttpURLConnection.getInputStream() returned null");
        }
        InputStream stream = inputStream;
        // Only the Content-Encoding header decides decompression; gzip wins if both names appear.
        if (encoding != null && encoding.contains("gzip")) {
            stream = new GZIPInputStream(stream);
        } else if (encoding != null && encoding.contains("deflate")) {
            stream = new InflaterInputStream(stream);
        }
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
            final byte[] buffer = new byte[1024];
            int length;
            while ((length = stream.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, length);
            }
            // The whole body is buffered in memory and decoded with the caller's charset name; an
            // unknown name throws UnsupportedEncodingException.
            return new String(output.toByteArray(), charset);
        } finally {
            DeviceEnvUtils.closeQuietly(stream);
        }
    }

    public String post(Context context, String url, byte[] data,
                               RequestOptions options) throws IOException {
        // Adds Content-Encoding to the caller's own options.headers map, creating the map if it is
        // null, so the header stays there for later requests that reuse these options.
        if (options.gzipBody) {
            if (options.headers == null) {
                options.headers = new HashMap<>();
            }
            options.headers.put("Content-Encoding", "gzip");
        }
        final HttpURLConnection connect = openConnection(context, url, true, options);
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(connect.getOutputStream());
            if (options.gzipBody) {
                out.write(HttpClientUtils.gzip(data));
            } else {
                out.write(data);
            }
            out.flush();
            if ((options.responseHeaderKeys != null) && (options.responseHeaders != null)) {
                copyResponseHeaders(connect, options.responseHeaderKeys, options.responseHeaders);
            }
            // Forces the response before the body is read; the status is not checked here, unlike
            // in get.
            connect.getResponseCode();
            return readResponse(connect, options.readErrorStream, options.charset);
        } catch (IOException e1) {
            throw e1;
        } catch (Exception e2) {
            throw new IOException(e2);
        } finally {
            DeviceEnvUtils.closeQuietly(out);
            connect.disconnect();
        }
    }

    public String get(Context context, String url, RequestOptions options) throws IOException {
        final HttpURLConnection con = openConnection(context, url, false, options);
        try {
            con.connect();
            if (options.responseHeaderKeys != null && (options.responseHeaders != null)) {
                copyResponseHeaders(con, options.responseHeaderKeys, options.responseHeaders);
            }
            final int status = con.getResponseCode();
            // Only status 200 yields a body; any other code, such as 304 or 404, throws
            // HttpStatusException carrying that code, and the body is not read.
            if (status == HttpURLConnection.HTTP_OK) {
                return readResponse(con, false, options.charset);
            } else {
                throw new HttpStatusException(status);
            }
        } catch (IOException e1) {
            throw e1;
        } catch (Exception e2) {
            throw new IOException(e2);
        } finally {
            con.disconnect();
        }
    }
}

/*
 * Mutable per-request settings read by HttpClientUtils and HttpRequester; timeouts are in
 * milliseconds. The credential and channel fields copy HttpClientUtils' static values when the
 * object is constructed, so later setter calls do not reach existing instances.
 */
package elvetia.gamebox;

import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;

public class RequestOptions {
    public int connectTimeout = 20000;
    public int readTimeout = 0;
    public String charset = "UTF-8";
    public boolean gzipBody = false;
    public boolean readErrorStream = false;
    public HashMap<String, String> headers;
    public HashMap<String, List<String>> responseHeaders;
    public String queryString;
    /**
     * When true, buildUrl adds the auth parameters and an s= signature; when false, it only
     * appends queryString.
     */
    public boolean signRequest = true;
    public String appKey = HttpClientUtils.appKey;
    public String appSecret = HttpClientUtils.appSecret;
    public String channel = HttpClientUtils.channel;
    public String subChannel = HttpClientUtils.subChannel;
    public SSLContext sslContext;
    public List<String> responseHeaderKeys;
}

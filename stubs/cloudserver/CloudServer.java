// Stand-in for the library's cloud server (game catalogue, cloud devices, play queue, usage
// reports), on com.sun.net.httpserver. It serves both APIs of ServerUrl: the old one under api/v1
// and the new one under api/armcmapi/sdk/v1. Games come from a JSON file, devices from a small
// pool; report bodies are decrypted with the app secret and printed one line each.
// Run: java cloudserver.CloudServer <port> <games.json> <appKey> <appSecret> [poolSize]
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {
    private static final String OLD_API = "/api/v1";
    private static final String NEW_API = "/api/armcmapi/sdk/v1";
    /** Failure codes of a device apply. */
    public static final int NO_FREE_DEVICE = 1;
    public static final int TIME_USED_UP = 2;
    private static final int QUEUE_WAIT_PER_PLACE_S = 60;

    private final HttpServer server;
    private final List<JSONObject> games = new ArrayList<>();
    private final String appKey;
    private final String appSecret;
    /** padCode to the cuid that holds it, or null while free. */
    private final Map<String, String> devices = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> mockInfo = new HashMap<>();
    /** Waiting callers in order: cuid to the device handed to them, or null. */
    private final LinkedHashMap<String, String> queue = new LinkedHashMap<>();
    private final Map<String, String> queuedGames = new HashMap<>();
    /** What the server was sent, one line each: request lines, reports and releases. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public CloudServer(int port, String gamesFile, String appKey, String appSecret, int poolSize)
            throws IOException, JSONException {
        JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get(gamesFile)), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) {
            games.add(list.getJSONObject(i));
        }
        this.appKey = appKey;
        this.appSecret = appSecret;
        for (int i = 1; i <= poolSize; i++) {
            devices.put("pad-" + i, null);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        CloudServer server = new CloudServer(Integer.parseInt(args[0]), args[1], args[2], args[3],
                args.length > 4 ? Integer.parseInt(args[4]) : 2);
        System.out.println("cloud server on 127.0.0.1:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int code = 200;
        received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (!signed(query, exchange.getRequestHeaders().getFirst("appKey"))) {
                code = 403;
                answer = "{\"status\":403,\"message\":\"bad signature\"}";
            } else {
                answer = route(exchange.getRequestURI().getPath(), query, readBody(exchange));
            }
        } catch (Exception e) {
            code = 400;
            answer = "{\"status\":400,\"message\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String route(String path, Map<String, String> query, JSONObject body) throws JSONException {
        String cuid = body.optString("cuid", query.get("cuid"));
        switch (path) {
            case OLD_API + "/apps":
                return old(new JSONObject().put("apps", new JSONArray(findGames(query.get("appid"),
                        query.get("pkgname"), null, null, start(query), intOf(query.get("limit"), games.size())))));
            case NEW_API + "/app/list/page": {
                int pageSize = intOf(query.get("pageSize"), games.size());
                List<JSONObject> found = findGames(query.get("gid"), query.get("pkgName"), query.get("keyword"),
                        query.get("gameName"), (intOf(query.get("page"), 1) - 1) * pageSize, pageSize);
                return ok(new JSONObject().put("list", new JSONArray(found)).put("total", found.size()));
            }
            case OLD_API + "/device/apply":
            case OLD_API + "/pip/search/apply":
            case NEW_API + "/device/connect/apply": {
                JSONObject device = apply(cuid, body.optString("appId"), body.optBoolean("playQueue"));
                return path.startsWith(OLD_API) ? old(device) : answer(device.getInt("status"), device);
            }
            case OLD_API + "/device/release":
            case OLD_API + "/pip/search/release":
            case NEW_API + "/device/connect/release":
                received.add("release " + body);
                System.out.println("RELEASE " + body);
                release(body.optString("padCode"));
                return path.startsWith(OLD_API) ? old(new JSONObject()) : ok(new JSONObject());
            case OLD_API + "/device/baseinfo":
                mockInfo.put(body.getString("padCode"), body.getJSONObject("padInfo"));
                System.out.println("MOCK " + body);
                return old(new JSONObject());
            case NEW_API + "/queue/join":
                enqueue(cuid, body.optString("appId"));
                return ok(queueInfo(cuid));
            case NEW_API + "/queue/info":
                return ok(queueInfo(cuid));
            case NEW_API + "/queue/jump":
                if (queue.containsKey(cuid)) {
                    LinkedHashMap<String, String> moved = new LinkedHashMap<>();
                    moved.put(cuid, queue.remove(cuid));
                    moved.putAll(queue);
                    queue.clear();
                    queue.putAll(moved);
                }
                return ok(queueInfo(cuid));
            case NEW_API + "/queue/exit":
                exitQueue(cuid);
                return ok(new JSONObject());
            case NEW_API + "/report/android":
                received.add("report " + body);
                System.out.println("REPORT " + body);
                return new JSONObject().put("responseHeader", new JSONObject().put("status", 200)).toString();
            default:
                return answer(404, null);
        }
    }

    /** Gives a free device to cuid, or queues cuid when it asked for a queue. */
    public synchronized JSONObject apply(String cuid, String appId, boolean playQueue) throws JSONException {
        JSONObject game = findGame(appId);
        if (game != null && game.optInt("totalTime") <= game.optInt("usedTime")) {
            return new JSONObject().put("status", TIME_USED_UP);
        }
        for (Map.Entry<String, String> device : devices.entrySet()) {
            if (device.getValue() == null) {
                device.setValue(cuid);
                return handOut(device.getKey(), game);
            }
        }
        JSONObject answer = new JSONObject().put("status", NO_FREE_DEVICE);
        if (playQueue) {
            enqueue(cuid, appId);
            JSONObject place = queueInfo(cuid);
            for (Iterator<String> keys = place.keys(); keys.hasNext(); ) {
                String key = keys.next();
                answer.put(key, place.get(key));
            }
            answer.put("supportPlayQueue", true);
        }
        return answer;
    }

    /** Puts cuid at the end of the queue unless it is in it already. */
    private void enqueue(String cuid, String appId) {
        if (!queue.containsKey(cuid)) {
            queue.put(cuid, null);
            queuedGames.put(cuid, appId);
        }
    }

    /** Frees the device and hands it to the first caller waiting for one. */
    public synchronized void release(String padCode) {
        if (!devices.containsKey(padCode)) {
            return;
        }
        devices.put(padCode, null);
        for (Map.Entry<String, String> waiting : queue.entrySet()) {
            if (waiting.getValue() == null) {
                waiting.setValue(padCode);
                devices.put(padCode, waiting.getKey());
                return;
            }
        }
    }

    /** Takes cuid out of the queue, freeing a device that was handed to it. */
    public synchronized void exitQueue(String cuid) {
        String handed = queue.remove(cuid);
        if (handed != null) {
            release(handed);
        }
    }

    public synchronized JSONObject mockInfo(String padCode) {
        return mockInfo.get(padCode);
    }

    private JSONObject queueInfo(String cuid) throws JSONException {
        if (!queue.containsKey(cuid)) {
            return new JSONObject();
        }
        String handed = queue.get(cuid);
        if (handed != null) {
            queue.remove(cuid);
            return handOut(handed, findGame(queuedGames.remove(cuid)));
        }
        int rank = 1;
        for (Map.Entry<String, String> waiting : queue.entrySet()) {
            if (waiting.getKey().equals(cuid)) {
                break;
            }
            if (waiting.getValue() == null) {
                rank++;
            }
        }
        return new JSONObject().put("queueRanking", rank).put("queueWaitTime", rank * QUEUE_WAIT_PER_PLACE_S)
                .put("playQueueCount", queue.size());
    }

    /** The device with a new token, as an apply or the queue hands it out. */
    private JSONObject handOut(String padCode, JSONObject game) throws JSONException {
        tokens.put(padCode, new JSONObject().put("padCode", padCode)
                .put("session", UUID.randomUUID().toString()).toString());
        JSONObject device = new JSONObject().put("status", 0).put("padCode", padCode)
                .put("deviceToken", tokens.get(padCode));
        if (game != null) {
            device.put("usedTime", game.optInt("usedTime")).put("totalTime", game.optInt("totalTime"));
            if (game.has("demoAdapt")) {
                device.put("app", new JSONObject().put("demoAdapt", game.get("demoAdapt")));
            }
        }
        return device;
    }

    private JSONObject findGame(String id) {
        List<JSONObject> found = findGames(id, null, null, null, 0, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<JSONObject> findGames(String id, String pkgName, String keyword, String name, int from, int count) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject game : games) {
            if ((id == null || id.equals(game.optString("id")))
                    && (pkgName == null || pkgName.equals(game.optString("pkgName")))
                    && (name == null || name.equals(game.optString("name")))
                    && (keyword == null || contains(game.optString("name"), keyword)
                    || contains(game.optString("pkgName"), keyword))) {
                found.add(game);
            }
        }
        return found.subList(Math.min(from, found.size()), Math.min(from + count, found.size()));
    }

    private static boolean contains(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static int start(Map<String, String> query) {
        return intOf(query.get("start"), 0) * intOf(query.get("limit"), 0);
    }

    private static int intOf(String value, int fallback) {
        return value == null ? fallback : Integer.parseInt(value);
    }

    private static String old(JSONObject response) throws JSONException {
        return new JSONObject().put("response", response).toString();
    }

    private static String ok(JSONObject data) throws JSONException {
        return answer(0, data);
    }

    private static String answer(int status, JSONObject data) throws JSONException {
        return new JSONObject().put("status", status).put("message", status == 0 ? "ok" : "failed")
                .put("data", data).toString();
    }

    /**
     * A URL with "s" is signed over all its other parameters, sorted, as key and value ("-" when
     * empty) followed by the secret, in lower-case MD5. Otherwise "sign" is the upper-case MD5 of
     * the other parameters' non-empty values, sorted by key, followed by the secret, and the
     * appKey header names the app.
     */
    private boolean signed(Map<String, String> query, String appKeyHeader) throws Exception {
        StringBuilder text = new StringBuilder();
        if (query.containsKey("s")) {
            for (Map.Entry<String, String> param : query.entrySet()) {
                if (!param.getKey().equals("s")) {
                    text.append(param.getKey()).append(param.getValue().isEmpty() ? "-" : param.getValue());
                }
            }
            return appKey.equals(query.get("appkey")) && md5(text + appSecret).equals(query.get("s"));
        }
        for (Map.Entry<String, String> param : query.entrySet()) {
            if (!param.getKey().equals("sign")) {
                text.append(param.getValue());
            }
        }
        return appKey.equals(appKeyHeader) && md5(text + appSecret).toUpperCase(Locale.ROOT).equals(query.get("sign"));
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new TreeMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    /**
     * The request's JSON body; a body encrypted as RequestHelper.encryptPostBody does (DESede, the
     * app secret as key, createTime as IV) is decrypted first.
     */
    private JSONObject readBody(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(bytes);
        }
        String text = bytes.toString(StandardCharsets.UTF_8);
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (body.has("createTime") && body.has("msg")) {
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(
                    new DESedeKeySpec(appSecret.getBytes(StandardCharsets.UTF_8))),
                    new IvParameterSpec(ByteBuffer.allocate(8).putLong(body.getLong("createTime")).array()));
            body = new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(body.getString("msg"))),
                    StandardCharsets.UTF_8));
        }
        return body;
    }
}

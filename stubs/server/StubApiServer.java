/*
 * Serves a fixed set of /v1/ routes from one HTTP context. Each request is logged to requests,
 * loses its /v1/ prefix and is dispatched by path and method, under a lock on the server object,
 * to handlers that read and change the in-memory state. That state covers the parsed data, the
 * per-uid bank card, account and real-name maps and the lists that tests can inspect. The caller
 * is identified only by the uid header. Any exception thrown while handling becomes a 500 with a
 * JSON msg, and every exchange is closed afterwards. The download route serves an APK that aapt
 * builds once with the newest version name, answering HEAD and single byte-range requests. Call
 * start after construction; stop halts the server at once.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's API server, which can't be had here: a small HTTP server on 127.0.0.1
 * serving the endpoints this code calls under /v1/, its state in memory, its starting data read
 * from data.json beside it. The caller's user is its "uid" header.
 * <p>
 * Run: mvn -B compile exec:java (port 8090, or the first argument).
 */
public class StubApiServer {
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    /** Starting data, changed by the requests; tests may read and set it. */
    public final JSONObject state;
    /** Files stored by uploads and presigned PUTs, by object path. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Each request received, as "METHOD /path". */
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Red packets sent, as requested. */
    public final List<JSONObject> redPackets = new ArrayList<>();
    /** Event reports received. */
    public final List<JSONObject> events = new ArrayList<>();
    /** Real-name records by uid; tests may read and set them. */
    public final Map<String, JSONObject> realnames = new LinkedHashMap<>();
    /** Bank cards and accounts, by uid. */
    private final Map<String, JSONArray> bankCards = new LinkedHashMap<>();
    private final Map<String, JSONArray> accounts = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1);
    private final HttpServer http;
    private byte[] apk;
    private final String lastModified;

    public StubApiServer(int port) throws IOException {
        try (InputStream in = StubApiServer.class.getResourceAsStream("data.json")) {
            state = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        lastModified = format.format(new Date());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, error(String.valueOf(e)));
            } finally {
                exchange.close();
            }
        });
    }

    public static void main(String[] args) throws IOException {
        StubApiServer server = new StubApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        server.start();
        System.out.println("Stand-in API server on " + server.baseUrl());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The base URL the app takes as ApiEndpoints.baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/v1/";
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        requests.add(method + " " + path);
        if (!path.startsWith("/v1/")) {
            send(ex, 404, error("not found"));
            return;
        }
        path = path.substring(4);
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String uid = ex.getRequestHeaders().getFirst("uid");
        Matcher m;
        synchronized (this) {
            if (path.equals("common/appversion") && method.equals("GET")) {
                JSONObject newest = state.getJSONObject("app_version");
                JSONObject answer = new JSONObject();
                if (compareVersions(newest.getString("app_version"), query.get("version")) > 0) {
                    answer.put("app_version", newest.getString("app_version"));
                    answer.put("download_url", baseUrl() + newest.getString("download_url_path"));
                }
                send(ex, 200, answer);
            } else if (path.equals("common/appconfig") && method.equals("GET")) {
                send(ex, 200, state.getJSONObject("app_config"));
            } else if ((m = match("common/article/(\\d+)", path)) != null) {
                JSONObject article = find(state.getJSONArray("articles"), "id", m.group(1));
                send(ex, article != null ? 200 : 404, article != null ? article : error("文章不存在"));
            } else if (path.equals("user/bankcard")) {
                bankCards(ex, method, uid);
            } else if ((m = match("user/bankcard/(\\d+)(/default)?", path)) != null) {
                bankCard(ex, method, uid, m.group(1), m.group(2) != null);
            } else if (path.equals("finance/wallet_types")) {
                send(ex, 200, state.getJSONArray("wallet_types"));
            } else if (path.equals("finance/accounts")) {
                send(ex, 200, accounts(uid));
            } else if (path.equals("wallet/redpack/send") && method.equals("POST")) {
                sendRedPacket(ex, uid, JSON.parseObject(body(ex)));
            } else if (path.equals("search/global") && method.equals("POST")) {
                search(ex, JSON.parseObject(body(ex)));
            } else if ((m = match("message/([^/]+)/receipt", path)) != null) {
                receipts(ex, m.group(1), query);
            } else if (path.equals("user/realname")) {
                realname(ex, method, uid);
            } else if (path.equals("file/upload") && method.equals("GET")) {
                JSONObject answer = new JSONObject();
                answer.put("url", baseUrl() + "file/upload_target?path=" + encode(query.get("path")));
                send(ex, 200, answer);
            } else if (path.equals("file/upload_target") && method.equals("POST")) {
                files.put(query.get("path"), multipartFile(ex));
                JSONObject answer = new JSONObject();
                answer.put("path", query.get("path"));
                send(ex, 200, answer);
            } else if (path.equals("file/presign") && method.equals("POST")) {
                JSONObject request = JSON.parseObject(body(ex));
                JSONObject answer = new JSONObject();
                answer.put("upload_url", baseUrl() + "file/object?path=" + encode(request.getString("path")));
                answer.put("path", request.getString("path"));
                send(ex, 200, answer);
            } else if (path.equals("file/object") && method.equals("PUT")) {
                files.put(query.get("path"), ex.getRequestBody().readAllBytes());
                send(ex, 200, new JSONObject());
            } else if (path.equals("file/object") && method.equals("GET") && files.containsKey(query.get("path"))) {
                sendBytes(ex, 200, "application/octet-stream", files.get(query.get("path")));
            } else if (path.equals("report/event") && method.equals("POST")) {
                events.add(JSON.parseObject(body(ex)));
                send(ex, 200, new JSONObject());
            } else if (path.equals("report/event") && method.equals("GET")) {
                send(ex, 200, events);
            } else if (path.equals(state.getJSONObject("app_version").getString("download_url_path"))) {
                serveApk(ex);
            } else {
                send(ex, 404, error("not found"));
            }
        }
    }

    // ──────────────── bank cards ────────────────

    /** The bank cards of a user, for tests to read and change. */
    public synchronized JSONArray cards(String uid) {
        return bankCards.computeIfAbsent(String.valueOf(uid), k -> new JSONArray());
    }

    private void bankCards(HttpExchange ex, String method, String uid) throws IOException {
        JSONArray cards = cards(uid);
        if (method.equals("GET")) {
            send(ex, 200, cards);
            return;
        }
        JSONObject request = JSON.parseObject(body(ex));
        JSONObject card = new JSONObject(true);
        card.put("id", ids.getAndIncrement());
        for (String key : new String[]{"bank_name", "card_no", "holder_name"}) {
            if (request == null || request.getString(key) == null || request.getString(key).trim().isEmpty()) {
                send(ex, 400, error(key + " 不能为空"));
                return;
            }
            card.put(key, request.getString(key).trim());
        }
        // The first card added is the default.
        card.put("is_default", cards.isEmpty() ? 1 : 0);
        card.put("status", 1);
        cards.add(card);
        send(ex, 200, card);
    }

    private void bankCard(HttpExchange ex, String method, String uid, String id, boolean setDefault) throws IOException {
        JSONArray cards = cards(uid);
        JSONObject card = find(cards, "id", id);
        if (card == null) {
            send(ex, 404, error("银行卡不存在"));
        } else if (setDefault && method.equals("PUT")) {
            for (int i = 0; i < cards.size(); i++) {
                cards.getJSONObject(i).put("is_default", cards.getJSONObject(i) == card ? 1 : 0);
            }
            send(ex, 200, card);
        } else if (!setDefault && method.equals("DELETE")) {
            cards.remove(card);
            if (card.getIntValue("is_default") == 1 && !cards.isEmpty()) {
                cards.getJSONObject(0).put("is_default", 1);
            }
            send(ex, 200, new JSONObject());
        } else {
            send(ex, 405, error("method not allowed"));
        }
    }

    // ──────────────── wallets and red packets ────────────────

    /** The wallet accounts of a user, for tests to read and change. */
    public synchronized JSONArray accounts(String uid) {
        return accounts.computeIfAbsent(String.valueOf(uid), k -> JSON.parseArray(state.getJSONArray("accounts").toJSONString()));
    }

    private void sendRedPacket(HttpExchange ex, String uid, JSONObject request) throws IOException {
        JSONObject account = null;
        for (Object o : accounts(uid)) {
            JSONObject a = (JSONObject) o;
            if (a.getString("wallet_code").equals(request.getString("wallet_code"))
                    && a.getString("asset_code").equals(request.getString("asset_code"))) {
                account = a;
            }
        }
        long amount = request.getLongValue("total_amount");
        if (account == null) {
            send(ex, 400, error("钱包不存在"));
        } else if (request.getIntValue("total_count") < 1) {
            send(ex, 400, error("红包个数至少为 1"));
        } else if (amount < 1 || amount > account.getLongValue("balance")) {
            send(ex, 400, error("余额不足"));
        } else {
            account.put("balance", account.getLongValue("balance") - amount);
            redPackets.add(request);
            JSONObject packet = new JSONObject();
            packet.put("packet_id", "rp" + ids.getAndIncrement());
            send(ex, 200, packet);
        }
    }

    // ──────────────── messages ────────────────

    private void search(HttpExchange ex, JSONObject request) throws IOException {
        if (request == null || request.getString("channel_id") == null) {
            send(ex, 400, error("channel_id 不能为空"));
            return;
        }
        List<Integer> types = request.getJSONArray("content_type") == null ? null
                : request.getJSONArray("content_type").toJavaList(Integer.class);
        List<JSONObject> found = new ArrayList<>();
        for (Object o : state.getJSONArray("messages")) {
            JSONObject msg = (JSONObject) o;
            if (msg.getString("channel_id").equals(request.getString("channel_id"))
                    && msg.getIntValue("channel_type") == request.getIntValue("channel_type")
                    && (isEmpty(request.getString("from_uid")) || msg.getString("from_uid").equals(request.getString("from_uid")))
                    && (types == null || types.isEmpty() || types.contains(msg.getIntValue("content_type")))) {
                found.add(msg);
            }
        }
        found.sort((a, b) -> Long.compare(b.getLongValue("message_seq"), a.getLongValue("message_seq")));
        JSONArray messages = new JSONArray();
        for (JSONObject msg : page(found, request.getIntValue("page"), request.getIntValue("limit"))) {
            JSONObject out = new JSONObject(msg);
            JSONObject channel = new JSONObject();
            channel.put("channel_id", msg.getString("channel_id"));
            channel.put("channel_type", msg.getIntValue("channel_type"));
            out.put("channel", channel);
            messages.add(out);
        }
        JSONObject answer = new JSONObject();
        answer.put("messages", messages);
        send(ex, 200, answer);
    }

    private void receipts(HttpExchange ex, String messageId, Map<String, String> query) throws IOException {
        JSONArray all = state.getJSONObject("receipts").getJSONArray(messageId);
        if (all == null) {
            send(ex, 404, error("消息不存在"));
            return;
        }
        List<JSONObject> readers = new ArrayList<>();
        for (Object o : all) {
            JSONObject r = (JSONObject) o;
            if (String.valueOf(r.getIntValue("readed")).equals(query.getOrDefault("readed", "1"))) readers.add(r);
        }
        send(ex, 200, page(readers, parseInt(query.get("page_index"), 1), parseInt(query.get("page_size"), 20)));
    }

    // ──────────────── real name ────────────────

    private void realname(HttpExchange ex, String method, String uid) throws IOException {
        if (method.equals("GET")) {
            JSONObject record = realnames.get(String.valueOf(uid));
            if (record == null) {
                record = new JSONObject();
                record.put("status", -1);
            }
            send(ex, 200, record);
            return;
        }
        JSONObject request = JSON.parseObject(body(ex));
        for (String key : new String[]{"real_name", "id_card", "id_card_front", "id_card_back"}) {
            if (request == null || isEmpty(request.getString(key))) {
                send(ex, 400, error(key + " 不能为空"));
                return;
            }
        }
        request.put("status", 0);
        realnames.put(String.valueOf(uid), request);
        send(ex, 200, new JSONObject());
    }

    // ──────────────── the update APK ────────────────

    private void serveApk(HttpExchange ex) throws IOException {
        byte[] bytes = apk();
        String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(bytes)) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Last-Modified", lastModified);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m != null && m.matches()) {
            int start = Integer.parseInt(m.group(1));
            int end = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(m.group(2)), bytes.length - 1);
            if (start >= bytes.length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
            sendBytes(ex, 206, null, java.util.Arrays.copyOfRange(bytes, start, end + 1));
            return;
        }
        sendBytes(ex, 200, null, bytes);
    }

    /**
     * A real, minimal APK whose versionName is the newest version, packed by aapt on first use.
     */
    public synchronized byte[] apk() throws IOException {
        if (apk == null) {
            apk = buildApk(state.getJSONObject("app_version").getString("app_version"));
        }
        return apk;
    }

    public static byte[] buildApk(String versionName) throws IOException {
        File dir = Files.createTempDirectory("stub-apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        File out = new File(dir, "app.apk");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.chat.uikit\" android:versionCode=\"2\" android:versionName=\"" + versionName + "\">"
                + "<application /></manifest>").getBytes(StandardCharsets.UTF_8));
        try {
            Process process = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                    "-I", FRAMEWORK_RES, "-F", out.getPath()).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("aapt failed: " + output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return Files.readAllBytes(out.toPath());
    }

    // ──────────────── helpers ────────────────

    /** Compares dotted numeric versions; a missing one counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? parseInt(x[i], 0) : 0, i < y.length ? parseInt(y[i], 0) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.max(0, (Math.max(page, 1) - 1) * Math.max(size, 1));
        return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + Math.max(size, 1))));
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (Object o : array) {
            if (value.equals(((JSONObject) o).getString(key))) return (JSONObject) o;
        }
        return null;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static JSONObject error(String msg) {
        JSONObject error = new JSONObject();
        error.put("msg", msg);
        return error;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String encode(String s) {
        return java.net.URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The bytes of the multipart part named "file". */
    private static byte[] multipartFile(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"file\"");
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        if (part < 0 || end < 0) throw new IOException("no file part");
        return java.util.Arrays.copyOfRange(body, start, end);
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        sendBytes(ex, code, "application/json; charset=utf-8", JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

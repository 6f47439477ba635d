/*
 * Stand-in for the Pgyer API, which no machine here reaches: a small working server for the three
 * calls that PgyerClient makes. getCOSToken checks the API key and hands out a build key, its own
 * upload URL and a signature; the upload URL takes the multipart upload that PgyerClient sends to
 * the storage and checks the signature; buildInfo answers "still processing" until the package has
 * arrived and its processing time has passed, then describes the build. It reads no app manifest,
 * so buildVersion is always empty; buildBuildVersion counts the uploads of an app. The build's QR
 * code URL points at this server, which serves no image for it. Requests that arrive through it
 * as a proxy, with a full URL, are answered as if they were sent to it.
 */
package pgyerapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

public final class PgyerApiServer {

    private static final Set<String> BUILD_TYPES = Set.of("android", "ios", "harmony");
    private static final byte[] HEADERS_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    private final HttpServer server;
    private final Set<String> apiKeys;
    private final long processingNanos;
    private final Map<String, Build> builds = new ConcurrentHashMap<>();
    private final Map<String, Integer> uploadsPerApp = new ConcurrentHashMap<>();
    private final Map<String, String> shortcutsPerApp = new ConcurrentHashMap<>();

    /** Serves on the loopback port (0: any free one) for the given API keys. */
    public PgyerApiServer(int port, int processingSeconds, String... apiKeys) throws IOException {
        this.apiKeys = Set.of(apiKeys);
        this.processingNanos = TimeUnit.SECONDS.toNanos(processingSeconds);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Arguments: the port, then the API keys it accepts. Serves until the process is stopped. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PgyerApiServer <port> <api key>...");
            System.exit(2);
        }
        PgyerApiServer api = new PgyerApiServer(Integer.parseInt(args[0]), 0,
                Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Pgyer API stand-in serving on http://127.0.0.1:" + api.port());
        Thread.currentThread().join();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the server received for a build key, or null for an unknown key. */
    public Build build(String buildKey) {
        return builds.get(buildKey);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 404, "Not found");
            } else if (path.equals("/apiv2/app/getCOSToken")) {
                sendJson(exchange, token(exchange, form(exchange)));
            } else if (path.equals("/apiv2/app/buildInfo")) {
                sendJson(exchange, buildInfo(form(exchange)));
            } else if (path.equals("/upload")) {
                upload(exchange);
            } else {
                send(exchange, 404, "Not found");
            }
        }
    }

    private JSONObject token(HttpExchange exchange, Map<String, String> form) {
        JSONObject keyError = checkApiKey(form);
        if (keyError != null) {
            return keyError;
        }
        if (!BUILD_TYPES.contains(form.get("buildType"))) {
            return answer(1010, "buildType must be android, ios or harmony");
        }
        Build build = new Build(form);
        builds.put(build.key, build);
        JSONObject params = new JSONObject();
        params.put("key", build.key);
        params.put("signature", build.signature);
        JSONObject data = new JSONObject();
        data.put("key", build.key);
        data.put("endpoint", baseUrl(exchange) + "/upload");
        data.put("params", params);
        return answer(0, "").element("data", data);
    }

    private void upload(HttpExchange exchange) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            send(exchange, 400, "Expected multipart/form-data");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Part file = null;
        for (Part part : parts(exchange.getRequestBody().readAllBytes(), boundary.group(1))) {
            if (part.fileName != null) {
                file = part;
            } else {
                fields.put(part.name, new String(part.content, StandardCharsets.UTF_8));
            }
        }
        Build build = builds.get(String.valueOf(fields.get("key")));
        if (build == null || !build.signature.equals(fields.get("signature"))) {
            send(exchange, 403, "SignatureDoesNotMatch");
            return;
        }
        if (file == null) {
            send(exchange, 400, "No file part");
            return;
        }
        build.fileName = fields.getOrDefault("x-cos-meta-file-name", file.fileName);
        build.content = file.content;
        String app = build.appName() + "|" + build.form.get("buildType");
        build.number = uploadsPerApp.merge(app, 1, Integer::sum);
        build.shortcut = build.form.containsKey("buildChannelShortcut") ? build.form.get("buildChannelShortcut")
                : shortcutsPerApp.computeIfAbsent(app, ignored -> UUID.randomUUID().toString().substring(0, 4));
        build.qrCodeUrl = baseUrl(exchange) + "/app/qrcode/" + build.shortcut;
        build.uploadedAt = System.nanoTime();
        send(exchange, 204, null);
    }

    private JSONObject buildInfo(Map<String, String> form) {
        JSONObject keyError = checkApiKey(form);
        if (keyError != null) {
            return keyError;
        }
        Build build = builds.get(String.valueOf(form.get("buildKey")));
        if (build == null) {
            return answer(1216, "Unknown buildKey");
        }
        if (build.content == null || System.nanoTime() - build.uploadedAt < processingNanos) {
            return answer(1247, "The app is being processed");
        }
        JSONObject data = new JSONObject();
        data.put("buildKey", build.key);
        data.put("buildType", build.form.get("buildType"));
        data.put("buildName", build.appName());
        data.put("buildFileName", build.fileName);
        data.put("buildFileSize", String.valueOf(build.content.length));
        data.put("buildVersion", "");
        data.put("buildBuildVersion", String.valueOf(build.number));
        data.put("buildShortcutUrl", build.shortcut);
        data.put("buildQRCodeURL", build.qrCodeUrl);
        data.put("buildDescription", build.form.getOrDefault("buildDescription", ""));
        data.put("buildUpdateDescription", build.form.getOrDefault("buildUpdateDescription", ""));
        data.put("buildCreated", build.created);
        return answer(0, "").element("data", data);
    }

    private JSONObject checkApiKey(Map<String, String> form) {
        String apiKey = form.get("_api_key");
        if (apiKey == null || apiKey.isEmpty()) {
            return answer(1001, "_api_key is required");
        }
        return apiKeys.contains(apiKey) ? null : answer(1002, "_api_key is not valid");
    }

    private static JSONObject answer(int code, String message) {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("message", message);
        return json;
    }

    /** This server's URL as the client addressed it, so that it holds through a proxy too. */
    private static String baseUrl(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Splits a multipart body at its boundary lines into named parts. */
    private static List<Part> parts(byte[] body, String boundary) {
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int at = indexOf(body, marker, 0);
        // Each boundary line is followed by CRLF and a part, or by "--" at the end of the body.
        while (at >= 0 && at + marker.length + 2 <= body.length && body[at + marker.length] != '-') {
            int headersStart = at + marker.length + 2;
            int headersEnd = indexOf(body, HEADERS_END, headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + HEADERS_END.length);
            if (next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            parts.add(new Part(attribute(headers, "name"), attribute(headers, "filename"),
                    Arrays.copyOfRange(body, headersEnd + HEADERS_END.length, next)));
            at = next + 2;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        Matcher matcher = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, json.toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One part of a multipart body. */
    private record Part(String name, String fileName, byte[] content) {
    }

    /** One build: the token form it was asked for with, and the package once it has arrived. */
    public static final class Build {

        public final String key = UUID.randomUUID().toString().replace("-", "");
        /** The token form without the API key. */
        public final Map<String, String> form;
        final String signature = UUID.randomUUID().toString();
        final String created = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        public volatile String fileName;
        public volatile byte[] content;
        volatile int number;
        volatile String shortcut;
        volatile String qrCodeUrl;
        volatile long uploadedAt;

        Build(Map<String, String> form) {
            this.form = new LinkedHashMap<>(form);
            this.form.remove("_api_key");
        }

        String appName() {
            int dot = fileName.lastIndexOf('.');
            return dot > 0 ? fileName.substring(0, dot) : fileName;
        }
    }
}

/*
 * A blocking HTTP client for one package upload in three stages. upload first obtains a token by
 * POSTing the options' token form to the first reachable API server. It then sends the file as a
 * multipart POST to the storage endpoint that the token names. Finally it polls buildInfo on the
 * same server until processing ends and returns the build data as a flat string map. One
 * HttpClient, built in the constructor with the optional proxy, serves every request, and progress
 * and retries go to the given PrintStream. upload overwrites the userAgent field used by all later
 * requests of the instance.
 */
package io.jenkins.plugins.pgyer.client;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.json.JSONException;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * Uploads a build to pgyer: request an upload token, push the package to the
 * storage it names, then wait until pgyer has finished processing it.
 *
 * <p>The client blocks and is meant to run on the node that has the file.
 */
public class PgyerClient {

    /** Server failover order. */
    public static final List<String> DEFAULT_API_SERVERS =
            List.of("https://www.pgyer.com", "https://www.xcxwo.com", "https://www.pgyerapp.com");

    /** Build status: the package is still being synced. */
    private static final int CODE_SYNCING = 1246;
    /** Build status: the package is still being processed. */
    private static final int CODE_PROCESSING = 1247;

    /**
     * The per-request timeout for the small form calls in postForm. The storage upload uses the
     * options' upload timeout instead, or none.
     */
    private static final Duration API_TIMEOUT = Duration.ofSeconds(30);

    /**
     * An immutable copy. Only requestToken walks it, in list order; polling reuses the server that
     * issued the token.
     */
    private final List<String> apiServers;
    private final HttpClient http;
    private final PrintStream log;
    /**
     * The default is 3 s between buildInfo polls. setPollInterval is package-private, so only code
     * in this package can change it.
     */
    private Duration pollInterval = Duration.ofSeconds(3);
    /**
     * upload overwrites this when the options name a client, and the new value applies to every
     * later request of this instance.
     */
    private String userAgent = "pgyer-client Java/" + System.getProperty("java.version");

    public PgyerClient(List<String> apiServers, ProxySettings proxy, PrintStream log) {
        this.apiServers = List.copyOf(apiServers);
        this.log = log;
        // HTTP/1.1 is fixed, and a connection attempt fails after 15 s. In requestToken that
        // failure counts as an unreachable server.
        HttpClient.Builder builder = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(15))
                // Redirects are never followed, so request headers are not carried
                // along to another host.
                .followRedirects(HttpClient.Redirect.NEVER);
        // A null proxy leaves the builder's proxy and authenticator settings untouched. An
        // authenticator is set only when the proxy settings supply one.
        if (proxy != null) {
            builder.proxy(proxy.selector());
            Authenticator authenticator = proxy.authenticator();
            if (authenticator != null) {
                builder.authenticator(authenticator);
            }
        }
        this.http = builder.build();
    }

    /** Sets the delay between two build status requests. */
    void setPollInterval(Duration pollInterval) {
        this.pollInterval = pollInterval;
    }

    /**
     * Uploads {@code file} and returns pgyer's description of the resulting build.
     *
     * @throws IOException          on any failure
     * @throws InterruptedException when the surrounding build is aborted
     */
    public Map<String, String> upload(Path file, UploadOptions options)
            throws IOException, InterruptedException {
        if (options.getClient() != null) {
            userAgent = options.getClient() + " Java/" + System.getProperty("java.version");
        }
        // The stages run strictly in order, and a failure in any of them throws and skips the
        // rest. The token's server and key tie the polling stage to the first one.
        Token token = requestToken(options);
        sendToCos(token, file, options);
        log.println(Messages.Log_UploadFinished());
        // The processing timeout bounds only the polling, not the transfer before it.
        return waitForBuild(token.server, options.getApiKey(), token.key, options.getProcessingTimeout());
    }

    /** Asks the API servers for an upload token, in failover order. */
    private Token requestToken(UploadOptions options) throws IOException, InterruptedException {
        Map<String, String> form = options.toTokenForm();
        // Kept so that the final exception can carry the last network failure as its cause.
        IOException lastFailure = null;
        for (String server : apiServers) {
            JSONObject json;
            try {
                // Any IOException here, including a non-JSON answer or a JSON answer without a
                // code from postForm, moves on to the next server.
                json = postForm(server + "/apiv2/app/getCOSToken", form);
            } catch (IOException e) {
                log.println(Messages.Log_Unreachable(server, e.getMessage()));
                lastFailure = e;
                continue;
            }
            // Only unreachable servers fail over; an API error is reported at once.
            JSONObject data = dataOf(json);
            // params must be a JSON object, and endpoint and key must be non-empty. Otherwise the
            // whole response is quoted in the error and no further server is tried.
            JSONObject params = data.optJSONObject("params");
            String endpoint = data.optString("endpoint", "");
            String key = data.optString("key", "");
            if (params == null || params.isNullObject() || endpoint.isEmpty() || key.isEmpty()) {
                throw new IOException(Messages.Error_IncompleteToken(json));
            }
            // params become the multipart fields in flatten's order, and key later serves as the
            // buildKey for polling.
            return new Token(server, endpoint, key, flatten(params));
        }
        // Reached only when every server threw. An empty server list also ends here, with a null
        // cause.
        throw new IOException(Messages.Error_NoServerReachable(String.join(", ", apiServers)), lastFailure);
    }

    /**
     * Performs the actual transfer to the storage the token names (Tencent COS).
     * The token fields become multipart form fields, the file goes last.
     */
    private void sendToCos(Token token, Path file, UploadOptions options)
            throws IOException, InterruptedException {
        // Read once before sending. It serves the progress percentages, the log line and the
        // declared length of the file part.
        long size = Files.size(file);
        // Dashes are removed from a random UUID, which gives a boundary that is very unlikely to
        // occur in the field values or the file.
        String boundary = "----PgyerJenkins" + UUID.randomUUID().toString().replace("-", "");

        // A copy, so that adding the file-name metadata leaves the token's own map unchanged.
        Map<String, String> fields = new LinkedHashMap<>(token.fields);
        // The download name is only sent as metadata when it is printable ASCII.
        String downloadName = options.getFileName();
        // Names with control characters or non-ASCII letters are left out rather than escaped. A
        // name containing a tab, for example, sends no x-cos-meta-file-name.
        if (downloadName != null && downloadName.chars().allMatch(c -> c >= 0x20 && c < 0x7f)) {
            fields.put("x-cos-meta-file-name", downloadName);
        }

        StringBuilder head = new StringBuilder();
        // Field names and values are written unescaped. Each part opens with two dashes plus the
        // boundary, and headers end with an empty CRLF line.
        for (Map.Entry<String, String> field : fields.entrySet()) {
            head.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n\r\n")
                .append(field.getValue()).append("\r\n");
        }
        // The header block ends with an empty line so that the raw file bytes follow it directly.
        head.append("--").append(boundary).append("\r\n")
            .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(asciiFileName(file)).append("\"\r\n")
            .append("Content-Type: application/octet-stream\r\n\r\n");
        // The CRLF ends the file bytes, and the two trailing dashes close the multipart body.
        String tail = "\r\n--" + boundary + "--\r\n";

        // Only the middle part streams from disk; the head and tail are built in memory. All three
        // lengths are known, so the combined body has a fixed length.
        HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.concat(
                HttpRequest.BodyPublishers.ofString(head.toString(), StandardCharsets.UTF_8),
                withProgress(HttpRequest.BodyPublishers.ofFile(file), size),
                HttpRequest.BodyPublishers.ofString(tail, StandardCharsets.UTF_8));

        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(token.endpoint))
                .header("User-Agent", userAgent)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(body);
        // Without an upload timeout the transfer has no request timeout at all, and only the 15 s
        // connect timeout applies.
        if (options.getUploadTimeout() != null) {
            request.timeout(Duration.ofSeconds(options.getUploadTimeout()));
        }

        log.println(Messages.Log_Uploading(String.valueOf(file.getFileName()), humanSize(size)));
        // The response body is read as a string only for the error message.
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Any status outside 2xx means the storage rejected the upload.
        if (response.statusCode() / 100 != 2) {
            // A 403 answer, for example, gives status "403" and at most the first 500 characters
            // of the body.
            throw new IOException(Messages.Error_StorageUploadFailed(String.valueOf(response.statusCode()),
                    abbreviate(response.body())));
        }
    }

    /** Polls buildInfo until the package is processed, the server returns something final or time runs out. */
    private Map<String, String> waitForBuild(String server, String apiKey, String buildKey, int timeoutSeconds)
            throws IOException, InterruptedException {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("_api_key", apiKey);
        form.put("buildKey", buildKey);

        // nanoTime is monotonic, so wall-clock changes do not move the deadline. A timeout of 600
        // gives a deadline 600 s after this line.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
        boolean reportedNetworkError = false;
        while (true) {
            JSONObject json = null;
            try {
                json = postForm(server + "/apiv2/app/buildInfo", form);
            } catch (IOException e) {
                // Network errors are retried and only logged once.
                if (!reportedNetworkError) {
                    log.println(Messages.Log_StatusRetry(e.getMessage()));
                    reportedNetworkError = true;
                }
            }
            // json stays null after a network error, which skips the code checks and goes straight
            // to the deadline test. Network errors are therefore retried until time runs out.
            if (json != null) {
                // -1 stands for a non-numeric code. Like any other code besides 0, 1246 and 1247,
                // it ends polling with a PgyerApiException.
                int code = json.optInt("code", -1);
                if (code == 0) {
                    return flatten(json.getJSONObject("data"));
                }
                if (code != CODE_SYNCING && code != CODE_PROCESSING) {
                    throw new PgyerApiException(code, json.optString("message"));
                }
            }
            // The deadline is checked after each attempt, so at least one poll always runs, even
            // with a timeout of zero. The last poll can start up to one interval after the
            // deadline has passed.
            if (System.nanoTime() > deadline) {
                throw new IOException(Messages.Error_ProcessingTimeout(String.valueOf(timeoutSeconds), buildKey));
            }
            // Thread.sleep throws InterruptedException when the thread is interrupted, for example
            // when the build is aborted, and that ends the wait.
            Thread.sleep(pollInterval.toMillis());
        }
    }

    private JSONObject postForm(String url, Map<String, String> form)
            throws IOException, InterruptedException {
        // Keys and values are URL-encoded as UTF-8 and joined with '&'. A null value makes
        // URLEncoder throw a NullPointerException.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8))
                .append('=')
                .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(API_TIMEOUT)
                .header("User-Agent", userAgent)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        // The body is parsed whatever the HTTP status, so an error status that still carries JSON
        // with a code is handled like any other answer.
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        try {
            // fromObject throws JSONException for text that is not a JSON object, such as an HTML
            // error page.
            JSONObject json = JSONObject.fromObject(response.body());
            // Rejecting objects without a code lets callers read the code with optInt without
            // further checks.
            if (!json.has("code")) {
                throw new IOException(Messages.Error_UnexpectedResponse(abbreviate(response.body())));
            }
            return json;
        } catch (JSONException e) {
            // A non-JSON answer is reported by its HTTP status code.
            throw new IOException(Messages.Error_NonJsonResponse(String.valueOf(response.statusCode())), e);
        }
    }

    /**
     * Code 0 means success, and the data object is then required; getJSONObject throws
     * JSONException when it is missing.
     */
    private static JSONObject dataOf(JSONObject json) throws PgyerApiException {
        int code = json.optInt("code", -1);
        if (code != 0) {
            throw new PgyerApiException(code, json.optString("message"));
        }
        return json.getJSONObject("data");
    }

    /**
     * Only top-level entries are copied, and nested objects and arrays keep their JSON text. For
     * example, {"buildKey":"k","buildIcon":null} gives buildKey=k and buildIcon="".
     */
    private static Map<String, String> flatten(JSONObject data) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Object entry : data.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
            result.put(String.valueOf(e.getKey()), text(e.getValue()));
        }
        return result;
    }

    private static String text(Object value) {
        return value == null || value instanceof JSONNull ? "" : value.toString();
    }

    /** Reports how far the upload is in 10 percent steps so the log is not flooded. */
    private HttpRequest.BodyPublisher withProgress(HttpRequest.BodyPublisher file, long size) {
        // sent counts the bytes passed on so far, and lastReported holds the last logged tenth,
        // from 0 to 10.
        AtomicLong sent = new AtomicLong();
        AtomicLong lastReported = new AtomicLong();
        // The wrapper only observes items and forwards every signal and the subscription
        // unchanged, so flow control stays with the file publisher. size is declared as the
        // content length.
        return HttpRequest.BodyPublishers.fromPublisher(subscriber -> file.subscribe(new Flow.Subscriber<ByteBuffer>() {
            @Override
            public void onSubscribe(Flow.Subscription subscription) {
                subscriber.onSubscribe(subscription);
            }

            @Override
            public void onNext(ByteBuffer item) {
                long total = sent.addAndGet(item.remaining());
                // For a 50 MB file, after 12 MB total*10/size is 2, so "20" percent is logged
                // once. A zero-byte file goes straight to 10 tenths.
                long tenth = size == 0 ? 10 : (total * 10 / size);
                // A buffer that crosses several tenths logs only the highest. A jump from 1 to 3
                // logs 30 percent and never 20.
                if (tenth > lastReported.get()) {
                    lastReported.set(tenth);
                    log.println(Messages.Log_Progress(String.valueOf(tenth * 10), humanSize(total)));
                }
                subscriber.onNext(item);
            }

            @Override
            public void onError(Throwable throwable) {
                subscriber.onError(throwable);
            }

            @Override
            public void onComplete() {
                subscriber.onComplete();
            }
        }), size);
    }

    /** Names that are not printable ASCII, or contain a quote, fall back to "upload" plus the extension. */
    private static String asciiFileName(Path file) {
        String name = String.valueOf(file.getFileName());
        if (name.chars().allMatch(c -> c >= 0x20 && c < 0x7f && c != '"')) {
            return name;
        }
        // A name like my"app.ipa becomes "upload.ipa", and a name without a dot becomes "upload".
        int dot = name.lastIndexOf('.');
        return "upload" + (dot >= 0 ? name.substring(dot) : "");
    }

    /**
     * Uses 1024-based units: 1536 bytes gives "1.5 KB" and 5242880 gives "5.0 MB". String.format
     * uses the default locale, so the decimal separator may be a comma.
     */
    static String humanSize(long bytes) {
        if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        }
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Limits server text in messages to 500 characters plus "..."; null becomes an empty string.
     */
    private static String abbreviate(String text) {
        if (text == null) {
            return "";
        }
        return text.length() > 500 ? text.substring(0, 500) + "..." : text;
    }

    /**
     * The result of requestToken. server is the API host that issued the token and is reused for
     * polling, endpoint and fields drive the storage upload, and key identifies the build to
     * buildInfo.
     */
    private static final class Token {
        final String server;
        final String endpoint;
        final String key;
        final Map<String, String> fields;

        Token(String server, String endpoint, String key, Map<String, String> fields) {
            this.server = server;
            this.endpoint = endpoint;
            this.key = key;
            this.fields = fields;
        }
    }
}

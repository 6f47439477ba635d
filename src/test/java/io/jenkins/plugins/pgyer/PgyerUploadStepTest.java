/*
 * Runs the Pipeline upload step against a local PgyerApiServer through ExampleBuild.pipeline, so
 * each test goes the whole way from bound settings to the returned map of variables, the build
 * action and the bytes the server stored. startApi points the global configuration at that server
 * and resets the shared global state before each test, while the step and upload helpers bind
 * settings by name and capture the build log for later assertions.
 */
package io.jenkins.plugins.pgyer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import example.ExampleBuild;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.ProxyConfiguration;
import hudson.model.Run;
import hudson.util.Secret;
import hudson.util.StreamTaskListener;

import io.jenkins.plugins.pgyer.client.PgyerApiException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pgyerapi.PgyerApiServer;

class PgyerUploadStepTest {

    /**
     * The key the server is started with; anApiErrorCarriesItsCodeAndHint shows another key
     * failing with code 1002.
     */
    static final String API_KEY = "test-api-key";

    @TempDir
    Path workspace;
    PgyerApiServer api;
    String apiUrl;
    /**
     * JUnit makes a new instance for each test, so run and log start empty every time, unlike the
     * global configuration and Jenkins settings.
     */
    Run<?, ?> run = new Run<>();
    ByteArrayOutputStream log = new ByteArrayOutputStream();

    /**
     * The global configuration, proxy and credentials are shared singletons, so each is reset
     * here; a test that changes them, such as the proxy test, leaves nothing behind for the next.
     */
    @BeforeEach
    void startApi() throws IOException {
        api = new PgyerApiServer(0, 0, API_KEY);
        apiUrl = "http://127.0.0.1:" + api.port();
        PgyerGlobalConfiguration.get().setApiServers(apiUrl);
        PgyerGlobalConfiguration.get().setCredentialsId(null);
        Jenkins.get().setProxy(null);
        CredentialsProvider.add(new StringCredentialsImpl("pgyer", "Pgyer API key", Secret.fromString(API_KEY)));
    }

    @AfterEach
    void stopApi() {
        // Stopped after each test, including those that replace api with a new server.
        api.stop();
    }

    @Test
    void uploadsThePackageThatMatchesWithTheKeyFromCredentials() throws Exception {
        byte[] bytes = "android package".getBytes(StandardCharsets.UTF_8);
        Files.createDirectories(workspace.resolve("app/build"));
        Files.write(workspace.resolve("app/build/demo.apk"), bytes);
        Files.writeString(workspace.resolve("notes.txt"), "not a package");

        Map<String, String> result = upload(step("file", "**/*.apk", "credentialsId", "pgyer", "description", "Nightly"),
                new EnvVars());

        String buildKey = result.get("buildKey");
        String shortcut = result.get("buildShortcutUrl");
        // The returned links are built from the first configured server: apiUrl plus '/' and the
        // shortcut, the build key, or '/app/qrcode/' and the shortcut.
        assertEquals(apiUrl + "/" + shortcut, result.get("appPgyerURL"));
        assertEquals(apiUrl + "/" + buildKey, result.get("appBuildURL"));
        assertEquals(apiUrl + "/app/qrcode/" + shortcut, result.get("buildQRCodeURL"));
        PgyerBuildAction action = run.getAction(PgyerBuildAction.class);
        assertEquals("demo", action.getAppName());
        assertEquals(" (build 1)", action.getVersion());
        assertEquals(apiUrl + "/" + shortcut, action.getDownloadUrl());
        assertArrayEquals(bytes, api.build(buildKey).content);
        assertEquals("Nightly", api.build(buildKey).form.get("buildDescription"));
        // No buildType was set, so 'android' comes from the .apk extension.
        assertEquals("android", api.build(buildKey).form.get("buildType"));
    }

    @Test
    void picksTheNewestOfSeveralMatches() throws Exception {
        Path older = Files.writeString(workspace.resolve("old.ipa"), "old");
        Path newer = Files.writeString(workspace.resolve("new.ipa"), "new");
        Path oldest = Files.writeString(workspace.resolve("oldest.ipa"), "oldest");
        // Times in milliseconds: new.ipa at 300 000 is newest, ahead of old.ipa at 200 000 and
        // oldest.ipa at 100 000, so the order of creation doesn't decide.
        older.toFile().setLastModified(200_000);
        newer.toFile().setLastModified(300_000);
        oldest.toFile().setLastModified(100_000);

        // No file pattern is set, so DEFAULT_FILE_PATTERN applies and the log reports all 3
        // matches.
        Map<String, String> result = upload(step("credentialsId", "pgyer"), new EnvVars());

        assertEquals("new.ipa", result.get("buildFileName"));
        assertEquals("ios", result.get("buildType"));
        assertTrue(log.toString().contains(Messages.Log_ManyMatches("3", PgyerUploader.DEFAULT_FILE_PATTERN)));
    }

    @Test
    void buildTypeComesFromTheExtensionBeforeTheOption() throws Exception {
        // The extension wins even over a conflicting option and is matched regardless of case; for
        // .zip the option decides after trimming and lower-casing, and a blank option leaves
        // nothing to go on.
        assertEquals("harmony", PgyerUploader.buildType("Demo.HAP", "android"));
        assertEquals("ios", PgyerUploader.buildType("demo.zip", " IOS "));
        AbortException unknown = assertThrows(AbortException.class, () -> PgyerUploader.buildType("demo.zip", " "));
        assertEquals(Messages.Error_UnknownBuildType("demo.zip"), unknown.getMessage());
    }

    @Test
    void apiKeyComesFromCredentialsThenEnvironmentThenGlobalCredentials() throws Exception {
        Files.writeString(workspace.resolve("demo.apk"), "apk");
        CredentialsProvider.add(new StringCredentialsImpl("wrong", null, Secret.fromString("wrong-key")));
        EnvVars env = new EnvVars(Map.of(PgyerUploader.API_KEY_VARIABLE, API_KEY));

        // A named credential that doesn't exist aborts rather than falling back to the
        // environment.
        AbortException missing = assertThrows(AbortException.class, () -> upload(step("credentialsId", "gone"), env));
        assertEquals(Messages.Error_CredentialsNotFound("gone"), missing.getMessage());

        PgyerGlobalConfiguration.get().setCredentialsId("wrong");
        // Global credentials 'wrong' hold a key the server rejects, so this upload only succeeds
        // because the environment variable comes first.
        upload(step(), env);

        PgyerGlobalConfiguration.get().setCredentialsId("pgyer");
        upload(step(), new EnvVars());

        PgyerGlobalConfiguration.get().setCredentialsId(null);
        // With no step credentials, no variable and no global credentials the step aborts and
        // names the variable to set.
        AbortException none = assertThrows(AbortException.class, () -> upload(step(), new EnvVars()));
        assertEquals(Messages.Error_NoApiKey(PgyerUploader.API_KEY_VARIABLE), none.getMessage());
    }

    @Test
    void anIncompleteInstallPeriodAbortsBeforeAnyRequest() throws Exception {
        Files.writeString(workspace.resolve("demo.apk"), "apk");
        // The server's port is closed, so any request would fail with an IOException; getting the
        // AbortException instead shows that a start date without an end date is caught before the
        // first request.
        PgyerGlobalConfiguration.get().setApiServers("http://127.0.0.1:" + closedPort());

        AbortException error = assertThrows(AbortException.class,
                () -> upload(step("credentialsId", "pgyer", "installStartDate", "2026-01-01"), new EnvVars()));
        assertEquals(Messages.Error_InstallPeriodIncomplete(), error.getMessage());
    }

    @Test
    void anApiErrorCarriesItsCodeAndHint() throws Exception {
        Files.writeString(workspace.resolve("demo.apk"), "apk");

        PgyerApiException error = assertThrows(PgyerApiException.class,
                () -> upload(step(), new EnvVars(Map.of(PgyerUploader.API_KEY_VARIABLE, "wrong-key"))));
        assertEquals(1002, error.getCode());
        assertTrue(error.getMessage().contains(io.jenkins.plugins.pgyer.client.Messages.Hint_ApiKey()));
    }

    @Test
    void failsOverPastAnUnreachableServer() throws Exception {
        Files.writeString(workspace.resolve("demo.apk"), "apk");
        String unreachable = "http://127.0.0.1:" + closedPort();
        // The unreachable server is listed first; the upload succeeds through the second and the
        // log names the one skipped.
        PgyerGlobalConfiguration.get().setApiServers(unreachable + "\n" + apiUrl);

        Map<String, String> result = upload(step("credentialsId", "pgyer"), new EnvVars());

        assertEquals("demo", result.get("buildName"));
        assertTrue(log.toString().contains("Pgyer API server " + unreachable + " could not be reached"));
    }

    @Test
    void stopsWaitingWhenProcessingOutlastsTheTimeout() throws Exception {
        api.stop();
        // Recreated with 60 where startApi passes 0; paired with a processingTimeout of 1, the
        // step is expected to give up with Error_ProcessingTimeout.
        api = new PgyerApiServer(0, 60, API_KEY);
        PgyerGlobalConfiguration.get().setApiServers("http://127.0.0.1:" + api.port());
        Files.writeString(workspace.resolve("demo.apk"), "apk");

        IOException error = assertThrows(IOException.class,
                () -> upload(step("credentialsId", "pgyer", "processingTimeout", "1"), new EnvVars()));
        // Each 32-character lowercase hex run in the message becomes KEY, so the comparison
        // doesn't depend on which build key the server issued.
        assertEquals(io.jenkins.plugins.pgyer.client.Messages.Error_ProcessingTimeout("1", "KEY"),
                error.getMessage().replaceAll("[0-9a-f]{32}", "KEY"));
    }

    @Test
    void needsAWorkspace() {
        // A null workspace reaches the step through the StepContext, and the step aborts with
        // NeedsNode.
        AbortException error = assertThrows(AbortException.class, () -> ExampleBuild.pipeline(
                step("credentialsId", "pgyer"), run, null, new EnvVars(), new StreamTaskListener(new PrintStream(log))));
        assertEquals(Messages.PgyerUploadStep_NeedsNode(), error.getMessage());
    }

    @Test
    void goesThroughTheProxyUnlessTheHostIsExempt() throws Exception {
        Files.writeString(workspace.resolve("demo.apk"), "apk");
        // Only the proxy, which is the API stand-in itself, answers for this server.
        String server = "http://127.0.0.1:" + closedPort();
        PgyerGlobalConfiguration.get().setApiServers(server);
        // A proxy with no login and no exempt hosts: the request for the closed-port server goes
        // to the proxy, yet the QR link still names the configured server.
        Jenkins.get().setProxy(new ProxyConfiguration("127.0.0.1", api.port(), null, null, null));

        Map<String, String> result = upload(step("credentialsId", "pgyer"), new EnvVars());
        assertEquals(server + "/app/qrcode/" + result.get("buildShortcutUrl"), result.get("buildQRCodeURL"));
        assertArrayEquals("apk".getBytes(StandardCharsets.UTF_8), api.build(result.get("buildKey")).content);

        Jenkins.get().setProxy(new ProxyConfiguration("127.0.0.1", api.port(), null, null, "localhost, 127.0.0.*"));
        IOException direct = assertThrows(IOException.class, () -> upload(step("credentialsId", "pgyer"), new EnvVars()));
        assertEquals(io.jenkins.plugins.pgyer.client.Messages.Error_NoServerReachable(server), direct.getMessage());
    }

    private static PgyerUploadStep step(String... settings) throws ReflectiveOperationException {
        PgyerUploadStep step = new PgyerUploadStep();
        for (int i = 0; i < settings.length; i += 2) {
            ExampleBuild.bind(step, settings[i], settings[i + 1]);
        }
        return step;
    }

    /**
     * pipeline returns Object, hence the unchecked cast to the step's map; auto-flush makes every
     * log line visible to log.toString() at once.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> upload(PgyerUploadStep step, EnvVars env) throws Exception {
        return (Map<String, String>) ExampleBuild.pipeline(step, run, new FilePath(workspace.toFile()), env,
                new StreamTaskListener(new PrintStream(log, true)));
    }

    /**
     * Binds a free port and closes it at once, so nothing is listening on the returned number when
     * a test connects.
     */
    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

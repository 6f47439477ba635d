/*
 * Runs the freestyle post-build action straight through perform against a local PgyerApiServer,
 * checking the variables it leaves for later steps, when it skips an upload, a missing scan
 * directory, and who may list credentials. A further test reads each form's config.jelly and
 * requires every field to match a getter and a @DataBoundSetter of the same type, so form and
 * class stay in step.
 */
package io.jenkins.plugins.pgyer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import example.ExampleBuild;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Result;
import hudson.model.Run;
import hudson.util.ListBoxModel;
import hudson.util.Secret;
import hudson.util.StreamTaskListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.kohsuke.stapler.DataBoundSetter;

import pgyerapi.PgyerApiServer;

class UploadStepTest {

    @TempDir
    Path workspace;
    PgyerApiServer api;
    Run<?, ?> run = new Run<>();
    ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeEach
    void startApi() throws IOException {
        // Every test starts with out/shop.apk in a fresh workspace and a server started with
        // 'legacy-key', the key each step here is given.
        api = new PgyerApiServer(0, 0, "legacy-key");
        PgyerGlobalConfiguration.get().setApiServers("http://127.0.0.1:" + api.port());
        PgyerGlobalConfiguration.get().setCredentialsId(null);
        Jenkins.get().setProxy(null);
        Files.createDirectories(workspace.resolve("out"));
        Files.writeString(workspace.resolve("out/shop.apk"), "shop");
    }

    @AfterEach
    void stopApi() {
        api.stop();
    }

    @Test
    void uploadsWithTheLegacySettingsAndHandsTheResultToLaterSteps() throws Exception {
        // scanDir 'out' with wildcard '*.apk' finds out/shop.apk.
        perform(step("apiKey", "legacy-key", "scanDir", "out", "wildcard", "*.apk"), new EnvVars());

        // The variables the upload added to the run are read back as a later build step would see
        // them.
        EnvVars later = run.getEnvironment(new StreamTaskListener(new PrintStream(log)));
        assertArrayEquals("shop".getBytes(StandardCharsets.UTF_8), api.build(later.get("buildKey")).content);
        assertEquals(run.getAction(PgyerBuildAction.class).getDownloadUrl(), later.get("appPgyerURL"));
    }

    @Test
    void skipsFailedBuildsAndWhenSwitchedOff() throws Exception {
        // FAILURE skips the upload and adds no build action.
        run.setResult(Result.FAILURE);
        perform(step("apiKey", "legacy-key"), new EnvVars());
        assertTrue(log.toString().contains(Messages.Log_SkipFailedBuild("FAILURE")));
        assertNull(run.getAction(PgyerBuildAction.class));

        run.setResult(Result.SUCCESS);
        // isUploadPgyer is compared after trimming and without regard to case, so ' FALSE '
        // switches the upload off.
        perform(step("apiKey", "legacy-key"), new EnvVars(Map.of("isUploadPgyer", " FALSE ")));
        assertTrue(log.toString().contains(Messages.Log_SkipDisabled()));
        assertNull(run.getAction(PgyerBuildAction.class));

        // UNSTABLE isn't treated as failed: the upload runs and the action takes its name from
        // shop.apk.
        run.setResult(Result.UNSTABLE);
        perform(step("apiKey", "legacy-key"), new EnvVars());
        assertEquals("shop", run.getAction(PgyerBuildAction.class).getAppName());
    }

    @Test
    void reportsAMissingScanDirectory() throws Exception {
        AbortException error = assertThrows(AbortException.class,
                () -> perform(step("apiKey", "legacy-key", "scanDir", "build/outputs"), new EnvVars()));
        // The message carries the scan directory resolved against the workspace, not the relative
        // setting.
        assertEquals(Messages.Error_DirectoryNotFound(workspace.resolve("build/outputs").toString()), error.getMessage());
    }

    @Test
    void listsCredentialsOnlyWithThePermission() {
        CredentialsProvider.add(new StringCredentialsImpl("team-key", "Team key", Secret.fromString("k")));
        UploadStep.DescriptorImpl descriptor = new UploadStep.DescriptorImpl();

        // An item whose permission check always answers false gets only the current value back, so
        // a saved id still shows.
        assertEquals(List.of("old-key"), values(descriptor.doFillCredentialsIdItems(permission -> false, "old-key")));
        List<String> listed = values(descriptor.doFillCredentialsIdItems(
                permission -> permission == CredentialsProvider.USE_ITEM, "old-key"));
        // With USE_ITEM the list opens with an empty choice and ends with the current value, as
        // old-key matches no stored credential.
        assertEquals("", listed.get(0));
        assertTrue(listed.contains("team-key"));
        assertEquals("old-key", listed.get(listed.size() - 1));

        PgyerGlobalConfiguration global = PgyerGlobalConfiguration.get();
        // The global list is gated on ADMINISTER instead of an item permission.
        Jenkins.get().setPermission(Jenkins.ADMINISTER, false);
        assertEquals(List.of("old-key"), values(global.doFillCredentialsIdItems("old-key")));
        Jenkins.get().setPermission(Jenkins.ADMINISTER, true);
        assertTrue(values(global.doFillCredentialsIdItems("old-key")).contains("team-key"));
    }

    @Test
    void everyFormFieldNamesASetting() throws IOException {
        // A field named x needs getX and setX; a form field with no such pair would never be
        // bound.
        for (Class<?> type : List.of(PgyerUploadStep.class, UploadStep.class, PgyerGlobalConfiguration.class)) {
            // A missing config.jelly makes jelly null and fails the test on readAllBytes.
            try (InputStream jelly = type.getResourceAsStream(type.getSimpleName() + "/config.jelly")) {
                Matcher field = Pattern.compile("field=\"(\\w+)\"").matcher(new String(jelly.readAllBytes(), StandardCharsets.UTF_8));
                while (field.find()) {
                    String property = Character.toUpperCase(field.group(1).charAt(0)) + field.group(1).substring(1);
                    assertTrue(hasSetting(type, property), type.getSimpleName() + " has no setting " + field.group(1));
                }
            }
        }
    }

    private static boolean hasSetting(Class<?> type, String property) {
        try {
            Class<?> value = type.getMethod("get" + property).getReturnType();
            return type.getMethod("set" + property, value).isAnnotationPresent(DataBoundSetter.class);
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Option values, not display names, since the assertions compare credential ids.
     */
    private static List<String> values(ListBoxModel items) {
        return items.stream().map(option -> option.value).toList();
    }

    private static UploadStep step(String... settings) throws ReflectiveOperationException {
        UploadStep step = new UploadStep();
        for (int i = 0; i < settings.length; i += 2) {
            ExampleBuild.bind(step, settings[i], settings[i + 1]);
        }
        return step;
    }

    /**
     * The empty Launcher subclass fills a parameter that UploadStep.perform doesn't use;
     * auto-flush keeps log current for the assertions.
     */
    private void perform(UploadStep step, EnvVars env) throws Exception {
        step.perform(run, new FilePath(workspace.toFile()), env, new Launcher() { },
                new StreamTaskListener(new PrintStream(log, true)));
    }
}

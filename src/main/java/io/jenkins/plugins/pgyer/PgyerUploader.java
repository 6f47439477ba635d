/*
 * Carries out one upload for the pipeline step. It picks the artifact in the workspace, fixes the
 * build type, resolves the API key and expands every option against the build environment into
 * UploadOptions. The transfer runs in an UploadCallable on the machine that holds the file. The
 * returned map is then given web links, logged, attached to the run as a PgyerBuildAction and
 * returned. A missing directory, file, key or credentials, or a half-set install period, ends the
 * build with an AbortException before the callable is started.
 */
package io.jenkins.plugins.pgyer;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.PluginWrapper;
import hudson.ProxyConfiguration;
import hudson.Util;
import hudson.model.Run;
import hudson.model.TaskListener;

import io.jenkins.plugins.pgyer.client.ProxySettings;
import io.jenkins.plugins.pgyer.client.UploadOptions;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

/**
 * Drives one upload: locate the artifact in the workspace, resolve the API
 * key, call Pgyer, and record the result as an action on the build.
 */
final class PgyerUploader {

    static final String API_KEY_VARIABLE = "PGYER_API_KEY";
    /**
     * Comma-separated Ant patterns searched from the base directory when no file pattern is set.
     */
    static final String DEFAULT_FILE_PATTERN = "**/*.apk, **/*.ipa, **/*.hap";

    private PgyerUploader() {
    }

    static Map<String, String> upload(Run<?, ?> run, FilePath workspace, EnvVars env,
                                      TaskListener listener, UploadRequest request)
            throws IOException, InterruptedException {
        PrintStream log = listener.getLogger();
        // Read once per upload; it supplies the API servers for the callable and the web server
        // used to build links.
        PgyerGlobalConfiguration global = PgyerGlobalConfiguration.get();

        FilePath file = findFile(workspace, env, request, log);
        // The file's extension wins over the configured type. For example, "app-release.APK" gives
        // android even if "ios" is configured.
        String buildType = buildType(file.getName(), expand(env, request.buildType));

        UploadOptions options = new UploadOptions();
        options.setApiKey(apiKey(run, env, request, global));
        options.setBuildType(buildType);
        options.setInstallType(expand(env, request.installType));
        options.setPassword(expand(env, request.password));
        options.setDescription(expand(env, request.description));
        options.setUpdateDescription(expand(env, request.updateDescription));
        options.setChannelShortcut(expand(env, request.channelShortcut));
        String installStart = expand(env, request.installStartDate);
        String installEnd = expand(env, request.installEndDate);
        // True when exactly one of the two dates is null: a start without an end aborts, while two
        // nulls pass on as no install period.
        if ((installStart == null) != (installEnd == null)) {
            throw new AbortException(Messages.Error_InstallPeriodIncomplete());
        }
        options.setInstallPeriod(installStart, installEnd);
        options.setOversea(request.oversea);
        options.setFileName(file.getName());
        if (request.processingTimeout != null && request.processingTimeout > 0) {
            options.setProcessingTimeout(request.processingTimeout);
        }
        options.setUploadTimeout(uploadTimeout(env));
        options.setClient(clientName());

        log.println(Messages.Log_Uploading(file.getRemote(), buildType));

        // The file may live on an agent, so the upload runs where the file is.
        Map<String, String> result = file.act(new UploadCallable(
                global.apiServers(), proxy(), options, listener));

        // Runs on the controller after the callable returns and adds the link entries that the log
        // lines and PgyerBuildAction read.
        addLinks(result, global.webServer());

        PgyerBuildAction action = new PgyerBuildAction(result);
        log.println(Messages.Log_Published(action.getAppName(), action.getVersion()));
        log.println(Messages.Log_DownloadPage(result.get("appPgyerURL")));
        log.println(Messages.Log_QrCode(result.get("buildQRCodeURL")));

        // The action is attached only after a successful upload; an exception at any earlier step
        // leaves the run without it.
        run.addAction(action);
        return result;
    }

    /**
     * Finds the artifact to upload. When the pattern matches several files
     * the most recently modified one wins.
     */
    private static FilePath findFile(FilePath workspace, EnvVars env, UploadRequest request,
                                     PrintStream log) throws IOException, InterruptedException {
        String baseDir = expand(env, request.baseDir);
        // baseDir is resolved relative to the workspace; without it the search starts at the
        // workspace root.
        FilePath base = baseDir == null ? workspace : workspace.child(baseDir);
        String pattern = expand(env, request.filePattern);
        if (pattern == null) {
            pattern = DEFAULT_FILE_PATTERN;
        }

        // The message depends on the cause: a configured base directory that is missing reports
        // DirectoryNotFound, while a missing workspace root is reported as no file found.
        if (!base.isDirectory()) {
            throw new AbortException(baseDir == null
                    ? Messages.Error_NoFileFound(pattern, base.getRemote())
                    : Messages.Error_DirectoryNotFound(base.getRemote()));
        }

        FilePath[] matches = base.list(pattern);
        if (matches.length == 0) {
            throw new AbortException(Messages.Error_NoFileFound(pattern, base.getRemote()));
        }
        if (matches.length == 1) {
            return matches[0];
        }
        // Timestamps are read once per file before sorting, because each lastModified call may
        // cross to the agent and the comparator would otherwise call it repeatedly.
        long[] modified = new long[matches.length];
        for (int i = 0; i < matches.length; i++) {
            modified[i] = matches[i].lastModified();
        }
        Integer[] order = new Integer[matches.length];
        Arrays.setAll(order, index -> index);
        // Sorts indexes by time, newest first. With timestamps {100, 300, 200} the order becomes
        // {1, 2, 0} and matches[1] is chosen. The sort is stable, so files with equal times keep
        // their listing order.
        Arrays.sort(order, Comparator.comparingLong((Integer index) -> modified[index]).reversed());
        log.println(Messages.Log_ManyMatches(String.valueOf(matches.length), pattern));
        return matches[order[0]];
    }

    /** Determines the Pgyer build type: from the extension, or from the option. */
    static String buildType(String fileName, String configured) throws AbortException {
        // Locale.ROOT keeps the lower-casing independent of the JVM's locale, so case rules such
        // as Turkish dotted and dotless i cannot change the extension test.
        String name = fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".apk")) {
            return "android";
        }
        if (name.endsWith(".ipa")) {
            return "ios";
        }
        if (name.endsWith(".hap")) {
            return "harmony";
        }
        // The configured type is trimmed and lower-cased but not checked against known types, so "
        // IOS " becomes "ios".
        String type = Util.fixEmptyAndTrim(configured);
        if (type == null) {
            throw new AbortException(Messages.Error_UnknownBuildType(fileName));
        }
        return type.toLowerCase(Locale.ROOT);
    }

    /**
     * Resolves the API key: the step's credentialsId, then the legacy
     * inline key, then a {@code PGYER_API_KEY} variable from the
     * build's environment, then the global default credentials.
     */
    private static String apiKey(Run<?, ?> run, EnvVars env, UploadRequest request,
                                 PgyerGlobalConfiguration global) throws AbortException {
        // A credentials id that is set but not found aborts in secretText; it does not fall
        // through to the later sources.
        String credentialsId = Util.fixEmptyAndTrim(request.credentialsId);
        if (credentialsId != null) {
            return secretText(run, credentialsId);
        }
        if (request.legacyApiKey != null) {
            // The legacy key is expanded against the environment, so it may reference a variable;
            // a result that is blank moves on to the next source.
            String key = Util.fixEmptyAndTrim(env.expand(request.legacyApiKey.getPlainText()));
            if (key != null) {
                return key;
            }
        }
        // The variable is read as is from the build environment and only trimmed.
        String fromEnv = Util.fixEmptyAndTrim(env.get(API_KEY_VARIABLE));
        if (fromEnv != null) {
            return fromEnv;
        }
        if (global.getCredentialsId() != null) {
            return secretText(run, global.getCredentialsId());
        }
        throw new AbortException(Messages.Error_NoApiKey(API_KEY_VARIABLE));
    }

    /** Looks up the secret text by id; tracking the credentials ties them to the build. */
    private static String secretText(Run<?, ?> run, String credentialsId) throws AbortException {
        StringCredentials credentials = CredentialsProvider.findCredentialById(
                credentialsId, StringCredentials.class, run);
        if (credentials == null) {
            throw new AbortException(Messages.Error_CredentialsNotFound(credentialsId));
        }
        // Records that this run used the credentials, so the usage shows up against the
        // credentials.
        CredentialsProvider.track(run, credentials);
        return credentials.getSecret().getPlainText();
    }

    /** Upload timeout in seconds from uploadPgyerTimeout, or null if unset or not positive. */
    private static Integer uploadTimeout(EnvVars env) {
        String value = Util.fixEmptyAndTrim(env.get("uploadPgyerTimeout"));
        if (value == null) {
            return null;
        }
        try {
            // "600" gives 600, while "0", "-5" or "abc" all give null, which leaves the client's
            // default timeout.
            int seconds = Integer.parseInt(value);
            return seconds > 0 ? seconds : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Of the form "upload-pgyer-jenkins/&lt;plugin version&gt; Jenkins/&lt;Jenkins version&gt;". */
    private static String clientName() {
        PluginWrapper plugin = Jenkins.get().getPluginManager().whichPlugin(PgyerUploader.class);
        // Only the text before the first space of the plugin's version is kept; if the plugin
        // cannot be found, the version is "unknown".
        String version = plugin == null ? "unknown" : plugin.getVersion().split(" ")[0];
        return "upload-pgyer-jenkins/" + version + " Jenkins/" + Jenkins.VERSION;
    }

    /** The instance proxy settings with the password decrypted, or {@code null} if unset. */
    private static ProxySettings proxy() {
        ProxyConfiguration proxy = Jenkins.get().getProxy();
        // A proxy configuration whose host name is blank counts as no proxy.
        if (proxy == null || Util.fixEmptyAndTrim(proxy.getName()) == null) {
            return null;
        }
        // The proxy password is decrypted here because the settings travel inside the callable.
        String password = proxy.getSecretPassword() == null
                ? null : proxy.getSecretPassword().getPlainText();
        return new ProxySettings(proxy.getName(), proxy.getPort(), proxy.getUserName(),
                password, proxy.getNoProxyHostPatterns());
    }

    /** Adds the download, build and QR-code pages, built from the web server URL. */
    private static void addLinks(Map<String, String> result, String webServer) {
        // With shortcut "abc" and key "k1", appPgyerURL becomes webServer + "/abc" and appBuildURL
        // becomes webServer + "/k1". An empty shortcut makes both links use the key. Entries
        // already present under these names are overwritten.
        String shortcut = result.getOrDefault("buildShortcutUrl", "");
        String buildKey = result.getOrDefault("buildKey", "");
        result.put("appPgyerURL", webServer + "/" + (shortcut.isEmpty() ? buildKey : shortcut));
        result.put("appBuildURL", webServer + "/" + buildKey);
        result.put("appQRCodeURL", result.getOrDefault("buildQRCodeURL", ""));
    }

    private static String expand(EnvVars env, String value) {
        // Null stays null, and a value that expands to blank becomes null, so callers treat it
        // exactly like an unset option.
        return value == null ? null : Util.fixEmptyAndTrim(env.expand(value));
    }
}

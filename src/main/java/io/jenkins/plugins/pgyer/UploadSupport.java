/*
 * Shared logic for the upload step variants. perform decides whether to skip, copies Settings into
 * an UploadRequest, delegates the upload to PgyerUploader and records the returned map as a
 * PgyerEnvironmentAction on the run. The other static helpers feed configuration forms:
 * emptyToNull normalises secrets, and the item methods build drop-down lists of credentials,
 * package types and install types.
 */
package io.jenkins.plugins.pgyer;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.model.Item;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.security.ACL;
import hudson.util.ListBoxModel;
import hudson.util.Secret;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

/**
 * Everything the variants of the upload step have in common.
 */
public final class UploadSupport {

    private UploadSupport() {
    }

    /**
     * The settings of one upload step.
     */
    public record Settings(
            Secret apiKey,
            String credentialsId,
            String scanDir,
            String wildcard,
            String buildType,
            String buildInstallType,
            Secret buildPassword,
            String buildDescription,
            String buildUpdateDescription,
            String buildChannelShortcut,
            String buildInstallStartDate,
            String buildInstallEndDate) {
    }

    /**
     * Runs one upload step end to end: skip decisions, settings resolution,
     * upload and the environment action for downstream steps.
     */
    public static void perform(Run<?, ?> run, FilePath workspace, EnvVars env, TaskListener listener, Settings s)
            throws IOException, InterruptedException {
        // Builds worse than unstable are not uploaded.
        Result result = run.getResult();
        // A null result means the run is still in progress, and it is uploaded. SUCCESS and
        // UNSTABLE upload; FAILURE, NOT_BUILT and ABORTED rank worse than UNSTABLE and skip.
        if (result != null && result.isWorseThan(Result.UNSTABLE)) {
            listener.getLogger().println(Messages.Log_SkipFailedBuild(result.toString()));
            return;
        }
        // The isUploadPgyer environment variable can switch the upload off.
        if ("false".equalsIgnoreCase(env.get("isUploadPgyer", "true").trim())) {
            // Reached only when the trimmed value equals "false" ignoring case, e.g. " FALSE ". An
            // unset variable defaults to "true", and any other value uploads.
            listener.getLogger().println(Messages.Log_SkipDisabled());
            return;
        }
        // Both the legacy key and the credentials ID are copied as given; this method does not
        // choose between them. oversea and processingTimeout are not set here and stay null.
        UploadRequest request = new UploadRequest();
        request.legacyApiKey = s.apiKey();
        request.credentialsId = s.credentialsId();
        request.baseDir = s.scanDir();
        request.filePattern = s.wildcard();
        request.buildType = s.buildType();
        request.installType = s.buildInstallType();
        // UploadRequest holds the password as a String, so the Secret is unwrapped here; a null
        // Secret stays null.
        request.password = s.buildPassword() == null ? null : s.buildPassword().getPlainText();
        request.description = s.buildDescription();
        request.updateDescription = s.buildUpdateDescription();
        request.channelShortcut = s.buildChannelShortcut();
        request.installStartDate = s.buildInstallStartDate();
        request.installEndDate = s.buildInstallEndDate();
        // Any exception from the upload leaves perform at this call, so no action is added to the
        // run for a failed upload.
        Map<String, String> info = PgyerUploader.upload(run, workspace, env, listener, request);
        // Downstream steps find the pgyer release information again.
        run.addAction(new PgyerEnvironmentAction(info));
    }

    /** Treats an empty secret like no secret. */
    public static Secret emptyToNull(Secret secret) {
        // A non-empty secret is returned as the same instance. A whitespace-only secret is not
        // empty and is kept.
        return secret == null || secret.getPlainText().isEmpty() ? null : secret;
    }

    /**
     * The credential candidates a step offers. Users without the needed
     * permission only see the currently selected value.
     */
    public static ListBoxModel credentialsItems(Item item, String credentialsId) {
        StandardListBoxModel result = new StandardListBoxModel();
        // A null item means the form is shown outside any item, so only administrators get the
        // full list.
        if (item == null) {
            if (!Jenkins.get().hasPermission(Jenkins.ADMINISTER)) {
                return result.includeCurrentValue(credentialsId);
            }
        } else if (!item.hasPermission(Item.EXTENDED_READ) && !item.hasPermission(CredentialsProvider.USE_ITEM)) {
            return result.includeCurrentValue(credentialsId);
        }
        // The list has an empty choice, then all StringCredentials visible to SYSTEM2 in the
        // item's context with no domain requirements. includeCurrentValue keeps a configured ID
        // selectable even when it is no longer among them.
        return result.includeEmptyValue()
                .includeAs(ACL.SYSTEM2, item, StringCredentials.class, List.of())
                .includeCurrentValue(credentialsId);
    }

    /**
     * Package type for cross-platform projects. Empty means: detect it from the
     * file extension.
     */
    public static ListBoxModel buildTypeItems() {
        ListBoxModel items = new ListBoxModel();
        // The values are the strings stored in the step and copied unchanged into
        // UploadRequest.buildType; the labels come from Messages.
        items.add(Messages.BuildType_Detect(), "");
        items.add(Messages.BuildType_Android(), "android");
        items.add(Messages.BuildType_Ios(), "ios");
        items.add(Messages.BuildType_Harmony(), "harmony");
        return items;
    }

    /** Access restriction for a release. Empty means: keep the setting of the last one. */
    public static ListBoxModel installTypeItems() {
        ListBoxModel items = new ListBoxModel();
        // The values "1" to "3" are stored as strings and reach UploadRequest.installType
        // unchanged through perform.
        items.add(Messages.InstallType_Keep(), "");
        items.add(Messages.InstallType_Public(), "1");
        items.add(Messages.InstallType_Password(), "2");
        items.add(Messages.InstallType_Invitation(), "3");
        return items;
    }
}

/*
 * The freestyle variant of the upload: a post-build action, so that it can skip builds that
 * failed. Its settings keep the names of UploadSupport.Settings, and perform hands them there.
 */
package io.jenkins.plugins.pgyer;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.Util;
import hudson.model.AbstractProject;
import hudson.model.Item;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.BuildStepMonitor;
import hudson.tasks.Publisher;
import hudson.tasks.Recorder;
import hudson.util.ListBoxModel;
import hudson.util.Secret;

import java.io.IOException;

import jenkins.tasks.SimpleBuildStep;

import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.verb.POST;

/**
 * All fields start null; each setter turns blank input into null, as PgyerUploadStep's do.
 */
public class UploadStep extends Recorder implements SimpleBuildStep {

    /**
     * Both apiKey and credentialsId are handed to UploadSupport.perform as they are; which one
     * supplies the key is decided there, not here.
     */
    private Secret apiKey;
    private String credentialsId;
    /**
     * Its setter trims, so ' out ' is stored as 'out' and '   ' as null.
     */
    private String scanDir;
    private String wildcard;
    /**
     * buildType and buildInstallType take values from the dropdowns that DescriptorImpl fills.
     */
    private String buildType;
    private String buildInstallType;
    /**
     * Held as a Secret like apiKey; ExampleBuild.bind and form binding convert the typed text into
     * one.
     */
    private Secret buildPassword;
    private String buildDescription;
    private String buildUpdateDescription;
    private String buildChannelShortcut;
    /**
     * Start and end dates are stored as trimmed text; nothing in this class parses them or checks
     * that both are given.
     */
    private String buildInstallStartDate;
    private String buildInstallEndDate;

    @DataBoundConstructor
    public UploadStep() {
    }

    public Secret getApiKey() {
        return apiKey;
    }

    @DataBoundSetter
    public void setApiKey(Secret apiKey) {
        this.apiKey = UploadSupport.emptyToNull(apiKey);
    }

    public String getCredentialsId() {
        return credentialsId;
    }

    @DataBoundSetter
    public void setCredentialsId(String credentialsId) {
        this.credentialsId = Util.fixEmptyAndTrim(credentialsId);
    }

    public String getScanDir() {
        return scanDir;
    }

    @DataBoundSetter
    public void setScanDir(String scanDir) {
        this.scanDir = Util.fixEmptyAndTrim(scanDir);
    }

    public String getWildcard() {
        return wildcard;
    }

    @DataBoundSetter
    public void setWildcard(String wildcard) {
        this.wildcard = Util.fixEmptyAndTrim(wildcard);
    }

    public String getBuildType() {
        return buildType;
    }

    @DataBoundSetter
    public void setBuildType(String buildType) {
        this.buildType = Util.fixEmptyAndTrim(buildType);
    }

    public String getBuildInstallType() {
        return buildInstallType;
    }

    @DataBoundSetter
    public void setBuildInstallType(String buildInstallType) {
        this.buildInstallType = Util.fixEmptyAndTrim(buildInstallType);
    }

    public Secret getBuildPassword() {
        return buildPassword;
    }

    @DataBoundSetter
    public void setBuildPassword(Secret buildPassword) {
        this.buildPassword = UploadSupport.emptyToNull(buildPassword);
    }

    public String getBuildDescription() {
        return buildDescription;
    }

    @DataBoundSetter
    public void setBuildDescription(String buildDescription) {
        // Only emptied, never trimmed, as spaces at the ends of a description are part of it.
        this.buildDescription = Util.fixEmpty(buildDescription);
    }

    public String getBuildUpdateDescription() {
        return buildUpdateDescription;
    }

    @DataBoundSetter
    public void setBuildUpdateDescription(String buildUpdateDescription) {
        // Emptied but not trimmed, for the same reason as buildDescription.
        this.buildUpdateDescription = Util.fixEmpty(buildUpdateDescription);
    }

    public String getBuildChannelShortcut() {
        return buildChannelShortcut;
    }

    @DataBoundSetter
    public void setBuildChannelShortcut(String buildChannelShortcut) {
        this.buildChannelShortcut = Util.fixEmptyAndTrim(buildChannelShortcut);
    }

    public String getBuildInstallStartDate() {
        return buildInstallStartDate;
    }

    @DataBoundSetter
    public void setBuildInstallStartDate(String buildInstallStartDate) {
        this.buildInstallStartDate = Util.fixEmptyAndTrim(buildInstallStartDate);
    }

    public String getBuildInstallEndDate() {
        return buildInstallEndDate;
    }

    @DataBoundSetter
    public void setBuildInstallEndDate(String buildInstallEndDate) {
        this.buildInstallEndDate = Util.fixEmptyAndTrim(buildInstallEndDate);
    }

    /**
     * Builds a new Settings from the current fields on every call; the launcher is accepted for
     * SimpleBuildStep and not used.
     */
    @Override
    public void perform(Run<?, ?> run, FilePath workspace, EnvVars env, Launcher launcher, TaskListener listener)
            throws InterruptedException, IOException {
        // A null workspace aborts here with Error_NoWorkspace before UploadSupport is reached.
        if (workspace == null) {
            throw new AbortException(Messages.Error_NoWorkspace());
        }
        // Settings takes its values by position and most are Strings, so the order must follow its
        // constructor; swapping scanDir and wildcard, for example, would still compile and
        // silently mix the two.
        UploadSupport.perform(run, workspace, env, listener, new UploadSupport.Settings(
                apiKey, credentialsId, scanDir, wildcard, buildType, buildInstallType, buildPassword,
                buildDescription, buildUpdateDescription, buildChannelShortcut,
                buildInstallStartDate, buildInstallEndDate));
    }

    @Override
    public BuildStepMonitor getRequiredMonitorService() {
        // NONE lets a build run this action without waiting for an earlier build of the same
        // project to finish its own.
        return BuildStepMonitor.NONE;
    }

    @Extension
    public static class DescriptorImpl extends BuildStepDescriptor<Publisher> {

        @Override
        public boolean isApplicable(Class<? extends AbstractProject> jobType) {
            // Offered for every project type.
            return true;
        }

        @NonNull
        @Override
        public String getDisplayName() {
            return Messages.UploadStep_DisplayName();
        }

        /**
         * Marked POST because it lists credentials for the item in its path.
         */
        @POST
        public ListBoxModel doFillCredentialsIdItems(
                @AncestorInPath Item item, @QueryParameter String credentialsId) {
            // The item from the request path is what credentialsItems checks permissions against;
            // UploadStepTest shows an item without USE_ITEM getting back only the current id.
            return UploadSupport.credentialsItems(item, credentialsId);
        }

        public ListBoxModel doFillBuildTypeItems() {
            // Both lists come from UploadSupport, so this form offers the same choices as any
            // other caller of those methods.
            return UploadSupport.buildTypeItems();
        }

        public ListBoxModel doFillBuildInstallTypeItems() {
            return UploadSupport.installTypeItems();
        }
    }
}

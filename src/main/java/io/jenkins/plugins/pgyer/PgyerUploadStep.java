/*
 * Defines the pipeline step pgyerUpload. Jenkins builds the step through the no-argument
 * constructor and the setters; the setters turn blank strings into null, and the trimming ones
 * also strip surrounding whitespace. On start the fields are copied into an UploadRequest and
 * given to an execution that needs a workspace, hands the whole upload to PgyerUploader.upload and
 * returns its result map to the script. The nested descriptor names the step, declares the context
 * it needs and fills the form's dropdowns.
 */
package io.jenkins.plugins.pgyer;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.Util;
import hudson.model.Item;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.util.ListBoxModel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jenkinsci.plugins.workflow.steps.Step;
import org.jenkinsci.plugins.workflow.steps.StepContext;
import org.jenkinsci.plugins.workflow.steps.StepDescriptor;
import org.jenkinsci.plugins.workflow.steps.StepExecution;
import org.jenkinsci.plugins.workflow.steps.SynchronousNonBlockingStepExecution;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.verb.POST;

public class PgyerUploadStep extends Step {

    /**
     * Ant-style file pattern. If it is null, or expands to blank, PgyerUploader falls back to its
     * default pattern for APK, IPA and HAP files.
     */
    private String file;
    private String credentialsId;
    private String buildType;
    private String installType;
    private String password;
    private String description;
    private String updateDescription;
    private String channelShortcut;
    private String installStartDate;
    private String installEndDate;
    /**
     * Boxed so that an unset value stays null and is passed unchanged to the upload options.
     */
    private Boolean oversea;
    /**
     * Only values above zero are forwarded; null, zero or negative leaves the processing timeout
     * to the upload client.
     */
    private Integer processingTimeout;

    @DataBoundConstructor
    public PgyerUploadStep() {
    }

    public String getFile() {
        return file;
    }

    @DataBoundSetter
    public void setFile(String file) {
        this.file = Util.fixEmptyAndTrim(file);
    }

    public String getCredentialsId() {
        return credentialsId;
    }

    @DataBoundSetter
    public void setCredentialsId(String credentialsId) {
        this.credentialsId = Util.fixEmptyAndTrim(credentialsId);
    }

    public String getBuildType() {
        return buildType;
    }

    @DataBoundSetter
    public void setBuildType(String buildType) {
        this.buildType = Util.fixEmptyAndTrim(buildType);
    }

    public String getInstallType() {
        return installType;
    }

    @DataBoundSetter
    public void setInstallType(String installType) {
        this.installType = Util.fixEmptyAndTrim(installType);
    }

    public String getPassword() {
        return password;
    }

    @DataBoundSetter
    public void setPassword(String password) {
        // Not trimmed: only an empty string becomes null, so leading and trailing spaces stay part
        // of the password.
        this.password = Util.fixEmpty(password);
    }

    public String getDescription() {
        return description;
    }

    @DataBoundSetter
    public void setDescription(String description) {
        // Free text keeps its surrounding whitespace as well; only the empty string is treated as
        // unset.
        this.description = Util.fixEmpty(description);
    }

    public String getUpdateDescription() {
        return updateDescription;
    }

    @DataBoundSetter
    public void setUpdateDescription(String updateDescription) {
        this.updateDescription = Util.fixEmpty(updateDescription);
    }

    public String getChannelShortcut() {
        return channelShortcut;
    }

    @DataBoundSetter
    public void setChannelShortcut(String channelShortcut) {
        this.channelShortcut = Util.fixEmptyAndTrim(channelShortcut);
    }

    public String getInstallStartDate() {
        return installStartDate;
    }

    @DataBoundSetter
    public void setInstallStartDate(String installStartDate) {
        this.installStartDate = Util.fixEmptyAndTrim(installStartDate);
    }

    public String getInstallEndDate() {
        return installEndDate;
    }

    @DataBoundSetter
    public void setInstallEndDate(String installEndDate) {
        this.installEndDate = Util.fixEmptyAndTrim(installEndDate);
    }

    public Boolean getOversea() {
        return oversea;
    }

    @DataBoundSetter
    public void setOversea(Boolean oversea) {
        this.oversea = oversea;
    }

    public Integer getProcessingTimeout() {
        return processingTimeout;
    }

    @DataBoundSetter
    public void setProcessingTimeout(Integer processingTimeout) {
        this.processingTimeout = processingTimeout;
    }

    /**
     * Copies the raw, unexpanded values; ${...} references are expanded later against the build
     * environment. baseDir and legacyApiKey are not assigned here, so searching and key lookup
     * start from whatever the new UploadRequest holds for them.
     */
    UploadRequest toRequest() {
        UploadRequest request = new UploadRequest();
        request.filePattern = file;
        request.credentialsId = credentialsId;
        request.buildType = buildType;
        request.installType = installType;
        request.password = password;
        request.description = description;
        request.updateDescription = updateDescription;
        request.channelShortcut = channelShortcut;
        request.installStartDate = installStartDate;
        request.installEndDate = installEndDate;
        request.oversea = oversea;
        request.processingTimeout = processingTimeout;
        return request;
    }

    @Override
    public StepExecution start(StepContext context) {
        // The request is built when the step starts, so the execution works from a snapshot of the
        // configured values.
        return new Execution(toRequest(), context);
    }

    private static class Execution extends SynchronousNonBlockingStepExecution<Map<String, String>> {

        private static final long serialVersionUID = 1L;

        /**
         * Being transient, the request is not written when the execution is serialized; it lives
         * only in the execution object that start created.
         */
        private final transient UploadRequest request;

        Execution(UploadRequest request, StepContext context) {
            super(context);
            this.request = request;
        }

        @Override
        protected Map<String, String> run() throws Exception {
            StepContext context = getContext();
            FilePath workspace = context.get(FilePath.class);
            // context.get returns null for FilePath when no workspace is available. This check
            // ends the build with a readable message instead of failing later on a null.
            if (workspace == null) {
                throw new AbortException(Messages.PgyerUploadStep_NeedsNode());
            }
            Map<String, String> result = PgyerUploader.upload(
                    context.get(Run.class), workspace, context.get(EnvVars.class),
                    context.get(TaskListener.class), request);
            // Returned as a separate LinkedHashMap that keeps the result's key order; this map
            // becomes the value the step returns to the pipeline script.
            return new LinkedHashMap<>(result);
        }
    }

    @Extension
    public static class DescriptorImpl extends StepDescriptor {

        @Override
        public String getFunctionName() {
            return "pgyerUpload";
        }

        @NonNull
        @Override
        public String getDisplayName() {
            return Messages.PgyerUploadStep_DisplayName();
        }

        @Override
        public Set<? extends Class<?>> getRequiredContext() {
            // Pipeline offers the step only where all four objects can be supplied; because
            // FilePath is among them, the step normally has to sit inside a node block.
            return Set.of(Run.class, FilePath.class, EnvVars.class, TaskListener.class);
        }

        /**
         * Restricted to POST requests. It passes the job from the request path and the id already
         * entered to UploadSupport.credentialsItems.
         */
        @POST
        public ListBoxModel doFillCredentialsIdItems(
                @AncestorInPath Item item, @QueryParameter String credentialsId) {
            return UploadSupport.credentialsItems(item, credentialsId);
        }

        public ListBoxModel doFillBuildTypeItems() {
            return UploadSupport.buildTypeItems();
        }

        public ListBoxModel doFillInstallTypeItems() {
            return UploadSupport.installTypeItems();
        }
    }
}

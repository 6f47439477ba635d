/*
 * Gives typed access to the plugin's localized texts. Each key in the Messages resource bundle has
 * a pair of static methods. The plain one formats the text at once, and the one with an underscore
 * prefix returns a Localizable that holds the key and arguments, so the text can be resolved later
 * for whichever locale asks. Every method reads from the one shared bundle holder, and arguments
 * fill the bundle's numbered placeholders in the order they are passed.
 */
package io.jenkins.plugins.pgyer;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * Restricting to NoExternalUse lets the access-modifier checker flag any caller outside this
 * plugin, so keys and signatures can change without breaking other plugins.
 */
@Restricted(NoExternalUse.class)
public class Messages {

    /**
     * Loaded once for the class and keyed by Messages.class, so every accessor below reads the
     * same bundle found beside this class.
     */
    private static final ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    public static String InstallType_Password() {
        return holder.format("InstallType.Password");
    }

    /**
     * The underscore variants look nothing up when they are created; the text is produced only
     * when the Localizable is turned into a string, either for the default locale or for a given
     * one.
     */
    public static Localizable _InstallType_Password() {
        return new Localizable(holder, "InstallType.Password");
    }

    public static String BuildType_Android() {
        return holder.format("BuildType.Android");
    }

    public static Localizable _BuildType_Android() {
        return new Localizable(holder, "BuildType.Android");
    }

    /**
     * PgyerUploader passes the QR-code URL straight from the upload result, so if that entry is
     * missing the formatted text shows the word null in its place.
     */
    public static String Log_QrCode(Object arg0) {
        return holder.format("Log.QrCode", arg0);
    }

    public static Localizable _Log_QrCode(Object arg0) {
        return new Localizable(holder, "Log.QrCode", arg0);
    }

    public static String UploadStep_DisplayName() {
        return holder.format("UploadStep.DisplayName");
    }

    public static Localizable _UploadStep_DisplayName() {
        return new Localizable(holder, "UploadStep.DisplayName");
    }

    public static String BuildType_Harmony() {
        return holder.format("BuildType.Harmony");
    }

    public static Localizable _BuildType_Harmony() {
        return new Localizable(holder, "BuildType.Harmony");
    }

    public static String InstallType_Invitation() {
        return holder.format("InstallType.Invitation");
    }

    public static Localizable _InstallType_Invitation() {
        return new Localizable(holder, "InstallType.Invitation");
    }

    public static String PgyerGlobalConfiguration_InvalidApiServer() {
        return holder.format("PgyerGlobalConfiguration.InvalidApiServer");
    }

    public static Localizable _PgyerGlobalConfiguration_InvalidApiServer() {
        return new Localizable(holder, "PgyerGlobalConfiguration.InvalidApiServer");
    }

    public static String Log_ManyMatches(Object arg0,Object arg1) {
        return holder.format("Log.ManyMatches", arg0, arg1);
    }

    public static Localizable _Log_ManyMatches(Object arg0,Object arg1) {
        return new Localizable(holder, "Log.ManyMatches", arg0, arg1);
    }

    public static String BuildType_Ios() {
        return holder.format("BuildType.Ios");
    }

    public static Localizable _BuildType_Ios() {
        return new Localizable(holder, "BuildType.Ios");
    }

    /**
     * Used only when a base directory was configured and the resolved path is not a directory; its
     * one argument is that path.
     */
    public static String Error_DirectoryNotFound(Object arg0) {
        return holder.format("Error.DirectoryNotFound", arg0);
    }

    public static Localizable _Error_DirectoryNotFound(Object arg0) {
        return new Localizable(holder, "Error.DirectoryNotFound", arg0);
    }

    /**
     * Takes the version and then the build number, for example "1.2.0" and "45". PgyerBuildAction
     * calls it only when the build number is non-empty.
     */
    public static String PgyerBuildAction_VersionWithBuild(Object arg0,Object arg1) {
        return holder.format("PgyerBuildAction.VersionWithBuild", arg0, arg1);
    }

    public static Localizable _PgyerBuildAction_VersionWithBuild(Object arg0,Object arg1) {
        return new Localizable(holder, "PgyerBuildAction.VersionWithBuild", arg0, arg1);
    }

    public static String InstallType_Public() {
        return holder.format("InstallType.Public");
    }

    public static Localizable _InstallType_Public() {
        return new Localizable(holder, "InstallType.Public");
    }

    public static String InstallType_Keep() {
        return holder.format("InstallType.Keep");
    }

    public static Localizable _InstallType_Keep() {
        return new Localizable(holder, "InstallType.Keep");
    }

    /**
     * Receives the credentials id that found no secret-text credentials, whether the id came from
     * the step or from the global configuration.
     */
    public static String Error_CredentialsNotFound(Object arg0) {
        return holder.format("Error.CredentialsNotFound", arg0);
    }

    public static Localizable _Error_CredentialsNotFound(Object arg0) {
        return new Localizable(holder, "Error.CredentialsNotFound", arg0);
    }

    public static String Error_NoWorkspace() {
        return holder.format("Error.NoWorkspace");
    }

    public static Localizable _Error_NoWorkspace() {
        return new Localizable(holder, "Error.NoWorkspace");
    }

    /**
     * Raised when exactly one of the install start and end dates is set after expansion. Both set,
     * or both absent, passes.
     */
    public static String Error_InstallPeriodIncomplete() {
        return holder.format("Error.InstallPeriodIncomplete");
    }

    public static Localizable _Error_InstallPeriodIncomplete() {
        return new Localizable(holder, "Error.InstallPeriodIncomplete");
    }

    /**
     * Arguments are the app name and the version text that PgyerBuildAction computes from the
     * upload result.
     */
    public static String Log_Published(Object arg0,Object arg1) {
        return holder.format("Log.Published", arg0, arg1);
    }

    public static Localizable _Log_Published(Object arg0,Object arg1) {
        return new Localizable(holder, "Log.Published", arg0, arg1);
    }

    /**
     * Receives the file name when neither the file's extension nor a configured build type decides
     * the type.
     */
    public static String Error_UnknownBuildType(Object arg0) {
        return holder.format("Error.UnknownBuildType", arg0);
    }

    public static Localizable _Error_UnknownBuildType(Object arg0) {
        return new Localizable(holder, "Error.UnknownBuildType", arg0);
    }

    /**
     * Arguments are the file's remote path and the build type already resolved for it.
     */
    public static String Log_Uploading(Object arg0,Object arg1) {
        return holder.format("Log.Uploading", arg0, arg1);
    }

    public static Localizable _Log_Uploading(Object arg0,Object arg1) {
        return new Localizable(holder, "Log.Uploading", arg0, arg1);
    }

    public static String PgyerUploadStep_DisplayName() {
        return holder.format("PgyerUploadStep.DisplayName");
    }

    public static Localizable _PgyerUploadStep_DisplayName() {
        return new Localizable(holder, "PgyerUploadStep.DisplayName");
    }

    /**
     * Message for the abort raised when the step runs without a workspace, that is, outside a node
     * block.
     */
    public static String PgyerUploadStep_NeedsNode() {
        return holder.format("PgyerUploadStep.NeedsNode");
    }

    public static Localizable _PgyerUploadStep_NeedsNode() {
        return new Localizable(holder, "PgyerUploadStep.NeedsNode");
    }

    public static String BuildType_Detect() {
        return holder.format("BuildType.Detect");
    }

    public static Localizable _BuildType_Detect() {
        return new Localizable(holder, "BuildType.Detect");
    }

    /**
     * Receives the environment variable name that is checked as one of the key sources,
     * PGYER_API_KEY.
     */
    public static String Error_NoApiKey(Object arg0) {
        return holder.format("Error.NoApiKey", arg0);
    }

    public static Localizable _Error_NoApiKey(Object arg0) {
        return new Localizable(holder, "Error.NoApiKey", arg0);
    }

    public static String Log_SkipFailedBuild(Object arg0) {
        return holder.format("Log.SkipFailedBuild", arg0);
    }

    public static Localizable _Log_SkipFailedBuild(Object arg0) {
        return new Localizable(holder, "Log.SkipFailedBuild", arg0);
    }

    /**
     * Takes the pattern and the base directory path. It serves two cases: the base directory is
     * missing when no base directory was configured, and the directory exists but nothing matches.
     */
    public static String Error_NoFileFound(Object arg0,Object arg1) {
        return holder.format("Error.NoFileFound", arg0, arg1);
    }

    public static Localizable _Error_NoFileFound(Object arg0,Object arg1) {
        return new Localizable(holder, "Error.NoFileFound", arg0, arg1);
    }

    public static String Log_DownloadPage(Object arg0) {
        return holder.format("Log.DownloadPage", arg0);
    }

    public static Localizable _Log_DownloadPage(Object arg0) {
        return new Localizable(holder, "Log.DownloadPage", arg0);
    }

    public static String Log_SkipDisabled() {
        return holder.format("Log.SkipDisabled");
    }

    public static Localizable _Log_SkipDisabled() {
        return new Localizable(holder, "Log.SkipDisabled");
    }

}

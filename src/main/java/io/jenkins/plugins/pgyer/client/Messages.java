/*
 * Typed accessors for the client package's localized texts. Each key has a pair of methods: one
 * formats the text at once in the current locale, and the underscore variant returns a Localizable
 * that formats later in whatever locale it is asked for. Arguments fill the bundle pattern's
 * placeholders in order, so arg0 is the first. PgyerClient and PgyerApiException use these for log
 * lines and exception messages.
 */
package io.jenkins.plugins.pgyer.client;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * NoExternalUse marks the class as not for callers outside this plugin; the access-modifier
 * checker enforces this at build time.
 */
@Restricted(NoExternalUse.class)
public class Messages {

    /**
     * One holder per class loads the bundle named Messages from this package; each format call
     * picks the locale.
     */
    private static final ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    public static String Error_UnexpectedResponse(Object arg0) {
        return holder.format("Error.UnexpectedResponse", arg0);
    }

    public static Localizable _Error_UnexpectedResponse(Object arg0) {
        return new Localizable(holder, "Error.UnexpectedResponse", arg0);
    }

    public static String Hint_UploadDisabled() {
        return holder.format("Hint.UploadDisabled");
    }

    public static Localizable _Hint_UploadDisabled() {
        return new Localizable(holder, "Hint.UploadDisabled");
    }

    /**
     * PgyerClient passes the file name and the result of humanSize, e.g. "app.apk" and "12.3 MB".
     */
    public static String Log_Uploading(Object arg0, Object arg1) {
        return holder.format("Log.Uploading", arg0, arg1);
    }

    public static Localizable _Log_Uploading(Object arg0, Object arg1) {
        return new Localizable(holder, "Log.Uploading", arg0, arg1);
    }

    public static String Hint_Storage() {
        return holder.format("Hint.Storage");
    }

    public static Localizable _Hint_Storage() {
        return new Localizable(holder, "Hint.Storage");
    }

    /**
     * The first argument is the timeout in seconds as text and the second is the build key, so a
     * user can look the build up later.
     */
    public static String Error_ProcessingTimeout(Object arg0, Object arg1) {
        return holder.format("Error.ProcessingTimeout", arg0, arg1);
    }

    public static Localizable _Error_ProcessingTimeout(Object arg0, Object arg1) {
        return new Localizable(holder, "Error.ProcessingTimeout", arg0, arg1);
    }

    public static String Hint_Certification() {
        return holder.format("Hint.Certification");
    }

    public static Localizable _Hint_Certification() {
        return new Localizable(holder, "Hint.Certification");
    }

    public static String Hint_ApiKey() {
        return holder.format("Hint.ApiKey");
    }

    public static Localizable _Hint_ApiKey() {
        return new Localizable(holder, "Hint.ApiKey");
    }

    public static String Error_NoServerReachable(Object arg0) {
        return holder.format("Error.NoServerReachable", arg0);
    }

    public static Localizable _Error_NoServerReachable(Object arg0) {
        return new Localizable(holder, "Error.NoServerReachable", arg0);
    }

    public static String Error_ApiError(Object arg0) {
        return holder.format("Error.ApiError", arg0);
    }

    public static Localizable _Error_ApiError(Object arg0) {
        return new Localizable(holder, "Error.ApiError", arg0);
    }

    public static String Error_NonJsonResponse(Object arg0) {
        return holder.format("Error.NonJsonResponse", arg0);
    }

    public static Localizable _Error_NonJsonResponse(Object arg0) {
        return new Localizable(holder, "Error.NonJsonResponse", arg0);
    }

    public static String Log_StatusRetry(Object arg0) {
        return holder.format("Log.StatusRetry", arg0);
    }

    public static Localizable _Log_StatusRetry(Object arg0) {
        return new Localizable(holder, "Log.StatusRetry", arg0);
    }

    public static String Hint_SubAccount() {
        return holder.format("Hint.SubAccount");
    }

    public static Localizable _Hint_SubAccount() {
        return new Localizable(holder, "Hint.SubAccount");
    }

    public static String Log_UploadFinished() {
        return holder.format("Log.UploadFinished");
    }

    public static Localizable _Log_UploadFinished() {
        return new Localizable(holder, "Log.UploadFinished");
    }

    /**
     * The arguments are the server base URL and the exception message from the failed token
     * request.
     */
    public static String Log_Unreachable(Object arg0, Object arg1) {
        return holder.format("Log.Unreachable", arg0, arg1);
    }

    public static Localizable _Log_Unreachable(Object arg0, Object arg1) {
        return new Localizable(holder, "Log.Unreachable", arg0, arg1);
    }

    /**
     * The arguments are a multiple of ten as text and the bytes sent so far, formatted by
     * humanSize.
     */
    public static String Log_Progress(Object arg0, Object arg1) {
        return holder.format("Log.Progress", arg0, arg1);
    }

    public static Localizable _Log_Progress(Object arg0, Object arg1) {
        return new Localizable(holder, "Log.Progress", arg0, arg1);
    }

    /**
     * The argument is the whole token response JSON, printed through its toString.
     */
    public static String Error_IncompleteToken(Object arg0) {
        return holder.format("Error.IncompleteToken", arg0);
    }

    public static Localizable _Error_IncompleteToken(Object arg0) {
        return new Localizable(holder, "Error.IncompleteToken", arg0);
    }

    /**
     * The arguments are the HTTP status as text and the response body, cut to 500 characters.
     */
    public static String Error_StorageUploadFailed(Object arg0, Object arg1) {
        return holder.format("Error.StorageUploadFailed", arg0, arg1);
    }

    public static Localizable _Error_StorageUploadFailed(Object arg0, Object arg1) {
        return new Localizable(holder, "Error.StorageUploadFailed", arg0, arg1);
    }
}

/*
 * Collects the settings for one upload through plain setters and turns the form-related subset
 * into an ordered string map with toTokenForm. The fileName, processing and upload timeouts and
 * client fields are held here but never enter that form. Form fields left null or blank are simply
 * dropped, so an instance can be filled in any order before the form is built.
 */
package io.jenkins.plugins.pgyer.client;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A complete snapshot of the parameters of one upload. */
public class UploadOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starting value of processingTimeout, kept unless setProcessingTimeout replaces it.
     */
    public static final int DEFAULT_PROCESSING_TIMEOUT = 600;

    private String apiKey;
    private String buildType;
    private String installType;
    private String password;
    private String description;
    private String updateDescription;
    private String installStartDate;
    private String installEndDate;
    private String channelShortcut;
    /**
     * Three states: null leaves the oversea key out of the form, while true and false send a
     * value.
     */
    private Boolean oversea;

    private String fileName;
    /**
     * A primitive, so it always has a value, unlike uploadTimeout, where null means no value was
     * given.
     */
    private int processingTimeout = DEFAULT_PROCESSING_TIMEOUT;
    private Integer uploadTimeout;
    private String client;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getBuildType() {
        return buildType;
    }

    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }

    public String getInstallType() {
        return installType;
    }

    public void setInstallType(String installType) {
        this.installType = installType;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUpdateDescription(String updateDescription) {
        this.updateDescription = updateDescription;
    }

    /**
     * Both dates are stored together, but the form uses them only when neither is blank; a single
     * date alone is never sent.
     */
    public void setInstallPeriod(String startDate, String endDate) {
        this.installStartDate = startDate;
        this.installEndDate = endDate;
    }

    public void setChannelShortcut(String channelShortcut) {
        this.channelShortcut = channelShortcut;
    }

    public void setOversea(Boolean oversea) {
        this.oversea = oversea;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getProcessingTimeout() {
        return processingTimeout;
    }

    public void setProcessingTimeout(int processingTimeout) {
        this.processingTimeout = processingTimeout;
    }

    public Integer getUploadTimeout() {
        return uploadTimeout;
    }

    public void setUploadTimeout(Integer uploadTimeout) {
        this.uploadTimeout = uploadTimeout;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    /**
     * The form of the token stage: _api_key and buildType are required, the rest are passed on as
     * set, and only when not empty. buildInstallDate/Start/End are sent only when both install dates
     * are set.
     */
    Map<String, String> toTokenForm() {
        // LinkedHashMap keeps the order of the put calls, so keys come out in the order written
        // below.
        Map<String, String> form = new LinkedHashMap<>();
        // Unlike the later fields, these two are put unchecked, so a null key or build type yields
        // a null map value.
        form.put("_api_key", apiKey);
        form.put("buildType", buildType);
        putIfSet(form, "buildInstallType", installType);
        putIfSet(form, "buildPassword", password);
        putIfSet(form, "buildDescription", description);
        putIfSet(form, "buildUpdateDescription", updateDescription);
        // If either date is blank, none of the three install-date keys is added.
        if (isSet(installStartDate) && isSet(installEndDate)) {
            form.put("buildInstallDate", "1");
            form.put("buildInstallStartDate", installStartDate);
            form.put("buildInstallEndDate", installEndDate);
        }
        putIfSet(form, "buildChannelShortcut", channelShortcut);
        if (oversea != null) {
            // True maps to "1" and false to "2", e.g. setOversea(false) sends oversea=2.
            form.put("oversea", oversea ? "1" : "2");
        }
        return form;
    }

    private static void putIfSet(Map<String, String> form, String key, String value) {
        if (isSet(value)) {
            form.put(key, value);
        }
    }

    private static boolean isSet(String value) {
        // Whitespace counts as unset, so a description of "   " leaves buildDescription out.
        return value != null && !value.isBlank();
    }
}

/*
 * The plugin's section of the global configuration page: the API servers to use in place of the
 * public ones, and the credentials that hold the default API key.
 */
package io.jenkins.plugins.pgyer;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.Util;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import io.jenkins.plugins.pgyer.client.PgyerClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import jenkins.model.GlobalConfiguration;

import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.verb.POST;

/**
 * Both settings start null; each setter turns blank input into null, as the steps do.
 */
@Extension
public class PgyerGlobalConfiguration extends GlobalConfiguration {

    /** One URL a line, tried in that order. */
    private String apiServers;
    private String credentialsId;

    public PgyerGlobalConfiguration() {
        load();
    }

    public static PgyerGlobalConfiguration get() {
        return ExtensionList.lookupSingleton(PgyerGlobalConfiguration.class);
    }

    public String getApiServers() {
        return apiServers;
    }

    @DataBoundSetter
    public void setApiServers(String apiServers) {
        this.apiServers = Util.fixEmptyAndTrim(apiServers);
        save();
    }

    public String getCredentialsId() {
        return credentialsId;
    }

    @DataBoundSetter
    public void setCredentialsId(String credentialsId) {
        this.credentialsId = Util.fixEmptyAndTrim(credentialsId);
        save();
    }

    /** The configured servers without a trailing '/', or the public ones when none is set. */
    public List<String> apiServers() {
        List<String> servers = new ArrayList<>();
        for (String line : lines(apiServers)) {
            servers.add(line.replaceAll("/+$", ""));
        }
        return servers.isEmpty() ? PgyerClient.DEFAULT_API_SERVERS : servers;
    }

    /** The server that the download and build pages are linked on. */
    public String webServer() {
        return apiServers().get(0);
    }

    public FormValidation doCheckApiServers(@QueryParameter String value) {
        for (String line : lines(value)) {
            if (!isWebUrl(line)) {
                return FormValidation.error(Messages.PgyerGlobalConfiguration_InvalidApiServer());
            }
        }
        return FormValidation.ok();
    }

    /** Marked POST because it lists credentials. */
    @POST
    public ListBoxModel doFillCredentialsIdItems(@QueryParameter String credentialsId) {
        return UploadSupport.credentialsItems(null, credentialsId);
    }

    /** The non-blank lines of the text, trimmed. */
    private static List<String> lines(String text) {
        List<String> lines = new ArrayList<>();
        if (text != null) {
            for (String line : text.split("\\R")) {
                String trimmed = Util.fixEmptyAndTrim(line);
                if (trimmed != null) {
                    lines.add(trimmed);
                }
            }
        }
        return lines;
    }

    private static boolean isWebUrl(String text) {
        try {
            URI uri = new URI(text);
            return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}

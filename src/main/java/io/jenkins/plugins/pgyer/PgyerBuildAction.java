package io.jenkins.plugins.pgyer;

import hudson.model.Action;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Action attached to a build after a successful upload; it summarizes the
 * uploaded app and links to the Pgyer download page (and its QR code).
 */
public class PgyerBuildAction implements Action {

    private final LinkedHashMap<String, String> info;

    PgyerBuildAction(Map<String, String> info) {
        // Takes a copy in insertion order, so later changes to the caller's map do not show up
        // here and the display order stays stable.
        this.info = new LinkedHashMap<>(info);
    }

    public Map<String, String> getInfo() {
        return Collections.unmodifiableMap(info);
    }

    public String getAppName() {
        // A missing key gives an empty string, never null, so the log and view code can use the
        // value directly.
        return info.getOrDefault("buildName", "");
    }

    public String getVersion() {
        String version = info.getOrDefault("buildVersion", "");
        String build = info.getOrDefault("buildBuildVersion", "");
        // The build number is shown only when it is non-empty; otherwise the result is the bare
        // version, which may also be empty.
        return build.isEmpty() ? version : Messages.PgyerBuildAction_VersionWithBuild(version, build);
    }

    /** The build's download page on Pgyer, or an empty string if not available. */
    public String getDownloadUrl() {
        return webUrl(info.get("appPgyerURL"));
    }

    /** URL of the build's QR code image, or an empty string if not available. */
    public String getQrCodeUrl() {
        return webUrl(info.get("buildQRCodeURL"));
    }

    /** Returns the URL only if it is an http(s) URL, otherwise an empty string. */
    private static String webUrl(String url) {
        // Only http and https are let through, so a value with any other scheme is never rendered
        // as a link.
        if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
            return url;
        }
        return "";
    }

    public String getIconFileName() {
        // A null icon and a null URL name keep the action off the sidebar; it can still be read
        // from the build page.
        return null;
    }

    public String getDisplayName() {
        return "PGYER";
    }

    public String getUrlName() {
        return null;
    }
}

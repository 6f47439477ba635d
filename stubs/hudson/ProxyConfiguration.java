/* Stand-in for Jenkins: the HTTP proxy that Jenkins is configured to use. */
package hudson;

import hudson.util.Secret;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class ProxyConfiguration {

    private final String name;
    private final int port;
    private final String userName;
    private final Secret password;
    private final String noProxyHost;

    /** noProxyHost lists host names, separated by spaces, commas or lines, with * as a wildcard. */
    public ProxyConfiguration(String name, int port, String userName, String password, String noProxyHost) {
        this.name = name;
        this.port = port;
        this.userName = Util.fixEmptyAndTrim(userName);
        this.password = password == null ? null : Secret.fromString(password);
        this.noProxyHost = noProxyHost;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public Secret getSecretPassword() {
        return password;
    }

    public List<Pattern> getNoProxyHostPatterns() {
        List<Pattern> patterns = new ArrayList<>();
        if (noProxyHost != null) {
            for (String host : noProxyHost.split("[\\s,|]+")) {
                if (!host.isEmpty()) {
                    // Every character but * is quoted here, so other regex signs match literally;
                    // Jenkins escapes only dots, so there a host holding + or ? acts as a regex.
                    patterns.add(Pattern.compile(Pattern.quote(host).replace("*", "\\E.*\\Q")));
                }
            }
        }
        return patterns;
    }
}

/*
 * The HTTP proxy that PgyerClient goes through. It travels with UploadCallable to the node that
 * holds the package, so it is Serializable and builds the JDK's selector and authenticator there.
 */
package io.jenkins.plugins.pgyer.client;

import java.io.IOException;
import java.io.Serializable;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** A proxy host and port, its optional login, and the hosts that are reached directly. */
public class ProxySettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String host;
    private final int port;
    private final String userName;
    private final String password;
    private final List<Pattern> noProxyHostPatterns;

    public ProxySettings(String host, int port, String userName, String password,
                         List<Pattern> noProxyHostPatterns) {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.noProxyHostPatterns = noProxyHostPatterns == null
                ? new ArrayList<>() : new ArrayList<>(noProxyHostPatterns);
    }

    /** Goes direct for a host that matches a no-proxy pattern, and through the proxy otherwise. */
    public ProxySelector selector() {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String target = uri.getHost();
                for (Pattern pattern : noProxyHostPatterns) {
                    if (target != null && pattern.matcher(target).matches()) {
                        return List.of(Proxy.NO_PROXY);
                    }
                }
                return List.of(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException failure) {
                // Nothing to remember: the same proxy is offered again next time.
            }
        };
    }

    /** Answers the proxy's login request, or {@code null} when no user name is set. */
    public Authenticator authenticator() {
        if (userName == null || userName.isEmpty()) {
            return null;
        }
        return new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                if (getRequestorType() != RequestorType.PROXY) {
                    return null;
                }
                return new PasswordAuthentication(userName, password == null ? new char[0] : password.toCharArray());
            }
        };
    }
}

/*
 * Checks the two things ProxySettings derives from its host, port, user, password and no-proxy
 * patterns. The first is a ProxySelector that sends only matching hosts direct and all other hosts
 * through an HTTP proxy. The second is an Authenticator that exists only when a user name is given
 * and answers only proxy requests.
 */
package io.jenkins.plugins.pgyer.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ProxySettingsTest {

    @Test
    void selectorGoesDirectOnlyForNoProxyHosts() {
        ProxySelector selector = new ProxySettings("proxy.test", 3128, null, null,
                List.of(Pattern.compile("localhost"), Pattern.compile(".*\\.internal"))).selector();
        // Each host matches one of the patterns, pgyer.internal through the .*\.internal wildcard,
        // so each gets a list holding only NO_PROXY.
        assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("http://localhost:8080/apiv2")));
        assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("https://pgyer.internal/")));

        Proxy proxy = selector.select(URI.create("https://www.pgyer.com/apiv2")).get(0);
        assertEquals(Proxy.Type.HTTP, proxy.type());
        InetSocketAddress address = (InetSocketAddress) proxy.address();
        assertEquals("proxy.test", address.getHostString());
        assertEquals(3128, address.getPort());
    }

    @Test
    void authenticatorAnswersProxyRequestsWhenAUserIsSet() {
        // A null or empty user name gives no authenticator at all, even when a password is set.
        assertNull(new ProxySettings("proxy.test", 3128, null, "secret", List.of()).authenticator());
        assertNull(new ProxySettings("proxy.test", 3128, "", "secret", List.of()).authenticator());

        Authenticator authenticator = new ProxySettings("proxy.test", 3128, "builder", "secret", List.of()).authenticator();
        // A request of type PROXY gets the configured user name and password back.
        PasswordAuthentication answer = authenticator.requestPasswordAuthenticationInstance("proxy.test", null, 3128,
                "http", "proxy", "basic", null, Authenticator.RequestorType.PROXY);
        assertEquals("builder", answer.getUserName());
        assertArrayEquals("secret".toCharArray(), answer.getPassword());
        // A SERVER request to the site itself gets null, so the proxy credentials are never
        // offered to the site.
        assertNull(authenticator.requestPasswordAuthenticationInstance("www.pgyer.com", null, 443,
                "https", "site", "basic", null, Authenticator.RequestorType.SERVER));
    }
}

/*
 * Checks the global configuration's list of API servers: blank or missing text falls back to
 * PgyerClient's defaults, lines are trimmed and lose trailing slashes while keeping their order,
 * and the form check rejects any line that isn't an http or https URL with a host.
 */
package io.jenkins.plugins.pgyer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import hudson.util.FormValidation;

import io.jenkins.plugins.pgyer.client.PgyerClient;

import java.util.List;

import org.junit.jupiter.api.Test;

class PgyerGlobalConfigurationTest {

    @Test
    void apiServersFallBackToThePublicOnesAndLoseTrailingSlashes() {
        PgyerGlobalConfiguration config = new PgyerGlobalConfiguration();
        assertEquals(PgyerClient.DEFAULT_API_SERVERS, config.apiServers());
        assertEquals("https://www.pgyer.com", config.webServer());

        config.setApiServers(" \n ");
        assertNull(config.getApiServers());
        assertEquals(PgyerClient.DEFAULT_API_SERVERS, config.apiServers());

        // The blank middle line is dropped and '//' goes entirely, since the pattern strips every
        // trailing slash.
        config.setApiServers(" http://pgyer.test:8080/ \n\n https://mirror.test// ");
        assertEquals(List.of("http://pgyer.test:8080", "https://mirror.test"), config.apiServers());
        assertEquals("http://pgyer.test:8080", config.webServer());
    }

    @Test
    void checkAcceptsOnlyWebUrlLines() {
        PgyerGlobalConfiguration config = new PgyerGlobalConfiguration();
        assertEquals(FormValidation.Kind.OK, config.doCheckApiServers(null).kind);
        assertEquals(FormValidation.Kind.OK, config.doCheckApiServers("https://www.pgyer.com\n\n http://localhost:8080 ").kind);
        // One rejected form per case: a second line with another scheme, no scheme at all, and a
        // scheme with no host.
        for (String value : List.of("https://www.pgyer.com\nftp://files.test", "www.pgyer.com", "http://")) {
            FormValidation check = config.doCheckApiServers(value);
            assertEquals(FormValidation.Kind.ERROR, check.kind, value);
            assertEquals(Messages.PgyerGlobalConfiguration_InvalidApiServer(), check.getMessage());
        }
    }
}

/* Stand-in for the Jenkins plain-credentials plugin: a secret text credential. */
package org.jenkinsci.plugins.plaincredentials;

import hudson.util.Secret;

public interface StringCredentials {

    String getId();

    String getDescription();

    Secret getSecret();
}

/*
 * Stand-in for the Jenkins credentials plugin: one store of credentials, which the host side (the
 * example, the tests) fills.
 */
package com.cloudbees.plugins.credentials;

import hudson.model.Run;
import hudson.security.Permission;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

public final class CredentialsProvider {

    public static final Permission USE_ITEM = new Permission("com.cloudbees.plugins.credentials.CredentialsProvider.UseItem");

    private static final List<StringCredentials> STORE = new CopyOnWriteArrayList<>();

    private CredentialsProvider() {
    }

    /** Adds credentials to the store, in place of any with the same id. */
    public static void add(StringCredentials credentials) {
        STORE.removeIf(stored -> stored.getId().equals(credentials.getId()));
        STORE.add(credentials);
    }

    public static <C> List<C> all(Class<C> type) {
        return STORE.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public static <C> C findCredentialById(String id, Class<C> type, Run<?, ?> run) {
        return STORE.stream().filter(stored -> stored.getId().equals(id))
                .filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    /** Jenkins records which builds used the credentials; the stand-in keeps no such record. */
    public static void track(Run<?, ?> run, Object credentials) {
    }
}

/*
 * Stand-in for Jenkins: the one Jenkins instance. The host side (the example, the tests) grants or
 * withholds the user's permissions and sets the proxy.
 */
package jenkins.model;

import hudson.PluginManager;
import hudson.ProxyConfiguration;
import hudson.security.Permission;

import java.util.HashSet;
import java.util.Set;

public final class Jenkins {

    public static final String VERSION = "stand-in";
    public static final Permission ADMINISTER = new Permission("hudson.model.Hudson.Administer");

    private static final Jenkins INSTANCE = new Jenkins();

    private final Set<Permission> granted = new HashSet<>();
    private final PluginManager pluginManager = new PluginManager();
    private ProxyConfiguration proxy;

    private Jenkins() {
    }

    public static Jenkins get() {
        return INSTANCE;
    }

    /**
     * Answers from the set that setPermission fills, unlike Jenkins, which checks the current user
     * against its configured authorization.
     */
    public boolean hasPermission(Permission permission) {
        return granted.contains(permission);
    }

    public void setPermission(Permission permission, boolean grant) {
        if (grant) {
            granted.add(permission);
        } else {
            granted.remove(permission);
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ProxyConfiguration getProxy() {
        return proxy;
    }

    public void setProxy(ProxyConfiguration proxy) {
        this.proxy = proxy;
    }
}

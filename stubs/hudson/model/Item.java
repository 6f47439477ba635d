/* Stand-in for Jenkins: a job; the host side decides which permissions the user has on it. */
package hudson.model;

import hudson.security.Permission;

public interface Item {

    Permission EXTENDED_READ = new Permission("hudson.model.Item.ExtendedRead");

    boolean hasPermission(Permission permission);
}

/* Stand-in for Jenkins: a permission, known by its id. */
package hudson.security;

public final class Permission {

    public final String id;

    public Permission(String id) {
        this.id = id;
    }
}

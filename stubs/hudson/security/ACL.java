/* Stand-in for Jenkins: the identity that the system itself acts as. */
package hudson.security;

public final class ACL {

    public static final String SYSTEM2 = "SYSTEM";

    private ACL() {
    }
}

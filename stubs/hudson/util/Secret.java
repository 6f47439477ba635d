/* Stand-in for Jenkins: a secret value; Jenkins keeps it encrypted, this one holds it plainly. */
package hudson.util;

import java.io.Serializable;

public final class Secret implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    public static Secret fromString(String value) {
        return new Secret(value == null ? "" : value);
    }

    public String getPlainText() {
        return value;
    }
}

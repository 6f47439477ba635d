/* Stand-in for Jenkins: ends a build with a message and no stack trace. */
package hudson;

import java.io.IOException;

public class AbortException extends IOException {

    private static final long serialVersionUID = 1L;

    public AbortException(String message) {
        super(message);
    }
}

/* Stand-in for Jenkins: a TaskListener that writes the build log to a stream. */
package hudson.util;

import hudson.model.TaskListener;

import java.io.PrintStream;

public class StreamTaskListener implements TaskListener {

    private static final long serialVersionUID = 1L;

    private final transient PrintStream out;

    public StreamTaskListener(PrintStream out) {
        this.out = out;
    }

    @Override
    public PrintStream getLogger() {
        return out;
    }
}

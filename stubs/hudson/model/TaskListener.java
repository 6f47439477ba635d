/* Stand-in for Jenkins: where a build writes its log. */
package hudson.model;

import java.io.PrintStream;
import java.io.Serializable;

public interface TaskListener extends Serializable {

    PrintStream getLogger();
}

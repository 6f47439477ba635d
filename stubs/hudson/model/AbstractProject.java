/* Stand-in for Jenkins: a freestyle job. */
package hudson.model;

public abstract class AbstractProject {
}

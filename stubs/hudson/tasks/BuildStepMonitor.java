/* Stand-in for Jenkins: what a build step waits for from earlier builds. */
package hudson.tasks;

public enum BuildStepMonitor {
    NONE
}

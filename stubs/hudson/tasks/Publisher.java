/* Stand-in for Jenkins: a step that runs after a freestyle build. */
package hudson.tasks;

public abstract class Publisher {

    public abstract BuildStepMonitor getRequiredMonitorService();
}

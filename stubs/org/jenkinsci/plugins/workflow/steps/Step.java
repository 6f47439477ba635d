/* Stand-in for the Jenkins Pipeline step API: a step as a Pipeline script calls it. */
package org.jenkinsci.plugins.workflow.steps;

public abstract class Step {

    public abstract StepExecution start(StepContext context) throws Exception;
}

/*
 * Stand-in for the Jenkins Pipeline step API: a step whose work is one blocking call. Jenkins runs
 * it on a thread of its own; the stand-in runs it in the caller's thread.
 */
package org.jenkinsci.plugins.workflow.steps;

public abstract class SynchronousNonBlockingStepExecution<T> extends StepExecution {

    private static final long serialVersionUID = 1L;

    protected SynchronousNonBlockingStepExecution(StepContext context) {
        super(context);
    }

    protected abstract T run() throws Exception;

    @Override
    public final boolean start() {
        try {
            getContext().onSuccess(run());
        } catch (Exception e) {
            getContext().onFailure(e);
        }
        return true;
    }
}

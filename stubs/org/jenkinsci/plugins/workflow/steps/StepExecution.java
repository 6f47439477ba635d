/* Stand-in for the Jenkins Pipeline step API: one run of a step. */
package org.jenkinsci.plugins.workflow.steps;

import java.io.Serializable;

public abstract class StepExecution implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient StepContext context;

    protected StepExecution(StepContext context) {
        this.context = context;
    }

    public StepContext getContext() {
        return context;
    }

    /** Returns true when the step has finished and reported to its context already. */
    public abstract boolean start() throws Exception;
}

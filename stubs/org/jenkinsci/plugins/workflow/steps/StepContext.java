/*
 * Stand-in for the Jenkins Pipeline step API: what a running step sees of its build, and where it
 * reports its outcome. Jenkins hands it in; here the example does Jenkins's part.
 */
package org.jenkinsci.plugins.workflow.steps;

import java.io.IOException;

public abstract class StepContext {

    /** The build's object of that type (Run, FilePath, EnvVars, TaskListener), or null. */
    public abstract <T> T get(Class<T> key) throws IOException, InterruptedException;

    public abstract void onSuccess(Object result);

    public abstract void onFailure(Throwable failure);
}

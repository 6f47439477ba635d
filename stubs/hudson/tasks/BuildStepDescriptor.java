/* Stand-in for Jenkins: what Jenkins knows of a kind of build step. */
package hudson.tasks;

import hudson.model.AbstractProject;
import hudson.model.Descriptor;

public abstract class BuildStepDescriptor<T> extends Descriptor<T> {

    public abstract boolean isApplicable(Class<? extends AbstractProject> jobType);
}

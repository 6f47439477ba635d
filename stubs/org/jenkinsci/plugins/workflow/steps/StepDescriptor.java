/* Stand-in for the Jenkins Pipeline step API: how a Pipeline script names a step. */
package org.jenkinsci.plugins.workflow.steps;

import hudson.model.Descriptor;

import java.util.Set;

public abstract class StepDescriptor extends Descriptor<Step> {

    public abstract String getFunctionName();

    /** The objects that the step's context must hold. */
    public abstract Set<? extends Class<?>> getRequiredContext();
}

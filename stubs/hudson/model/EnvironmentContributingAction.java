/* Stand-in for Jenkins: an Action that adds variables to its build's environment. */
package hudson.model;

import hudson.EnvVars;

public interface EnvironmentContributingAction extends Action {

    void buildEnvironment(Run<?, ?> run, EnvVars env);
}

/*
 * Copies a fixed set of variables into the environment of the run it is attached to; as an
 * InvisibleAction it shows nothing on the build page.
 */
package io.jenkins.plugins.pgyer;

import hudson.EnvVars;
import hudson.model.EnvironmentContributingAction;
import hudson.model.InvisibleAction;
import hudson.model.Run;

import java.util.LinkedHashMap;
import java.util.Map;

/** Adds the given variables to the build environment. */
public class PgyerEnvironmentAction extends InvisibleAction implements EnvironmentContributingAction {

    private final LinkedHashMap<String, String> variables;

    PgyerEnvironmentAction(Map<String, String> variables) {
        // Copied into the action's own map, so later changes to the caller's map do not reach the
        // build environment; insertion order is kept.
        this.variables = new LinkedHashMap<>(variables);
    }

    @Override
    public void buildEnvironment(Run<?, ?> run, EnvVars env) {
        env.putAll(variables);
    }
}

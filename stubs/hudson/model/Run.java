/* Stand-in for Jenkins: one build, with its result and the actions added to it. */
package hudson.model;

import hudson.EnvVars;

import java.util.ArrayList;
import java.util.List;

public class Run<J, R> {

    private final List<Action> actions = new ArrayList<>();
    private Result result;

    /** Null while the build is still running. */
    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public <T extends Action> T getAction(Class<T> type) {
        for (Action action : actions) {
            if (type.isInstance(action)) {
                return type.cast(action);
            }
        }
        return null;
    }

    /** The variables that the actions added to this build contribute, as a later step sees them. */
    public EnvVars getEnvironment(TaskListener listener) {
        EnvVars env = new EnvVars();
        for (Action action : actions) {
            if (action instanceof EnvironmentContributingAction) {
                ((EnvironmentContributingAction) action).buildEnvironment(this, env);
            }
        }
        return env;
    }
}

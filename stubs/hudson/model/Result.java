/* Stand-in for Jenkins: a build's result, each constant worse than the one before. */
package hudson.model;

public enum Result {
    SUCCESS, UNSTABLE, FAILURE, NOT_BUILT, ABORTED;

    public boolean isWorseThan(Result that) {
        return ordinal() > that.ordinal();
    }
}

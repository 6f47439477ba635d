/* Stand-in for Jenkins: an Action that the build page does not show. */
package hudson.model;

public abstract class InvisibleAction implements Action {

    @Override
    public String getIconFileName() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getUrlName() {
        return null;
    }
}

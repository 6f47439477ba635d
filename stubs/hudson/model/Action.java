/* Stand-in for Jenkins: something attached to a build, shown on its page. */
package hudson.model;

public interface Action {

    String getIconFileName();

    String getDisplayName();

    String getUrlName();
}

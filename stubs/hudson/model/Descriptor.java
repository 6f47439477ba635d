/* Stand-in for Jenkins: what Jenkins knows of a kind of configurable thing, such as a step. */
package hudson.model;

public abstract class Descriptor<T> {

    public String getDisplayName() {
        return getClass().getSimpleName();
    }
}

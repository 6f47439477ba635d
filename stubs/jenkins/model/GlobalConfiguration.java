/*
 * Stand-in for Jenkins: a section of the global configuration page. Jenkins keeps it in a file;
 * the stand-in keeps it in memory, so load and save do nothing.
 */
package jenkins.model;

import hudson.model.Descriptor;

public abstract class GlobalConfiguration extends Descriptor<GlobalConfiguration> {

    public void load() {
    }

    public void save() {
    }
}

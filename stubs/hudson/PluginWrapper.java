/* Stand-in for Jenkins: one installed plugin. */
package hudson;

public class PluginWrapper {

    private final String version;

    PluginWrapper(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}

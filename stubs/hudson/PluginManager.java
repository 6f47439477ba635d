/* Stand-in for Jenkins: finds the plugin that a class comes from. */
package hudson;

public class PluginManager {

    /** The plugin of the class, known here by its jar's Implementation-Version; null outside a jar. */
    public PluginWrapper whichPlugin(Class<?> type) {
        String version = type.getPackage().getImplementationVersion();
        return version == null ? null : new PluginWrapper(version);
    }
}

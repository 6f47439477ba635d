/* Stand-in for Jenkins: the registry of extensions, one instance of each class. */
package hudson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ExtensionList {

    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    private ExtensionList() {
    }

    /** The one instance of an @Extension class, created on first use. */
    public static <T> T lookupSingleton(Class<T> type) {
        return type.cast(INSTANCES.computeIfAbsent(type, ExtensionList::create));
    }

    private static Object create(Class<?> type) {
        try {
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create extension " + type.getName(), e);
        }
    }
}

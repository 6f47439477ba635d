/* Stand-in for Jenkins: the string helpers the plugin calls. */
package hudson;

public final class Util {

    private Util() {
    }

    /** Null for null or the empty string, else the string itself. */
    public static String fixEmpty(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /** Null for null or a blank string, else the trimmed string. */
    public static String fixEmptyAndTrim(String value) {
        return value == null ? null : fixEmpty(value.trim());
    }
}

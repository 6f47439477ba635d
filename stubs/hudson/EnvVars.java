/* Stand-in for Jenkins: a build's environment variables. */
package hudson;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnvVars extends TreeMap<String, String> {

    private static final long serialVersionUID = 1L;

    private static final Pattern VARIABLE = Pattern.compile("\\$(?:\\{([^}]+)\\}|([A-Za-z_][A-Za-z0-9_]*))");

    /**
     * Keys compare case-sensitively in this stub, unlike Jenkins' EnvVars, which finds and orders
     * names ignoring case.
     */
    public EnvVars() {
    }

    public EnvVars(Map<String, String> variables) {
        super(variables);
    }

    /** Replaces $NAME and ${NAME} with their values; unknown names stay as written. */
    public String expand(String text) {
        Matcher matcher = VARIABLE.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            String value = get(name);
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        return matcher.appendTail(result).toString();
    }

    public String get(String name, String defaultValue) {
        String value = get(name);
        return value != null ? value : defaultValue;
    }
}

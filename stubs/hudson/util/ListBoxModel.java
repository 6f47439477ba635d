/* Stand-in for Jenkins: the options of a drop-down list in a form. */
package hudson.util;

import java.util.ArrayList;

public class ListBoxModel extends ArrayList<ListBoxModel.Option> {

    private static final long serialVersionUID = 1L;

    public ListBoxModel add(String name, String value) {
        add(new Option(name, value));
        return this;
    }

    /** One option: the text shown and the value sent. */
    public static final class Option {

        public final String name;
        public final String value;

        public Option(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}

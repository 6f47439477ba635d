/* Stand-in for the Jenkins credentials plugin: a drop-down list of credentials. */
package com.cloudbees.plugins.credentials.common;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.model.Item;
import hudson.util.ListBoxModel;

import java.util.List;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

public class StandardListBoxModel extends ListBoxModel {

    private static final long serialVersionUID = 1L;

    public StandardListBoxModel includeEmptyValue() {
        add("- none -", "");
        return this;
    }

    /** Lists the stored credentials of the type; the stand-in has one store, whatever the item. */
    public StandardListBoxModel includeAs(String authentication, Item item,
                                          Class<? extends StringCredentials> type, List<?> domainRequirements) {
        for (StringCredentials credentials : CredentialsProvider.all(type)) {
            String description = credentials.getDescription();
            add(description == null || description.isEmpty() ? credentials.getId() : description, credentials.getId());
        }
        return this;
    }

    /** Adds a non-empty value that the list does not hold yet, so it stays selected. */
    public StandardListBoxModel includeCurrentValue(String value) {
        if (value != null && !value.isEmpty() && stream().noneMatch(option -> value.equals(option.value))) {
            add(value, value);
        }
        return this;
    }
}

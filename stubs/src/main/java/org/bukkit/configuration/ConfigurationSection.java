// Stand-in for Bukkit's ConfigurationSection: values by dotted path, where each dot goes one section down.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    /** The keys of this section; the plug-in asks only for the top level (deep false). */
    Set<String> getKeys(boolean deep);

    Object get(String path);

    String getString(String path);

    boolean getBoolean(String path);

    boolean isSet(String path);

    /** Sets the value; null removes the key. */
    void set(String path, Object value);

    /** The section at path ("" is this one), or null where there is none. */
    ConfigurationSection getConfigurationSection(String path);
}

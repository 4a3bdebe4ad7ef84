// Stand-in for Bukkit's ConfigurationSection: a section of a configuration, where each dot of a path goes one section down.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    /** The keys of this section; the plug-in asks only for the top level (deep false). */
    Set<String> getKeys(boolean deep);
}

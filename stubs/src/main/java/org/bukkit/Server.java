// Stand-in for Bukkit's Server interface: the members the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    /** The online player with this name, ignoring case, or null. */
    Player getPlayer(String name);

    /** The online player with this UUID, or null. */
    Player getPlayer(UUID id);
}

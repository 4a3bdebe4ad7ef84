// Stand-in for Bukkit's Player interface: the members the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();

    void kickPlayer(String message);

    Spigot spigot();

    abstract class Spigot {
        public abstract void sendMessage(BaseComponent... components);
    }
}

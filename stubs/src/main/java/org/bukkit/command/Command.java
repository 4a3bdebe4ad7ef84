// Stand-in for Bukkit's Command: the type an executor is handed.
package org.bukkit.command;

public abstract class Command {
}

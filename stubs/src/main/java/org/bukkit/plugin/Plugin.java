// Stand-in for the Bukkit API's org.bukkit.plugin.Plugin (see README).
package org.bukkit.plugin;

import org.bukkit.command.CommandExecutor;

public interface Plugin extends CommandExecutor {
}

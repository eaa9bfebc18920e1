// Stand-in for the Bukkit API's org.bukkit.plugin.PluginManager (see README).
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
}

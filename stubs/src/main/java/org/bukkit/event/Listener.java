// Stand-in for the Bukkit API's org.bukkit.event.Listener (see README).
package org.bukkit.event;

public interface Listener {
}

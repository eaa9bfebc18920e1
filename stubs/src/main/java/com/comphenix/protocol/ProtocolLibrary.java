// Stand-in for ProtocolLib's com.comphenix.protocol.ProtocolLibrary: the stand-in server is the manager (see README).
package com.comphenix.protocol;

import org.bukkit.Bukkit;

public class ProtocolLibrary {
    public static ProtocolManager getProtocolManager() {
        // Returns the Bukkit server cast, not ProtocolLib's own manager.
        return (ProtocolManager) Bukkit.getServer();
    }
}

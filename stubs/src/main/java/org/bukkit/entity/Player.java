// Stand-in for the Bukkit API's org.bukkit.entity.Player (see README).
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    InetSocketAddress getAddress();

    String getLocale();

    Spigot spigot();

    class Spigot {
        public void sendMessage(BaseComponent... components) {
            // Throws here; Spigot delivers the chat components instead.
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}

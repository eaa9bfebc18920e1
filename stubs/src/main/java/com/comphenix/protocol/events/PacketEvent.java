// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketEvent (see README).
package com.comphenix.protocol.events;

import org.bukkit.entity.Player;

/**
 * Unlike ProtocolLib's, cannot cancel or replace the packet.
 */
public class PacketEvent {
    private final PacketContainer packet;
    private final Player player;

    public PacketEvent(PacketContainer packet, Player player) {
        this.packet = packet;
        this.player = player;
    }

    public PacketContainer getPacket() {
        return packet;
    }

    public Player getPlayer() {
        return player;
    }
}

// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketAdapter; the stand-in server reads its priority and types (see README).
package com.comphenix.protocol.events;

import java.util.List;

import com.comphenix.protocol.PacketType;
import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter implements PacketListener {
    public final ListenerPriority priority;
    public final List<PacketType> types;

    public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, PacketType... types) {
        // The plugin argument is dropped here, whereas ProtocolLib keeps it as the listener's
        // plugin.
        this.priority = listenerPriority;
        this.types = List.of(types);
    }

    @Override
    public void onPacketSending(PacketEvent event) {
    }

    @Override
    public void onPacketReceiving(PacketEvent event) {
    }
}

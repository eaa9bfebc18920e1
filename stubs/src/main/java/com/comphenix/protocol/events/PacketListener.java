// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketListener (see README).
package com.comphenix.protocol.events;

public interface PacketListener {
    void onPacketSending(PacketEvent event);

    void onPacketReceiving(PacketEvent event);
}

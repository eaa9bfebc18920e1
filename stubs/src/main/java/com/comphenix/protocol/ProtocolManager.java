// Stand-in for ProtocolLib's com.comphenix.protocol.ProtocolManager (see README).
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketListener;

public interface ProtocolManager {
    void addPacketListener(PacketListener listener);
}

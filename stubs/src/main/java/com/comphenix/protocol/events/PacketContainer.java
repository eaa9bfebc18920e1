// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketContainer: one list of fields a kind (see README).
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedServerPing;

public class PacketContainer {
    private final PacketType type;
    /**
     * Each accessor is its own list, empty until written, not a view of a real packet's fields as
     * in ProtocolLib.
     */
    private final StructureModifier<Integer> integers = new StructureModifier<>();
    private final StructureModifier<WrappedServerPing> serverPings = new StructureModifier<>();
    private final StructureModifier<WrappedChatComponent> chatComponents = new StructureModifier<>();

    public PacketContainer(PacketType type) {
        this.type = type;
    }

    public PacketType getType() {
        return type;
    }

    public StructureModifier<Integer> getIntegers() {
        return integers;
    }

    public StructureModifier<WrappedServerPing> getServerPings() {
        return serverPings;
    }

    public StructureModifier<WrappedChatComponent> getChatComponents() {
        return chatComponents;
    }
}

// Stand-in for ProtocolLib's com.comphenix.protocol.events.ListenerPriority: listeners run in this order (see README).
package com.comphenix.protocol.events;

public enum ListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}

// Stand-in for ProtocolLib's com.comphenix.protocol.PacketType: the three packet types the plug-in names (see README).
package com.comphenix.protocol;

/**
 * Carries no protocol, sender or id here, unlike ProtocolLib's PacketType; types match only by
 * identity.
 */
public class PacketType {
    private PacketType() {
    }

    public static class Handshake {
        public static class Client {
            public static final PacketType SET_PROTOCOL = new PacketType();
        }
    }

    public static class Status {
        public static class Server {
            public static final PacketType SERVER_INFO = new PacketType();
        }
    }

    public static class Login {
        public static class Server {
            public static final PacketType DISCONNECT = new PacketType();
        }
    }
}

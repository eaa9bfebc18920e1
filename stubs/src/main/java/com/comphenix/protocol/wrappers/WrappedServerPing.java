// Stand-in for ProtocolLib's com.comphenix.protocol.wrappers.WrappedServerPing; motdText is the stand-in server's read-back (see README).
package com.comphenix.protocol.wrappers;

public class WrappedServerPing {
    private String motd;
    private String versionName;
    private int versionProtocol;

    public void setMotD(String message) {
        // Keeps the string as given; ProtocolLib turns it into a chat component.
        this.motd = message;
    }

    public String motdText() {
        return motd;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String name) {
        this.versionName = name;
    }

    public int getVersionProtocol() {
        return versionProtocol;
    }

    public void setVersionProtocol(int protocol) {
        this.versionProtocol = protocol;
    }
}

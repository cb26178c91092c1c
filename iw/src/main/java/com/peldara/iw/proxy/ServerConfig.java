package com.peldara.iw.proxy;

public class ServerConfig {

    /** The kind of a proxied connection: 0 telnet, 1 data, 2 command, 3 forwarding. */
    public static String getKindStr(int kind) {
        switch (kind) {
        case 0:
            return "telnet";
        case 1:
            return "data";
        case 2:
            return "command";
        case 3:
            return "forwarding";
        default:
            return "unknown(" + kind + ")";
        }
    }
}

package com.peldara.iw;

import java.io.File;
import java.util.EnumSet;

/**
 * Settings of the server, read once from system properties (-Docm.NAME=value), with defaults.
 */
public class OcmConfig {

    public enum RD_DEBUG {
        RD_DEBUG_MEM_TO_DB, RD_DEBUG_DB_SERVICE, RD_DEBUG_DSCI_TCP
    }

    /** Where exported configurations are written; ends with a separator. */
    public static final String TEMP_FILE_PATH = withSeparator(System.getProperty("ocm.tempFilePath",
            System.getProperty("java.io.tmpdir")));

    public static final int DSCI_TCP_PORT = Integer.getInteger("ocm.dsciTcpPort", 9900);
    public static final int DSCI_UDP_PORT = Integer.getInteger("ocm.dsciUdpPort", 9800);
    public static final int TELNET_PROXY_PORT = Integer.getInteger("ocm.telnetProxyPort", 9901);
    public static final int BEHIND_PROXY_PORT = Integer.getInteger("ocm.behindProxyPort", 9902);

    /** The address the proxies' user ports listen on; unset listens on all addresses. */
    public static final String PROXY_IP = System.getProperty("ocm.proxyIp");

    private static final int DATA_CONNECTION_IDLE_TIMEOUT = Integer.getInteger("ocm.dataConnectionIdleTimeout", 300);

    private static final EnumSet<RD_DEBUG> DEBUG = EnumSet.noneOf(RD_DEBUG.class);
    static {
        for (RD_DEBUG d : RD_DEBUG.values()) {
            if (Boolean.getBoolean("ocm.debug." + d.name())) {
                DEBUG.add(d);
            }
        }
    }

    private static String withSeparator(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    /** In seconds; 0 turns the idle check of data connections off. */
    public static int getDataConnectionIdleTimeout() {
        return DATA_CONNECTION_IDLE_TIMEOUT;
    }

    public static boolean isEnableDebug(RD_DEBUG debug) {
        return DEBUG.contains(debug);
    }
}

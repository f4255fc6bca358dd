package cn.ac.quatenor.di.datadock.rdata.exchange.client.util;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about the running process and its host, used for default client names.
 */
public class EnvUtil {

    /**
     * The runtime name has the form pid@hostname.
     */
    public static int getPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        return Integer.parseInt(name.substring(0, name.indexOf('@')));
    }

    /**
     * The host's address in dotted form, or the loopback address when the host name cannot be
     * resolved.
     */
    public static String getLocalAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

}

package io.proton.common.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * Network helpers.
 */
public class NetUtils {
    private NetUtils() {
    }

    /**
     * True for a wildcard or loopback address, or one bound to an interface of this host; used to
     * prefer data servers on the same host.
     */
    public static boolean isLocalAddress(InetAddress addr) {
        if (addr == null) {
            return false;
        }
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
            return true;
        }
        try {
            // Null means no interface of this host holds the address. A failed lookup also counts
            // as not local.
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }
}

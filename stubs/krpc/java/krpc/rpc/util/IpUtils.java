// Stand-in for krpc, written from the project's callers: the local IPv4 address.
package krpc.rpc.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class IpUtils {

    private static volatile String localIp;

    /** The first non-loopback IPv4 address of an interface that is up, else 127.0.0.1. */
    public static String localIp() {
        String ip = localIp;
        if (ip == null) {
            ip = findLocalIp();
            localIp = ip;
        }
        return ip;
    }

    static String findLocalIp() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // fall through to the loopback address
        }
        return "127.0.0.1";
    }
}

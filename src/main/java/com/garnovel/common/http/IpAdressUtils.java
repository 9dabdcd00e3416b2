/*
 * Resolves a host name to an IP string and returns "failed" instead of throwing when resolution
 * fails. A lookup that takes 100 ms or more is recorded as a trace span, marked ERROR when it
 * failed and SUCCESS otherwise.
 */
package com.garnovel.common.http;

import java.net.InetAddress;

import krpc.trace.Trace;

public class IpAdressUtils {
    public static String getDnsIp(String host) {
        long startTime = System.currentTimeMillis();
        String ip = getDnsIpInternal(host);
        long endTime = System.currentTimeMillis();
        long costTime = endTime - startTime;
        // Fast lookups leave no span: a 30 ms lookup is not recorded, while a 150 ms lookup is.
        if (costTime >= 100) {
            Trace.appendSpan("HTTP", "DNSRESOLVEFORLOG", startTime, "failed".equals(ip) ? "ERROR" : "SUCCESS", costTime);
        }
        return ip;
    }

    private static String getDnsIpInternal(String host) {
        try {
            InetAddress addr = InetAddress.getByName(host);
            if (addr == null) {
                return "failed";
            }
            return addr.getHostAddress();
        } catch (Exception e) {
            return "failed";
        }
    }
}

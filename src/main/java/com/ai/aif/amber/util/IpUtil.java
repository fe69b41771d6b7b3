/*
 * Finds a local address for reporting. It never throws: any failure is logged and answered with
 * the loopback address.
 */
package com.ai.aif.amber.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本机 IP
 */
public final class IpUtil {
    private static final Logger LOG = LoggerFactory.getLogger(IpUtil.class);

    private IpUtil() {
    }

    /**
     * @return 第一个非回环的 IPv4 地址, 没有时为本机名对应的地址
     */
    public static String getLocalIp() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // IPv6 and loopback addresses are skipped. On a host with several IPv4
                    // addresses, interface enumeration order decides which one is returned.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            // Reached only when no interface has a non-loopback IPv4 address.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            LOG.warn("获取本机IP失败: " + e.getLocalizedMessage());
            // getLoopbackAddress throws nothing, so the fallback itself cannot fail.
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}

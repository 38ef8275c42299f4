package com.dornemex.bos.qing.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Stand-in for the hosting platform: network helpers. */
public class NetUtil {
    public static String getLocalHostIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }
}

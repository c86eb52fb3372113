/*
 * Reports whether some non-loopback network interface is up, scanning every interface the JVM
 * lists; a SocketException while listing or querying makes it answer false.
 */
package com.valdador.cintarasul;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkChecker {
    // true when a network interface other than loopback is up
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The JDK's getNetworkInterfaces can return null when it finds no interfaces, so null
            // is handled like an empty list.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException ex) {
        }
        return false;
    }
}

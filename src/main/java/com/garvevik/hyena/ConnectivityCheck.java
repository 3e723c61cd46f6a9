/*
 * Walks the network interfaces and answers true at the first one that is up and not loopback; no
 * interfaces, a null enumeration or a SocketException all give false.
 */
package com.garvevik.hyena;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Whether the device has a network: a network interface other than loopback is up.
 */
public class ConnectivityCheck {
	public static boolean isConnected () {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		}
		catch (SocketException e) {
		}
		return false;
	}
}

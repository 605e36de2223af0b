package jeus.util.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Addresses of this host.
 */
public class NetworkConstants {
	/**
	 * Every address of every network interface of this host, the loopback address and the address of the local
	 * host name.
	 */
	public static final Set<InetAddress> LOCAL_INETADDRESSES = Collections.unmodifiableSet(collectLocalAddresses());

	private NetworkConstants() {
	}

	public static InetAddress getByName(String host) throws UnknownHostException {
		return InetAddress.getByName(host);
	}

	/**
	 * @return whether the given host name or address names this host
	 */
	public static boolean isLocalHost(String host) {
		try {
			for (InetAddress address : InetAddress.getAllByName(host)) {
				if (address.isLoopbackAddress() || address.isAnyLocalAddress() || LOCAL_INETADDRESSES.contains(address)) {
					return true;
				}
			}
		} catch (UnknownHostException ignored) {
		}
		return false;
	}

	private static Set<InetAddress> collectLocalAddresses() {
		Set<InetAddress> addresses = new LinkedHashSet<>();
		addresses.add(InetAddress.getLoopbackAddress());
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				addresses.addAll(Collections.list(interfaces.nextElement().getInetAddresses()));
			}
		} catch (SocketException ignored) {
		}
		try {
			addresses.add(InetAddress.getLocalHost());
		} catch (UnknownHostException ignored) {
		}
		return addresses;
	}
}

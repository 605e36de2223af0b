package jeus.util;

import java.io.Serializable;
import java.util.Locale;

/**
 * A server address: host name (or IP address) and port, written "host:port" ("[v6-address]:port" for IPv6).
 */
public class HostInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String hostname;
	private final int port;

	public HostInfo(String hostname, int port) {
		if (hostname == null || hostname.isEmpty()) {
			throw new IllegalArgumentException("no host name");
		}
		if (port < 0 || port > 65535) {
			throw new IllegalArgumentException("invalid port " + port + " for the host " + hostname);
		}
		this.hostname = hostname;
		this.port = port;
	}

	/**
	 * @param address "host:port", "[v6-address]:port", or a bare IPv6 address followed by ":port"
	 * @throws IllegalArgumentException when the address has no valid port
	 */
	public static HostInfo fromServerAddressToHostInfo(String address) {
		if (address == null) {
			throw new IllegalArgumentException("no server address");
		}
		String trimmed = address.trim();
		int colon = trimmed.lastIndexOf(':');
		if (colon <= 0 || colon == trimmed.length() - 1) {
			throw new IllegalArgumentException("invalid server address [" + address + "]: host:port expected");
		}
		String host = trimmed.substring(0, colon);
		if (host.startsWith("[") && host.endsWith("]")) {
			host = host.substring(1, host.length() - 1);
		}
		int port;
		try {
			port = Integer.parseInt(trimmed.substring(colon + 1));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid port in the server address [" + address + "]");
		}
		return new HostInfo(host, port);
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	/** @return "host:port" ("[v6-address]:port" for an IPv6 address) */
	public String composeServerAddress() {
		if (hostname.indexOf(':') >= 0) {
			return "[" + hostname + "]:" + port;
		}
		return hostname + ":" + port;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof HostInfo)) {
			return false;
		}
		HostInfo other = (HostInfo) o;
		return port == other.port && hostname.equalsIgnoreCase(other.hostname);
	}

	@Override
	public int hashCode() {
		return hostname.toLowerCase(Locale.ROOT).hashCode() * 31 + port;
	}

	@Override
	public String toString() {
		return composeServerAddress();
	}
}

package jeus.security.resource;

import java.io.Serializable;

/**
 * Credential holding the time (epoch milliseconds) at which an account expires.
 */
public class ExpiryTime implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long expiryTime;

	public ExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ExpiryTime && ((ExpiryTime) o).expiryTime == expiryTime;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(expiryTime);
	}

	@Override
	public String toString() {
		return "ExpiryTime[" + new java.util.Date(expiryTime) + "]";
	}
}

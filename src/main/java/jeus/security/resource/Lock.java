package jeus.security.resource;

import java.io.Serializable;

/**
 * Credential marking a locked account: a subject holding a Lock may not log in.
 */
public class Lock implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean equals(Object o) {
		return o instanceof Lock;
	}

	@Override
	public int hashCode() {
		return Lock.class.getName().hashCode();
	}

	@Override
	public String toString() {
		return "Lock";
	}
}

package jeus.security.resource;

import java.io.Serializable;
import java.security.Principal;

/**
 * A principal identified by its name (a user or a group name).
 */
public class PrincipalImpl implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public PrincipalImpl(String name) {
		if (name == null) {
			throw new IllegalArgumentException("principal name is null");
		}
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && name.equals(((PrincipalImpl) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}

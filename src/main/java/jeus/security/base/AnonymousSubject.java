package jeus.security.base;

import jeus.security.resource.PrincipalImpl;
import jeus.security.spi.SecurityInstaller;

/**
 * The subject of nobody: principal "anonymous" in the default domain, without credentials. Serialized as type 1.
 */
public class AnonymousSubject extends Subject {

	private static final long serialVersionUID = 1L;

	public static final String ANONYMOUS_NAME = "anonymous";

	public static final AnonymousSubject singleton = new AnonymousSubject();

	public AnonymousSubject() {
		super(SecurityInstaller.getEnvironment().defaultDomainName, new PrincipalImpl(ANONYMOUS_NAME));
		setDescription("Anonymous subject");
	}

	@Override
	public byte[] serialize() {
		return new byte[] { 1 };
	}

	private Object readResolve() {
		return singleton;
	}
}

package jeus.security.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.security.spi.SecurityInstaller;

/**
 * A security domain, known by its name. The current domain is the one of the subject logged in on the current
 * thread, else the default domain of {@link SecurityInstaller#getEnvironment()}.
 */
public class Domain {

	public static final String DEFAULT_APPLICATION_DOMAIN_NAME = "DEFAULT_APPLICATION_DOMAIN";

	private static final Map<String, Domain> domains = new ConcurrentHashMap<>();

	private final String name;
	private CodeSubject codeSubject;

	private Domain(String name) {
		this.name = name;
	}

	public static Domain getDomain(String name) {
		return domains.computeIfAbsent(name, Domain::new);
	}

	public static Domain getCurrentDomain() {
		Subject loggedIn = SecurityCommonService.getLoggedInSubject();
		if (loggedIn != null && loggedIn.getDomainName() != null) {
			return getDomain(loggedIn.getDomainName());
		}
		return getDomain(SecurityInstaller.getEnvironment().defaultDomainName);
	}

	public String getName() {
		return name;
	}

	public static Subject getAnonymousSubject() {
		return AnonymousSubject.singleton;
	}

	/** The code (system) subject of the domain. */
	public static Subject getCodeSubject(String domainName) {
		Domain domain = getDomain(domainName);
		synchronized (domain) {
			if (domain.codeSubject == null) {
				domain.codeSubject = new CodeSubject(domainName, null);
			}
			return domain.codeSubject;
		}
	}

	@Override
	public String toString() {
		return name;
	}
}

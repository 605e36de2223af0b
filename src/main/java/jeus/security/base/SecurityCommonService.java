package jeus.security.base;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

import jeus.security.resource.ExpiryTime;
import jeus.util.server.JeusEnvironment;

/**
 * Who runs on the current thread. Logins nest: login pushes a subject, logout pops it. With nobody logged in,
 * the current subject is the code subject of the current domain inside a server, else the anonymous subject.
 */
public final class SecurityCommonService {

	private static final ThreadLocal<Deque<Subject>> logins = new ThreadLocal<>();

	private static volatile String defaultSecurityServerAddress;

	private SecurityCommonService() {
	}

	/** The security server (host:port) that logins on this JVM are made against; it is noted in the login trace. */
	public static void setDefaultSecurityClient(String serverAddress) {
		defaultSecurityServerAddress = serverAddress;
	}

	public static void setDefaultSecurityClient(String host, int port) {
		setDefaultSecurityClient(host + ":" + port);
	}

	/** Makes the subject the current one of this thread; a locked or expired account is refused. */
	public static void login(Subject subject) throws SecurityException {
		if (subject == null || subject.getPrincipal() == null) {
			throw new SecurityException("No subject (or no principal) to log in");
		}
		String user = subject.getPrincipal().getName();
		if (subject.getLockState()) {
			throw new SecurityException("The account " + user + " is locked");
		}
		for (Object o : subject.getCredentials(ExpiryTime.class)) {
			if (((ExpiryTime) o).getExpiryTime() <= System.currentTimeMillis()) {
				throw new SecurityException("The account " + user + " has expired");
			}
		}
		String server = defaultSecurityServerAddress;
		subject.setLoginTrace("logged in on thread " + Thread.currentThread().getName() + " at " + new Date()
				+ (server != null ? " for the security server " + server : ""));
		Deque<Subject> stack = logins.get();
		if (stack == null) {
			stack = new ArrayDeque<>();
			logins.set(stack);
		}
		stack.push(subject);
	}

	public static void loginWithRuntimeException(Subject subject) {
		try {
			login(subject);
		} catch (SecurityException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static void loginCodeSubject() throws SecurityException {
		login(Domain.getCodeSubject(Domain.getCurrentDomain().getName()));
	}

	public static void loginCodeSubjectWithRuntimeException() {
		try {
			loginCodeSubject();
		} catch (SecurityException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/** Ends the latest login of this thread. */
	public static void logout() throws SecurityException {
		Deque<Subject> stack = logins.get();
		if (stack == null || stack.isEmpty()) {
			throw new SecurityException("Nobody is logged in on this thread");
		}
		stack.pop();
		if (stack.isEmpty()) {
			logins.remove();
		}
	}

	public static void logoutWithRuntimeException() {
		try {
			logout();
		} catch (SecurityException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/** The subject logged in on this thread, or null. */
	static Subject getLoggedInSubject() {
		Deque<Subject> stack = logins.get();
		return stack == null ? null : stack.peek();
	}

	public static Subject getCurrentSubject() {
		Subject subject = getLoggedInSubject();
		if (subject != null) {
			return subject;
		}
		if (JeusEnvironment.isServerContext()) {
			return Domain.getCodeSubject(Domain.getCurrentDomain().getName());
		}
		return AnonymousSubject.singleton;
	}

	public static byte[] getCurrentSubjectSerialized() throws SecurityException {
		return getCurrentSubject().serialize();
	}
}

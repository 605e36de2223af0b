package jeus.security.resource;

import java.security.SecureRandom;
import java.util.Base64;

import jeus.security.base.Subject;

/**
 * The password of the system (code) identity of this JVM: the value of the system property
 * jeus.security.systemPassword, or a random one made once per JVM.
 */
public class SystemPassword extends Password {

	private static final long serialVersionUID = 1L;

	private static String systemPassword;

	public SystemPassword() {
		super(getSystemPassword());
	}

	public static synchronized String getSystemPassword() {
		if (systemPassword == null) {
			systemPassword = System.getProperty("jeus.security.systemPassword");
			if (systemPassword == null || systemPassword.isEmpty()) {
				byte[] bytes = new byte[24];
				new SecureRandom().nextBytes(bytes);
				systemPassword = Base64.getEncoder().encodeToString(bytes);
			}
		}
		return systemPassword;
	}

	/** Gives the subject the system password as a private credential. */
	public static void initialSystemPassword(Subject subject) {
		subject.getPrivateCredentials().add(new SystemPassword());
	}
}

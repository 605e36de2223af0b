package jeus.util.security;

/**
 * Constants shared by the security classes.
 */
public final class SecurityConstants {

	public static final String NEWLINE = System.lineSeparator();

	private SecurityConstants() {
	}
}

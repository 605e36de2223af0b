package jeus.security.util;

/**
 * A user name with its plain password (a login read back from the login cache file).
 */
public class UsernameAndPassword {

	private final String username;
	private final String password;

	public UsernameAndPassword(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}

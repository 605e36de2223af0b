package jeus.nodemanager;

import java.util.Properties;

/**
 * User name and password used to boot and reach a server.
 */
public class Credential {
	String username;
	String password;
	private boolean userInputPassword;

	private Credential(String username, String password, boolean userInputPassword) {
		this.username = username;
		this.password = password;
		this.userInputPassword = userInputPassword;
	}

	/** a credential given by the caller; counted as typed by the user until told otherwise */
	public static Credential create(String username, String password) {
		return new Credential(username, password, true);
	}

	public static Credential create(String username, String password, boolean userInputPassword) {
		return new Credential(username, password, userInputPassword);
	}

	/** no user and password yet: fillFromProperties takes them from the server's server.properties */
	public static Credential createEmpty() {
		return new Credential(null, null, false);
	}

	public boolean isUserInputPassword() {
		return userInputPassword;
	}

	public void setUserInputPassword(boolean userInputPassword) {
		this.userInputPassword = userInputPassword;
	}

	/**
	 * Fills a missing user name or password from the server.properties the node manager keeps for the server
	 * (the password there is encrypted).
	 */
	public void fillFromProperties(Properties serverProperties) {
		if (serverProperties == null) {
			return;
		}
		if (username == null || username.isEmpty()) {
			username = ServerLifeCycleManager.getUserNameFromProperties(serverProperties);
		}
		if (password == null || password.isEmpty()) {
			password = ServerLifeCycleManager.getPasswordFromProperties(serverProperties);
		}
	}
}

package jeus.security.resource;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

import jeus.util.security.encrypt.DecryptionException;
import jeus.util.security.encrypt.EncryptionUtil;

/**
 * A password credential: the password text as kept (plain when the algorithm is null, else encoded with the
 * algorithm: "base64", "SHA" (a hash, with its seed) or "AES[:size]"; see {@link EncryptionUtil}).
 */
public class Password implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String algorithm;
	private final String password;
	private final String seedForHash;
	private final boolean userInputPassword;

	public Password(String password) {
		this(null, password);
	}

	public Password(String algorithm, String password) {
		this(algorithm, password, null, false);
	}

	public Password(String algorithm, String password, String seed, boolean userInputPassword) {
		if (password == null) {
			throw new IllegalArgumentException("password is null");
		}
		this.algorithm = algorithm;
		this.password = password;
		this.seedForHash = seed;
		this.userInputPassword = userInputPassword;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	/** The password as kept (encoded when there is an algorithm). */
	public String getPassword() {
		return password;
	}

	public String getSeedForHash() {
		return seedForHash;
	}

	public boolean isUserInputPassword() {
		return userInputPassword;
	}

	/**
	 * The plain password, decoded with the algorithm; null for a SHA hash, which cannot be reversed.
	 *
	 * @throws IllegalStateException when the encoded password cannot be decoded
	 */
	public String getPlainPassword() {
		if (algorithm == null || algorithm.isEmpty()) {
			return password;
		}
		if (algorithm.equalsIgnoreCase(EncryptionUtil.SHA)) {
			return null;
		}
		try {
			return EncryptionUtil.decryptPassword(algorithm, password);
		} catch (DecryptionException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		Password other = (Password) o;
		return password.equals(other.password) && Objects.equals(seedForHash, other.seedForHash)
				&& (algorithm == null ? other.algorithm == null : algorithm.equalsIgnoreCase(other.algorithm));
	}

	@Override
	public int hashCode() {
		return Objects.hash(algorithm == null ? null : algorithm.toUpperCase(Locale.ROOT), password, seedForHash);
	}

	@Override
	public String toString() {
		return "Password[" + (algorithm == null ? "plain" : algorithm) + "]";
	}
}

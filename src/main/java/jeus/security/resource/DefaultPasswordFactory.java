package jeus.security.resource;

import java.io.Serializable;
import java.util.Objects;

import jeus.security.base.CredentialFactory;
import jeus.security.base.CredentialFactoryException;
import jeus.util.security.encrypt.EncryptionUtil;

/**
 * Makes {@link Password} credentials from a password string. A string such as "{AES}text" or "{SHA}hash" names
 * the algorithm its text is encoded with; a plain string has none. With a seed, the factory hashes the plain
 * password with SHA and that seed.
 */
public class DefaultPasswordFactory implements CredentialFactory, Serializable {

	private static final long serialVersionUID = 1L;

	private final String algorithm;
	private final String password;
	private final String seed;

	/** A password string, possibly prefixed with "{algorithm}". */
	public DefaultPasswordFactory(String password) {
		this(null, password, null);
	}

	/** A password already encoded with the algorithm. */
	public DefaultPasswordFactory(String algorithm, String password) {
		this(algorithm, password, null);
	}

	/** With a seed: the plain password, to be hashed with the algorithm ("SHA") and the seed. */
	public DefaultPasswordFactory(String algorithm, String password, String seed) {
		if (password == null) {
			throw new IllegalArgumentException("password is null");
		}
		this.algorithm = algorithm;
		this.password = password;
		this.seed = seed;
	}

	public Object getCredential() throws CredentialFactoryException {
		return getCredential(false);
	}

	/**
	 * @param asIs true to keep the password string as it is (no "{algorithm}" prefix is read)
	 */
	public Object getCredential(boolean asIs) throws CredentialFactoryException {
		if (seed != null) {
			if (!EncryptionUtil.SHA.equalsIgnoreCase(algorithm)) {
				throw new CredentialFactoryException("A seed is only used with SHA, not with " + algorithm);
			}
			return new Password(EncryptionUtil.SHA, EncryptionUtil.hash(password, seed), seed, false);
		}
		if (algorithm != null) {
			if (!EncryptionUtil.checkAlgorithm(algorithm)) {
				throw new CredentialFactoryException("Unsupported password algorithm " + algorithm);
			}
			return new Password(algorithm, password);
		}
		int end = password.indexOf('}');
		if (!asIs && password.startsWith("{") && end > 0) {
			String prefix = password.substring(1, end);
			if (EncryptionUtil.checkAlgorithm(prefix)) {
				return new Password(prefix, password.substring(end + 1));
			}
		}
		return new Password(password);
	}

	public boolean isPublicCredential() {
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DefaultPasswordFactory)) {
			return false;
		}
		DefaultPasswordFactory other = (DefaultPasswordFactory) o;
		return password.equals(other.password) && Objects.equals(algorithm, other.algorithm)
				&& Objects.equals(seed, other.seed);
	}

	@Override
	public int hashCode() {
		return Objects.hash(algorithm, password, seed);
	}
}

package jeus.util.security.encrypt;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Base64;

import jeus.util.properties.JeusBootstrapProperties;

/**
 * Password encryption of the launcher and the server, with the secret key file of a key directory
 * ($JEUS_HOME/bin, see {@link SecretKeyFile}). Algorithms: "base64", "SHA" (one-way, SHA-256) and "AES" with an
 * optional key size ("AES:128", "AES:192", "AES:256"), case-insensitive.
 */
public final class EncryptionUtil {

	public static final String BASE64 = "base64";
	public static final String SHA = "SHA";
	public static final String AES = "AES";

	private static SecretKeyFile keyFile;

	private EncryptionUtil() {
	}

	/** Uses (creating it when missing) the secret key file of the given directory. */
	public static synchronized void init(String keyDirPath, Provider provider) throws IOException {
		File file = new File(keyDirPath, SecretKeyFile.FILE_NAME).getAbsoluteFile();
		if (keyFile == null || !keyFile.getFile().equals(file)) {
			keyFile = new SecretKeyFile(file, provider);
		}
	}

	/** The key file given to init, or else the one of $JEUS_HOME/bin. */
	private static synchronized SecretKeyFile keyFile() throws IOException {
		if (keyFile == null) {
			if (JeusBootstrapProperties.JEUS_HOME == null) {
				throw new IOException("EncryptionUtil is not initialized and jeus.home is not set");
			}
			init(JeusBootstrapProperties.JEUS_HOME + File.separator + "bin", null);
		}
		return keyFile;
	}

	public static String encryptPassword(String algorithm, String plain) throws EncryptionException {
		try {
			return keyFile().encryptPassword(algorithm, plain);
		} catch (IOException e) {
			throw new EncryptionException(e.getMessage(), e);
		}
	}

	public static String decryptPassword(String algorithm, String encrypted) throws DecryptionException {
		try {
			return keyFile().decryptPassword(algorithm, encrypted);
		} catch (IOException e) {
			throw new DecryptionException(e.getMessage(), e);
		}
	}

	public static synchronized boolean isProtected() {
		return keyFile != null && keyFile.isProtected();
	}

	public static void inputMasterPassword(PrintStream out, PrintStream err) {
		SecretKeyFile file = current();
		if (file != null) {
			file.inputMasterPassword(out, err);
		}
	}

	public static boolean masterPasswordValidation(String masterPassword) {
		SecretKeyFile file = current();
		return file != null && file.masterPasswordValidation(masterPassword);
	}

	public static void setMasterPassword(String masterPassword) {
		SecretKeyFile file = current();
		if (file != null) {
			file.setMasterPassword(masterPassword);
		}
	}

	/** The master password of a protected secret key, null when protect mode is off. */
	public static String getPasswordForSecretKey() {
		SecretKeyFile file = current();
		return file == null ? null : file.getPasswordForSecretKey();
	}

	private static synchronized SecretKeyFile current() {
		return keyFile;
	}

	public static boolean checkAlgorithm(String algorithm) {
		try {
			getAlgorithmKeySizePair(algorithm);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Splits "AES:256" into its canonical name and key size (-1 when none is given). */
	public static AlgorithmKeySizePair getAlgorithmKeySizePair(String algorithm) {
		if (algorithm == null) {
			throw new IllegalArgumentException("no algorithm");
		}
		String name = algorithm.trim();
		int keySize = -1;
		int colon = name.indexOf(':');
		if (colon >= 0) {
			try {
				keySize = Integer.parseInt(name.substring(colon + 1).trim());
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("bad key size in " + algorithm);
			}
			name = name.substring(0, colon).trim();
		}
		if (name.equalsIgnoreCase(AES)) {
			if (keySize != -1 && keySize != 128 && keySize != 192 && keySize != 256) {
				throw new IllegalArgumentException("AES key size must be 128, 192 or 256: " + algorithm);
			}
			return new AlgorithmKeySizePair(AES, keySize);
		}
		if (keySize == -1 && name.equalsIgnoreCase(BASE64)) {
			return new AlgorithmKeySizePair(BASE64, -1);
		}
		if (keySize == -1 && name.equalsIgnoreCase(SHA)) {
			return new AlgorithmKeySizePair(SHA, -1);
		}
		throw new IllegalArgumentException("unsupported algorithm " + algorithm);
	}

	/** base64 of SHA-256(seed + plain); the seed may be null. */
	public static String hash(String plain, String seed) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			if (seed != null) {
				digest.update(seed.getBytes(StandardCharsets.UTF_8));
			}
			return Base64.getEncoder().encodeToString(digest.digest(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class AlgorithmKeySizePair {
		private final String algorithm;
		private final int keySize;

		public AlgorithmKeySizePair(String algorithm, int keySize) {
			this.algorithm = algorithm;
			this.keySize = keySize;
		}

		public String getAlgorithm() {
			return algorithm;
		}

		public int getKeySize() {
			return keySize;
		}
	}
}

package jeus.util.security.encrypt;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A secret key kept in a file (security.key), created when missing, that encrypts passwords.
 * <p>
 * The file is a properties file: {@code protected=false} and {@code key=<base64 of 32 random bytes>}, or, for a
 * key protected by a master password, {@code protected=true}, {@code salt=<base64>} and {@code key=<base64 of
 * IV + AES-GCM(PBKDF2(master password, salt), secret)>}. A protected key is unusable until
 * {@link #setMasterPassword(String)} unlocks it.
 * <p>
 * AES text is base64 of [key size in bytes][12-byte IV][AES-GCM cipher text]; the key size recorded there is the
 * one used to decrypt, so a text encrypted with "aes:256" decrypts with "aes" as well as with "aes:256".
 */
public final class SecretKeyFile {

	public static final String FILE_NAME = "security.key";

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int SECRET_LENGTH = 32;
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final int DEFAULT_AES_KEY_SIZE = 128;
	private static final int PBKDF2_ITERATIONS = 65536;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final File file;
	private final Provider provider;
	private boolean protectedKey;
	private byte[] salt;
	private byte[] storedKey;
	private byte[] secret;
	private String masterPassword;

	/** Reads the key file, or creates it with a new random key when it is missing. */
	public SecretKeyFile(File file, Provider provider) throws IOException {
		this.file = file.getAbsoluteFile();
		this.provider = provider;
		if (!this.file.exists()) {
			create();
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(this.file)) {
			props.load(in);
		}
		try {
			protectedKey = Boolean.parseBoolean(props.getProperty("protected", "false").trim());
			storedKey = Base64.getDecoder().decode(props.getProperty("key", "").trim());
			if (protectedKey) {
				salt = Base64.getDecoder().decode(props.getProperty("salt", "").trim());
			} else {
				secret = storedKey;
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("The secret key file " + this.file + " is not valid", e);
		}
		if (!protectedKey && secret.length != SECRET_LENGTH) {
			throw new IOException("The secret key file " + this.file + " does not hold a " + SECRET_LENGTH + "-byte key");
		}
	}

	private void create() throws IOException {
		byte[] newSecret = new byte[SECRET_LENGTH];
		RANDOM.nextBytes(newSecret);
		Properties props = new Properties();
		props.setProperty("protected", "false");
		props.setProperty("key", Base64.getEncoder().encodeToString(newSecret));
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		File temp = File.createTempFile(FILE_NAME, ".tmp", parent);
		try {
			storeOwnerOnly(temp, props, "JEUS secret key");
			Files.move(temp.toPath(), file.toPath());
		} catch (FileAlreadyExistsException e) {
			// another process created it first: use that one
		} finally {
			temp.delete();
		}
	}

	/** Writes properties to a file that only its owner may read and write. */
	public static void storeOwnerOnly(File target, Properties props, String comment) throws IOException {
		if (!target.exists()) {
			target.createNewFile();
		}
		target.setReadable(false, false);
		target.setReadable(true, true);
		target.setWritable(false, false);
		target.setWritable(true, true);
		try (OutputStream out = new FileOutputStream(target)) {
			props.store(out, comment);
		}
	}

	public File getFile() {
		return file;
	}

	public synchronized boolean isProtected() {
		return protectedKey;
	}

	public synchronized boolean masterPasswordValidation(String master) {
		return protectedKey && master != null && unwrap(master) != null;
	}

	/** Unlocks a protected key; the master password must be the right one. */
	public synchronized void setMasterPassword(String master) {
		if (!protectedKey) {
			return;
		}
		byte[] unwrapped = master == null ? null : unwrap(master);
		if (unwrapped == null) {
			throw new IllegalArgumentException("The master password does not open the secret key " + file);
		}
		secret = unwrapped;
		masterPassword = master;
	}

	/** The master password that opened a protected key, or null when the key is not protected. */
	public synchronized String getPasswordForSecretKey() {
		return protectedKey ? masterPassword : null;
	}

	/** Asks for the master password (three tries) on the console, or on standard input without a console. */
	public void inputMasterPassword(PrintStream out, PrintStream err) {
		if (!isProtected()) {
			return;
		}
		Console console = System.console();
		BufferedReader in = console != null ? null
				: new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (int i = 0; i < 3; i++) {
			out.print("Enter the master password of " + file + ": ");
			out.flush();
			String entered;
			try {
				char[] chars = console != null ? console.readPassword() : null;
				entered = console != null ? (chars == null ? null : new String(chars)) : in.readLine();
			} catch (IOException e) {
				entered = null;
			}
			if (entered == null) {
				break;
			}
			if (masterPasswordValidation(entered)) {
				setMasterPassword(entered);
				return;
			}
			err.println("The master password is not correct.");
		}
		err.println("No valid master password was given: the secret key " + file + " stays locked.");
	}

	private byte[] unwrap(String master) {
		try {
			return aes(Cipher.DECRYPT_MODE, masterKey(master, salt), null, storedKey);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	private static byte[] masterKey(String master, byte[] keySalt) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(master.toCharArray(), keySalt, PBKDF2_ITERATIONS, 256);
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
	}

	private synchronized byte[] secretOrFail() throws IOException {
		if (secret == null) {
			throw new IOException("The secret key " + file + " is protected: the master password has not been given");
		}
		return secret;
	}

	public String encryptPassword(String algorithm, String plain) throws EncryptionException {
		try {
			EncryptionUtil.AlgorithmKeySizePair pair = EncryptionUtil.getAlgorithmKeySizePair(algorithm);
			byte[] bytes = plain.getBytes(StandardCharsets.UTF_8);
			switch (pair.getAlgorithm()) {
			case EncryptionUtil.BASE64:
				return Base64.getEncoder().encodeToString(bytes);
			case EncryptionUtil.SHA:
				return EncryptionUtil.hash(plain, null);
			default:
				int keyBytes = (pair.getKeySize() > 0 ? pair.getKeySize() : DEFAULT_AES_KEY_SIZE) / 8;
				byte[] encrypted = aes(Cipher.ENCRYPT_MODE, Arrays.copyOf(secretOrFail(), keyBytes), provider, bytes);
				byte[] out = ByteBuffer.allocate(1 + encrypted.length).put((byte) keyBytes).put(encrypted).array();
				return Base64.getEncoder().encodeToString(out);
			}
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			throw new EncryptionException("Encrypting a password with " + algorithm + " failed: " + e.getMessage(), e);
		}
	}

	public String decryptPassword(String algorithm, String text) throws DecryptionException {
		try {
			EncryptionUtil.AlgorithmKeySizePair pair = EncryptionUtil.getAlgorithmKeySizePair(algorithm);
			byte[] bytes = Base64.getDecoder().decode(text.trim());
			switch (pair.getAlgorithm()) {
			case EncryptionUtil.BASE64:
				return new String(bytes, StandardCharsets.UTF_8);
			case EncryptionUtil.SHA:
				throw new DecryptionException("A SHA hash cannot be decrypted");
			default:
				int keyBytes = bytes[0];
				if (keyBytes != 16 && keyBytes != 24 && keyBytes != 32) {
					throw new DecryptionException("The text is not an AES-encrypted password");
				}
				byte[] key = Arrays.copyOf(secretOrFail(), keyBytes);
				byte[] plain = aes(Cipher.DECRYPT_MODE, key, provider, Arrays.copyOfRange(bytes, 1, bytes.length));
				return new String(plain, StandardCharsets.UTF_8);
			}
		} catch (DecryptionException e) {
			throw e;
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			throw new DecryptionException("Decrypting a password with " + algorithm + " failed: " + e.getMessage(), e);
		}
	}

	/** AES-GCM: encrypting returns IV + cipher text; decrypting takes the same layout. */
	private static byte[] aes(int mode, byte[] key, Provider provider, byte[] data) throws GeneralSecurityException {
		Cipher cipher = provider != null ? Cipher.getInstance(TRANSFORMATION, provider) : Cipher.getInstance(TRANSFORMATION);
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		if (mode == Cipher.ENCRYPT_MODE) {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			cipher.init(mode, keySpec, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(data);
			return ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
		}
		if (data.length < IV_LENGTH) {
			throw new GeneralSecurityException("The encrypted text is too short");
		}
		cipher.init(mode, keySpec, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}
}

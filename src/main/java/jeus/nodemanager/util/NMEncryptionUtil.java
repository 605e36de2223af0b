package jeus.nodemanager.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.security.Provider;

import jeus.util.properties.JeusBootstrapProperties;
import jeus.util.security.encrypt.DecryptionException;
import jeus.util.security.encrypt.EncryptionException;
import jeus.util.security.encrypt.SecretKeyFile;
import jeus.util.server.JeusEnvironment;

/**
 * Password encryption of the node manager, with the secret key file NODE_MANAGER_HOME/security.key
 * (JEUS_HOME/nodemanager/security.key), created when missing. See {@link SecretKeyFile} for the format.
 */
public final class NMEncryptionUtil {

	private static SecretKeyFile keyFile;

	private NMEncryptionUtil() {
	}

	/** Uses the key file of the node manager home of the current node manager context (or JEUS_HOME/nodemanager). */
	public static void init(Provider provider) {
		String home;
		if (JeusEnvironment.isNodeManager()) {
			home = JeusEnvironment.currentNodeManagerContext().getNodeManagerHome();
		} else {
			home = JeusBootstrapProperties.JEUS_HOME + File.separator + "nodemanager";
		}
		init(home, provider);
	}

	public static synchronized void init(String nodeManagerHome, Provider provider) {
		File file = new File(nodeManagerHome, SecretKeyFile.FILE_NAME).getAbsoluteFile();
		if (keyFile != null && keyFile.getFile().equals(file)) {
			return;
		}
		try {
			keyFile = new SecretKeyFile(file, provider);
		} catch (IOException e) {
			throw new UncheckedIOException("The node manager secret key " + file + " cannot be used", e);
		}
	}

	private static synchronized SecretKeyFile keyFile() {
		return keyFile;
	}

	public static String encryptPassword(String algorithm, String plain) throws EncryptionException {
		SecretKeyFile file = keyFile();
		if (file == null) {
			throw new EncryptionException("NMEncryptionUtil is not initialized");
		}
		return file.encryptPassword(algorithm, plain);
	}

	public static String decryptPassword(String algorithm, String encrypted) throws DecryptionException {
		SecretKeyFile file = keyFile();
		if (file == null) {
			throw new DecryptionException("NMEncryptionUtil is not initialized");
		}
		return file.decryptPassword(algorithm, encrypted);
	}

	public static boolean isProtected() {
		SecretKeyFile file = keyFile();
		return file != null && file.isProtected();
	}

	public static void inputMasterPassword(PrintStream out, PrintStream err) {
		SecretKeyFile file = keyFile();
		if (file != null) {
			file.inputMasterPassword(out, err);
		}
	}

	public static boolean masterPasswordValidation(String masterPassword) {
		SecretKeyFile file = keyFile();
		return file != null && file.masterPasswordValidation(masterPassword);
	}

	public static void setMasterPassword(String masterPassword) {
		SecretKeyFile file = keyFile();
		if (file != null) {
			file.setMasterPassword(masterPassword);
		}
	}

	/** The master password of a protected secret key, null when protect mode is off. */
	public static String getPasswordForSecretKey() {
		SecretKeyFile file = keyFile();
		return file == null ? null : file.getPasswordForSecretKey();
	}
}

package jeus.security.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jeus.util.security.encrypt.DecryptionException;
import jeus.util.security.encrypt.EncryptionException;
import jeus.util.security.encrypt.EncryptionUtil;
import jeus.util.security.encrypt.SecretKeyFile;

/**
 * The launcher's login cache (-cachelogin): a properties file, readable by its owner only, mapping
 * "domain/user" to the password encrypted with {@link EncryptionUtil} (AES:256).
 */
public final class LoginCacheFile {

	public static final String DEFAULT_CACHE_FILE_PATH = System.getProperty("user.home") + File.separator + ".jeuspasswd";

	private static final String ALGORITHM = "AES:256";

	private LoginCacheFile() {
	}

	/** The cached login of the user in the domain, or null when there is none. */
	public static synchronized UsernameAndPassword get(String cacheFile, String domainName, String username)
			throws IOException, DecryptionException {
		String encrypted = load(new File(cacheFile)).getProperty(key(domainName, username));
		if (encrypted == null) {
			return null;
		}
		return new UsernameAndPassword(username, EncryptionUtil.decryptPassword(ALGORITHM, encrypted));
	}

	/** Stores (or replaces) the login of the user in the domain. */
	public static synchronized void add(String cacheFile, String domainName, String username, String password)
			throws IOException, EncryptionException {
		File file = new File(cacheFile);
		Properties props = load(file);
		props.setProperty(key(domainName, username), EncryptionUtil.encryptPassword(ALGORITHM, password));
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		SecretKeyFile.storeOwnerOnly(file, props, "JEUS login cache");
	}

	private static Properties load(File file) throws IOException {
		Properties props = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		}
		return props;
	}

	private static String key(String domainName, String username) {
		return domainName + "/" + username;
	}
}

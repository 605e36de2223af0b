package jeus.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Properties;
import java.util.TreeSet;

import jeus.util.properties.JeusBootstrapProperties;

/**
 * The licence check. A licence is the properties text $JEUS_HOME/license/license:
 * <pre>
 * type=1
 * licensee=Example Corp.
 * expiry-date=2030-12-31
 * signature=&lt;Base64 of the SHA256withRSA signature&gt;
 * </pre>
 * The signature covers every other entry: the lines "key=value\n" sorted by key, in UTF-8. It is verified with
 * the public key below, whose private key was never kept: no licence can be made here, and none ships. Any other
 * key is allowed (and signed too). The licence is valid up to and including its expiry date.
 */
public final class LicenseUtil {
	public static final String LICENSE_DIR_NAME = "license";
	public static final String LICENSE_FILE_NAME = "license";

	static final String TYPE = "type";
	static final String LICENSEE = "licensee";
	static final String EXPIRY_DATE = "expiry-date";
	static final String SIGNATURE = "signature";

	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	/** X.509 (SubjectPublicKeyInfo) encoding of the licensor's RSA public key, Base64 */
	private static final String PUBLIC_KEY =
			  "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4OYdZW0qx8r1qbmH8R0k"
			+ "AqZ4Ln1cp3TvIwyVuNyuhu/q8CxXLZFQfk+DzNz7IcDHhTBsklKEhqk/iPOyqi1u"
			+ "vMqRDdz1Ldpg0xtetxnMugvB3YgPTUHVT4eN2Au27XO9V0lkOsZNiZneDcQmqTF0"
			+ "5NYR6OJQ762QLCpaOPqPKqsw29cfnlzaypM3EJkxC6BkpYi3obUh3WXWwbNrpo9p"
			+ "g31m/WnfctfNBOtm9meHeV/Qo/S6TKR2PqFksb+CBhxUHdE+iu7Q0dhrMp3rFgbE"
			+ "jDQSwwErPD96Rk5PQqh2Wkp8C7bVw+s1hjCbldCPOyHm/lMIkml7LycmjCoXUDp+"
			+ "twIDAQAB";

	private LicenseUtil() {
	}

	/**
	 * Ends the program (message on stderr, exit status 1) unless $JEUS_HOME/license/license is a valid, unexpired
	 * licence.
	 *
	 * @param isAdminServer whether the caller is an administration program (DAS launcher, node manager) rather
	 *            than a managed-server launcher; it only changes the message
	 */
	public static void checkLicense(boolean isAdminServer) {
		File file = getLicenseFile();
		try {
			verify(file);
		} catch (InvalidLicenseException e) {
			System.err.println("JEUS license is missing or invalid: " + (file == null ? "$JEUS_HOME/license/license" : file.getPath())
					+ " (" + e.getMessage() + "). A valid license issued for JEUS is required; the "
					+ (isAdminServer ? "administration program" : "managed server launcher") + " stops.");
			System.err.flush();
			System.exit(1);
		}
	}

	/** @return the type of the valid licence, or -1 when there is none */
	public static int getLicenseType() {
		try {
			return verify(getLicenseFile());
		} catch (InvalidLicenseException e) {
			return -1;
		}
	}

	private static File getLicenseFile() {
		String jeusHome = JeusBootstrapProperties.JEUS_HOME;
		if (jeusHome == null) {
			return null;
		}
		return new File(jeusHome + File.separator + LICENSE_DIR_NAME + File.separator + LICENSE_FILE_NAME);
	}

	/** @return the licence type */
	private static int verify(File file) throws InvalidLicenseException {
		if (file == null) {
			throw new InvalidLicenseException("jeus.home is not set");
		}
		if (!file.isFile()) {
			throw new InvalidLicenseException("no such file");
		}
		Properties license = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			license.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException | IllegalArgumentException e) {
			throw new InvalidLicenseException("cannot be read: " + e.getMessage());
		}

		String signature = license.getProperty(SIGNATURE);
		if (signature == null || signature.trim().isEmpty()) {
			throw new InvalidLicenseException("not signed");
		}
		if (!signatureMatches(license, signature.trim())) {
			throw new InvalidLicenseException("the signature does not match");
		}

		String licensee = license.getProperty(LICENSEE);
		if (licensee == null || licensee.trim().isEmpty()) {
			throw new InvalidLicenseException("no licensee");
		}
		int type;
		try {
			type = Integer.parseInt(required(license, TYPE));
		} catch (NumberFormatException e) {
			throw new InvalidLicenseException("invalid type");
		}
		if (type < 0) {
			throw new InvalidLicenseException("invalid type");
		}
		LocalDate expiry;
		try {
			expiry = LocalDate.parse(required(license, EXPIRY_DATE));
		} catch (DateTimeParseException e) {
			throw new InvalidLicenseException("invalid expiry date, yyyy-MM-dd expected");
		}
		if (LocalDate.now().isAfter(expiry)) {
			throw new InvalidLicenseException("expired on " + expiry);
		}
		return type;
	}

	private static String required(Properties license, String key) throws InvalidLicenseException {
		String value = license.getProperty(key);
		if (value == null || value.trim().isEmpty()) {
			throw new InvalidLicenseException("no " + key);
		}
		return value.trim();
	}

	private static boolean signatureMatches(Properties license, String signature) throws InvalidLicenseException {
		StringBuilder signed = new StringBuilder();
		for (String key : new TreeSet<>(license.stringPropertyNames())) {
			if (!key.equals(SIGNATURE)) {
				signed.append(key).append('=').append(license.getProperty(key)).append('\n');
			}
		}
		byte[] signatureBytes;
		try {
			signatureBytes = Base64.getMimeDecoder().decode(signature);
		} catch (IllegalArgumentException e) {
			throw new InvalidLicenseException("the signature is not Base64");
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(key);
			verifier.update(signed.toString().getBytes(StandardCharsets.UTF_8));
			return verifier.verify(signatureBytes);
		} catch (GeneralSecurityException e) {
			throw new InvalidLicenseException("the signature cannot be verified: " + e.getMessage());
		}
	}

	private static final class InvalidLicenseException extends Exception {
		private static final long serialVersionUID = 1L;

		InvalidLicenseException(String reason) {
			super(reason);
		}
	}
}

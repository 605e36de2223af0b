package jeus.security.util;

import jeus.util.security.encrypt.EncryptionUtil;

/**
 * Codes of the password algorithms in a serialized subject (type 3): 0 none (plain), 1 base64, 2 SHA, 3 AES.
 * Key sizes travel separately.
 */
public final class NetworkUtil {

	private static final String[] ALGORITHMS = { null, EncryptionUtil.BASE64, EncryptionUtil.SHA, EncryptionUtil.AES };

	private NetworkUtil() {
	}

	/** The code of an algorithm ("AES:256" counts as "AES"); 0 for none. */
	public static int getAlgorithmType(String algorithm) {
		if (algorithm == null || algorithm.isEmpty()) {
			return 0;
		}
		String name = EncryptionUtil.getAlgorithmKeySizePair(algorithm).getAlgorithm();
		for (int i = 1; i < ALGORITHMS.length; i++) {
			if (ALGORITHMS[i].equals(name)) {
				return i;
			}
		}
		throw new IllegalArgumentException("unknown password algorithm " + algorithm);
	}

	/** The algorithm of a code; null for 0 (plain password). */
	public static String getAlgorithmType(byte code) {
		if (code < 0 || code >= ALGORITHMS.length) {
			throw new IllegalArgumentException("unknown password algorithm code " + code);
		}
		return ALGORITHMS[code];
	}
}

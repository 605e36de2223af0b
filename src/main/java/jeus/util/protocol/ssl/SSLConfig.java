package jeus.util.protocol.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * SSL settings of a client connection, taken from system properties. SSL is used only when
 * {@value #USE_SSL_PROPERTY} is true; the key and trust material then come from the standard
 * javax.net.ssl.keyStore / javax.net.ssl.trustStore properties (the JDK's default SSLContext), and
 * {@value #PROTOCOLS_PROPERTY} (comma separated, optional) limits the enabled protocols.
 */
public class SSLConfig {
	public static final String USE_SSL_PROPERTY = "jeus.ssl.enabled";
	public static final String PROTOCOLS_PROPERTY = "jeus.ssl.protocols";

	private final SSLContext sslContext;
	private final String[] enabledProtocols;

	private SSLConfig(SSLContext sslContext, String[] enabledProtocols) {
		this.sslContext = sslContext;
		this.enabledProtocols = enabledProtocols;
	}

	/**
	 * @return the client settings; its SSL context is null when SSL is not configured
	 * @throws IllegalStateException when SSL is configured but no SSL context can be made
	 */
	public static SSLConfig getSSLConfigForClient() {
		if (!Boolean.getBoolean(USE_SSL_PROPERTY)) {
			return new SSLConfig(null, null);
		}
		String protocols = System.getProperty(PROTOCOLS_PROPERTY);
		String[] enabled = null;
		if (protocols != null && !protocols.trim().isEmpty()) {
			enabled = protocols.trim().split("\\s*,\\s*");
		}
		try {
			return new SSLConfig(SSLContext.getDefault(), enabled);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SSL is configured (" + USE_SSL_PROPERTY + ") but no SSL context is available", e);
		}
	}

	/**
	 * @return the SSL context to connect with, or null for plain connections
	 */
	public SSLContext getSSLContext() {
		return sslContext;
	}

	/**
	 * @return the protocols to enable, or null for the context's defaults
	 */
	public String[] getEnabledProtocols() {
		return enabledProtocols == null ? null : enabledProtocols.clone();
	}
}

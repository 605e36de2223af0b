package jeus.nodemanager.listener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import jeus.nodemanager.NodeManagerConfig;
import jeus.nodemanager.NodeManagerRequestReader;
import jeus.nodemanager.util.NMEncryptionUtil;
import jeus.util.message.JeusMessage_NodeManager;

/**
 * Listens over TLS, with the key store (and, when set, the trust store) of jeusnm.properties. The passwords there
 * are the ones NMEncryptionUtil encrypted; one that does not decrypt is taken as written.
 */
public class SSLListener extends Listener {
	/**
	 * The algorithm of the stored passwords, passed as written to NMEncryptionUtil.
	 */
	private static final String ENCRYPTION_ALGORITHM = "aes:256";

	public SSLListener(SocketAddress socketAddress) {
		super(SSLListener.class.getName(), socketAddress);
	}

	@Override
	public void createServerSocket() throws Exception {
		SSLContext sslContext;
		try {
			sslContext = createSSLContext(NodeManagerConfig.getInstance());
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_NodeManager._113_LEVEL)) {
				logger.log(JeusMessage_NodeManager._113_LEVEL, JeusMessage_NodeManager._113, e);
			}
			// Logged, then rethrown: no server socket is created and the listener does not run.
			throw e;
		}

		// Created unbound so that client authentication is set before the bind.
		SSLServerSocket sslServerSocket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket();
		// Client certificates are required only when a trust store is configured.
		sslServerSocket.setNeedClientAuth(NodeManagerConfig.getInstance().getTrustStorePath() != null);
		try {
			sslServerSocket.bind(socketAddress);
		} catch (IOException e) {
			// On a failed bind the socket is closed and serverSocket stays null.
			sslServerSocket.close();
			throw e;
		}
		serverSocket = sslServerSocket;
		// Called only after serverSocket is set; the super call checks it and marks the listener
		// running.
		super.createServerSocket();

		if (logger.isLoggable(JeusMessage_NodeManager._110_LEVEL)) {
			logger.log(JeusMessage_NodeManager._110_LEVEL, JeusMessage_NodeManager._110, socketAddress);
		}
	}

	private SSLContext createSSLContext(NodeManagerConfig config) throws Exception {
		String keyStoreType = config.getKeyStoreType();

		char[] keyStorePassword = decrypt(config.getKeyStorePassword());
		KeyStore keyStore = loadKeyStore(config.getKeyStorePath(), keyStoreType, keyStorePassword);
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The same password opens the key store and its keys, so both must match.
		keyManagerFactory.init(keyStore, keyStorePassword);

		// With null trust managers, SSLContext.init uses the platform's default trust managers.
		TrustManager[] trustManagers = null;
		if (config.getTrustStorePath() != null) {
			// The trust store is loaded with the key store's type.
			KeyStore trustStore = loadKeyStore(config.getTrustStorePath(), keyStoreType,
					decrypt(config.getTrustStorePassword()));
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(trustStore);
			trustManagers = trustManagerFactory.getTrustManagers();
		}

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);
		return sslContext;
	}

	private static KeyStore loadKeyStore(String path, String type, char[] password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(path)) {
			keyStore.load(in, password);
		}
		return keyStore;
	}

	private char[] decrypt(String encrypted) {
		if (encrypted == null) {
			// A missing password stays null and is passed on as null.
			return null;
		}
		try {
			return NMEncryptionUtil.decryptPassword(ENCRYPTION_ALGORITHM, encrypted).toCharArray();
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_NodeManager._112_LEVEL)) {
				logger.log(JeusMessage_NodeManager._112_LEVEL, JeusMessage_NodeManager._112, e);
			}
			// Logged as _112; the text is then used as written.
			return encrypted.toCharArray();
		}
	}

	public void run() {
		if (logger.isLoggable(JeusMessage_NodeManager._111_LEVEL)) {
			logger.log(JeusMessage_NodeManager._111_LEVEL, JeusMessage_NodeManager._111);
		}

		while (isRunning()) {
			try {
				Socket socket = serverSocket.accept();
				try {
					// Keep-alive lets dead peers of long-held connections be noticed.
					socket.setKeepAlive(true);
					NodeManagerRequestReader handler = new NodeManagerRequestReader(socket);
					// The request is read on a pool thread, so the loop goes straight back to
					// accept().
					getThreadPool().schedule(handler);
				} catch (IOException e) {
					// A socket that could not be handed on is closed here. Once scheduled, it is
					// left open for the handler.
					socket.close();
					throw e;
				}
			} catch (IOException e) {
				// After down() closed the server socket, accept() throws: leave quietly. Other
				// errors are logged and accepting goes on.
				if (!isRunning()) {
					break;
				}
				if (logger.isLoggable(JeusMessage_NodeManager._114_LEVEL)) {
					logger.log(JeusMessage_NodeManager._114_LEVEL, JeusMessage_NodeManager._114, e);
				}
			}
		}
	}
}

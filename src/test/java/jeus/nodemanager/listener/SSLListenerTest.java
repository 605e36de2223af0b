package jeus.nodemanager.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import com.tmax.jce.provider.TmaxProvider;

import jeus.nodemanager.util.NMEncryptionUtil;
import jeus.test.JeusHome;
import jeus.test.NodeManagerMain;

/**
 * Commands over TLS: a key store made with keytool, its password encrypted with NMEncryptionUtil in jeusnm.properties.
 */
class SSLListenerTest {
	private static final String PASSWORD = "storepass1";

	@Test
	void commandsOverTlsAndAWrongKeyStorePasswordFails() throws Exception {
		try (JeusHome home = new JeusHome("ssl")) {
			File keyStore = home.file("nodemanager/keystore.p12");
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "nm", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype",
					"PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
					.redirectErrorStream(true).redirectOutput(home.file("keytool.out")).start();
			assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, keytool.exitValue());
			NMEncryptionUtil.init(home.file("nodemanager").getPath(), new TmaxProvider());
			String encrypted = NMEncryptionUtil.encryptPassword("aes:256", PASSWORD);
			config(home, keyStore, encrypted);

			Process first = home.startNodeManager();
			assertTrue(send(home, keyStore, "JAVA", false).startsWith("OK JEUS"));
			assertTrue(send(home, keyStore, "STATE_SERVER domain1 nosuchserver administrator jeus", false).startsWith("ERR "));
			stop(home, keyStore, false, first);

			// with a trust store, only a client with a certificate that it trusts is served
			Files.writeString(home.file("nodemanager/jeusnm.properties").toPath(), "NodeManager.SSL.TrustStore="
					+ keyStore.getName() + "\nNodeManager.SSL.TrustStorePassword=" + encrypted + "\n", StandardOpenOption.APPEND);
			Process second = home.startNodeManager();
			assertThrows(IOException.class, () -> send(home, keyStore, "JAVA", false));
			assertTrue(send(home, keyStore, "JAVA", true).startsWith("OK JEUS"));
			stop(home, keyStore, true, second);

			// a password that neither decrypts (_112) nor opens the key store (_113): the node manager ends
			config(home, keyStore, "wrong-password");
			Process wrong = home.java("wrong", NodeManagerMain.class.getName());
			assertTrue(wrong.waitFor(60, TimeUnit.SECONDS));
			assertTrue(wrong.exitValue() != 0);
			String log = Files.readString(home.file("nodemanager/logs/JeusNodeManager.log").toPath());
			assertTrue(log.contains("[NodeManager-112]"));
			assertTrue(log.contains("[NodeManager-113]"));
		}
	}

	private static void config(JeusHome home, File keyStore, String password) throws Exception {
		JeusHome.write(home.file("nodemanager/jeusnm.properties"), "NodeManager.Host=127.0.0.1\nNodeManager.Port="
				+ home.nmPort + "\nNodeManager.UseSSL=true\nNodeManager.SSL.KeyStore=" + keyStore.getName()
				+ "\nNodeManager.SSL.KeyStoreType=PKCS12\nNodeManager.SSL.KeyStorePassword=" + password + "\n");
	}

	/**
	 * STOP_NODE_MANAGER: the node manager may end before its answer is written (see Servers.stopNodeManager); what
	 * the client relies on is the process ending
	 */
	private static void stop(JeusHome home, File keyStore, boolean clientKey, Process nodeManager) throws Exception {
		try {
			String answer = send(home, keyStore, "STOP_NODE_MANAGER", clientKey);
			assertTrue(answer == null || answer.equals("OK"), answer);
		} catch (IOException closed) {
			// the node manager ended first
		}
		assertTrue(nodeManager.waitFor(60, TimeUnit.SECONDS));
	}

	/**
	 * one command over TLS, trusting the node manager's own key store (and showing its certificate as the client's
	 * with clientKey); the answer without the magic code, or null when the connection ends without one
	 */
	private static String send(JeusHome home, File keyStore, String command, boolean clientKey) throws Exception {
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			trusted.load(in, PASSWORD.toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(trusted, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(clientKey ? keys.getKeyManagers() : null, trust.getTrustManagers(), null);
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", home.nmPort)) {
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.write("_NM973630NM_" + command + "\r\n_NM973630NM_DISCONNECT\r\n");
			out.flush();
			String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
			return answer == null ? null : answer.substring("_NM973630NM_".length());
		}
	}
}

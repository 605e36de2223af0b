package jeus.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import jeus.util.protocol.ssl.SSLConfig;

/**
 * Opens a connection to a service of a JEUS server. The server listens on one port for several services, so the
 * first bytes of every connection name the service: {@link DataOutputStream#writeUTF(String)} of the service id.
 * The far end reads that header with {@link #readServiceId(Socket)} and hands the socket to the named service.
 */
public class SocketProxy {
	private SocketProxy() {
	}

	/**
	 * @param host      host of the server
	 * @param port      port of the server
	 * @param serviceId service to reach (e.g. "FileTransfer")
	 * @param timeout   connect timeout in milliseconds (0: none)
	 * @param keepAlive whether SO_KEEPALIVE is set on the socket
	 * @param sslContext SSL context to connect with, or null for a plain socket
	 * @param sslConfig  protocols to enable on an SSL socket (may be null)
	 * @return the connected socket, header already sent
	 */
	public static Socket getConnection(String host, int port, String serviceId, int timeout, boolean keepAlive,
			SSLContext sslContext, SSLConfig sslConfig) throws IOException {
		// The socket is created unconnected so that connect() can apply the timeout.
		Socket socket = sslContext != null ? sslContext.getSocketFactory().createSocket() : new Socket();
		try {
			// A negative timeout becomes 0, which waits without limit.
			socket.connect(new InetSocketAddress(host, port), Math.max(timeout, 0));
			socket.setKeepAlive(keepAlive);
			socket.setTcpNoDelay(true);
			if (socket instanceof SSLSocket) {
				SSLSocket sslSocket = (SSLSocket) socket;
				String[] protocols = sslConfig != null ? sslConfig.getEnabledProtocols() : null;
				if (protocols != null) {
					sslSocket.setEnabledProtocols(protocols);
				}
				// the server's certificate must name the host connected to
				SSLParameters parameters = sslSocket.getSSLParameters();
				parameters.setEndpointIdentificationAlgorithm("HTTPS");
				sslSocket.setSSLParameters(parameters);
				// The handshake runs before the header is written, so a handshake failure surfaces
				// here and the socket is closed.
				sslSocket.startHandshake();
			}
			DataOutputStream output = new DataOutputStream(socket.getOutputStream());
			// writeUTF sends a 2-byte length, then the modified UTF-8 bytes. "FileTransfer" takes
			// 2 + 12 = 14 bytes. An id over 65535 encoded bytes throws UTFDataFormatException.
			output.writeUTF(serviceId);
			output.flush();
			return socket;
		} catch (IOException | RuntimeException e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			throw e;
		}
	}

	/**
	 * Server side: reads the header written by {@link #getConnection}. Reads exactly the header bytes, so the
	 * socket's stream can be handed on as is.
	 *
	 * @return the service id the client asked for
	 */
	public static String readServiceId(Socket socket) throws IOException {
		// Throws EOFException when the peer closes before the whole header has arrived.
		return new DataInputStream(socket.getInputStream()).readUTF();
	}
}

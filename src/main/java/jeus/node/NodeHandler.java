package jeus.node;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

import jeus.node.exception.NodeTaskCommandException;
import jeus.nodemanager.command.NodeManagerCommand;

/**
 * Client of a node manager. A request is one line {@code _NM973630NM_<command>\r\n}; the node manager answers one
 * line {@code _NM973630NM_OK[ result]\r\n} or {@code _NM973630NM_ERR <exception>\r\n} (lines in the platform
 * charset, as the node manager writes them). A reply line ends only at CR LF, so a result may hold a bare LF.
 * <p>
 * A handler made to keep its connection connects at once and keeps the connection until {@link #disconnect()};
 * any other handler connects for each command and says DISCONNECT after it. After an ERR reply or a broken
 * connection the connection is closed (the node manager may have closed it) and the next command connects again.
 */
public class NodeHandler {
	public static final String PREFIX = "_NM973630NM_";
	private static final String OK = "OK";
	private static final String ERR = "ERR";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int DISCONNECT_TIMEOUT = 5000;

	private final String nodeName;
	private final String host;
	private final int port;
	private final boolean keepConnection;
	private final Charset charset = Charset.defaultCharset();

	private Socket socket;
	private InputStream input;
	private OutputStream output;

	public NodeHandler(String nodeName, String host, int port, boolean keepConnection) {
		this.nodeName = nodeName;
		this.host = host;
		this.port = port;
		this.keepConnection = keepConnection;
	}

	/**
	 * Connects to the node manager unless connected.
	 */
	public synchronized void connect() throws IOException {
		if (socket != null) {
			return;
		}
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			s.setKeepAlive(true);
			s.setTcpNoDelay(true);
			input = new BufferedInputStream(s.getInputStream());
			output = new BufferedOutputStream(s.getOutputStream());
		} catch (IOException e) {
			closeQuietly(s);
			throw new IOException("cannot connect to the node manager of node [" + nodeName + "] at " + host + ":" + port
					+ ": " + e.getMessage(), e);
		}
		socket = s;
	}

	/**
	 * Sends a command and waits for the node manager's answer.
	 *
	 * @param command the command and its arguments, e.g. "STATE_SERVER domain1 server1 user password"
	 * @return the text after OK ("" when there is none)
	 * @throws NodeTaskCommandException with the text after ERR
	 * @throws IOException when the node manager cannot be reached or the connection breaks
	 */
	public synchronized String executeCommand(String command) throws IOException, NodeTaskCommandException {
		connect();
		String reply;
		try {
			output.write((PREFIX + command + "\r\n").getBytes(charset));
			output.flush();
			reply = readReply();
		} catch (IOException e) {
			close();
			throw e;
		}

		if (reply.startsWith(PREFIX + OK)) {
			if (!keepConnection) {
				disconnect();
			}
			return reply.substring((PREFIX + OK).length()).replaceFirst("^ ", "");
		}
		close();
		if (reply.startsWith(PREFIX + ERR)) {
			throw new NodeTaskCommandException(reply.substring((PREFIX + ERR).length()).trim());
		}
		throw new IOException("unexpected reply from the node manager of node [" + nodeName + "]: " + reply);
	}

	/**
	 * @return the JEUS version of the node manager (command JAVA)
	 */
	public String getJeusVersion() throws IOException, NodeTaskCommandException {
		return executeCommand(NodeManagerCommand.JAVA.toString());
	}

	/**
	 * Says DISCONNECT to the node manager (when connected) and closes the connection.
	 */
	public synchronized void disconnect() {
		if (socket == null) {
			return;
		}
		try {
			socket.setSoTimeout(DISCONNECT_TIMEOUT);
			output.write((PREFIX + NodeManagerCommand.DISCONNECT + "\r\n").getBytes(charset));
			output.flush();
			readReply();
		} catch (IOException ignored) {
			// closing anyway
		} finally {
			close();
		}
	}

	public String getNodeName() {
		return nodeName;
	}

	private String readReply() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int previous = -1;
		while (true) {
			int b = input.read();
			if (b < 0) {
				throw new EOFException("the node manager of node [" + nodeName + "] closed the connection"
						+ (line.size() > 0 ? " after: " + line.toString(charset) : ""));
			}
			if (previous == '\r' && b == '\n') {
				byte[] bytes = line.toByteArray();
				return new String(bytes, 0, bytes.length - 1, charset);
			}
			line.write(b);
			previous = b;
		}
	}

	private void close() {
		closeQuietly(socket);
		socket = null;
		input = null;
		output = null;
	}

	private static void closeQuietly(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}
}

package jeus.nodemanager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.logging.Level;

import jeus.nodemanager.exception.InvalidMessageException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_NodeManager;
import jeus.util.pool.Work;

import static jeus.nodemanager.NodeManagerConstants.MAGIC_CODE;

/**
 * Serves one accepted connection: reads the request lines ("_NM973630NM_COMMAND args") until DISCONNECT or the end
 * of the stream and has NodeManagerHandler answer each one, in order. Closes the connection at the end.
 */
public class NodeManagerRequestReader implements Work {
	private static final String DISCONNECT = "DISCONNECT";

	private final Socket socket;
	private final BufferedReader input;
	private final BufferedWriter output;
	private final String name;
	private final JeusLogger logger = JeusNodeManager.getLogger();

	public NodeManagerRequestReader(Socket socket) throws IOException {
		this.socket = socket;
		this.input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		this.output = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		this.name = "NodeManagerRequestReader[" + socket.getRemoteSocketAddress() + "]";
	}

	@Override
	public void run() {
		if (logger.isLoggable(JeusMessage_NodeManager._151_LEVEL)) {
			logger.log(JeusMessage_NodeManager._151_LEVEL, JeusMessage_NodeManager._151);
		}
		try {
			String line;
			while ((line = input.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				if (!line.startsWith(MAGIC_CODE)) {
					InvalidMessageException e = new InvalidMessageException(
							"A request must start with " + MAGIC_CODE + ".");
					if (logger.isLoggable(JeusMessage_NodeManager._153_LEVEL)) {
						logger.log(JeusMessage_NodeManager._153_LEVEL, JeusMessage_NodeManager._153, e);
					}
					output.write(MAGIC_CODE + "ERR " + e + "\r\n");
					output.flush();
					continue;
				}

				String command = line.substring(MAGIC_CODE.length()).trim();
				new NodeManagerHandler(socket, command).run();

				// the handler closes the connection after a failure it cannot answer
				if (socket.isClosed() || isDisconnect(command)) {
					break;
				}
			}
		} catch (IOException e) {
			// the client went away, or the handler closed the connection
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, JeusMessage_NodeManager._154, e);
			}
		} finally {
			release();
		}
	}

	private static boolean isDisconnect(String command) {
		int end = 0;
		while (end < command.length() && !Character.isWhitespace(command.charAt(end))) {
			end++;
		}
		return command.substring(0, end).equals(DISCONNECT);
	}

	@Override
	public String getName() {
		return name;
	}

	/** closes the connection */
	@Override
	public void release() {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}
}

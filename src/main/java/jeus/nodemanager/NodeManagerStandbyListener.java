package jeus.nodemanager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jeus.nodemanager.exception.NodeManagerException;
import jeus.nodemanager.listener.Listener;

import static jeus.util.message.JeusMessage_NodeManager.*;

/**
 * the active node manager's end of the standby port. A standby node manager connects, sends CONNECT (answered
 * with this process's pid) and then HEARTBEAT every second (answered OK). On {@link #down()} every connected
 * standby is sent TERMINATE. Messages are lines {@code _NM973630NM_<msg>\r\n}
 * (JeusNodeManager.sendMessage / parseMessage).
 */
public class NodeManagerStandbyListener extends Listener {
	private static final long TERMINATE_WAIT = 3000L;

	private final int currentPid;
	private final List<StandbyConnection> connections = new CopyOnWriteArrayList<StandbyConnection>();
	private volatile boolean terminating;

	public NodeManagerStandbyListener(SocketAddress socketAddress, int currentPid) {
		super(NodeManagerStandbyListener.class.getName(), socketAddress);
		this.currentPid = currentPid;
	}

	@Override
	public void createServerSocket() throws Exception {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(socketAddress);
		super.createServerSocket();
	}

	@Override
	public void run() {
		while (isRunning() && !terminating) {
			try {
				Socket socket = serverSocket.accept();
				StandbyConnection connection = new StandbyConnection(socket);
				connections.add(connection);
				connection.start();
			} catch (IOException e) {
				if (terminating || !isRunning() || serverSocket.isClosed()) {
					break;
				}
				if (logger.isLoggable(_206_LEVEL)) {
					logger.log(_206_LEVEL, _206, e);
				}
			}
		}
	}

	/**
	 * closes the port, sends TERMINATE to the connected standby node managers and waits a moment for them to end
	 */
	@Override
	public void down() {
		terminating = true;
		super.down();
		for (StandbyConnection connection : connections) {
			connection.terminate();
		}
		for (StandbyConnection connection : connections) {
			try {
				connection.join(TERMINATE_WAIT);
			} catch (InterruptedException ignore) {
			}
			connection.close();
		}
		connections.clear();
	}

	/**
	 * one connected standby node manager
	 */
	private class StandbyConnection extends Thread {
		private final Socket socket;
		private BufferedWriter output;

		StandbyConnection(Socket socket) {
			super("NodeManagerStandbyConnection-" + socket.getRemoteSocketAddress());
			setDaemon(true);
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				synchronized (this) {
					output = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
				}
				String line;
				while ((line = input.readLine()) != null) {
					String message;
					try {
						message = JeusNodeManager.parseMessage(line);
					} catch (NodeManagerException e) {
						continue;
					}
					if (logger.isLoggable(_207_LEVEL)) {
						logger.log(_207_LEVEL, _207, message);
					}
					if (terminating) {
						send("TERMINATE");
					} else if (message.equals("CONNECT")) {
						if (logger.isLoggable(_208_LEVEL)) {
							logger.log(_208_LEVEL, _208, message, currentPid);
						}
						send(String.valueOf(currentPid));
					} else if (message.equals("HEARTBEAT")) {
						send("OK");
					}
				}
			} catch (IOException e) {
				// the standby went away
			} finally {
				connections.remove(this);
				close();
			}
		}

		synchronized void send(String message) throws IOException {
			if (output == null) {
				return;
			}
			if (logger.isLoggable(_218_LEVEL)) {
				logger.log(_218_LEVEL, _218, message);
			}
			JeusNodeManager.sendMessage(output, message);
		}

		void terminate() {
			try {
				send("TERMINATE");
			} catch (IOException ignore) {
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignore) {
			}
		}
	}
}

package jeus.nodemanager.listener;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketAddress;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_NodeManager;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.ManagedThreadPoolFactory;

/**
 * The node manager's listening thread. Life cycle: initialize() (the pool that serves the connections),
 * createServerSocket() (a subclass binds serverSocket, then calls this one), start(), down().
 */
public abstract class Listener extends Thread {
	/** connections served at the same time; a connection holds its thread until the client disconnects */
	private static final int POOL_SIZE = 64;

	protected ServerSocket serverSocket;

	protected SocketAddress socketAddress;

	protected JeusLogger logger = JeusLogger.getLogger("jeus.nodemanager");

	private volatile boolean running;

	private ManagedThreadPool threadPool;

	public Listener(String name, SocketAddress socketAddress) {
		super(name);
		// A daemon listener never keeps the JVM alive.
		setDaemon(true);
		this.socketAddress = socketAddress;
	}

	public void initialize() throws Exception {
		// Must run before start(): the accept loop schedules every connection on this pool.
		threadPool = ManagedThreadPoolFactory.createManagedThreadPool(getName(), POOL_SIZE);
	}

	/**
	 * A subclass creates and binds serverSocket, then calls this: the listener is running from now on.
	 */
	public void createServerSocket() throws Exception {
		// A subclass must assign serverSocket before calling this.
		if (serverSocket == null) {
			throw new IllegalStateException("No server socket was created for " + socketAddress + ".");
		}
		// running becomes true only after the bind. A listener started earlier leaves its accept
		// loop at once.
		running = true;
	}

	public boolean isRunning() {
		return running;
	}

	public ManagedThreadPool getThreadPool() {
		return threadPool;
	}

	/**
	 * Stops listening: closes the server socket, which ends the accept loop.
	 */
	public void down() {
		// Cleared before the close, so the accept loop sees false when accept() throws and ends
		// without logging.
		running = false;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				if (logger.isLoggable(JeusMessage_NodeManager._118_LEVEL)) {
					logger.log(JeusMessage_NodeManager._118_LEVEL, JeusMessage_NodeManager._118, e);
				}
			}
		}
	}
}

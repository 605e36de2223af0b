package jeus.util.server;

import jeus.util.launcher.LauncherContext;
import jeus.util.nodemanager.NodeManagerContext;

/**
 * The environment of this program: a launcher, a node manager or a server, set once by its main through init.
 */
public final class JeusEnvironment {
	public enum ContextType {
		LauncherContext, NodeManagerContext, ServerContext
	}

	private static volatile ContextType contextType;
	private static volatile LauncherContext launcherContext;
	private static volatile NodeManagerContext nodeManagerContext;
	private static volatile ServerContext serverContext;

	private JeusEnvironment() {
	}

	public static synchronized void init(LauncherContext context, ContextType type) {
		check(context, type, ContextType.LauncherContext);
		launcherContext = context;
		contextType = type;
	}

	public static synchronized void init(NodeManagerContext context, ContextType type) {
		check(context, type, ContextType.NodeManagerContext);
		nodeManagerContext = context;
		contextType = type;
	}

	public static synchronized void init(ServerContext context, ContextType type) {
		check(context, type, ContextType.ServerContext);
		serverContext = context;
		contextType = type;
	}

	private static void check(Object context, ContextType type, ContextType expected) {
		if (context == null) {
			throw new IllegalArgumentException("no " + expected);
		}
		if (type != expected) {
			throw new IllegalArgumentException("a " + context.getClass().getName() + " given as " + type);
		}
	}

	public static boolean isLauncherContext() {
		return contextType == ContextType.LauncherContext;
	}

	public static boolean isNodeManager() {
		return contextType == ContextType.NodeManagerContext;
	}

	public static boolean isServerContext() {
		return contextType == ContextType.ServerContext;
	}

	public static LauncherContext currentLauncherContext() {
		if (!isLauncherContext()) {
			throw notIn(ContextType.LauncherContext);
		}
		return launcherContext;
	}

	public static NodeManagerContext currentNodeManagerContext() {
		if (!isNodeManager()) {
			throw notIn(ContextType.NodeManagerContext);
		}
		return nodeManagerContext;
	}

	public static ServerContext currentServerContext() {
		if (!isServerContext()) {
			throw notIn(ContextType.ServerContext);
		}
		return serverContext;
	}

	/**
	 * @return the server's domain, or the launcher's domain
	 * @throws IllegalStateException in a node manager (it serves many domains) or before init
	 */
	public static DomainContext currentDomain() {
		ContextType type = contextType;
		if (type == ContextType.ServerContext) {
			return serverContext.getDomain();
		}
		if (type == ContextType.LauncherContext) {
			DomainContext domain = launcherContext.currentDomain();
			if (domain != null) {
				return domain;
			}
			throw new IllegalStateException("The launcher has no domain yet.");
		}
		throw new IllegalStateException("No current domain in the " + (type == null ? "uninitialized" : type.toString())
				+ " environment.");
	}

	/** @return the config directory of the current domain (see currentDomain()) */
	public static String getConfigDirPath() {
		return currentDomain().getConfigDirPath();
	}

	private static IllegalStateException notIn(ContextType wanted) {
		ContextType type = contextType;
		return new IllegalStateException("The environment is " + (type == null ? "not initialized" : "a " + type)
				+ ", not a " + wanted + ".");
	}
}

package jeus.node;

import java.io.IOException;

/**
 * A node whose node manager is the Java node manager (JeusNodeManager), reached at host:port.
 */
public class JavaNode implements Node {
	private final String nodeName;
	private final String host;
	private final int port;

	public JavaNode(String nodeName, String host, int port) {
		this.nodeName = nodeName;
		this.host = host;
		this.port = port;
	}

	@Override
	public NodeHandler getNodeHandler() throws IOException {
		return getNodeHandler(false);
	}

	@Override
	public NodeHandler getNodeHandler(boolean keepConnection) throws IOException {
		NodeHandler handler = new NodeHandler(nodeName, host, port, keepConnection);
		if (keepConnection) {
			handler.connect();
		}
		return handler;
	}

	@Override
	public String getNodeName() {
		return nodeName;
	}
}

package jeus.node.ssh;

import jeus.node.Node;
import jeus.node.NodeHandler;
import jeus.node.exception.NodeTaskCommandException;

/**
 * A node of type SSH in nodes.xml. Its servers would be driven over SSH, which this project does not provide:
 * asking for its node handler is refused with an explanation.
 */
public class SSHNode implements Node {
	private final String nodeName;
	private final String host;
	private final int port;

	public SSHNode(String nodeName, String host, int port) {
		this.nodeName = nodeName;
		this.host = host;
		this.port = port;
	}

	@Override
	public NodeHandler getNodeHandler() throws NodeTaskCommandException {
		return getNodeHandler(false);
	}

	@Override
	public NodeHandler getNodeHandler(boolean keepConnection) throws NodeTaskCommandException {
		throw new NodeTaskCommandException("Node [" + nodeName + "] (" + host + ":" + port
				+ ") is an SSH node; SSH node managers are not supported. Run the Java node manager on that machine"
				+ " and declare the node with type JAVA in nodes.xml.");
	}

	@Override
	public String getNodeName() {
		return nodeName;
	}
}

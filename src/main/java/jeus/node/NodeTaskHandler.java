package jeus.node;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import jeus.config.ConfigurationType;
import jeus.node.exception.NoSuchNodeException;
import jeus.node.ssh.SSHNode;
import jeus.util.properties.JeusBootstrapProperties;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.nodes.NodeType;
import jeus.xml.binding.nodes.NodesType;

/**
 * The nodes of the domain, from nodes.xml (JEUS_HOME/domains/nodes.xml: the config dir's
 * {@link ConfigurationType#NODES_TYPE} path). The file is read on each request, so edits and synchronized copies
 * are seen at once.
 */
public class NodeTaskHandler {
	/** Port of a JAVA node's node manager when nodes.xml gives none. */
	public static final int DEFAULT_NODE_MANAGER_PORT = 7730;
	/** Port of an SSH node when nodes.xml gives none. */
	public static final int DEFAULT_SSH_PORT = 22;

	private static NodeTaskHandler instance;
	private static JAXBContext jaxbContext;

	private NodeTaskHandler() {
	}

	public static synchronized NodeTaskHandler getInstance() {
		if (instance == null) {
			instance = new NodeTaskHandler();
		}
		return instance;
	}

	/**
	 * @return the node of that name
	 * @throws NoSuchNodeException when nodes.xml has no such node
	 * @throws IOException         when nodes.xml is missing, unreadable or has an invalid node
	 * @throws JAXBException       when nodes.xml is not a nodes document
	 */
	public Node getNode(String nodeName) throws JAXBException, IOException, NoSuchNodeException {
		for (NodeType nodeType : readNodes()) {
			if (nodeType.getName().equals(nodeName)) {
				return toNode(nodeType);
			}
		}
		throw new NoSuchNodeException("Node [" + nodeName + "] is not defined in " + getNodesFile());
	}

	/**
	 * @return every node of nodes.xml, in file order
	 */
	public List<Node> getNodes() throws JAXBException, IOException {
		List<Node> nodes = new ArrayList<>();
		for (NodeType nodeType : readNodes()) {
			nodes.add(toNode(nodeType));
		}
		return nodes;
	}

	/**
	 * @return the nodes.xml of the current domain: the config dir's nodes path when the environment knows the
	 *         config dir, else JEUS_HOME/domains/nodes.xml
	 */
	public File getNodesFile() throws IOException {
		String configDir = null;
		try {
			configDir = JeusEnvironment.getConfigDirPath();
		} catch (RuntimeException ignored) {
			// no environment: fall back on JEUS_HOME
		}
		if (configDir != null) {
			return new File(configDir, ConfigurationType.NODES_TYPE.getXMLPath()).getCanonicalFile();
		}
		if (JeusBootstrapProperties.JEUS_HOME == null) {
			throw new IOException("cannot locate nodes.xml: neither the domain's config dir nor jeus.home is known");
		}
		return new File(JeusBootstrapProperties.JEUS_HOME + File.separator + "domains", "nodes.xml");
	}

	List<NodeType> readNodes() throws JAXBException, IOException {
		File file = getNodesFile();
		if (!file.isFile()) {
			throw new FileNotFoundException("no nodes file: " + file);
		}
		Object root = getJAXBContext().createUnmarshaller().unmarshal(file);
		if (!(root instanceof NodesType)) {
			throw new JAXBException("not a nodes document: " + file);
		}
		List<NodeType> nodes = ((NodesType) root).getNode();
		for (NodeType node : nodes) {
			if (node.getName() == null || node.getName().trim().isEmpty()) {
				throw new IOException("a node without name in " + file);
			}
			node.setName(node.getName().trim());
			if (node.getHost() == null || node.getHost().trim().isEmpty()) {
				throw new IOException("node [" + node.getName() + "] has no host in " + file);
			}
			node.setHost(node.getHost().trim());
			if (!NodeType.TYPE_JAVA.equalsIgnoreCase(node.getType()) && !NodeType.TYPE_SSH.equalsIgnoreCase(node.getType())) {
				throw new IOException("node [" + node.getName() + "] has an unknown type [" + node.getType() + "] in "
						+ file + " (JAVA or SSH)");
			}
		}
		return nodes;
	}

	static Node toNode(NodeType nodeType) {
		if (NodeType.TYPE_SSH.equalsIgnoreCase(nodeType.getType())) {
			int port = nodeType.getPort() != null ? nodeType.getPort() : DEFAULT_SSH_PORT;
			return new SSHNode(nodeType.getName(), nodeType.getHost(), port);
		}
		int port = nodeType.getPort() != null ? nodeType.getPort() : DEFAULT_NODE_MANAGER_PORT;
		return new JavaNode(nodeType.getName(), nodeType.getHost(), port);
	}

	private static synchronized JAXBContext getJAXBContext() throws JAXBException {
		if (jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance(NodesType.class);
		}
		return jaxbContext;
	}
}

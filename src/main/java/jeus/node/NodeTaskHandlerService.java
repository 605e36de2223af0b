package jeus.node;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBException;

import jeus.node.exception.NoSuchNodeException;
import jeus.util.net.NetworkConstants;
import jeus.xml.binding.nodes.NodeType;

/**
 * Questions about the domain's nodes from the point of view of this machine.
 */
public class NodeTaskHandlerService {
	private static NodeTaskHandlerService instance;

	private NodeTaskHandlerService() {
	}

	public static synchronized NodeTaskHandlerService getInstance() {
		if (instance == null) {
			instance = new NodeTaskHandlerService();
		}
		return instance;
	}

	/**
	 * @return the name of the node of nodes.xml whose host is an address of this machine (the first JAVA node when
	 *         several are, else the first one)
	 * @throws NoSuchNodeException when no node is on this machine or nodes.xml cannot be read
	 */
	public String getMyNodeName() throws NoSuchNodeException {
		List<NodeType> nodes;
		try {
			nodes = NodeTaskHandler.getInstance().readNodes();
		} catch (JAXBException | IOException e) {
			throw new NoSuchNodeException("cannot read the nodes of the domain: " + e.getMessage(), e);
		}
		String found = null;
		for (NodeType node : nodes) {
			if (NetworkConstants.isLocalHost(node.getHost())) {
				if (NodeType.TYPE_JAVA.equalsIgnoreCase(node.getType())) {
					return node.getName();
				}
				if (found == null) {
					found = node.getName();
				}
			}
		}
		if (found == null) {
			throw new NoSuchNodeException("no node of the domain is on this machine " + NetworkConstants.LOCAL_INETADDRESSES);
		}
		return found;
	}

	/**
	 * @return the names of the domain's nodes: every node of nodes.xml (the file belongs to the domain's
	 *         configuration), in file order
	 * @throws IOException when nodes.xml cannot be read
	 */
	public Set<String> getNodeSetOnDomain() throws IOException {
		Set<String> names = new LinkedHashSet<>();
		try {
			for (NodeType node : NodeTaskHandler.getInstance().readNodes()) {
				names.add(node.getName());
			}
		} catch (JAXBException e) {
			throw new IOException("cannot read the nodes of the domain: " + e, e);
		}
		return names;
	}
}

package jeus.node;

import java.io.IOException;

import jeus.node.exception.NoSuchNodeException;
import jeus.node.exception.NodeTaskCommandException;

/**
 * A machine of the domain with a node manager (nodes.xml).
 */
public interface Node {
	/**
	 * @return a client of this node's node manager that connects for each command and disconnects after it
	 */
	NodeHandler getNodeHandler() throws IOException, NodeTaskCommandException;

	/**
	 * @param keepConnection true: a client connected now that keeps its connection until
	 *                       {@link NodeHandler#disconnect()}; false: as {@link #getNodeHandler()}
	 */
	NodeHandler getNodeHandler(boolean keepConnection) throws NoSuchNodeException, IOException, NodeTaskCommandException;

	String getNodeName();
}

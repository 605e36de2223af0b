package jeus.xml.binding.nodes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of JEUS_HOME/domains/nodes.xml (no namespace):
 * <pre>
 * &lt;nodes&gt;
 *   &lt;node&gt;&lt;name&gt;node1&lt;/name&gt;&lt;host&gt;127.0.0.1&lt;/host&gt;&lt;port&gt;7730&lt;/port&gt;&lt;type&gt;JAVA&lt;/type&gt;&lt;/node&gt;
 * &lt;/nodes&gt;
 * </pre>
 */
@XmlRootElement(name = "nodes")
@XmlAccessorType(XmlAccessType.FIELD)
public class NodesType {
	@XmlElement(name = "node")
	private List<NodeType> node;

	public List<NodeType> getNode() {
		if (node == null) {
			node = new ArrayList<>();
		}
		return node;
	}
}

package jeus.xml.binding.nodes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One node of nodes.xml: its name, the host and port of its node manager, and its type (JAVA, the default, or SSH).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "nodeType", propOrder = { "name", "host", "port", "type" })
public class NodeType {
	public static final String TYPE_JAVA = "JAVA";
	public static final String TYPE_SSH = "SSH";

	@XmlElement(required = true)
	private String name;
	@XmlElement(required = true)
	private String host;
	private Integer port;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	/**
	 * @return the type as written, or JAVA when absent
	 */
	public String getType() {
		return type == null || type.trim().isEmpty() ? TYPE_JAVA : type.trim();
	}

	public void setType(String type) {
		this.type = type;
	}
}

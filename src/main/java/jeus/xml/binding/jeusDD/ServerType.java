package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * {@code <server>} of domain.xml: one server of the domain.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "serverType")
public class ServerType {

	@XmlElement(name = "name")
	protected String name;

	@XmlElement(name = "listen-address")
	protected String listenAddress;

	@XmlElement(name = "listen-port")
	protected Integer listenPort;

	@XmlElement(name = "log-home")
	protected String logHome;

	@XmlElement(name = "jvm-config")
	protected JvmConfigType jvmConfig;

	public String getName() {
		return name;
	}

	public String getListenAddress() {
		return listenAddress;
	}

	public Integer getListenPort() {
		return listenPort;
	}

	public String getLogHome() {
		return logHome;
	}

	/**
	 * @return the JVM configuration; an empty element when the server has none
	 */
	public JvmConfigType getJvmConfig() {
		if (jvmConfig == null) {
			jvmConfig = new JvmConfigType();
		}
		return jvmConfig;
	}
}

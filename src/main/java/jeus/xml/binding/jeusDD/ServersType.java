package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * {@code <servers>} of domain.xml: the servers of the domain.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "serversType")
public class ServersType {

	@XmlElement(name = "server")
	protected List<ServerType> server;

	public List<ServerType> getServer() {
		if (server == null) {
			server = new ArrayList<>();
		}
		return server;
	}
}

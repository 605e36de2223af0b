package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root {@code <domain>} of domain.xml. Only the elements this project reads are bound; others are ignored.
 */
@XmlRootElement(name = "domain")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "domainType")
public class DomainType {

	@XmlElement(name = "name")
	protected String name;

	@XmlElement(name = "production-mode")
	protected Boolean productionMode;

	@XmlElement(name = "admin-server-name")
	protected String adminServerName;

	@XmlElement(name = "domain-log-home")
	protected String domainLogHome;

	@XmlElement(name = "security-domains")
	protected SecurityDomainsType securityDomains;

	@XmlElement(name = "servers")
	protected ServersType servers;

	public String getName() {
		return name;
	}

	public Boolean isProductionMode() {
		return productionMode;
	}

	public String getAdminServerName() {
		return adminServerName;
	}

	public String getDomainLogHome() {
		return domainLogHome;
	}

	/**
	 * @return the security domains; an empty element when domain.xml has none
	 */
	public SecurityDomainsType getSecurityDomains() {
		if (securityDomains == null) {
			securityDomains = new SecurityDomainsType();
		}
		return securityDomains;
	}

	/**
	 * @return the servers; an empty element when domain.xml has none
	 */
	public ServersType getServers() {
		if (servers == null) {
			servers = new ServersType();
		}
		return servers;
	}
}

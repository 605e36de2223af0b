package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * {@code <security-domain>} of domain.xml; its accounts.xml and policies.xml live in config/security/&lt;name&gt;/.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "securityDomainType")
public class SecurityDomainType {

	@XmlElement(name = "name")
	protected String name;

	public String getName() {
		return name;
	}
}

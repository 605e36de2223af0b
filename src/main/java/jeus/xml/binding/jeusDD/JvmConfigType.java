package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * {@code <jvm-config>} of a server in domain.xml: the options of the server's JVM.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jvmConfigType")
public class JvmConfigType {

	@XmlElement(name = "jvm-option")
	protected List<String> jvmOption;

	public List<String> getJvmOption() {
		if (jvmOption == null) {
			jvmOption = new ArrayList<>();
		}
		return jvmOption;
	}
}

package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * {@code <jvm-config>} of a server in domain.xml: the options of the server's JVM, and optional class path
 * appends and profiler options.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jvmConfigType")
public class JvmConfigType {

	@XmlElement(name = "jvm-option")
	protected List<String> jvmOption;
	@XmlElement(name = "boot-classloader-append-class-path")
	protected String bootClassloaderAppendClassPath;
	@XmlElement(name = "jeus-classloader-append-class-path")
	protected String jeusClassloaderAppendClassPath;
	@XmlElement(name = "jeus-classloader-append-dirs")
	protected String jeusClassloaderAppendDirs;
	@XmlElement(name = "profile-class-option")
	protected String profileClassOption;

	public List<String> getJvmOption() {
		if (jvmOption == null) {
			jvmOption = new ArrayList<>();
		}
		return jvmOption;
	}

	public String getBootClassloaderAppendClassPath() {
		return bootClassloaderAppendClassPath;
	}

	public String getJeusClassloaderAppendClassPath() {
		return jeusClassloaderAppendClassPath;
	}

	public String getJeusClassloaderAppendDirs() {
		return jeusClassloaderAppendDirs;
	}

	public String getProfileClassOption() {
		return profileClassOption;
	}
}

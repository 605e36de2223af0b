package jeus.nodemanager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.bind.JAXBException;

import jeus.launcher.LauncherDescriptor;
import jeus.service.descriptor.JEUSDomainDescriptorFile;
import jeus.util.file.ConfigFile;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Server1;
import jeus.xml.binding.jeusDD.DomainType;

/**
 * The node manager's view of domain.xml for one server: the options of the server process, and the security domains
 * whose accounts.xml and policies.xml a managed server needs.
 */
public class DocumentData extends LauncherDescriptor {

	/**
	 * @param configFilePath the path of domain.xml
	 * @param domainName the domain
	 * @param serverName the server, which must be in domain.xml
	 * @throws java.io.FileNotFoundException when domain.xml does not exist
	 * @throws JAXBException when domain.xml is not a domain descriptor
	 * @throws jeus.launcher.JeusLauncherRuntimeException when the domain has no such server
	 */
	public DocumentData(String configFilePath, String domainName, String serverName) throws IOException, JAXBException {
		super(read(configFilePath), domainName);
		setServerInfo(serverName);
	}

	private static DomainType read(String configFilePath) throws IOException, JAXBException {
		String configDirPath = new File(configFilePath).getAbsoluteFile().getParent();
		Object descriptor = new JEUSDomainDescriptorFile(new ConfigFile(configDirPath, true)).getConfigDescriptor(null);
		if (!(descriptor instanceof DomainType)) {
			throw new JAXBException(JeusMessageBundles.getMessage(JeusMessage_Server1._807,
					descriptor == null ? null : descriptor.getClass().getName()));
		}
		return (DomainType) descriptor;
	}

	/**
	 * @return the security domains of domain.xml, whose accounts.xml the server uses
	 */
	public List<String> getAccountsUseXml() {
		return getSecurityDomainNames();
	}

	/**
	 * @return the security domains of domain.xml, whose policies.xml the server uses
	 */
	public List<String> getPoliciesUseXml() {
		return getSecurityDomainNames();
	}
}

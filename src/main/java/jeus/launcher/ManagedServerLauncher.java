package jeus.launcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jeus.config.ConfigurationType;
import jeus.security.base.Subject;
import jeus.server.filetransfer.ConfigurationSynchronizer;
import jeus.service.descriptor.JEUSDomainDescriptorFile;
import jeus.util.HostInfo;
import jeus.util.message.JeusMessageBundles;

/**
 * Starts a managed server of a domain:
 * {@code java -Djeus.home=<JEUS_HOME> jeus.launcher.ManagedServerLauncher -domain <d> -server <s> -u <user> -p <pw>
 * [-dasurl <host:port>]}. With -dasurl the configuration is first received from the Domain Administration Server;
 * when that fails the server starts INDEPENDENT on the local configuration. Exit status as
 * {@link DomainAdminServerLauncher}.
 */
public class ManagedServerLauncher extends Launcher {

	private static final String SYSTEM_DOMAIN = "SYSTEM_DOMAIN";

	public static void main(String[] args) {
		ManagedServerLauncher launcher = new ManagedServerLauncher();
		LauncherOptionParser parser = launcher.init(args);
		if (parser == null) {
			return;
		}
		launcher.start(parser);
		if (launcher.serverState == null || !(launcher.serverState.isRunning() || launcher.serverState.isStandby())) {
			System.exit(1);
		}
	}

	@Override
	boolean isAdminServer() {
		return false;
	}

	/**
	 * Receives the configuration from the DAS (with -dasurl), reads domain.xml, refuses the DAS (message _62) and a
	 * server not in the domain (_60) and missing configuration files (_64), and takes the credentials.
	 */
	@Override
	protected void initDescriptor(LauncherOptionParser parser) throws Exception {
		boolean download = parser.getDasUrl() != null && !parser.isIndependent();
		if (download) {
			// the credentials log in to the DAS
			processAccountInfo(domainContext, parser);
			receiveConfiguration(parser.getDasUrl());
		} else if (parser.isIndependent()) {
			((LauncherContextImpl) launcherContext).setIndependentMode(true);
		}
		if ((!download || launcherContext.isIndependentMode()) && logger.isLoggable(JeusMessage_Launcher._54_LEVEL)) {
			logger.log(JeusMessage_Launcher._54_LEVEL, JeusMessage_Launcher._54);
		}

		initDomainType();
		if (serverName.equals(des.getAdminServerName())) {
			throw new JeusLauncherRuntimeException(JeusMessageBundles.getMessage(JeusMessage_Launcher._62, serverName));
		}
		if (!des.hasServer(serverName)) {
			throw new JeusLauncherRuntimeException(JeusMessageBundles.getMessage(JeusMessage_Launcher._60, serverName));
		}
		verifyConfigFiles();

		if (!download) {
			processAccountInfo(domainContext, parser);
		}
	}

	/**
	 * Downloads the configuration files that changed on the DAS; on failure the server becomes INDEPENDENT (_52).
	 */
	private void receiveConfiguration(String dasUrl) {
		ConfigurationSynchronizer synchronizer = null;
		try {
			HostInfo das = HostInfo.fromServerAddressToHostInfo(dasUrl);
			synchronizer = ConfigurationSynchronizer.getInstance(das, domainName, serverName,
					Subject.makeSubjectWithoutDecode(username, password), configurationTypes());
			List<ConfigurationType> received = synchronizer.downloadConfigFileFromDAS();
			if (received.isEmpty()) {
				if (logger.isLoggable(JeusMessage_Launcher._58_LEVEL)) {
					logger.log(JeusMessage_Launcher._58_LEVEL, JeusMessage_Launcher._58);
				}
			} else if (logger.isLoggable(JeusMessage_Launcher._56_LEVEL)) {
				logger.log(JeusMessage_Launcher._56_LEVEL, JeusMessage_Launcher._56, received, das);
			}
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_Launcher._52_LEVEL)) {
				logger.log(JeusMessage_Launcher._52_LEVEL, JeusMessage_Launcher._52, e);
			}
			((LauncherContextImpl) launcherContext).setIndependentMode(true);
		} finally {
			if (synchronizer != null) {
				try {
					synchronizer.disconnect();
				} catch (IOException e) {
					// the connection is gone already
				}
			}
		}
	}

	/**
	 * @return the configuration files a managed server keeps in step with the DAS: domain.xml, the servlet, security
	 *         and jarscan files, nodes.xml, and the accounts and policies of every local security domain
	 */
	private List<ConfigurationType> configurationTypes() {
		List<ConfigurationType> types = new ArrayList<>();
		types.add(ConfigurationType.DOMAIN_TYPE);
		types.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.webXml));
		types.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.webCommonXml));
		types.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.securityKey));
		types.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.policy));
		types.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.accounts));
		types.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.policies));
		types.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.jarscan));
		types.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.nodes));

		File[] securityDomains = new File(securityDirPath()).listFiles(File::isDirectory);
		if (securityDomains != null) {
			for (File securityDomain : securityDomains) {
				if (securityDomain.getName().equals(SYSTEM_DOMAIN)) {
					continue;
				}
				if (new File(securityDomain, ConfigurationType.ROOT_TYPE.accounts.xmlName).exists()) {
					types.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.accounts, securityDomain.getName()));
				}
				if (new File(securityDomain, ConfigurationType.ROOT_TYPE.policies.xmlName).exists()) {
					types.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.policies, securityDomain.getName()));
				}
			}
		}
		return types;
	}

	/**
	 * domain.xml, and accounts.xml and policies.xml of SYSTEM_DOMAIN and of each security domain of domain.xml,
	 * must exist (_64).
	 */
	private void verifyConfigFiles() throws FileNotFoundException {
		String configDirPath = domainContext.getConfigDirPath();
		List<File> files = new ArrayList<>();
		files.add(new File(configDirPath, JEUSDomainDescriptorFile.FILE_NAME));
		Set<String> securityDomainNames = new LinkedHashSet<>();
		securityDomainNames.add(SYSTEM_DOMAIN);
		securityDomainNames.addAll(des.getSecurityDomainNames());
		for (String securityDomainName : securityDomainNames) {
			File securityDomainDir = new File(securityDirPath(), securityDomainName);
			files.add(new File(securityDomainDir, ConfigurationType.ROOT_TYPE.accounts.xmlName));
			files.add(new File(securityDomainDir, ConfigurationType.ROOT_TYPE.policies.xmlName));
		}
		for (File file : files) {
			if (!file.exists()) {
				throw new FileNotFoundException(JeusMessageBundles.getMessage(JeusMessage_Launcher._64,
						file.getAbsolutePath()));
			}
		}
	}

	private String securityDirPath() {
		return domainContext.getConfigDirPath() + File.separator + "security";
	}
}

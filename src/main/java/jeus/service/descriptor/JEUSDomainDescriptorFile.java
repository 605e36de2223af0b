package jeus.service.descriptor;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import jeus.util.file.ConfigFile;
import jeus.xml.binding.jeusDD.DomainType;

/**
 * Reads domain.xml of a configuration directory into a {@link DomainType}.
 */
public class JEUSDomainDescriptorFile {

	public static final String FILE_NAME = "domain.xml";

	private static JAXBContext jaxbContext;

	private final ConfigFile configFile;

	public JEUSDomainDescriptorFile(ConfigFile configFile) {
		this.configFile = configFile;
	}

	/**
	 * Unmarshals domain.xml.
	 *
	 * @param ignored not used
	 * @return the domain descriptor (a {@link DomainType})
	 * @throws java.io.FileNotFoundException when domain.xml does not exist
	 * @throws JAXBException when domain.xml is not a valid domain descriptor
	 */
	public Object getConfigDescriptor(Object ignored) throws IOException, JAXBException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(configFile.getFile(FILE_NAME)))) {
			return getJAXBContext().createUnmarshaller().unmarshal(in);
		}
	}

	private static synchronized JAXBContext getJAXBContext() throws JAXBException {
		if (jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance(DomainType.class);
		}
		return jaxbContext;
	}
}

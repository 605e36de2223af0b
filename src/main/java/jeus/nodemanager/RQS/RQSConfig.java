package jeus.nodemanager.RQS;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import jeus.nodemanager.ProcessConfig;

/**
 * an RQS process entry of jeusnm.properties:
 * <pre>
 * RQS.&lt;n&gt;.domain  = domain the process belongs to
 * RQS.&lt;n&gt;.name    = process name (START_PROCESS/STOP_PROCESS use it)
 * RQS.&lt;n&gt;.command = command line that starts the process
 * RQS.&lt;n&gt;.port    = loopback port where the process answers with its pid
 * </pre>
 */
public class RQSConfig extends ProcessConfig {
	public static final String PREFIX = "RQS.";
	public static final String DOMAIN = "domain";
	public static final String NAME = "name";
	public static final String COMMAND = "command";
	public static final String PORT = "port";

	private final String id;
	private String portValue;

	public RQSConfig(String id) {
		this.id = id;
	}

	/**
	 * every RQS.&lt;n&gt;.* entry of the properties, in the order of &lt;n&gt; (incomplete entries included:
	 * RQSManager.checkConfig tells what is missing)
	 */
	public static List<RQSConfig> readAll(Properties props) {
		Map<String, RQSConfig> configs = new TreeMap<String, RQSConfig>((a, b) -> {
			boolean numA = a.matches("\\d{1,9}");
			boolean numB = b.matches("\\d{1,9}");
			if (numA && numB) {
				return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
			}
			return numA ? -1 : numB ? 1 : a.compareTo(b);
		});
		for (String key : props.stringPropertyNames()) {
			if (!key.startsWith(PREFIX)) {
				continue;
			}
			int dot = key.indexOf('.', PREFIX.length());
			if (dot < 0) {
				continue;
			}
			String id = key.substring(PREFIX.length(), dot);
			String field = key.substring(dot + 1);
			String value = props.getProperty(key).trim();
			RQSConfig config = configs.computeIfAbsent(id, RQSConfig::new);
			switch (field) {
				case DOMAIN:
					config.setDomainName(value);
					break;
				case NAME:
					config.setProcessName(value);
					break;
				case COMMAND:
					config.setCommand(value);
					break;
				case PORT:
					config.portValue = value;
					break;
				default:
					break;
			}
		}
		return new ArrayList<RQSConfig>(configs.values());
	}

	/**
	 * the &lt;n&gt; of the RQS.&lt;n&gt;.* keys
	 */
	public String getId() {
		return id;
	}

	/**
	 * the port, or -1 when it is missing or not a number
	 */
	public int getPort() {
		try {
			return portValue == null ? -1 : Integer.parseInt(portValue);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public void setPort(int port) {
		this.portValue = String.valueOf(port);
	}

	public String getKey(String field) {
		return PREFIX + id + "." + field;
	}
}

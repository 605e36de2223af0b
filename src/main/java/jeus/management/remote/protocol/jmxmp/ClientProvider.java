package jeus.management.remote.protocol.jmxmp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.jmxmp.JMXMPConnector;

import jeus.management.enterprise.agent.MBeanServerConnectionClientManager2;
import jeus.security.base.Subject;

/**
 * the JMXMP client provider that JMXConnectorFactory finds in the package {@code jeus.management.remote.protocol}:
 * the subject under {@link MBeanServerConnectionClientManager2#SUBJECT_KEY} logs in with its user name and password
 * through the SASL profile of JMXMP, which a JEUS server asks of every JMX connection.
 */
public class ClientProvider implements JMXConnectorProvider {
	/** the JMXMP profile of a JEUS server's JMX connections: SASL with the JDK's CRAM-MD5 on both sides */
	public static final String PROFILE = "SASL/CRAM-MD5";

	public JMXConnector newJMXConnector(JMXServiceURL serviceURL, Map<String, ?> environment) throws IOException {
		Map<String, Object> env = new HashMap<String, Object>(environment);
		Object subject = env.get(MBeanServerConnectionClientManager2.SUBJECT_KEY);
		if (subject instanceof Subject) {
			env.put("jmx.remote.profiles", PROFILE);
			env.put(JMXConnector.CREDENTIALS, new String[]{((Subject) subject).getPrincipal().getName(),
					((Subject) subject).getPlainPassword()});
		}
		return new JMXMPConnector(serviceURL, env);
	}
}

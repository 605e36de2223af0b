package jeus.nodemanager;

import java.util.ArrayList;
import java.util.List;

/**
 * configuration of a process (other than a JEUS server) that the node manager starts and monitors,
 * read from jeusnm.properties
 */
public class ProcessConfig {
	private String domainName;
	private String processName;
	private String command;

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	/**
	 * the command line that starts the process
	 */
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * the command split at white space; a part in double quotes stays one argument
	 */
	public List<String> getCommandArray() {
		List<String> result = new ArrayList<String>();
		if (command == null) {
			return result;
		}
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		boolean inToken = false;
		for (char c : command.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				inToken = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (inToken) {
					result.add(current.toString());
					current.setLength(0);
					inToken = false;
				}
			} else {
				current.append(c);
				inToken = true;
			}
		}
		if (inToken) {
			result.add(current.toString());
		}
		return result;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[domain=" + domainName + ", name=" + processName + ", command=" + command + "]";
	}
}

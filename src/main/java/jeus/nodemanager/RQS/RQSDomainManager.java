package jeus.nodemanager.RQS;

import jeus.nodemanager.ProcessDomainManager;

/**
 * the RQS processes of one domain
 */
public class RQSDomainManager extends ProcessDomainManager<RQSManager> {
	public RQSDomainManager(String domainName) {
		super(domainName);
	}
}

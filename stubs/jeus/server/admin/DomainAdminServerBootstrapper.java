/*
 * Stand-in for the JEUS domain administration server (DAS). It is not the JEUS server: it does what the
 * ServerBootstrapper stand-in does (listen port, JMXMP J2EEServer MBean, address file, start report, down(timeout))
 * and also serves FileTransfer on its listen port from its JEUS_HOME to the user and password it was booted with.
 * Nothing more.
 */
package jeus.server.admin;

import jeus.server.ServerBootstrapper;
import jeus.server.filetransfer.FileTransferServer;
import jeus.util.HostInfo;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;

public class DomainAdminServerBootstrapper extends ServerBootstrapper {
	public static void main(String[] args) {
		new DomainAdminServerBootstrapper().boot(args);
	}

	@Override
	protected boolean isAdminServer() {
		return true;
	}

	@Override
	protected void startServices() throws Exception {
		HostInfo hostInfo = HostInfo.fromServerAddressToHostInfo(listenAddress + ":" + listenPort);
		JeusEnvironment.init(new ServerContext(jeusHome, domainName, serverName, hostInfo),
				JeusEnvironment.ContextType.ServerContext);
		FileTransferServer.serve(listener, jeusHome, domainName, username, password);
		System.out.println("[JEUS-SERVER] DAS " + serverName + " serves FileTransfer at " + listenAddress + ":" + listenPort);
	}
}

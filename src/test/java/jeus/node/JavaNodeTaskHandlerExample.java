package jeus.node;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jeus.node.exception.NoSuchNodeException;
import jeus.node.exception.NodeTaskCommandException;
import jeus.nodemanager.NodeManagerConstants.ActionOnErrorType;
import jeus.nodemanager.command.NodeManagerCommand;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.util.HostInfo;
import jeus.util.properties.JeusBootstrapProperties;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;

/**
 * Example: the Domain Administration Server's part in driving node managers. It sets the DAS's server context
 * (JEUS_HOME from -Djeus.home, domain, DAS name and address), logs the DAS's user in, and calls
 * JavaNodeTaskHandler on the nodes of JEUS_HOME/domains/nodes.xml, printing each result. The node managers and the
 * DAS stand-in (which serves the patch and backup files) must be running: see the README.
 */
public class JavaNodeTaskHandlerExample {
	/** DOMAIN_BACKUP's destination that means the node's own backup dir */
	static final String NODE_BACKUP_DIR = "_null_dir_path_";

	public static void main(String[] args) throws Exception {
		if (args.length != 10) {
			System.err.println("arguments: domain dasName dasHost:port user password node managedServer jextJar"
					+ " backupFile sshNode");
			System.exit(2);
		}
		String domain = args[0], dasAddress = args[2], user = args[3], password = args[4], nodeName = args[5];
		File jar = new File(args[7]).getAbsoluteFile();
		File backupFile = new File(args[8]).getAbsoluteFile();

		JavaNodeTaskHandler handler = actAsDas(JeusBootstrapProperties.JEUS_HOME, domain, args[1], dasAddress, user, password);
		Node node = NodeTaskHandler.getInstance().getNode(nodeName);
		Set<String> nodes = Collections.singleton(nodeName);
		Map<String, String> errors = new ConcurrentHashMap<>(); // node name -> error, filled by the patch calls

		print("getJeusVersion", handler.getJeusVersion(node));
		print("runStartManagedServerCommand " + args[6], handler.runStartManagedServerCommand(node, dasAddress, domain,
				args[6], user, password, false, false, false));
		handler.applyPatch(jar.getPath(), nodes, errors);
		print("applyPatch " + jar.getName() + ", then getPatchInfo", handler.getPatchInfo(nodeName) + " errors " + errors);
		errors.clear();
		handler.removePatch(jar.getName(), nodes, false, errors);
		print("removePatch " + jar.getName() + ", then getPatchInfo", handler.getPatchInfo(nodeName) + " errors " + errors);
		// the rolling patch of the DAS's node and the node: the DAS's node manager restarts the DAS (a real DAS
		// calls rollingPatchToManagedServers when it boots again), the node's node manager restarts its servers
		Set<String> dasAndNode = new LinkedHashSet<>(Arrays.asList(NodeTaskHandlerService.getInstance().getMyNodeName(),
				nodeName));
		errors.clear();
		print("rollingPatchDAS " + jar.getName() + " " + dasAndNode, handler.rollingPatchDAS(jar.getName(), dasAndNode,
				false, NodeManagerCommand.APPLY_PATCH.toString(), ActionOnErrorType.CONTINUE.toString(), false, errors));
		handler.rollingPatchToManagedServers(errors);
		print("rollingPatchToManagedServers, then getPatchInfo", handler.getPatchInfo(nodeName) + " errors " + errors);
		handler.sendBackupFileToNode(backupFile, nodeName, NODE_BACKUP_DIR);
		print("sendBackupFileToNode " + backupFile.getName(), "sent to " + nodeName);
		try {
			handler.sendBackupFileToNode(backupFile, args[9], NODE_BACKUP_DIR);
		} catch (NodeTaskCommandException e) {
			print("sendBackupFileToNode to " + args[9], e.getMessage());
		}
		try {
			handler.getPatchInfo("no-such-node");
		} catch (NoSuchNodeException e) {
			print("getPatchInfo no-such-node", e.toString());
		}
		System.exit(0);
	}

	/**
	 * What a DAS has set when it calls JavaNodeTaskHandler: its server context, and its user logged in on this
	 * thread (the node managers fetch patch and backup files from the DAS as that user).
	 */
	static JavaNodeTaskHandler actAsDas(String jeusHome, String domain, String dasName, String dasAddress, String user,
			String password) throws Exception {
		JeusEnvironment.init(new ServerContext(jeusHome, domain, dasName, HostInfo.fromServerAddressToHostInfo(dasAddress)),
				JeusEnvironment.ContextType.ServerContext);
		SecurityCommonService.login(Subject.makeSubject(user, password));
		return JavaNodeTaskHandler.getNodeManager();
	}

	private static void print(String call, Object result) {
		System.out.println(call + ": " + result);
	}
}

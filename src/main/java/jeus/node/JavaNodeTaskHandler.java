/*
 * Sends node-manager commands from this server to domain nodes to start managed servers, read
 * versions, apply, remove and list patch archives, roll patches across nodes, and ship domain
 * backups. Each operation builds a space-separated command string, gets a NodeHandler from a Node
 * and calls executeCommand. Output is turned into a return value, and failures are recorded in the
 * caller's resultMap under the node name. Apply and remove fan out to one shared lazily created
 * pool, one ApplyPatchWorkImpl per remote node, and block on a latch sized to the node set.
 * Rolling patch runs in two phases: rollingPatchDAS stores a plan on the local node, then
 * rollingPatchToManagedServers reads it back and patches the local node before the others.
 */
package jeus.node;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;

import javax.xml.bind.JAXBException;

import jeus.node.exception.NoSuchNodeException;
import jeus.node.exception.NodeTaskCommandException;
import jeus.node.exception.RollbackPatchException;
import jeus.node.ssh.SSHNode;
import jeus.nodemanager.NodeManagerConstants;
import jeus.nodemanager.command.NodeManagerCommand;
import jeus.security.base.CodeSubject;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.security.resource.Password;
import jeus.server.admin.ManagedServerState;
import jeus.util.file.FileUtils;
import jeus.util.file.ZipUtility;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_NodeManager;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.util.pool.Work;
import jeus.util.server.JeusEnvironment;

public class JavaNodeTaskHandler {
	/**
	 * Single shared instance, created lazily by getNodeManager under the class lock.
	 */
	private static JavaNodeTaskHandler javaNodeTaskHandler = null;
	
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.node.java");
	/**
	 * Created on first use by getRollingPatchThreadPool and shared by every applyPatch and
	 * removePatch call on this instance.
	 */
	private ManagedThreadPool rollingPatchThreadPool;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	static synchronized JavaNodeTaskHandler getNodeManager() throws JAXBException {
		if (javaNodeTaskHandler == null)
			javaNodeTaskHandler = new JavaNodeTaskHandler();
		
		return javaNodeTaskHandler;
	}
	
	
	
	/**
	 * Command fields are space-separated in a fixed order: command, domain, server, user,
	 * password, DAS URL, then force, standby and userInputPassword as "true" or "false". The reply
	 * text is mapped to a state by getServerStateFromOutput.
	 */
	protected ManagedServerState runStartManagedServerCommand(Node node, String dasUrl, String domainName, String serverName, String jeusUser, String jeusPass, boolean force, boolean standby, boolean userInputPassword) throws  NoSuchNodeException, IOException, NodeTaskCommandException {
		// run process.
		String serverStateMsg;
		
		NodeHandler nodeHandler = node.getNodeHandler(true);
		try {
			serverStateMsg = nodeHandler.executeCommand(
					NodeManagerCommand.START_MANAGED_SERVER + " " + domainName + " " + serverName + " " + jeusUser
							+ " " + jeusPass + " " + dasUrl + " " + String.valueOf(force) + " " + String.valueOf(standby)
							+ " " + String.valueOf(userInputPassword));
			
		} finally {
			// Runs even when executeCommand throws, so the handler is disconnected on every path;
			// the exception then propagates and no state is returned.
			nodeHandler.disconnect();
		}
		
		return getServerStateFromOutput(serverStateMsg);
	}
	
	
	/**
	 * Compares the whole reply exactly against the string form of each state, so only an exact
	 * match counts. A null reply, any other text, or text with trailing whitespace gives FAILED;
	 * for example "RUNNING\n" gives FAILED.
	 */
	protected ManagedServerState getServerStateFromOutput(String serverState) {

		if (serverState == null) {
			return ManagedServerState.FAILED;
		}
		if (serverState.equals(String.valueOf(ManagedServerState.RUNNING))) {
			return ManagedServerState.RUNNING;
		} else if (serverState.equals(String.valueOf(ManagedServerState.STANDBY))) {
			return ManagedServerState.STANDBY;
		} else {
			return ManagedServerState.FAILED;
		}
	}
	
	public String getJeusVersion(Node node) throws IOException, NodeTaskCommandException {
		String jeusVersion = node.getNodeHandler().getJeusVersion();
		
		// Cuts at the last newline, which removes exactly one trailing newline: "x.y\n" becomes
		// "x.y", and "a\nb\n" becomes "a\nb".
		if (jeusVersion.endsWith("\n")) {
			jeusVersion = jeusVersion.substring(0, jeusVersion.lastIndexOf("\n"));
		}
			
		return jeusVersion;
	}
	
	
	/**
	 * Used when zipping the patch directories. A file passes only if it is a regular .jar or .zip
	 * file, is not named patch.zip, and starts with jext, jlext or jnext while its parent
	 * directory has that same name. For example, jext/jext_a.jar passes, but jlext/jext_a.jar
	 * fails because the prefix and the parent directory differ.
	 */
	private FileFilter patchFileFilter = new FileFilter() {
		public boolean accept(File pathfile) {
			boolean isRightFile = false;
			boolean isRightDirectory = false;
			
			try {
				String filename = pathfile.getName();
				// The canonical path gives the real parent directory name even when the path is
				// relative or goes through links.
				File parentDir = new File(pathfile.getCanonicalPath()).getParentFile();
				
				// only jar or zip files, excluding the generated patch.zip itself
				isRightFile = pathfile.isFile()
						&& !filename.equals("patch.zip")
						&& (filename.endsWith(".jar") || filename.endsWith(".zip"));
				
				if ((filename.startsWith("jext") 
						 && parentDir.getName().equals("jext")
					)
					||
					(filename.startsWith("jlext") 
							&& parentDir.getName().equals("jlext")
					)
					||
					(filename.startsWith("jnext") 
							&& parentDir.getName().equals("jnext")
					)
					) {
					
					isRightDirectory = true;
				}
			} catch (IOException ioe) {
				// A path that cannot be canonicalized is rejected instead of aborting the whole
				// compression.
				return false;
			}
			return isRightDirectory && isRightFile;
		}
	};
	
	/**
	 * Gathers every configured patch library directory that exists and is not empty, and
	 * compresses the files that pass patchFileFilter into patch.zip in the domain lib directory.
	 * When no directory qualifies it throws, so a caller gets either a file or an exception, never
	 * null.
	 */
	private File extractPatchFile() throws NodeTaskCommandException {
		File patchFile = null;
		
		List<File> tobeCompressed = new ArrayList<File>();
		File patchDir;
		for (String dir : JeusEnvironment.currentDomain().getAllPatchLibDirPath()) {
			patchDir = new File(dir);
			// A missing or empty directory is logged by name and left out of the archive.
			if (!patchDir.exists() || patchDir.list().length < 1) {
				if (logger.isLoggable(JeusMessage_NodeManager._64_LEVEL)) {
					logger.log(JeusMessage_NodeManager._64_LEVEL, JeusMessage_NodeManager._64, patchDir.getName());
				}
				continue;
			}

			tobeCompressed.add(patchDir);
		}
		
		if (tobeCompressed.size() > 0) {
			patchFile = new File(JeusEnvironment.currentDomain().getLibDirPath(), "patch.zip");
			
			try {
				ZipUtility.compressMultipleFiles(tobeCompressed, patchFile, patchFileFilter);
			} catch (IOException e) {
				e.printStackTrace();
				throw new NodeTaskCommandException("Failed to compress the patch files into " + patchFile, e);
			}
		} else
			throw new NodeTaskCommandException("Patch files not found.");
		
		return patchFile;
	}
	
	/**
	 * Without a file name, patch.zip is built from the patch directories. With a file name, the
	 * target patch directory is chosen by the base name, and a file given by absolute path is
	 * copied there first. The file is then pushed to every other node in nodeSet through pool
	 * workers. The method always returns null; only failures are written to resultMap, keyed by
	 * node name.
	 */
	public String applyPatch(String filename, Set<String> nodeSet, Map<String,String> resultMap) throws NodeTaskCommandException, NoSuchNodeException {
		String myNodeName = NodeTaskHandlerService.getInstance().getMyNodeName();
		File patchFile = null;
		
		/*If user didn't input patch file*/
		if (filename == null || filename.isEmpty()) {
			patchFile = extractPatchFile();
		}
		
		/*If user input patch file, copy patch file to proper directory*/
		boolean succeedToCopy = true;
		// From here only the base name is used, so a relative path such as "a/jext_x.jar" is
		// looked up as jext_x.jar inside the chosen patch directory, and its own directory is
		// ignored.
		if (filename != null && !filename.isEmpty()) {
			patchFile = new File(filename);
			filename = patchFile.getName();
			String patchDir = JeusEnvironment.currentDomain().getPatchDirForFileName(filename);

			if (patchDir == null) {

				if (logger.isLoggable(JeusMessage_NodeManager._63_LEVEL)) {
					logger.log(JeusMessage_NodeManager._63_LEVEL, JeusMessage_NodeManager._63);
				}

				return null;
			}

			if (patchFile.isAbsolute()) {
				if ( patchFile.isDirectory() ) {
					if ( logger.isLoggable(JeusMessage_NodeManager._56_LEVEL)) {
						logger.log(JeusMessage_NodeManager._56_LEVEL, JeusMessage_NodeManager._56);
					}
					return null;
				}
	
				try {
					// The copy is skipped when the source does not exist or already lies in
					// patchDir (compared canonically), so a file is never copied onto itself.
					if (patchFile.exists() && !patchFile.getCanonicalFile().getParentFile().equals(new File(patchDir).getCanonicalFile()))
						FileUtils.copy(patchFile, new File(patchDir,filename));
				} catch (IOException e) {
					e.printStackTrace();
					succeedToCopy = false;
				}
			} 
			// From here on patchFile points into the patch directory, and its name is what the
			// workers send.
			patchFile = new File(patchDir, filename);
			if ( patchFile.isDirectory() ) {
				if ( logger.isLoggable(JeusMessage_NodeManager._56_LEVEL)) {
					logger.log(JeusMessage_NodeManager._56_LEVEL, JeusMessage_NodeManager._56);
				}

				return null;
			}
		}

		
		// Counts every node in the set, and each node counts down exactly once: on the local skip,
		// on a lookup failure, or in the worker's finally block. This lets await return only after
		// all nodes are handled.
		CountDownLatch latch = new CountDownLatch(nodeSet.size());
		ManagedThreadPool managedThreadPool = getRollingPatchThreadPool();

		
		
		for (String nodeName : nodeSet) {
			
			// The local node already holds the file in its patch directory, so it gets no command.
			// If the copy failed, the local node is patched through a worker like any other node.
			if (succeedToCopy && nodeName.equals(myNodeName)) {
				latch.countDown();
				continue;
			}	
			
			/*Apply patch to Node*/
			Node node = null;
			try {
				node = NodeTaskHandler.getInstance().getNode(nodeName);
			} catch (JAXBException | IOException e) {
				resultMap.put(nodeName, e.getMessage());
				latch.countDown();
				continue;
			}
			// Only the file's base name is sent; when no name was given, that name is "patch.zip".
			managedThreadPool.schedule(
					new ApplyPatchWorkImpl
					(node, patchFile.getName(), SecurityCommonService.getCurrentSubject(), latch, NodeManagerCommand.APPLY_PATCH, resultMap)
					);
		}
		
		try {
			// On interrupt the flag is restored and the method returns without waiting, while
			// workers still running may write to resultMap afterwards.
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		return null;
	}
	
	/**
	 * When noDAS is false and the local node is in the set, the patch is deleted locally first. A
	 * named file is removed from its patch directory; with no name, every patch library directory
	 * is removed. Every other node then gets REMOVE_PATCH through the pool. The local node never
	 * gets the remote command, even when noDAS is true.
	 */
	public String removePatch(String filename, Set<String> nodeSet, boolean noDAS, Map<String,String> resultMap) throws NoSuchNodeException {
		String myNodeName = NodeTaskHandlerService.getInstance().getMyNodeName();
		boolean deleteResult = false;
		
		if (noDAS == false && nodeSet.contains(myNodeName)) {
			if (filename != null && !filename.isEmpty()) {
				String patchDir = null;
				File patchFile = new File(filename);
				
				filename = patchFile.getName();
				
				// This checks the path as given, before it is reduced to its base name.
				if (patchFile.isDirectory() ) {
					if ( logger.isLoggable(JeusMessage_NodeManager._56_LEVEL)) {
						logger.log(JeusMessage_NodeManager._56_LEVEL, JeusMessage_NodeManager._56);
					}
					return null;
				}
				
				patchDir = JeusEnvironment.currentDomain().getPatchDirForFileName(filename);
				if (patchDir == null) {
					if (logger.isLoggable(JeusMessage_NodeManager._63_LEVEL)) {
						logger.log(JeusMessage_NodeManager._63_LEVEL, JeusMessage_NodeManager._63);
					}
					
					return null;
				}

				patchFile = new File(patchDir, filename);
				if (patchFile.exists()) {
					deleteResult = patchFile.delete();
					// A failed delete of a named file is only logged; resultMap is not updated in
					// this branch.
					if (deleteResult == false) {
						logger.log("cannot delete patch file on this machine. you should delete manually");
					}
				}
			} else {
				File patchDir;
				for (String patchDirPath : JeusEnvironment.currentDomain().getAllPatchLibDirPath()) {
					patchDir = new File(patchDirPath);
					if (patchDir.exists()) {
						try {
							// A non-empty result from remove is reported in resultMap as a
							// directory that was not fully removed.
							if (!FileUtils.remove(patchDir).isEmpty()) {
								resultMap.put(myNodeName, "cannot delete patch files in " + patchDir + " on this machine. you should delete manually");
							}
						} catch(IOException e){
							e.printStackTrace();
							resultMap.put(myNodeName, e.getMessage());
						}
					}
				}
			}
		}
		
		/*Remove patch from Node*/
		ManagedThreadPool managedThreadPool = getRollingPatchThreadPool();
		// Sized to the whole set; the local node and failed lookups count down directly, and all
		// other nodes count down in the worker.
		CountDownLatch latch = new CountDownLatch(nodeSet.size());
		
		for (String nodeName : nodeSet) {
			if ( nodeName.equals(myNodeName) ) {
				latch.countDown();
				continue;
			}
			
			Node node = null;
			try {
				node = NodeTaskHandler.getInstance().getNode(nodeName);
			} catch (JAXBException | IOException e) {
				resultMap.put(nodeName, e.getMessage());
				latch.countDown();
				continue;
			}
			
			// filename is either the base name or null here; with null, the worker sends the
			// command without a file argument.
			managedThreadPool.schedule(new ApplyPatchWorkImpl(node, filename, SecurityCommonService.getCurrentSubject(), latch, NodeManagerCommand.REMOVE_PATCH, resultMap));
		}
		
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		
		return null;
	}
	
	/*
	 * This method is used to do rolling patch all nodes.
	 */
	protected String rollingPatchDAS(String filename, Set<String> nodeSet, boolean noDAS,
			String applyPatchCommand, String actionOnError, boolean rollback,
			Map<String,String> resultMap) throws NoSuchNodeException, NodeTaskCommandException {
		// With no file name, patch.zip is rebuilt first, so a missing patch aborts with
		// NodeTaskCommandException before any command is sent.
		File patchFile = null;
		
		if (filename == null || filename.isEmpty()) {
			patchFile = extractPatchFile();
		}
		
		String myNodeName = NodeTaskHandlerService.getInstance().getMyNodeName();
		Node node;
		try {
			node = NodeTaskHandler.getInstance().getNode(myNodeName);
			NodeHandler nodeHandler = node.getNodeHandler();
			String domainName = JeusEnvironment.currentDomain().getName();
			String serverName = JeusEnvironment.currentServerContext().getServerName();
			String nodeNames = null;
			
			/* Convert nodeSet to string */
			if (nodeSet != null && !nodeSet.isEmpty()) {
				// Renders the set as a comma list without spaces, for example [n1, n2] becomes
				// "n1,n2", so it travels as a single command field.
				nodeNames = nodeSet.toString().replace("[", "").replace("]", "").replace(" ", "");
			} else {
				// A null or empty set means every node in the domain. The set is filled so that
				// the local-node check below sees all of them, and an empty caller-supplied set is
				// filled in place.
				Set<String> nodeSetOnDomain = NodeTaskHandlerService.getInstance().getNodeSetOnDomain();
				nodeNames = nodeSetOnDomain.toString().replace("[", "").replace("]", "").replace(" ", "");
				if (nodeSet == null)
					nodeSet = new HashSet<String>();
				nodeSet.addAll(nodeSetOnDomain);
			}
			
			StringBuilder builder = new StringBuilder();
			
			// If the local node takes part, ROLLING_PATCH_DAS carries the plan with the noDAS and
			// rollback flags. Otherwise SET_ROLLING_PATCH_INFO only stores the plan. Its fields
			// (nodes, apply command, action on error, optional file name) follow the positions
			// that rollingPatchToManagedServers parses.
			if (nodeSet.contains(myNodeName)) {
				builder.append(NodeManagerCommand.ROLLING_PATCH_DAS.toString())
						.append(" ").append(domainName)
						.append(" ").append(serverName)
						.append(" ").append(nodeNames)
						.append(" ").append(noDAS)
						.append(" ").append(applyPatchCommand)
						.append(" ").append(actionOnError)
						.append(" ").append(rollback);
				if (filename != null && !filename.isEmpty())
					builder.append(" ").append(filename);
			} else {
				builder.append(NodeManagerCommand.SET_ROLLING_PATCH_INFO.toString())
						.append(" ").append(domainName)
						.append(" ").append(nodeNames)
						.append(" ").append(applyPatchCommand)
						.append(" ").append(actionOnError);
				if (filename != null && !filename.isEmpty())
					builder.append(" ").append(filename);
			}
			
			return nodeHandler.executeCommand(builder.toString());
		} catch (NodeTaskCommandException e) {
			// Every branch records the message for the local node first. CONTINUE returns null,
			// STOP rethrows, ROLLBACK throws RollbackPatchException, and any other value throws
			// "unknown command". A JAXBException below is wrapped without being recorded.
			if (actionOnError.equals(NodeManagerConstants.ActionOnErrorType.CONTINUE.toString())) {
				resultMap.put(myNodeName, e.getMessage());
				return null;
			} else if (actionOnError.equals(NodeManagerConstants.ActionOnErrorType.STOP.toString())) {
				resultMap.put(myNodeName, e.getMessage());
				throw e;
			} else if (actionOnError.equals(NodeManagerConstants.ActionOnErrorType.ROLLBACK.toString())) {
				resultMap.put(myNodeName, e.getMessage());
				throw new RollbackPatchException(e.getMessage());
			} else {
				resultMap.put(myNodeName, e.getMessage());
				throw new NodeTaskCommandException("unknown command");
			}
		} catch (IOException e) {
			resultMap.put(myNodeName, e.getMessage());
			throw new NodeTaskCommandException("IOException occured.", e);
		} catch (JAXBException e) {
			throw new NodeTaskCommandException(e.getMessage(), e);
		}
	}
	
	/**
	 * SSH nodes are refused. Any other lookup failure is rethrown as a NodeTaskCommandException
	 * without the original cause.
	 */
	public void sendBackupFileToNode(File backupFile, String nodeName, String remoteDirPath) throws NodeTaskCommandException {
		if (backupFile.exists() == false)
			throw new NodeTaskCommandException("Backup file is not found.");
		
		NodeHandler nodeHandler = null;
		try {
			Node n = NodeTaskHandler.getInstance().getNode(nodeName);
			if (n instanceof SSHNode)
				throw new NodeTaskCommandException("SSH node[" + nodeName + "] can not be a target of backup domain.");
			
			nodeHandler = n.getNodeHandler();
		} catch (NodeTaskCommandException e) {
			throw e;
		} catch (Exception e) {
			throw new NodeTaskCommandException("Cannot get nodeHandler of node [" + nodeName + "].");
		}
		
		String domainName = JeusEnvironment.currentDomain().getName();
		String dasUrl = JeusEnvironment.currentServerContext().getLocalServerHostInfo().composeServerAddress();
		Subject subject = SecurityCommonService.getCurrentSubject();
		
		String password = null;
		String userName;
		// A code subject sends the user "code" with no password. For other subjects the first
		// Password credential's plain text is used.
		if (subject instanceof CodeSubject) {
			userName = "code";
		} else {
			userName = subject.getPrincipal().getName();
			password = ((Password) subject.getCredentials(Password.class).iterator().next()).getPlainPassword();
		}

		StringBuilder builder = new StringBuilder();
		builder.append(NodeManagerCommand.DOMAIN_BACKUP.toString())
				.append(" ").append(domainName)
				.append(" ").append(dasUrl)
				.append(" ").append(userName);
		// The password field is left out entirely when it is absent or empty, so the number of
		// fields in the command varies.
		if (password != null && password.length() > 0) {
			builder.append(" ").append(password);
		}
		builder.append(" ").append(backupFile.getAbsolutePath())
				.append(" ").append(remoteDirPath);
		
		try {
			nodeHandler.executeCommand(builder.toString());
		} catch (IOException e) {
			e.printStackTrace();
			throw new NodeTaskCommandException("Failed to send backup file", e);
		}
	}
	
	/**
	 * For each node, joins the patch file names reported by getPatchInfo with ", ". The order
	 * follows HashMap key order and is not stable. SSH nodes are left out, and a node with no
	 * patches maps to "".
	 */
	public Map<String, String> getPatchFileList(List<String> nodeList) throws NodeTaskCommandException, NoSuchNodeException {

		Map<String, String> patchInfoMap = new HashMap<String, String>();
		Map<String, String> patchInfoMapOnNode = null;
		for (String nodeName : nodeList) {
			patchInfoMapOnNode = getPatchInfo(nodeName);
			if (patchInfoMapOnNode == null) {
				continue; // an SSH node: no patch info
			}
			String patchFileNames = "";
			for (String patchFileName : patchInfoMapOnNode.keySet()) {
				patchFileNames = patchFileNames.isEmpty() ? patchFileName : patchFileNames + ", " + patchFileName;
			}
			patchInfoMap.put(nodeName, patchFileNames);
		}
		
		return patchInfoMap;
	}
	
	/**
	 * The PATCH_INFO reply is a list of alternating name and contents segments separated by
	 * "#PC#", with newlines in the contents encoded as "#NL#". For example,
	 * "jext_a.jar#PC#l1#NL#l2#PC#x.txt#PC#y" gives {jext_a.jar="l1\nl2"}. SSH nodes return null
	 * instead of a map.
	 */
	public Map<String, String> getPatchInfo(String nodeName) throws NodeTaskCommandException, NoSuchNodeException {
		Map<String, String> patchInfoMapOnNode = new HashMap<String, String>();
		
		try {
			Node node = NodeTaskHandler.getInstance().getNode(nodeName);
			if(node instanceof SSHNode) {
				return null;
			}
			NodeHandler nodeHandler =  node.getNodeHandler();
			
			String patchInfos = nodeHandler.executeCommand(NodeManagerCommand.PATCH_INFO.toString());
			
			if (patchInfos != null && !patchInfos.isEmpty()) {
				// split drops empty segments, so the pairing relies on every contents segment
				// being non-empty.
				String[] splitList = split(patchInfos, "#PC#");
				String patchFileName, contents;
				int idx = 0;
				// Consumes two segments per pass; a trailing name with no contents is ignored.
				while(splitList.length > idx + 1) {
					patchFileName = splitList[idx++];
					if ((patchFileName.startsWith("jext") || patchFileName.startsWith("jnext") || patchFileName.startsWith("jlext"))
							&& (patchFileName.endsWith(".jar") || patchFileName.endsWith(".zip"))) {
						 contents = decodeNewLine(splitList[idx++]);
						 patchInfoMapOnNode.put(patchFileName, contents);
					} else {
						// Skips the contents of a non-patch name so that the next name stays
						// aligned.
						idx++; // not a patch file: skip its contents
					}
				}
			}
		} catch (IOException e) {
			if (logger.isLoggable(JeusMessage_NodeManager._168_LEVEL)) {
				logger.log(JeusMessage_NodeManager._168_LEVEL, JeusMessage_NodeManager._168, e);
			}
			
			throw new NodeTaskCommandException(e.getMessage(), e);
		} catch (JAXBException e) {
			throw new NodeTaskCommandException(e.getMessage(), e);
		}
		
		return patchInfoMapOnNode;
	}
	
	/**
	 * Turns "#NL#" markers back into newlines, for example "a#NL#b" becomes "a\nb". Because empty
	 * segments are dropped, "a#NL##NL#b" also becomes "a\nb", and markers at either end disappear.
	 * An input made only of markers, or an empty input, gives "".
	 */
	private String decodeNewLine(String encoded) {
		String[] contentList = split(encoded, "#NL#");
		if ( contentList.length == 0 ) return ""; 
		
		StringBuilder buffer = new StringBuilder(encoded.length());
		for(String content : contentList) {
			buffer.append(content).append('\n');
		}
		// Removes the newline appended after the last segment.
		buffer.setLength(buffer.length() - 1);
		return buffer.toString();
	}
	
	/**
	 * Splits on a literal delimiter, not a regex, scanning one character at a time while matchPos
	 * tracks how much of the delimiter has matched so far. Only non-empty segments are returned,
	 * for example "ab#PC#c" gives ["ab","c"]. The delimiter must be non-empty, because charAt(0)
	 * is read on every step.
	 */
	private String[] split(String contents, String splitString) {
		char ch;
		char chComp;
		int i = 0;
		int matchPos = 0;
		ArrayList<String> list = new ArrayList<String>();
		StringBuilder buffer = new StringBuilder();
		
		while( i < contents.length() ) {
			ch = contents.charAt(i);
			chComp = splitString.charAt(matchPos);
			
			if ( chComp == ch ) {
				matchPos++;
				
				if ( matchPos == splitString.length() ) {
					matchPos = 0;
					if ( buffer.length() > 0 ) {
						list.add(buffer.toString());
						buffer.setLength(0);
					}
				}
			} else if ( matchPos != 0 ) {
				// partial match failed: keep its first char and rescan from the next one
				buffer.append(splitString.charAt(0));
				// Together with the i++ below, scanning resumes one character after the start of
				// the partial match. For "##PC#", the second '#' breaks the match at 'P', one '#'
				// is kept, and the rescan from index 1 then matches the full delimiter, giving
				// ["#"].
				i = i - matchPos;
				matchPos = 0;
			} else {
				buffer.append(ch);
			}
			i++;
		}
		
		// A delimiter prefix left unfinished at the end is kept as text, so "ab#P" gives ["ab#P"].
		if ( matchPos != 0 ) {
			for(int pos = 0; pos < matchPos; pos++) {
				buffer.append(splitString.charAt(pos));
			}
		}
		
		if ( buffer.length() > 0 ) {
			list.add(buffer.toString());
		}
		
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Reads the plan stored on the local node and patches the local node first with isDASNode
	 * true, then each other node in HashSet order. Failures go into resultMap. A
	 * RollbackPatchException under ROLLBACK is rethrown, and any other exception stops the run: a
	 * local failure returns before any remote node is touched, and a remote failure breaks the
	 * loop.
	 */
	public void rollingPatchToManagedServers(Map<String, String> resultMap) throws NodeTaskCommandException, NoSuchNodeException, IOException {
		String myNodeName = NodeTaskHandlerService.getInstance().getMyNodeName();
		String domainName = JeusEnvironment.currentDomain().getName();
		String patchInfos = "";
		
		Node myNode = null;
		try {
			myNode = NodeTaskHandler.getInstance().getNode(myNodeName);
			NodeHandler nodeHandler = myNode.getNodeHandler();
			patchInfos = nodeHandler.executeCommand(NodeManagerCommand.GET_ROLLING_PATCH_INFO + " " + domainName);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (NodeTaskCommandException e) {
			e.printStackTrace();
			throw e;
		} catch (JAXBException e) {
			e.printStackTrace();
			throw new NodeTaskCommandException(e.getMessage(), e);
		}
		
		String nodeNames = null;
		String applyPatch = null;
		String actionOnError = null;
		String filename = null;
		Set<String> nodeSet = new HashSet<String>();
		List<String> patchOptions = new ArrayList<String>();
		
		StringTokenizer tokenizer = new StringTokenizer(patchInfos, " ");
		while(tokenizer.hasMoreTokens()) {
			patchOptions.add(tokenizer.nextToken());
		}
		
		// Reads by position: token 0 is the node list, 1 the apply command, 2 the action on error
		// and 3 the optional file name. Extra tokens are ignored, and missing ones leave their
		// values null.
		for(int i = 0; i < patchOptions.size(); i++) {
			if (i == 0)
				nodeNames = patchOptions.get(i);
			if (i == 1)
				applyPatch = patchOptions.get(i);
			if (i == 2)
				actionOnError = patchOptions.get(i);
			if (i == 3)
				filename = patchOptions.get(i);
		}
		// A missing list, or the literal text "null", means every node in the domain.
		if(nodeNames != null && !nodeNames.isEmpty() && !nodeNames.equals("null")) {
			StringTokenizer nodeNameTokenizer = new StringTokenizer(nodeNames, ",");
			while(nodeNameTokenizer.hasMoreTokens()) {
				String nodeName = nodeNameTokenizer.nextToken().trim();
				nodeSet.add(nodeName);
			}
		} else {
			nodeSet.addAll(NodeTaskHandlerService.getInstance().getNodeSetOnDomain());
		}

		if (nodeSet.contains(myNodeName)) {
			try {
				rollingPatch(myNode, filename, applyPatch, actionOnError, true, SecurityCommonService.getCurrentSubject());
			} catch (RollbackPatchException e) {
				resultMap.put(myNodeName, e.getMessage());
				// Under ROLLBACK the plan is stored again with the original node list before
				// rethrowing, and a failure to store it is only printed.
				if (actionOnError.equals(NodeManagerConstants.ActionOnErrorType.ROLLBACK.toString())) {
					StringBuilder builder = new StringBuilder();
					builder.append(NodeManagerCommand.SET_ROLLING_PATCH_INFO.toString())
							.append(" ").append(domainName)
							.append(" ").append(nodeNames)
							.append(" ").append(applyPatch)
							.append(" ").append(actionOnError);
					if (filename != null && !filename.isEmpty())
						builder.append(" ").append(filename);
					try {
						myNode.getNodeHandler().executeCommand(builder.toString());
					} catch (IOException e1) {
						e1.printStackTrace();
					} catch (NodeTaskCommandException e1) {
						e1.printStackTrace();
					}
					throw e;
				}
			} catch (Exception e) {
				e.printStackTrace();
				resultMap.put(myNodeName, e.getMessage());
				return;
			}
		}
		
		for (String nodeName : nodeSet) {
			if (nodeName.equals(myNodeName)) {
				continue;
			}
			try {
				Node node = NodeTaskHandler.getInstance().getNode(nodeName);
				rollingPatch(node, filename, applyPatch, actionOnError, false, SecurityCommonService.getCurrentSubject());
			} catch (RollbackPatchException e) {
				resultMap.put(nodeName, e.getMessage());
				if (actionOnError.equals(NodeManagerConstants.ActionOnErrorType.ROLLBACK.toString())) {
					throw e;
				}
			} catch (Exception e) {
				e.printStackTrace();
				resultMap.put(nodeName, e.getMessage());
				break;
			}
			
		}
	}
	

	/**
	 * Sends ROLLING_PATCH with domain, DAS address, apply command, action on error, isDASNode,
	 * user, optional password and optional file name. On failure, CONTINUE only logs and returns
	 * normally so the caller carries on, STOP rethrows, ROLLBACK throws RollbackPatchException,
	 * and any other or null action rethrows.
	 */
	private void rollingPatch(Node node, String filename, String applyPatch, String actionOnError, boolean isDASNode, Subject subject) throws Exception {
		try {
			NodeHandler nodeHandler = node.getNodeHandler();
			String domainName = JeusEnvironment.currentDomain().getName();
			String dasUrl = JeusEnvironment.currentServerContext().getLocalServerHostInfo().composeServerAddress();
			
			String password = null;
			String userName;
			if (subject instanceof CodeSubject) {
				userName = "code";
			} else {
				userName = subject.getPrincipal().getName();
				password = ((Password) subject.getCredentials(Password.class).iterator().next()).getPlainPassword();
			}
			
			StringBuilder builder = new StringBuilder();
			builder.append(NodeManagerCommand.ROLLING_PATCH.toString())
					.append(" ").append(domainName)
					.append(" ").append(dasUrl)
					.append(" ").append(applyPatch)
					.append(" ").append(actionOnError)
					.append(" ").append(isDASNode)
					.append(" ").append(userName);
			if (password != null && password.length() > 0) {
				builder.append(" ").append(password);
			}
			if (filename != null && filename.length() > 0)
				builder.append(" ").append(filename);
			
			nodeHandler.executeCommand(builder.toString());
		} catch (Exception e) {
			e.printStackTrace();
			if (NodeManagerConstants.ActionOnErrorType.CONTINUE.toString().equals(actionOnError)) {
				logger.log(NodeManagerConstants.ActionOnErrorType.CONTINUE.toString());
			} else if (NodeManagerConstants.ActionOnErrorType.STOP.toString().equals(actionOnError)) {
				logger.log(NodeManagerConstants.ActionOnErrorType.STOP.toString());
				throw e;
			} else if (NodeManagerConstants.ActionOnErrorType.ROLLBACK.toString().equals(actionOnError)) {
				logger.log(NodeManagerConstants.ActionOnErrorType.ROLLBACK.toString());
				throw new RollbackPatchException(e.getMessage());
			} else {
				throw e;
			}
		} 
	}
	
	/**
	 * Synchronized lazy creation, so concurrent apply and remove calls share one pool named
	 * "RollingPatch".
	 */
	private synchronized ManagedThreadPool getRollingPatchThreadPool() {
		if (rollingPatchThreadPool == null) {
			rollingPatchThreadPool = ManagedThreadPoolFactory.createManagedThreadPool("RollingPatch", 5);
		}
		
		return rollingPatchThreadPool;
	}
	
	/**
	 * One pool task per remote node, holding the command, shared latch and shared resultMap it was
	 * given. Several tasks may write resultMap at the same time.
	 */
	private class ApplyPatchWorkImpl implements Work {
		private Node node;
		private String filename;
		private Subject subject;
		private CountDownLatch latch;
		private NodeManagerCommand command;
		private Map<String, String> resultMap;
		
		public ApplyPatchWorkImpl(Node node, String filename, Subject subject, CountDownLatch latch, NodeManagerCommand command, Map<String, String> resultMap) {
			this.node = node;
			this.filename = filename;
			this.subject = subject;
			this.latch = latch;
			this.command = command;
			this.resultMap = resultMap;
		}
		
		/**
		 * Sends command, domain, DAS address, user, optional password and optional file name. A
		 * failure is recorded under the node name, and the finally block counts the latch down
		 * once on success or failure, which releases the caller waiting in applyPatch or
		 * removePatch.
		 */
		@Override
		public void run() {
			try {
				NodeHandler nodeHandler = node.getNodeHandler();

				String password = null;
				String userName;
				if (subject instanceof CodeSubject) {
					userName = "code";
				} else {
					userName = subject.getPrincipal().getName();
					password = ((Password) subject.getCredentials(Password.class).iterator().next()).getPlainPassword();
				}

				String domainName = JeusEnvironment.currentDomain().getName();
				String dasUrl = JeusEnvironment.currentServerContext().getLocalServerHostInfo().composeServerAddress();

				StringBuilder builder = new StringBuilder();
				builder.append(command.toString()).append(" ").append(domainName).append(" ").append(dasUrl).append(" ")
						.append(userName);
				if (password != null && password.length() > 0)
					builder.append(" ").append(password);
				if (filename != null && filename.length() > 0)
					builder.append(" ").append(filename);

				nodeHandler.executeCommand(builder.toString());
			} catch (Exception e) {
				e.printStackTrace();
				resultMap.put(node.getNodeName(), e.getMessage());
				return;
			} finally {
				if (latch != null) {
					latch.countDown();
				}
			}
		}

		/**
		 * The command's string form followed by the node name in parentheses.
		 */
		public String getName() {
			return command.toString() + "(" + node.getNodeName() + ")";
		}

		/**
		 * Holds nothing that needs releasing, so this does nothing.
		 */
		public void release() {
		}
	}
}

/*
 * Carries out one node manager request: the constructor copies the message's fields, and handle()
 * obtains the domain's manager and, for server commands, a per-server life-cycle manager, then
 * runs the command code through one switch. Before the switch, a server properties file, when it
 * exists, supplies a missing user name and password, and can turn an admin start into a managed
 * start. Rolling-patch commands compare each running server's loaded patch names with the files in
 * the patch directories, stop the servers that differ, place or delete patch files, and start the
 * stopped servers again. Patch files and domain backups are fetched from the DAS address through
 * FileSynchronizer while a security login is held. The restart list and a rolling-patch info
 * string are stored on the DomainManager, so a later ROLLING_PATCH or GET_ROLLING_PATCH_INFO
 * request can read them.
 */
package jeus.nodemanager;

import com.tmax.jce.provider.TmaxProvider;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import jeus.management.j2ee.JeusServerState;
import jeus.node.exception.NodeTaskCommandException;
import jeus.nodemanager.NodeManagerConstants.ActionOnErrorType;
import jeus.nodemanager.RQS.RQSDomainManager;
import jeus.nodemanager.RQS.RQSManager;
import jeus.nodemanager.command.NodeManagerCommand;
import jeus.nodemanager.command.NodeManagerMessage;
import jeus.nodemanager.exception.NodeManagerException;
import jeus.nodemanager.util.NMEncryptionUtil;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.server.filetransfer.FileSynchronizer;
import jeus.util.HostInfo;
import jeus.util.JeusVersion;
import jeus.util.OS;
import jeus.util.file.FileUtils;
import jeus.util.file.ZipUtility;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_NodeManager;
import jeus.util.message.JeusMessage_NodeManager_Exception;
import jeus.util.nodemanager.NodeManagerContext;

import static jeus.nodemanager.command.NodeManagerCommand.*;
import static jeus.util.message.JeusMessage_NodeManager.*;

/**
 * Each instance serves one message: handle() can overwrite the copied fields (credentials from the
 * properties file, msgcode and dasUrl for a redirected admin start), so after handle() the fields
 * no longer mirror the message.
 */
public class MessageHandler {
    /**
     * Marker value in the message's destination path meaning no directory was given;
     * receiveBackupDomainFile then writes into the context's backup directory instead.
     */
    private static final String NULL_DIR_PATH = "_null_dir_path_";
    private NodeManagerMessage msg;
    private NodeManagerCommand msgcode;
    private String domainName;
    private String serverName;
    private String dasName;
    private String dasUrl;
    private String serverUrl;
    private String userName;
    /**
     * Holds the message's password, or, when the message has none, the password decrypted from the
     * server properties file.
     */
    private String password;
    private boolean userInputPassword = false;

    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.nodemanager");

    /**
     * The message must be non-null because every getter is called here; later code reads both
     * these cached copies and the message itself, and receiveFile uses the message's credentials
     * rather than the fields.
     */
    public MessageHandler(NodeManagerMessage msg) {
        this.msg = msg;
        this.msgcode = msg.getMsgcode();
        this.domainName = msg.getDomainName();
        this.serverName = msg.getServerName();
        this.dasName = msg.getDasName();
        this.serverUrl = msg.getServerUrl();
        this.dasUrl = msg.getDasUrl();
        this.userName = msg.getUserName();
        this.password = msg.getPassword();
        this.userInputPassword = msg.isUserInputPassword();
    }

    /**
     * Returns a reply string or null and rethrows any failure from the command itself; server and
     * domain lookups run first, so an unknown server throws _103 before any command work starts.
     */
    public String handle() throws Exception {
        // These codes need no domain state, so they return null before any domain manager is
        // touched.
        if (msgcode == CONNECT || msgcode == DISCONNECT || msgcode == JAVA || msgcode == STOP_NODE_MANAGER || msgcode == PATCH_INFO) {
            return null;
        }
        // The null check on this result comes after the server lookup below, which calls methods
        // on it.
        DomainManager domainManager = JeusNodeManager.getInstance().addDomainManager(domainName);

        ServerLifeCycleManager lifeCycleManager = null;
        // A server manager is looked up only for a non-empty server name and non-process commands;
        // start commands register one, and other commands look up an existing one.
        if (serverName != null && serverName.length() > 0 && msgcode != START_PROCESS && msgcode != STOP_PROCESS) {
            if (msgcode == START_ADMIN_SERVER || msgcode == START_MANAGED_SERVER) {
                lifeCycleManager = domainManager.addServerManager(serverName);
            } else {
                lifeCycleManager = domainManager.getServerManager(serverName);

                // On a lookup miss, SET_SERVER_INFO and STOP_SERVER register a new manager so
                // their pid and state can be recorded; any other command on an unknown server
                // throws _103.
                if (lifeCycleManager == null) {
                    if (msgcode == START_ADMIN_SERVER || msgcode == START_MANAGED_SERVER || msgcode == SET_SERVER_INFO) {
                        lifeCycleManager = domainManager.addServerManager(serverName);
                    } else if (msgcode == STOP_SERVER) {
                        lifeCycleManager = domainManager.addServerManager(serverName);
                    } else {
                        throw new NodeManagerException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._103, new Object[]{serverName}));
                    }
                }
            }
        }

        // Process commands use a separate registry keyed by domain name; a new RQSDomainManager is
        // built on every such call and handed to addProcessDomainManager, whose result is the one
        // used.
        RQSDomainManager rqsDomainManager = null;
        RQSManager rqsManager = null;
        if (msgcode == START_PROCESS || msgcode == STOP_PROCESS) {
            rqsDomainManager = (RQSDomainManager) JeusNodeManager.getInstance().
                    addProcessDomainManager(domainName, new RQSDomainManager(domainName));
            rqsManager = (RQSManager) rqsDomainManager.getProcessManager(serverName);
        }

        if (domainManager == null)
            throw new NodeManagerException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._104, new Object[]{domainName}));

        JeusNodeManager nodeManager = JeusNodeManager.getInstance();
        NodeManagerContext nmContext = nodeManager.getContext();
        // The properties file is per domain and server; when it is absent, the message's own
        // values stay as they are.
        File serverPropertiesFile = nmContext.getServerPropertiesFile(this.domainName, this.serverName);

        if (serverPropertiesFile.exists()) {
            Properties properties = new Properties();
            FileInputStream fin = null;
            // A read error is ignored and leaves the Properties empty, so no field below gets
            // overwritten.
            try {
                fin = new FileInputStream(serverPropertiesFile);
                properties.load(fin);
            } catch (IOException e) {
                // ignore
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }

            if (properties != null) {
                String username = properties.getProperty("username");
                // The message's user name wins; the file only fills one that is null, so an empty
                // string from the message is kept.
                if (username != null && username.length() > 0 && userName == null)
                    this.userName = username;

                String password = properties.getProperty("password");
                // The stored password is encrypted: the utility is initialised with a JCE provider
                // and the value is decrypted with the "aes" scheme on every handle() call that
                // needs it.
                if (password != null && password.length() > 0 && this.password == null) {
                    NMEncryptionUtil.init(new TmaxProvider());
                    password = NMEncryptionUtil.decryptPassword("aes", password);
                    this.password = password;
                }

                // An admin start for a server whose file names a dasurl becomes a managed start
                // against that URL, so the switch below takes the START_MANAGED_SERVER case, e.g.
                // START_ADMIN_SERVER for s1 with dasurl set in s1's file starts s1 as managed.
                if (msgcode == START_ADMIN_SERVER) {
                    String dasurl = properties.getProperty("dasurl");
                    if (dasurl != null && !dasurl.isEmpty()) {
                        this.msgcode = START_MANAGED_SERVER;
                        this.dasUrl = dasurl;
                        if (logger.isLoggable(JeusMessage_NodeManager._155_LEVEL)) {
                            logger.log(JeusMessage_NodeManager._155_LEVEL, JeusMessage_NodeManager._155, msgcode);
                        }
                    }
                }
            }
        }

        // Any exception from the command is logged at the _136 level and rethrown unchanged to the
        // caller.
        try {
            switch (msgcode) {
                case JAVA: {
                    // the JEUS version
                    return JeusVersion.getVersion();
                }

                case CONNECT:
                case DISCONNECT:
                case STOP_NODE_MANAGER: {
                    return null;
                }

                // Records a server's pid, state and credentials as reported in the message, unless
                // this node already tracks that server as up or starting under the same pid.
                case SET_SERVER_INFO: {
                    // Marks the named server as the domain's DAS node manager; in the isApplyDAS
                    // branch the next call replaces it with dasName.
                    domainManager.setDasNodeManager(serverName);
                    JeusServerState serverState = lifeCycleManager.getServerState();
                    long serverPid = lifeCycleManager.getPid();
                    long pid = msg.getPid();
                    String serverStateStr = msg.getServerState();
                    String username = msg.getUserName();
                    String password = msg.getPassword();
                    // In both branches, a match needs a live state and equal pids: state up with
                    // tracked pid 1234 and message pid 1234 returns the _250 or _251 text and
                    // changes nothing, while message pid 5678 overwrites the stored info.
                    if (msg.isApplyDAS()) {
                        domainManager.setDasNodeManager(dasName);
                        // running in DAS
                        if (serverState != null && (serverState.isServiceUp() ||
                                serverState.isStarting()) && serverPid == pid) {
                            if (logger.isLoggable(JeusMessage_NodeManager._250_LEVEL)) {
                                logger.log(JeusMessage_NodeManager._250_LEVEL, JeusMessage_NodeManager._250, serverName);
                            }
                            return JeusMessageBundles.getMessage(JeusMessage_NodeManager._250, new Object[]{serverName});
                        } else {
                            // The local name shadows the field because here the server named in
                            // the message is the DAS; dasUrl serves as both the DAS address and
                            // this server's own URL, with the DAS flag true.
                            String dasName = serverName;
                            domainManager.setServerInfo(dasName, dasUrl, pid, serverStateStr,
                                    username, password, true, dasUrl);
                            return "DAS[" + dasName + "] is " + serverStateStr;
                        }
                    } else {
                        // MS synchronization request from DAS
                        if (serverState != null && (serverState.isServiceUp() ||
                                serverState.isStarting()) && serverPid == pid) {
                            if (logger.isLoggable(JeusMessage_NodeManager._251_LEVEL)) {
                                logger.log(JeusMessage_NodeManager._251_LEVEL, JeusMessage_NodeManager._251, serverName);
                            }
                            return JeusMessageBundles.getMessage(JeusMessage_NodeManager._251, new Object[]{serverName});
                        } else {
                            // A managed server keeps its own serverUrl and is stored with the DAS
                            // flag false.
                            domainManager.setServerInfo(serverName, dasUrl, pid, serverStateStr, username,
                                    password, false, serverUrl);
                            return "MS[" + serverName + "] is " + serverStateStr;
                        }
                    }
                }

                case START_ADMIN_SERVER: {
                    // Admin start passes no boot arguments and true as the third argument; the
                    // managed start below passes false.
                    List<String> bootingArguments = new ArrayList<String>();
                    Credential credential = Credential.create(userName, password, msg.isUserInputPassword());
                    lifeCycleManager.startServer(dasUrl, credential, true, null, bootingArguments);
                    return lifeCycleManager.getServerState().toString();
                }

                case START_MANAGED_SERVER: {
                    List<String> bootingArguments = new ArrayList<String>();
                    // The message's force and standby flags become the -force and -standby boot
                    // arguments, in that order.
                    if (msg.isForce())
                        bootingArguments.add("-force");
                    if (msg.isStandby())
                        bootingArguments.add("-standby");
                    Credential credential2 = Credential.create(userName, password, msg.isUserInputPassword());
                    lifeCycleManager.startServer(dasUrl, credential2, false, null, bootingArguments);
                    return lifeCycleManager.getServerState().toString();
                }

                case STOP_SERVER: {
                    // A positive pid from the message replaces the tracked pid before the stop;
                    // zero or a negative value keeps the pid the manager already has.
                    int processId = msg.getPid();
                    if (processId > 0)
                        lifeCycleManager.setPid(processId);
                    long shutdownTimeout = msg.getShutdownTimeout();
                    // The stop uses the resolved credentials, which may come from the properties
                    // file, and the message's timeout; the command replies with null.
                    lifeCycleManager.stopServerWithAuthCheck(userName, password, shutdownTimeout);
                    break;
                }
                case STATE_SERVER: {
                    // A server whose state is still unknown gets a null reply rather than a state
                    // name.
                    JeusServerState serverState = lifeCycleManager.getServerState();
                    if (serverState == null)
                        return null;
                    else
                        return serverState.toString();
                }
                case ROLLING_PATCH_DAS: {
                    // An empty reply means the DAS was not restarted during the rolling patch.
                    JeusServerState dasState = rollingPatchWithDasMachine(domainManager, lifeCycleManager);
                    return dasState != null ? dasState.toString() : "";
                }

                case SET_ROLLING_PATCH_INFO: {
                    domainManager.setRollingPatchInfo(msg.getRollingPatchInfo());
                    break;
                }

                case GET_ROLLING_PATCH_INFO: {
                    // The stored info is cleared after it is read, so it is handed out once per
                    // SET_ROLLING_PATCH_INFO or rolling patch on the DAS.
                    String patchInfo = domainManager.getRollingPatchInfo();
                    // remove the patch info
                    domainManager.setRollingPatchInfo(null);
                    return patchInfo;
                }

                case ROLLING_PATCH: {
                    restartServersAndApplyPatch(domainManager);
                    break;
                }

                case APPLY_PATCH: {
                    applyPatch();
                    break;
                }

                case REMOVE_PATCH: {
                    removePatch();
                    break;
                }

                case START_PROCESS: {
                    // rqsManager comes from getProcessManager for serverName above.
                    rqsManager.startProcess();
                    break;
                }

                case STOP_PROCESS: {
                    rqsManager.stopProcess();
                    break;
                }

                case DOMAIN_BACKUP: {
                    receiveBackupDomainFile();
                    break;
                }
                default:
                    // Any code without a case here ends with the _203 exception, which the catch
                    // below logs and rethrows.
                    throw new NodeManagerException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._203));
            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_NodeManager._136_LEVEL)) {
                logger.log(JeusMessage_NodeManager._136_LEVEL, JeusMessage_NodeManager._136, e);
            }
            throw e;
        }

        // Commands that end with break reply with null.
        return null;
    }

    /**
     * Runs the DAS machine's part of a rolling patch: it decides which servers need a restart,
     * stops them, places or removes patch files in the lib directory, stores the rolling-patch
     * info and, if the DAS was stopped, starts it with -rolling and returns its new state;
     * otherwise it returns null.
     */
    private JeusServerState rollingPatchWithDasMachine(DomainManager domainManager, ServerLifeCycleManager lifeCycleManager) throws Exception {
        String applyPatch = msg.getApplyPatch();
        String filename = msg.getPatchFileName();
        // Holds msg.isApplyDAS() as it stands; the DAS is stopped and restarted only when this is
        // false.
        boolean noApplyDAS = msg.isApplyDAS();

        String actionOnError = msg.getActionOnError();
        boolean rollbackPatch = false;
        // getApplyPatch must be non-null here; any value other than APPLY_PATCH's string is
        // handled as a patch removal.
        boolean isApplyPatch = applyPatch.equals(APPLY_PATCH.toString());
        boolean rollback = msg.isRollback();

        JeusNodeManager jeusNodeManager = JeusNodeManager.getInstance();
        NodeManagerContext nodeManagerContext = jeusNodeManager.getContext();

        String[] allPatchDirPaths = nodeManagerContext.getAllPatchDirPath();
        ArrayList<File> patchFiles = new ArrayList<File>();

        // A missing patch directory is created so that listFiles returns an array instead of null;
        // only names accepted by patchFileFilter are gathered.
        for (String dirPath : allPatchDirPaths) {
            File patchDir = new File(dirPath);
            if (!patchDir.exists()) {
                patchDir.mkdirs();
            }
            patchFiles.addAll(Arrays.asList(patchDir.listFiles(ServerLifeCycleManager.patchFileFilter)));
        }
        boolean dasRestart = false;
        // Decides whether the DAS must restart. For apply, it restarts when any patch file is not
        // yet loaded, e.g. files a.jar and b.jar with DAS set {a.jar} restarts. For remove, it
        // restarts when any present file is loaded, and an empty set never restarts.
        Set<String> dasPatchFileSet = lifeCycleManager.getPatchFileSet();

        if (isApplyPatch) {
            for (File file : patchFiles) {
                if (!dasPatchFileSet.contains(file.getName())) {
                    dasRestart = true;
                    break;
                }
            }
        } else {
            if (!dasPatchFileSet.isEmpty()) {
                for (File file : patchFiles) {
                    if (dasPatchFileSet.contains(file.getName())) {
                        dasRestart = true;
                        break;
                    }
                }
            } else {
                dasRestart = false;
            }
        }

        // When the DAS is not restarted, only the _68 message is logged and the managed servers
        // are still checked.
        if (noApplyDAS == false && dasRestart) {
            lifeCycleManager.stopServer();
            lifeCycleManager.waitUntilProcessExit();
        } else {
            if (logger.isLoggable(_68_LEVEL)) {
                logger.log(_68_LEVEL, _68);
            }
        }

        // Names of managed servers stopped here; they are stored on the domain manager for a later
        // ROLLING_PATCH request to start again.
        List<String> restartServerList = new ArrayList<String>();
        Map<String, ServerLifeCycleManager> serverManagerMap = domainManager.getServerManagerMap();
        Set<Entry<String, ServerLifeCycleManager>> set = serverManagerMap.entrySet();
        Iterator<Entry<String, ServerLifeCycleManager>> iter = set.iterator();

        while (iter.hasNext()) {
            Entry<String, ServerLifeCycleManager> entry = iter.next();
            String serverName = entry.getKey();
            ServerLifeCycleManager serverLifeCycleManager = entry.getValue();

            // Only non-admin servers with a known state that is service-up are checked, using the
            // same restart rule as the DAS above.
            if (serverLifeCycleManager.isAdminServer() == false && serverLifeCycleManager.getServerState() != null) {
                if (serverLifeCycleManager.getServerState().isServiceUp()) {
                    try {
                        boolean msRestart = false;
                        Set<String> msPatchFileSet = serverLifeCycleManager.getPatchFileSet();

                        if (isApplyPatch) {
                            for (File file : patchFiles) {
                                if (!msPatchFileSet.contains(file.getName())) {
                                    msRestart = true;
                                    break;
                                }
                            }
                        } else {
                            if (!msPatchFileSet.isEmpty()) {
                                for (File file : patchFiles) {
                                    if (msPatchFileSet.contains(file.getName())) {
                                        msRestart = true;
                                        break;
                                    }
                                }
                            } else {
                                msRestart = false;
                            }
                        }

                        if (msRestart) {
                            if (logger.isLoggable(_69_LEVEL)) {
                                logger.log(_69_LEVEL, _69, serverName);
                            }
                            serverLifeCycleManager.stopServer();
                            serverLifeCycleManager.waitUntilProcessExit();
                            restartServerList.add(serverName);
                        }
                    } catch (Exception e) {
                        // A failure is printed. Outside a rollback run, CONTINUE or an
                        // unrecognised value goes on to the next server, STOP throws _204, and
                        // ROLLBACK ends the loop, setting the rollback flag only when applying. In
                        // a rollback run every failure continues.
                        e.printStackTrace();
                        if (!rollback && !actionOnError.equals(ActionOnErrorType.CONTINUE.toString())) {
                            if (actionOnError.equals(ActionOnErrorType.STOP.toString())) {
                                throw new NodeTaskCommandException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._204, new Object[]{serverName}));
                            }
                            else if (actionOnError.equals(ActionOnErrorType.ROLLBACK.toString())) {
                                if (isApplyPatch) {
                                    rollbackPatch = true;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Rollback happens before any patch file is placed: the DAS, if it was stopped, and every
        // stopped managed server get fresh managers and are started, then _205 is thrown.
        if (rollbackPatch) {
            if (noApplyDAS == false && dasRestart) {
                ServerLifeCycleManager newServerManager = domainManager.addServerManager(lifeCycleManager.getServerName());
                newServerManager.startServer(true);
            }

            for (String serverName : restartServerList) {
                ServerLifeCycleManager newServerManager = domainManager.addServerManager(serverName);
                newServerManager.startServer(false);
            }
            throw new NodeManagerException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._205));
        }

        // A rollback run leaves the stored restart list as it was.
        if (rollback != true) {
            domainManager.setRestartServerList(restartServerList);
        }

        String patchFileName = null;
        try {
            // Only existing, non-empty patch directories are passed on for zipping or removal; the
            // others are logged by name.
            List<File> patchDirs = new ArrayList<File>();
            for (String dir : nodeManagerContext.getAllPatchDirPath()) {
                File patchDir =  new File(dir);
                if (patchDir.exists() && patchDir.list().length >= 1) {
                    patchDirs.add(patchDir);
                } else {
                    if (logger.isLoggable(_64_LEVEL)) {
                        logger.log(_64_LEVEL, _64, patchDir.getName());
                    }
                }
            }
            // The lib directory is the target that the patch file is copied into, zipped into, or
            // deleted from.
            if (isApplyPatch) {
                patchFileName = applyPatchOnDASMachine(filename, new File(nodeManagerContext.getLibDirPath()),
                        patchDirs);
            } else {
                patchFileName = removePatchOnDASMachine(filename, new File(nodeManagerContext.getLibDirPath()),
                        patchDirs);
            }
        } catch (NodeTaskCommandException e) {
            // A failure to place or remove the file is only logged when on Windows with noApplyDAS
            // true; in every other case it is rethrown and nothing after it runs.
            if (OS.isWindows()) {
                if (noApplyDAS) {
                    if (logger.isLoggable(_70_LEVEL)) {
                        logger.log(_70_LEVEL, _70, e);
                    }
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }

        // Stored info has the form "<nodeNames> <applyPatch> <actionOnError> <patchFileName>",
        // with an empty file name after a full removal.
        setRollingPatchInfo(patchFileName);

        // The DAS comes back through a newly added manager with the -rolling boot argument, and
        // its state becomes the reply.
        if (noApplyDAS == false && dasRestart) {
            if (logger.isLoggable(_71_LEVEL)) {
                logger.log(_71_LEVEL, _71);
            }
            List<String> bootingArguments = new ArrayList<String>();
            bootingArguments.add("-rolling");
            ServerLifeCycleManager newServerManager = domainManager.addServerManager(lifeCycleManager.getServerName());
            newServerManager.startServer(true, bootingArguments);
            return newServerManager.getServerState();
        }

        return null;
    }

    /**
     * With a name, a directory throws; an existing absolute file outside patchDir is copied into
     * it, and any other name resolves inside patchDir without an existence check. Without a name,
     * matching files from the source directories are zipped into patchDir/patch.zip. Returns the
     * resulting file's simple name.
     */
    private String applyPatchOnDASMachine(String filename, File patchDir, Collection<File> sourceDir) throws NodeTaskCommandException, IOException {
        if (logger.isLoggable(_72_LEVEL)) {
            logger.log(_72_LEVEL, _72);
        }
        File patchFile;
        if (filename != null && !filename.isEmpty()) {
            patchFile = new File(filename);
            if (patchFile.isDirectory())
                throw new NodeTaskCommandException("A patch cannot be created with directories..");
            if (patchFile.exists() && patchFile.isAbsolute() && !patchFile.getParentFile().equals(patchDir)) {
                FileUtils.copy(patchFile, new File(patchDir, patchFile.getName()));
            } else {
                patchFile = new File(patchDir, filename);
            }
        }
        else {
            if (!patchDir.exists()) {
                throw new NodeTaskCommandException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._206));
            }
            // The flag stays true only if every source directory has no entries; an empty
            // collection also leaves it true and throws _207.
            boolean isEmptyFile = true;
            for (File patchSourceDir : sourceDir) {
                isEmptyFile = isEmptyFile && patchSourceDir.list().length < 1;
            }
            if (isEmptyFile) {
                throw new NodeTaskCommandException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._207));
            }
            patchFile = new File(patchDir, "patch.zip");
            // Accepts regular files other than patch.zip whose name starts with jext, jnext or
            // jlext and holds ".jar" or ".zip" after its first character, e.g. jext_fix.jar and
            // jext.jar.bak pass but lib.jar does not.
            ZipUtility.compressMultipleFiles(sourceDir, patchFile, new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String filename = pathname.getName();
                    return pathname.isFile() && !filename.equals("patch.zip") &&
                            (filename.startsWith("jext") || filename.startsWith("jnext") || filename.startsWith("jlext")) &&
                            (filename.lastIndexOf(".jar") > 0 || filename.lastIndexOf(".zip") > 0);
                }
            });
        }
        return patchFile.getName();
    }

    /**
     * Deletes one named patch file from patchDir, or with no name, empties every given patch
     * source directory; returns the deleted file's name, or "" for the full removal.
     */
    private String removePatchOnDASMachine(String filename, File patchDir, Collection<File> patchSourceDirs) throws NodeTaskCommandException {
        if (logger.isLoggable(_73_LEVEL)) {
            logger.log(_73_LEVEL, _73);
        }
        boolean deleteResult = false;
        if (filename != null && !filename.isEmpty()) {
            File patchFile = new File(patchDir, filename);
            if (patchFile.exists()) {
                deleteResult = patchFile.delete();
                // A failed delete is retried up to ten times at 500 ms intervals, about five
                // seconds, ignoring interrupts; _209 is thrown only if the file still exists
                // afterwards.
                if (!deleteResult && patchFile.exists()) {
                    for (int i = 0; i < 10; i++) {
                        try { Thread.sleep(500); } catch (InterruptedException ignore) {}
                        deleteResult = patchFile.delete();
                        if (deleteResult) {
                            break;
                        }
                    }
                    if (!deleteResult && patchFile.exists()) {
                        throw new NodeTaskCommandException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._209, new Object[]{patchFile.getName()}));
                    }
                }
            }
            // The name is returned even when the file was not there to delete.
            return patchFile.getName();
        } else {
            for (File patchDirPath : patchSourceDirs) {
                if (patchDirPath.exists()) {
                    File patchFile = patchDirPath;
                    try {
                        // FileUtils.remove returns the paths it could not remove; each one gets a
                        // single retry, and _208 is thrown if any remain while the directory still
                        // exists. An IOException is wrapped in _208 as well.
                        List<Path> undeletedFiles = FileUtils.remove(patchDirPath);
                        List<Path> deletedFiles = new ArrayList<Path>();
                        // Try to delete files because complete removing can be false at this time.
                        for(Path undeletedFile : undeletedFiles) {
                            boolean result = undeletedFile.toFile().delete();
                            if(result) {
                                deletedFiles.add(undeletedFile);
                            }
                        }
                        undeletedFiles.removeAll(deletedFiles);
                        if (undeletedFiles.size() == 0) {
                            deleteResult = true;
                        } else {
                            if (patchFile.exists()) {
                                throw new NodeTaskCommandException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._208, new Object[]{patchDirPath.getName()}));
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new NodeTaskCommandException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._208, new Object[]{patchDirPath.getName()}), e);
                    }
                }
            }
            return "";
        }
    }

    /**
     * Reads domainName's manager through the static lookup, not the instance passed to the caller,
     * and stores the space-separated info string on it.
     */
    private void setRollingPatchInfo(String patchFileName) {
        StringBuilder builder = new StringBuilder();
        builder.append(msg.getNodeNames()).append(" ").append(msg.getApplyPatch())
                .append(" ").append(msg.getActionOnError()).append(" ").append(patchFileName);
        DomainManager domainManager = JeusNodeManager.getDomainManager(domainName);
        domainManager.setRollingPatchInfo(builder.toString());
    }

    /**
     * Runs a rolling-patch step on a node: it validates the apply/remove value, reuses or computes
     * the restart list, stops servers, fetches or deletes patch files on nodes other than the DAS
     * node, starts the servers again, and, on a rollback, undoes the patch and throws _205.
     */
    private void restartServersAndApplyPatch(DomainManager domainManager) throws Exception {
        String applyPatch = msg.getApplyPatch();
        if (applyPatch == null) {
            throw new NodeManagerException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._210));
        }
        boolean isApplyPatch;
        if (applyPatch.equals(APPLY_PATCH.toString()))
            isApplyPatch = true;
        else if (applyPatch.equals(REMOVE_PATCH.toString()))
            isApplyPatch = false;
        else
            throw new NodeManagerException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._211, new Object[]{applyPatch, APPLY_PATCH, REMOVE_PATCH}));

        String actionOnError = msg.getActionOnError();
        boolean rollbackPatch = false;
        JeusNodeManager jeusNodeManager = JeusNodeManager.getInstance();
        NodeManagerContext nodeManagerContext = jeusNodeManager.getContext();

        // The lib directory both hosts patch files and stands in for "all patches" when the name
        // is patch.zip or absent.
        String patchDirPath = nodeManagerContext.getLibDirPath();
        File patchDir = new File(patchDirPath);
        File patchFile;

        // A name ending in patch.zip, or no name, maps to the lib directory itself; other relative
        // names resolve under it, e.g. jext_a.jar becomes <lib>/jext_a.jar, while absolute names
        // stay as given.
        String filename = msg.getPatchFileName();
        if (filename != null && !filename.isEmpty()) {
            if (filename.endsWith("patch.zip")) {
                patchFile = patchDir;
            } else {
                patchFile = new File(filename);
                if (!patchFile.isAbsolute()) {
                    patchFile = new File(patchDir, filename);
                }
            }
        } else {
            patchFile = patchDir;
        }

        // A non-empty list stored by rollingPatchWithDasMachine is used as it is, and those
        // servers are not checked again.
        List<String> restartServerList = domainManager.getRestartServerList();

        if (restartServerList.isEmpty()) {
            Map<String, ServerLifeCycleManager> serverManagerMap = domainManager.getServerManagerMap();
            Set<Entry<String, ServerLifeCycleManager>> set = serverManagerMap.entrySet();
            Iterator<Entry<String, ServerLifeCycleManager>> iter = set.iterator();

            while (iter.hasNext()) {
                Entry<String, ServerLifeCycleManager> entry = iter.next();
                String serverName = entry.getKey();
                ServerLifeCycleManager serverLifeCycleManager = entry.getValue();

                if (serverLifeCycleManager.isAdminServer() == false && serverLifeCycleManager.getServerState() != null) {
                    if (serverLifeCycleManager.getServerState().isServiceUp()) {
                        try {
                            // Restart is the default. For apply, it is skipped when the file name
                            // is already loaded. For remove, it is skipped when nothing is loaded,
                            // or when a named file is not loaded; a directory target restarts any
                            // server with patches loaded.
                            boolean msRestart = true;
                            Set<String> msPatchFileSet = serverLifeCycleManager.getPatchFileSet();
                            if (isApplyPatch) {
                                if (msPatchFileSet.contains(patchFile.getName())) {
                                    msRestart = false;
                                }
                            } else {
                                if (msPatchFileSet.isEmpty()) {
                                    msRestart = false;
                                } else {
                                    if (!patchFile.isDirectory()) {
                                        if (!msPatchFileSet.contains(patchFile.getName())) {
                                            msRestart = false;
                                        }
                                    }
                                }
                            }

                            if (msRestart) {
                                serverLifeCycleManager.stopServer();
                                serverLifeCycleManager.waitUntilProcessExit();
                                restartServerList.add(serverName);
                            }
                        } catch (Exception e) {
                            // CONTINUE and unrecognised values go on, STOP throws _212, and
                            // ROLLBACK ends the loop and sets the flag only when applying.
                            e.printStackTrace();
                            if (actionOnError.equals(ActionOnErrorType.CONTINUE.toString())) {
                                continue;
                            }
                            else if (actionOnError.equals(ActionOnErrorType.STOP.toString())) {
                                throw new NodeTaskCommandException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._212, new Object[]{serverName}));
                            }
                            else if (actionOnError.equals(ActionOnErrorType.ROLLBACK.toString())) {
                                if (isApplyPatch) {
                                    rollbackPatch = true;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Rollback before any patch file is fetched: patchFile is deleted, the stopped servers are
        // started again and _205 is thrown.
        if (rollbackPatch) {
            patchFile.delete();
            for (String serverName : restartServerList) {
                ServerLifeCycleManager newServerManager = domainManager.addServerManager(serverName);
                newServerManager.startServer(false);
            }
            throw new NodeManagerException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._205));
        }

        // Only nodes not flagged as the DAS node fetch or delete patch files here; on the DAS
        // machine, rollingPatchWithDasMachine places them.
        if (msg.isDasNode() == false) {
            if (isApplyPatch) {
                applyPatch();
            } else {
                removePatch();
            }
        }

        // Each stopped server is started with a fresh manager; on failure, STOP throws _213, and
        // ROLLBACK ends the loop and sets the flag only when applying.
        for (String serverName : restartServerList) {
            try {
                ServerLifeCycleManager newServerManager = domainManager.addServerManager(serverName);
                newServerManager.startServer(false);
            } catch (Exception e) {
                if (actionOnError.equals(ActionOnErrorType.CONTINUE.toString())) {
                    continue;
                }
                else if (actionOnError.equals(ActionOnErrorType.STOP.toString())) {
                    throw new NodeTaskCommandException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._213, new Object[]{serverName}));
                }
                else if (actionOnError.equals(ActionOnErrorType.ROLLBACK.toString())) {
                    if (isApplyPatch) {
                        rollbackPatch = true;
                    }
                    break;
                }
            }
        }

        // Rollback after the patch is placed: the list is stored again, restarted servers that
        // loaded the patch file are stopped, the patch is removed and _205 is thrown, leaving
        // those servers stopped.
        if (rollbackPatch) {
            domainManager.setRestartServerList(restartServerList);

            for (String serverName : restartServerList) {
                ServerLifeCycleManager serverLifeCycleManager = domainManager.getServerManager(serverName);

                if (serverLifeCycleManager == null)
                    continue;
                else {
                    if (serverLifeCycleManager.isAdminServer() == false && serverLifeCycleManager.getServerState() != null) {
                        if (serverLifeCycleManager.getServerState().isServiceUp()) {
                            try {
                                boolean msRestart = true;
                                Set<String> msPatchFileSet = serverLifeCycleManager.getPatchFileSet();
                                if (isApplyPatch) {
                                    if (!msPatchFileSet.contains(patchFile.getName())) {
                                        msRestart = false;
                                    }
                                }
                                if (msRestart) {
                                    serverLifeCycleManager.stopServer();
                                    serverLifeCycleManager.waitUntilProcessExit();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            removePatch();
            throw new NodeManagerException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._205));
        }
        // A completed run clears the stored list, so the next ROLLING_PATCH computes its own.
        domainManager.setRestartServerList(null);
    }

    /**
     * Fetches a domain backup file from the DAS; the message's patch file name carries the source
     * path, and the destination directory comes from the message or the context.
     */
    private void receiveBackupDomainFile() throws IOException {
        JeusNodeManager.getInstance();
        NodeManagerContextImpl context = JeusNodeManager.getContext();
        // Backslashes become the local separator only to take the file's simple name; the fetch
        // below still uses the unconverted path.
        File dstFile = new File(msg.getPatchFileName().replace("\\", File.separator));
        String destinationPath;

        // Dest path
        if (msg.getDestinationDirPath().equals(NULL_DIR_PATH)) {
            // The marker selects the context's backup directory; otherwise an absolute path is
            // used as given and a relative one goes under the backup directory, e.g. daily with
            // dom.zip becomes <backup>/daily/dom.zip.
            destinationPath = context.getBackupDirPath();
        } else {
            // Check if absolute path
            String regex4absPath;
            // The absolute-path test depends on os.name: on Windows it is a leading letter run
            // followed by a colon and a backslash, and on other systems a leading slash.
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                // Windows
                regex4absPath = "^([a-zA-Z]*:\\\\).*";
            } else {
                // Unix
                regex4absPath = "^/.*";
            }

            destinationPath = msg.getDestinationDirPath();
            if (!destinationPath.matches(regex4absPath)) {
                destinationPath = context.getBackupDirPath() + File.separator + destinationPath;
            }
        }

        // A trailing separator is added before the simple file name is appended.
        if (!destinationPath.endsWith(File.separator)) {
            destinationPath += File.separator;
        }
        destinationPath += dstFile.getName();

        // Any fetch failure is reported as an IOException with the _214 message; success is logged
        // with the full destination path.
        try {
            receiveFile(msg.getPatchFileName(), destinationPath);
            if (logger.isLoggable(JeusMessage_NodeManager._175_LEVEL)) {
                logger.log(JeusMessage_NodeManager._175_LEVEL, JeusMessage_NodeManager._175, destinationPath);
            }
        } catch (Exception e) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._214));
        }
    }

    /**
     * Fetches a patch from the DAS into the lib directory. A named file is stored under the
     * subdirectory given by getPatchDirForFileName, if any. With no name, patch.zip is fetched,
     * unpacked into the lib directory and then deleted.
     */
    private void applyPatch() throws Exception {
        JeusNodeManager jeusNodeManager = JeusNodeManager.getInstance();
        NodeManagerContext nodeManagerContext = jeusNodeManager.getContext();

        String filename = msg.getPatchFileName();
        File file = new File(filename != null && !filename.isEmpty() ? filename : "patch.zip");
        String sourcePath;
        String destinationPath = nodeManagerContext.getLibDirPath();
        // An absolute name is fetched by that path, and a relative one as "patch:/" plus the name;
        // e.g. jext_a.jar with subdirectory d is fetched from patch:/jext_a.jar to
        // <lib>/d/jext_a.jar.
        if (filename != null && !filename.isEmpty()) {
            String dir = nodeManagerContext.getPatchDirForFileName(file.getName());
            if (file.isAbsolute()) {
                sourcePath = filename;
                destinationPath += findPath(dir, file.getName());
            } else {
                sourcePath = "patch:/" + filename;
                destinationPath += findPath(dir, filename);
            }
        } else {
            filename = "patch.zip";
            sourcePath = "patch:/" + filename;
            destinationPath += File.separator + filename;
        }

        boolean applyResult = false;
        // A false result from the fetch skips the unpack step without an error.
        applyResult = receiveFile(sourcePath, destinationPath);

        if (applyResult) {
            // Only a file named patch.zip is unpacked. Entries that fail are logged and turned
            // into _217, and the archive is kept in that case; it is deleted only after a clean
            // unpack.
            if (file.getName().equals("patch.zip")) {
                new File(destinationPath).setWritable(true);
                List<String> failed = ZipUtility.unZipFileIgnoreException(destinationPath,
                        nodeManagerContext.getLibDirPath(), null, true);
                if (!failed.isEmpty()) {
                    for (String f : failed)
                        if (logger.isLoggable(_219_LEVEL)) {
                            logger.log(_219_LEVEL, _219, f);
                        }
                    throw new NodeTaskCommandException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._217,
                            new Object[]{Arrays.deepToString(failed.toArray())}));
                }
                File destinationFile = new File(destinationPath);
                if (destinationFile.exists())
                    destinationFile.delete();
            }
        }
    }

    /**
     * A null directory gives a path with just a separator and the name; otherwise the directory
     * sits between two separators.
     */
    private String findPath(String dir, String filename) {
        if(dir == null)
            return File.separator + filename;
        else
            return File.separator + dir + File.separator + filename;
    }

    /**
     * Fetches src from the DAS into dst and returns FileSynchronizer's result; a failure is logged
     * with dst and rethrown.
     */
    private boolean receiveFile(String src, String dst) throws Exception {
        // Both the security client and the file synchronizer target the host and port parsed from
        // dasUrl, which may have been replaced from the properties file.
        HostInfo hostInfo = HostInfo.fromServerAddressToHostInfo(dasUrl);
        SecurityCommonService.setDefaultSecurityClient(hostInfo.getHostname(), hostInfo.getPort());
        // Uses the message's own credentials, not the fields that handle() may have filled from
        // the properties file.
        String userName = msg.getUserName();
        String password = msg.getPassword();
        Subject subject;
        boolean isLogin = false;

        // A null user name skips login; the user name "code" logs in the code subject, and any
        // other name logs in with the password.
        if (userName != null) {
            if (userName.equals("code")) {
                SecurityCommonService.loginCodeSubjectWithRuntimeException();
            } else {
                subject = Subject.makeSubject(userName, password);
                SecurityCommonService.loginWithRuntimeException(subject);
            }
            isLogin = true;
        }

        boolean applyResult = false;
        try {
            FileSynchronizer fileSynchronizer = FileSynchronizer.getInstance(hostInfo);
            applyResult = fileSynchronizer.receiveFile(src, dst, "", false, true);
        } catch (IOException e) {
            if (logger.isLoggable(_135_LEVEL)) {
                logger.log(_135_LEVEL, _135, dst, e);
            }
            throw e;
        } finally {
            // The logout runs in finally and only after a login, so a failed fetch does not leave
            // the session open.
            if (isLogin) {
                SecurityCommonService.logoutWithRuntimeException();
            }
        }

        return applyResult;
    }

    /**
     * Deletes one named patch file, or with no name, empties every patch directory, collecting
     * failures and throwing _215 with the failed directory names.
     */
    private void removePatch() throws Exception {
        JeusNodeManager jeusNodeManager = JeusNodeManager.getInstance();
        NodeManagerContext nodeManagerContext = jeusNodeManager.getContext();

        String filename = msg.getPatchFileName();
        boolean deleteResult = false;
        if (filename != null && !filename.isEmpty()) {
            File patchFile = new File(filename);
            String patchDirPath = nodeManagerContext.getPatchDirForFileName(patchFile.getName());

            // A name with no known patch directory is logged and rejected with _216.
            if (patchDirPath == null) {
                if (logger.isLoggable(_63_LEVEL)) {
                    logger.log(_63_LEVEL, _63);
                }

                throw new NodeTaskCommandException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._216, new Object[]{patchFile.getName()}));
            }

            // A relative name resolves under <lib>/<patch dir>; an absolute name is deleted where
            // it is.
            if (!patchFile.isAbsolute()) {
                patchFile = new File(nodeManagerContext.getLibDirPath() + File.separator + patchDirPath, filename);
            }

            if (patchFile.exists()) {
                deleteResult = patchFile.delete();
                if (!deleteResult && patchFile.exists()) {
                    // Same retry rule as on the DAS machine: up to ten more tries at 500 ms
                    // intervals, then _209 if the file remains; a first-try success is logged.
                    for (int i = 0; i < 10; i++) {
                        try { Thread.sleep(500); } catch (InterruptedException ignore) {}
                        deleteResult = patchFile.delete();
                        if (deleteResult) {
                            break;
                        }
                    }
                    if (!deleteResult && patchFile.exists()) {
                        throw new NodeTaskCommandException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._209, new Object[]{patchFile.getName()}));
                    }
                } else {
                    if (logger.isLoggable(_172_LEVEL))
                        logger.log(_172_LEVEL, _172, patchFile.getName());
                }
            }
        } else {
            boolean partialFail = false;
            ArrayList<String> failedFileList = new ArrayList<String>();

            // Each existing patch directory is emptied; leftovers that still fail a single retry,
            // or an IOException, mark it as failed without stopping the loop.
            for (String dirPath : nodeManagerContext.getAllPatchDirPath()) {
                File patchDir =  new File(dirPath);
                if (patchDir.exists()) {
                    File patchFile = patchDir;
                    try {
                        List<Path> undeletedFiles = FileUtils.remove(patchDir);
                        if (undeletedFiles.isEmpty()) {
                            if(logger.isLoggable(_172_LEVEL))
                                logger.log(_172_LEVEL, _172, patchDir.getAbsolutePath());
                        }

                        List<Path> deletedFiles = new ArrayList<Path>();
                        // Try to delete files because complete removing can be false at this time.
                        for(Path undeletedFile : undeletedFiles) {
                            if(logger.isLoggable(JeusMessage_NodeManager._173_LEVEL))
                                logger.log(JeusMessage_NodeManager._173_LEVEL, JeusMessage_NodeManager._173, undeletedFile.toFile().getName());
                            boolean result = undeletedFile.toFile().delete();
                            if(result) {
                                deletedFiles.add(undeletedFile);
                            }
                        }
                        undeletedFiles.removeAll(deletedFiles);
                        // A directory counts as failed only if files remain and it still exists;
                        // its remaining entries are logged.
                        if (undeletedFiles.size() == 0) {
                            deleteResult = true;
                        } else {
                            if (patchFile.exists()) {
                                if(logger.isLoggable(_174_LEVEL))
                                    logger.log(_174_LEVEL, _174, Arrays.deepToString(patchFile.list()));
                                partialFail = true;
                                failedFileList.add(patchFile.getName());
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        partialFail = true;
                        failedFileList.add(patchFile.getName());
                    }

                }
            }

            // One exception at the end lists every failed directory, so the other directories are
            // still cleared.
            if (partialFail) {
                throw new NodeTaskCommandException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._215, new Object[]{Arrays.deepToString(failedFileList.toArray())}));
            }
        }
    }
}

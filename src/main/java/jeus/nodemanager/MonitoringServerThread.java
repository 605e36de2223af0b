/*
 * Watches one managed server from a daemon thread, checks that it is still up, decides whether a
 * stop was normal, and restarts it when auto-restart is on and the restart count allows. Each
 * round of run calls tryMonitoring, which polls until a check fails.
 * verifyNormalDownAfterMonitoring then decides whether the stop was normal, and the round ends
 * either by leaving run or by calling tryRestart and monitoring again. The first poll of a round
 * goes through tryInitialConnection, which checks the pid and opens a TCP connect; later polls ask
 * the life-cycle manager for the state. The normalDown flag is written by many of these checks and
 * read by run and by public callers.
 */
package jeus.nodemanager;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINEST;
import static jeus.util.message.JeusMessage_NodeManager.*;
import static jeus.util.message.JeusMessage_NodeManager_Exception._105;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.management.j2ee.JeusServerState;
import jeus.nodemanager.exception.NodeManagerException;
import jeus.util.HostInfo;
import jeus.util.OS;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.nodemanager.NodeManagerContext;

public class MonitoringServerThread extends Thread {
    private String dasUrl;
    private String domainName;
    private String serverName;
    private String username;
    private String password;

    /**
     * Null until setSSLArguments is called; passed as is to every state request and to
     * startServer.
     */
    private String sslArguments;

    private Process serverProcess;

    private NodeManagerConfig config;
    private NodeManagerContext context;

    /**
     * While true, the first failed check ends the monitoring round at once instead of retrying; it
     * is cleared on that failure, so later rounds retry up to five times.
     */
    private boolean bootTime;
    /**
     * False means the next poll uses tryInitialConnection; set true only after a successful socket
     * connect and reset by run after each round.
     */
    private volatile boolean initiated;

    /**
     * True means the server stopped normally and must not be restarted; held atomically because
     * public callers may read or set it while this thread writes it.
     */
    private final AtomicBoolean normalDown;
    private ServerLifeCycleManager lifeCycleManager;

    private JeusLogger logger;
    private boolean finished;

    public MonitoringServerThread(String dasUrl, String domainName, String serverName, String username, String password,
                                  Process serverProcess) {
        // Delegates with bootTime false, so a failed first check is retried like any other.
        this(dasUrl, domainName, serverName, username, password, serverProcess, false);
    }

    public MonitoringServerThread(String dasUrl, String domainName, String serverName, String username, String password,
                                  Process serverProcess, boolean bootTime) {
        super("MonitoringServer[domain=" + domainName + ", server=" + serverName + "]");
        this.context = JeusNodeManager.getInstance().getContext();
        this.normalDown = new AtomicBoolean();
        this.logger = JeusNodeManager.getLogger();
        // Must happen before start(); as a daemon this thread does not keep the node manager JVM
        // alive.
        super.setDaemon(true);

        this.dasUrl = dasUrl;
        this.domainName = domainName;
        this.serverName = serverName;
        this.serverProcess = serverProcess;
        this.username = username;
        this.password = password;
        this.config = JeusNodeManager.getInstance().getConfig();
        this.bootTime = bootTime;

        this.finished = false;
    }

    /**
     * Null means no process handle, so only pid, socket and state checks are used.
     */
    public void setProcess(Process p) {
        this.serverProcess = p;
    }

    @Override
    public void run() {
        if (logger.isLoggable(_137_LEVEL)) {
            logger.log(_137_LEVEL, _137, domainName, serverName);
        }
        // Reuses the domain's existing manager for this server or registers a new one.
        DomainManager domainManager = JeusNodeManager.getDomainManager(domainName);
        this.lifeCycleManager = domainManager.getServerManager(serverName);
        if (this.lifeCycleManager == null) {
            lifeCycleManager = domainManager.addServerManager(serverName);
        }

        try {
            for (;;) {
                try {
                    // checkProcessExit throws when the watched process has exited; the exception
                    // only ends the round, and the exit is classified below.
                    tryMonitoring();
                } catch (NodeManagerException ignored) {
                }

                // Must run before serverProcess is cleared, because the classification reads the
                // process exit value.
                boolean result = verifyNormalDownAfterMonitoring();
                setNormalDown(result);

                serverProcess = null; /* remove server process */
                lifeCycleManager.clearServerManager(isNormalDown());

                // A restarted server must go through the initial pid and socket check again.
                initiated = false;

                // A normal stop ends the thread and unregisters the manager, so no restart is
                // tried.
                if (isNormalDown()) {
                    if (logger.isLoggable(_141_LEVEL)) {
                        logger.log(_141_LEVEL, _141, serverName);
                    }
                    domainManager.removeServerManager(serverName);
                    return;
                }

                if (logger.isLoggable(_139_LEVEL)) {
                    logger.log(_139_LEVEL, _139, serverName);
                }

                if (!config.isServerAutoRestart()) {
                    if (logger.isLoggable(_160_LEVEL)) {
                        logger.log(_160_LEVEL, _160, serverName);
                    }
                    return;
                }

                /* decide tryping restart : when can't restart over the restart try count */
                if (!lifeCycleManager.checkServerRestartCount()) {
                    if (logger.isLoggable(_140_LEVEL)) {
                        logger.log(_140_LEVEL, _140, serverName, config.getServerRestartTryCount(),
                                config.getServerRestartDurationTime());
                    }

                    return; /* return each manager delete */
                } else {
                    if (logger.isLoggable(_159_LEVEL)) {
                        logger.log(_159_LEVEL, _159, serverName);
                    }
                }
                // Returns once a start succeeds or retrying gives up; the loop then monitors again
                // either way, so a failed restart is seen as another failed round.
                tryRestart();
            }
        } catch (Throwable t) {
            if (logger.isLoggable(_169_LEVEL)) {
                logger.log(_169_LEVEL, _169, this.domainName, this.serverName, t);
            }
        } finally {
            if (logger.isLoggable(_167_LEVEL)) {
                logger.log(_167_LEVEL, _167, this.domainName, this.serverName);
            }
            lifeCycleManager.clearServerManager();
            lifeCycleManager.clearMonitoringServerThread();
        }
    }

    /**
     * Needs the server's address file; when it is missing the IllegalStateException is not a
     * NodeManagerException, so it passes through tryMonitoring and ends run.
     */
    private boolean tryInitialConnection() {
        File urlFile = context.getAddressFile(domainName, serverName);
        if (!urlFile.exists()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(
                    _105, urlFile.getName(), serverName));
        }

        try {
            // The pid check only logs: neither a missing process nor an IOException from the pid
            // file changes the result, which depends only on the socket connect.
            int pid = lifeCycleManager.readServerPidFile();
            boolean jpsResult;

            String jpsCommandName = getJpsFileName();
            // With no jps available, which is always the case on AIX, the plain ps command is
            // used.
            if (jpsCommandName == null || jpsCommandName.length() <= 0) {
                jpsCommandName = "ps -p " + pid;
            }
            jpsResult = runJps(jpsCommandName, pid);

            if (!jpsResult && logger.isLoggable(_142_LEVEL)) {
                logger.log(_142_LEVEL, _142, serverName, pid);
            }
        } catch (IOException e) {
            if (logger.isLoggable(_178_LEVEL)) {
                logger.log(_178_LEVEL, _178, e);
            }
        }

        // Loads the server URL that tryConnectServer reads from the manager.
        lifeCycleManager.readServerUrlFile();

        if (!tryConnectServer()) {
            return false;
        }

        this.initiated = true;
        return true;
    }

    /**
     * exitValue throws IllegalThreadStateException while the process runs, which skips to the
     * state checks; once it has exited, waitFor returns at once, so exit code 0 from both means a
     * normal stop. Exit code 1, for example, falls through to the down flag and the state checks.
     */
    private boolean verifyNormalDownAfterMonitoring() {
        if (serverProcess != null) {
            try {
                int exitValue = serverProcess.exitValue();
                int waitForValue = waitUntilProcessExit();
                if (exitValue == 0 && waitForValue == 0) {
                    return true;
                }
            } catch (IllegalThreadStateException ignore) {
            }
        }
        /* Check down state */
        if (lifeCycleManager.getDownServer()) {
            return true;
        } else {
            // Otherwise normal only if the last known state is shutting down or shutdown, or the
            // address file is gone.
            return verifyNormalDown(lifeCycleManager.getServerState(), context.getAddressFile(domainName, serverName));
        }
    }

    /**
     * With retry restart enabled, it tries again every second until a start succeeds, the server
     * already reports STANDBY or RUNNING, or the sleep is interrupted; otherwise one failed start
     * is logged and abandoned.
     */
    private void tryRestart() {
        for (;;) {
            try {
                // A fresh credential is built on each attempt and marked as not typed by a user.
                Credential credential = Credential.create(username, password);
                credential.setUserInputPassword(false);
                lifeCycleManager.startServer(dasUrl, credential, sslArguments, null);
                return;
            } catch (Throwable t) {
                if (config.isServerRetryRestart()) {
                    try {
                        JeusServerState state = lifeCycleManager
                                .getServerStateForRequest(username, password, sslArguments);

                        if (state == JeusServerState.STANDBY || state == JeusServerState.RUNNING) {
                            if (logger.isLoggable(_176_LEVEL)) {
                                logger.log(_176_LEVEL, _176, serverName);
                            }
                            if (logger.isLoggable(_179_LEVEL)) {
                                logger.log(_179_LEVEL, _179, serverName);
                            }
                            break;
                        }
                    } catch (Exception tx) {
                        if (logger.isLoggable(_177_LEVEL)) {
                            logger.log(_177_LEVEL, _177, serverName, tx);
                        }
                    }
                } else {
                    if (logger.isLoggable(_123_LEVEL)) {
                        logger.log(_123_LEVEL, _123, serverName, t);
                    }
                    break;
                }

                try {
                    Thread.sleep(1000L); /* 1 second */
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Polls once per monitoring period until the manager reports the server down or a failure ends
     * the round. Five failures in a row end it, and any success resets the count: fail, fail,
     * success, fail leaves retryCount at 1.
     */
    private void tryMonitoring() throws NodeManagerException {
        int retryCount = 0;

        do {
            // An exited process ends the round before any state query is sent to it.
            checkProcessExit();

            boolean success;
            if (!initiated) {
                success = tryInitialConnection();
            } else {
                success = checkServerState();
            }

            if (bootTime && !success) {
                if (logger.isLoggable(_170_LEVEL)) {
                    logger.log(_170_LEVEL, _170, serverName);
                }
                bootTime = false;
                return;
            }

            if (!success) {
                // A failed check that also marked a normal stop ends the round without retries.
                if (isNormalDown()) {
                    if (logger.isLoggable(_171_LEVEL)) {
                        logger.log(_171_LEVEL, _171, serverName);
                    }
                    return;
                }
                // The pre-increment makes the fifth failure in a row the last one.
                if (++retryCount >= 5) {
                    if (logger.isLoggable(_138_LEVEL)) {
                        logger.log(_138_LEVEL, _138, serverName);
                    }
                    return;
                }

                if (logger.isLoggable(_165_LEVEL)) {
                    logger.log(_165_LEVEL, _165, serverName);
                }
            } else {
                retryCount = 0;
            }

            try {
                Thread.sleep(config.getServerMonitoringPeriod());
            } catch (InterruptedException e) {
                if (logger.isLoggable(_148_LEVEL)) {
                    logger.log(_148_LEVEL, _148, serverName, e);
                }
            }
        } while (!lifeCycleManager.getDownServer());
    }

    /**
     * Blocks until the watched process ends; returns -100 when there is no process or the wait is
     * interrupted.
     */
    public int waitUntilProcessExit() {
        int waitForValue = -100;
        if (serverProcess != null) {
            try {
                waitForValue = serverProcess.waitFor();
                if (logger.isLoggable(_182_LEVEL)) {
                    logger.log(_182_LEVEL, _182, serverName, waitForValue);
                }
            } catch (InterruptedException e) {
                if (logger.isLoggable(_149_LEVEL)) {
                    logger.log(_149_LEVEL, _149, serverName, e);
                }
            }
        }
        return waitForValue;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isNormalDown() {
        return normalDown.get();
    }

    public void setNormalDown(boolean normalDown) {
        this.normalDown.set(normalDown); /* false = abnormal down */
    }

    public void setSSLArguments(String sslArguments) {
        this.sslArguments = sslArguments;
    }

    /**
     * True while a process handle is held; run drops the handle after each round.
     */
    public boolean isMonitoringProcess() {
        return serverProcess != null;
    }

    public void setServerProcess(Process p) {
        serverProcess = p;
    }

    public Process getServerProcess() {
        return serverProcess;
    }

    public void removeProcess() {
        serverProcess = null;
    }

    /**
     * IllegalThreadStateException from exitValue means the process is still alive, so it is
     * ignored; a returned value means it has ended, and that is reported by throwing.
     */
    private void checkProcessExit() throws NodeManagerException {
        if (serverProcess != null) {
            try {
                int exitValue = serverProcess.exitValue();
                if (logger.isLoggable(_181_LEVEL)) {
                    logger.log(_181_LEVEL, _181, serverName, exitValue);
                }
                throw new NodeManagerException(
                        "Unable to check server state : the server process has been terminated.");
            } catch (IllegalThreadStateException ignore) {
            }
        }
    }

    /**
     * Returns true for every live state; on failure it sets normalDown as the case shows, and run
     * and tryMonitoring read that flag.
     */
    public boolean checkServerState() {
        JeusServerState serverState;

        try {
            serverState = lifeCycleManager.getServerStateForRequest(username, password, sslArguments);
        } catch (Throwable t) {
            if (logger.isLoggable(FINEST)) {
                logger.log(FINEST, _128, serverName, t);
            } else if (logger.isLoggable(_128_LEVEL)) {
                logger.log(_128_LEVEL, _128, serverName);
            }
            /* Unabled to get state : Connection , Credential, Internal error */
            serverState = lifeCycleManager.readServerStateFile();
            setNormalDown(verifyNormalDown(serverState, context.getAddressFile(domainName, serverName)));
            if (!isNormalDown() && logger.isLoggable(_143_LEVEL)) {
                logger.log(_143_LEVEL, _143, serverState, serverName);
            }
            return false;
        }

        if (serverState == null) { /* server state null */
            setNormalDown(false);
            return false;
        }

        switch (serverState) {
            case STARTING:
            case STANDBY:
            case SUSPENDING:
            case SUSPENDED:
            case RESUMING:
            case RUNNING:
                return true;
            case SHUTTING_DOWN:
            case SHUTDOWN:
                setNormalDown(true);
                return false;
            // Any other state fails the check without touching normalDown, so tryMonitoring counts
            // it toward the five retries.
            default:
                if (logger.isLoggable(_144_LEVEL)) {
                    logger.log(_144_LEVEL, _144, serverName);
                }
                return false;
        }
    }

    /**
     * Returns jps under JAVA_HOME, or on non-Windows systems the copy in the user's commands
     * directory, or null when neither exists; the Windows path is returned without an existence
     * check, and an exec failure there goes to runPS.
     */
    private String getJpsFileName() {
        String javaHome = System.getenv("JAVA_HOME");
        String jpsFileName = null;

        if (OS.isAIX()) {
            return null;
        }
        if (OS.isWindows()) {
            jpsFileName = javaHome + File.separator + "bin" + File.separator + "jps.exe";
        } else {
            jpsFileName = javaHome + File.separator + "bin" + File.separator + "jps";
            File jpsFile = new File(jpsFileName);
            if (!jpsFile.exists()) {
                jpsFile = new File(System.getProperty("user.home") + File.separator + "commands" + File.separator + "jps");
                if (!jpsFile.exists()) {
                    return null;
                }
                jpsFileName = jpsFile.getPath();
            }
        }

        return jpsFileName;
    }

    private boolean runJps(String jpsCommandName, int pid) {
        try {
            StringBuilder builder = new StringBuilder();

            // An existing file runs as a single program; anything else is split on spaces, so "ps
            // -p 1234" becomes ps, -p, 1234.
            Process proc = Runtime.getRuntime().exec(new File(jpsCommandName).isFile() ? new String[]{jpsCommandName} : jpsCommandName.split(" "));
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()), 51200);
            String line = null;
            boolean found = false;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n\r");
                line = line.trim();
                // With pid 1234, a trimmed line "1234 Server" matches and "12345 Server" does not,
                // because a space must follow the pid.
                if (line.startsWith(pid + " ") || line.contains(" " + pid + " ")) {
                    found = true;
                    break;
                }
            }
            reader.close();
            proc.destroy();

            if (logger.isLoggable(_180_LEVEL)) {
                logger.log(_180_LEVEL, _180, jpsCommandName, builder.toString());
            }

            if (found) {
                if (logger.isLoggable(_145_LEVEL)) {
                    logger.log(_145_LEVEL, _145, serverName, pid);
                }
                return true; /* processcheck ok */
            } else {
                // On non-Windows systems a miss is tried again with the next ps location.
                if (!OS.isWindows()) {
                    return runPS(jpsCommandName, pid);
                }
            }

            return false;
        } catch (IOException e) {
            if (logger.isLoggable(_150_LEVEL)) {
                logger.log(_150_LEVEL, _150, serverName);
            }

            // A command that cannot be run also falls back to the next ps location.
            return runPS(jpsCommandName, pid);
        }
    }

    /**
     * Picks the command to try after the one that just failed: jps, then ps, /bin/ps, /sbin/ps,
     * /usr/bin/ps and /usr/sbin/ps; /usr/sbin/ps matches no branch, so the chain with runJps ends
     * there with false.
     */
    private boolean runPS(String jpsFileName, int pid) {
        /* Try to 'ps' command */

        String psCommand = null;
        if (jpsFileName.contains("jps")) {
            psCommand = "ps -p " + pid;
        } else if (jpsFileName.startsWith("ps")) { // ps
            psCommand = "/bin/ps -p " + pid;
            /* 1) ps command can be /bin/ps */
        } else if (jpsFileName.startsWith("/bin/")) {
            psCommand = "/sbin/ps -p " + pid;
        } else if (jpsFileName.startsWith("/sbin/")) {
            psCommand = "/usr/bin/ps -p " + pid;
        } else if (jpsFileName.startsWith("/usr/bin/")) {
            psCommand = "/usr/sbin/ps -p " + pid;
        }

        if (psCommand != null) {
            return runJps(psCommand, pid);
        }

        return false;
    }

    /**
     * Only opens and closes a TCP connection to the host and port of the server URL. A refused
     * connection decides normal down from the state and the address file, other connect errors
     * count as a normal stop, and any other exception counts as normal only when the address file
     * is gone.
     */
    private boolean tryConnectServer() {
        HostInfo hostInfo = HostInfo.fromServerAddressToHostInfo(lifeCycleManager.getServerUrl());
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(hostInfo.getHostname(), hostInfo.getPort()));
            return true;
        } catch (ConnectException e) {
            if (logger.isLoggable(_147_LEVEL)) {
                logger.log(_147_LEVEL, _147, serverName, e);
            }

            if (e.getMessage().startsWith("Connection refused")) {
                if (logger.isLoggable(_146_LEVEL)) {
                    logger.log(_146_LEVEL, _146, serverName);
                }
                JeusServerState serverState = lifeCycleManager.getServerState();
                setNormalDown(verifyNormalDown(serverState, context.getAddressFile(domainName, serverName)));
            } else {
                setNormalDown(true);
            }

            return false;
        } catch (Exception e) {
            if (logger.isLoggable(FINE)) {
                logger.log(FINE, _147, serverName, e);
            }

            if (!context.getAddressFile(domainName, serverName).exists()) {
                setNormalDown(true);
            } else {
                setNormalDown(false);
            }
            return false;
        }
    }

    /**
     * A null state leaves the decision to the address file alone: a missing file counts as a
     * normal stop.
     */
    private boolean verifyNormalDown(JeusServerState serverState, File addressFile) {
        if (serverState != null && (serverState.isShuttingDown() || serverState.isShutdown())) {
            return true;
        }

        if (!addressFile.exists()) {
            return true;
        }

        return false;
    }
}

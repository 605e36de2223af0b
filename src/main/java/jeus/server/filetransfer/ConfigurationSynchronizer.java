/*
 * Keeps a configuration directory in step with the copy held by the DAS over a file-transfer
 * socket. The connection is opened lazily: connect checks whether the DAS host is this machine,
 * opens the socket, sends a magic number and the serialized subject, and expects a zero reply.
 * Later calls send a ping first and reconnect if it fails. downloadConfigFileFromDAS sends the
 * local modification times, reads the DAS reply and writes the returned bytes to a file under
 * .temp, then either moves that file into place or unzips it into the configuration directory. An
 * in-object lock and a per-domain file lock serialize downloads, and a failure during transfer
 * disconnects the socket.
 */
package jeus.server.filetransfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;

import jeus.config.ConfigurationType;
import jeus.net.SocketProxy;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.server.filetransfer.operation.FileTransferOPcode;
import jeus.util.HostInfo;
import jeus.util.file.FileLockManager;
import jeus.util.file.FileUtils;
import jeus.util.file.ZipUtility;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Server;
import jeus.util.net.NetworkConstants;
import jeus.util.protocol.ssl.SSLConfig;
import jeus.util.server.JeusEnvironment;

public class ConfigurationSynchronizer {
    /**
     * Shared instance handed out by getInstance; it is replaced whenever a different host is
     * requested.
     */
    private static ConfigurationSynchronizer configurationSynchronizer;

    /**
     * Held for the whole of each download, so two downloads on one instance never interleave their
     * request and reply frames on the shared streams.
     */
    private ReentrantLock operationLock = new ReentrantLock();

    /**
     * Name of the temporary file that receives the downloaded bytes, which are either a single
     * configuration file or a zip of several.
     */
    private static final String COMPRESSED_NAME = "config___.zip";
    /**
     * The service-id with file transfer
     */
    public static final String FILE_TRANSFER_ID = "FileTransfer";

    public static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.filetransfer.config");

    // configuration type set to download
    protected List<ConfigurationType> configurationTypeList;
    /**
     * Address of the DAS; connect resolves its hostname, and getInstance compares it to decide
     * whether to build a new instance.
     */
    protected HostInfo hostInfo;
    protected String domainName;
    protected String serverName;
    /**
     * Identity sent during the handshake; when null at construction it is taken from the current
     * security context.
     */
    protected Subject subject;

    /**
     * True only between a completed handshake and the next close; disconnect uses compareAndSet on
     * it, so the DISCONNECT opcode is written at most once per connection.
     */
    private final AtomicBoolean isConnected = new AtomicBoolean();
    /**
     * Set when the DAS hostname resolves to one of this host's local addresses, and sent with each
     * download request; nothing here sets it back to false.
     */
    private boolean isSameMachine;

    /**
     * The socket and its buffered streams are replaced by each connect and shared by every later
     * request until close.
     */
    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;

    /**
     * Read timeout in milliseconds, applied while a download reply is awaited and streamed; it is
     * reset to 0 (no timeout) after the file bytes are read.
     */
    private static final int ftpTO = 60000;

    /**
     * Written as the first int of every handshake, before the subject.
     */
    private static final int MAGIC_NUMBER = 973630;
    /**
     * The handshake reply and each ping or authorization reply must equal these values; anything
     * else becomes an IOException.
     */
    private static final int AUTHENTICATION_SUCCESS = 0;
    private static final int AUTHORIZATION_SUCCESS = 0;
    // what the DAS sends: a failure exception, or the map of the files to download with their times
    private static final ObjectInputFilter RECEIVED_CLASSES = ObjectInputFilter.Config.createFilter(
            "java.io.IOException;java.lang.Exception;java.lang.Throwable;java.lang.StackTraceElement;java.util.Collections$EmptyList;"
                    + "java.util.HashMap;java.util.Map$Entry;java.lang.Long;java.lang.Number;java.lang.Enum;jeus.config.ConfigurationType;"
                    + "jeus.config.ConfigurationType$ROOT_TYPE;!*");

    /**
     * Stores the arguments as given; only a null subject is replaced, by the caller's current
     * subject at construction time.
     */
    protected ConfigurationSynchronizer(HostInfo hostInfo, String domainName, String serverName, Subject subject, List<ConfigurationType> configList) {
        this.hostInfo = hostInfo;
        this.domainName = domainName;
        this.serverName = serverName;
        this.subject = subject;
        this.configurationTypeList = configList;
        if (subject == null) {
            this.subject = SecurityCommonService.getCurrentSubject();
        }
    }

    /**
     * Returns the shared instance, creating it on first use or when hostInfo differs by equals
     * from the stored one. When the host matches, the other arguments are ignored and the earlier
     * instance is returned with its connection. hostInfo must be non-null once an instance exists.
     */
    public static ConfigurationSynchronizer getInstance(HostInfo hostInfo, String domainName, String serverName, Subject subject, List<ConfigurationType> configList) {
        if (configurationSynchronizer == null) {
            configurationSynchronizer = new ConfigurationSynchronizer(hostInfo, domainName, serverName, subject, configList);
        } else {
            if (!hostInfo.equals(configurationSynchronizer.hostInfo)) {
                configurationSynchronizer = new ConfigurationSynchronizer(hostInfo, domainName, serverName, subject, configList);
            }
        }
        return configurationSynchronizer;
    }

    /**
     * connect opens the new Socket connection and make a tunnel between the DAS and the Node Agent.
     *
     * @throws Exception unexpected error
     */
    protected void connect() throws Exception {
        // Uses the client SSL settings; a null config leads to a null SSL context in connect.
        SSLConfig sslConfig = SSLConfig.getSSLConfigForClient();
        connect(sslConfig);
    }

    protected void connect(final SSLConfig sslConfig) throws Exception {
        // Does nothing when already connected, so repeated calls keep the existing socket.
        if (!isConnected.get()) {
            final Set<InetAddress> localServerInetAddressSet = NetworkConstants.LOCAL_INETADDRESSES;
            final InetAddress requestedServer = NetworkConstants.getByName(hostInfo.getHostname());
            // Compares each local address with the resolved DAS address; the first match marks the
            // DAS as being on the same machine and stops the scan.
            for (InetAddress localServerInetAddress : localServerInetAddressSet) {
                if (localServerInetAddress.equals(requestedServer)) {
                    isSameMachine = true;
                    if (logger.isLoggable(JeusMessage_Server._200_LEVEL)) {
                        logger.log(JeusMessage_Server._200_LEVEL, JeusMessage_Server._200, hostInfo);
                    }
                    break;
                }
            }

            // Connect DAS
            SSLContext sslContext = sslConfig != null ? sslConfig.getSSLContext() : null;
            // Opens the connection under the file-transfer service id with the SSL context. The
            // streams below are buffered, so each request must be flushed before its reply is
            // read.
            socket = SocketProxy.getConnection(hostInfo.getHostname(), hostInfo.getPort(),
                    FILE_TRANSFER_ID, 10000, false, sslContext, sslConfig);

            // command configuration setting
            input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 8192));
            output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 8192));

            // If the handshake fails, the half-open socket is closed before rethrowing, so
            // isConnected stays false and the next call connects again.
            try {
                writeHeaderConnected(subject);
                readHeaderConnected();
            } catch (Exception e) {
                close();
                throw e;
            }
            isConnected.set(true);

            if (logger.isLoggable(JeusMessage_Server._201_LEVEL)) {
                logger.log(JeusMessage_Server._201_LEVEL, JeusMessage_Server._201, hostInfo);
            }
        }
    }

    /**
     * Ensures a live, authenticated connection before a request. A connected socket is probed with
     * PING and must answer with the success int. An IOException from the probe, including a
     * non-zero answer, closes the socket and falls through to a fresh connect.
     */
    private void checkConnection() throws Exception {
        if (isConnected.get()) {
            try {
                output.writeInt(FileTransferOPcode.PING.getOpCode()); //send a PING
                output.flush();
                checkAuthorization(); //receive a pong.
                return;
            } catch (IOException e) {
                close();
                if (logger.isLoggable(JeusMessage_Server._202_LEVEL)) {
                    logger.log(JeusMessage_Server._202_LEVEL, JeusMessage_Server._202, serverName);
                }
            }
        }

        connect();
    }

    /**
     * Handshake frame: the magic number, then the subject as a length-prefixed byte array, flushed
     * so the DAS can reply.
     */
    private void writeHeaderConnected(Subject subject) throws Exception {
        output.writeInt(MAGIC_NUMBER);

        String serverAddress = hostInfo.composeServerAddress();
        // Registers the DAS address as the default security client before the subject is
        // serialized.
        SecurityCommonService.setDefaultSecurityClient(serverAddress);
        byte[] serializedSubject = subject.serialize();
        // When the subject yields no bytes, the current subject's serialized form is used instead;
        // any failure there is wrapped in a SecurityException.
        if (serializedSubject == null) {
            try {
                serializedSubject = SecurityCommonService.getCurrentSubjectSerialized();
            } catch (Throwable e) {
                throw new jeus.security.base.SecurityException("Internal exception", e);
            }
        }
        output.writeInt(serializedSubject.length);
        output.write(serializedSubject);
        output.flush();
    }

    /**
     * Reads the single handshake reply int; only 0 means the subject was accepted.
     */
    private void readHeaderConnected() throws IOException {
        final int result = input.readInt();
        if (result != AUTHENTICATION_SUCCESS) {
            throw new IOException("failed to authenticate.");
        }
    }

    /**
     * Download the configuration file from DAS
     *
     * @return downloaded configuration file list
     * @throws Exception unexpected errors
     */
    @SuppressWarnings("unchecked")
    public List<ConfigurationType> downloadConfigFileFromDAS() throws Exception {
        // The lock is taken before the try blocks, so every exit below must unlock it exactly
        // once: in the first catch, on the file-lock failure return, or in the final finally.
        operationLock.lock();
        List<ConfigurationType> downloadedFiles = new ArrayList<>();
        String configHome = null;
        String downloadedPath = null;

        // This try covers only connection and path setup; the finally further down does not apply
        // yet, hence the explicit unlock in its catch.
        try {
            checkConnection();
            if (logger.isLoggable(JeusMessage_Server._203_LEVEL)) {
                logger.log(JeusMessage_Server._203_LEVEL, JeusMessage_Server._203);
            }

            if (isSameMachine) {
                if (logger.isLoggable(JeusMessage_Server._204_LEVEL)) {
                    logger.log(JeusMessage_Server._204_LEVEL, JeusMessage_Server._204);
                }
            }

            // The config directory depends on the running context, and in each case the download
            // goes to .temp/config___.zip under it; a node manager looks the directory up by
            // domain name.
            if (JeusEnvironment.isLauncherContext()) {
                configHome = JeusEnvironment.currentLauncherContext().currentDomain().getConfigDirPath();
                downloadedPath = configHome + File.separator + ".temp" + File.separator + COMPRESSED_NAME;
            } else if (JeusEnvironment.isServerContext()) {
                configHome = JeusEnvironment.currentDomain().getConfigDirPath();
                downloadedPath = configHome + File.separator + ".temp" + File.separator + COMPRESSED_NAME;
            } else if (JeusEnvironment.isNodeManager()) {
                configHome = JeusEnvironment.currentNodeManagerContext().getConfigDirPath(domainName);
                downloadedPath = configHome + File.separator + ".temp" + File.separator + COMPRESSED_NAME;
            } else {
                throw new IllegalStateException("client cannot download config file.");
            }
        } catch (Exception e) {
            operationLock.unlock();
            throw e;
        }

        File destinationFile = new File(downloadedPath);
        FileChannel destinationChannel = null;

        // The per-domain lock file guards the config directory while it is rewritten; if the lock
        // cannot be acquired, the method returns the still-empty list without sending the request.
        FileLockManager fileLockManager = FileLockManager.getNIOFileLockManager(2147483647L);
        File lckFile = ConfigurationType.getConfigLockFile(domainName);
        if (!fileLockManager.acquireLock(lckFile)) {
            operationLock.unlock();
            return downloadedFiles;
        }

        // Creates the .temp directory so the FileOutputStream below can open its file.
        if (!destinationFile.getParentFile().exists()) {
            destinationFile.getParentFile().mkdirs();
        }

        try {
            // Get the time information of files that exists in servers and save.
            Map<ConfigurationType, Long> lastModifiedTimeMap = new HashMap<>();
            // Collects modification times only for requested types whose XML file exists locally;
            // an empty map marks a machine with no prior copy, and the freshness check is then
            // skipped.
            File configHomeFile = new File(configHome);
            if (configHomeFile.exists()) {
                for (ConfigurationType rootType : configurationTypeList) {
                    File file = new File(configHome, rootType.getXMLPath());
                    if (file.exists()) {
                        lastModifiedTimeMap.put(rootType, file.lastModified());
                    }
                }
            }

            // Request frame: opcode, domain name, server name, same-machine flag and JEUS home,
            // then the serialized time map as a length followed by its bytes.
            output.writeInt(FileTransferOPcode.DOWNLOAD_CONFIG.getOpCode());
            // writeUTF throws on null, so a missing domain name is sent as an empty string, and
            // the field is updated too.
            if (domainName == null) {
                domainName = "";
            }
            output.writeUTF(domainName);
            output.writeUTF(serverName);
            output.writeBoolean(isSameMachine);

            final String jeusHome;
            if (JeusEnvironment.isLauncherContext()) {
                jeusHome = JeusEnvironment.currentLauncherContext().getJeusHome();
            } else if (JeusEnvironment.isNodeManager()) {
                jeusHome = JeusEnvironment.currentNodeManagerContext().getJeusHome();
            } else {
                // Any context that is neither launcher nor node manager is treated as a server
                // context.
                jeusHome = JeusEnvironment.currentServerContext().getJeusHome();
            }
            output.writeUTF(jeusHome);

            // send time information of local files
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(lastModifiedTimeMap);
            byte[] byteArray = bos.toByteArray();
            oos.close();

            output.writeInt(byteArray.length);
            output.write(byteArray);
            output.flush();

            // From here, each read waits at most 60 seconds.
            socket.setSoTimeout(ftpTO);

            // The reply begins with the authorization int, then a success flag.
            checkAuthorization();

            Exception ex;
            //will get success flag, file length
            boolean success = input.readBoolean();
            // On failure the DAS sends a serialized exception. It is read through the class
            // filter, which admits only the listed exception, map, number and configuration-type
            // classes and rejects everything else, and is then rethrown. A null object becomes a
            // generic IOException.
            if (!success) {
                final int length = input.readInt();
                final byte[] buffer = new byte[length];
                input.readFully(buffer);
                final ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                final ObjectInputStream ois = new ObjectInputStream(bis);
                ois.setObjectInputFilter(RECEIVED_CLASSES);
                ex = (Exception) ois.readObject();
                ois.close();

                if (ex != null) {
                    throw ex;
                }
                ex = new IOException("failed to receive configuration files");
                throw ex;
            }

            // False means nothing needs downloading; the finally still releases both locks.
            boolean needToReceive = input.readBoolean();
            if (!needToReceive) {
                return Collections.emptyList();
            }

            final int length = input.readInt();
            final byte[] buffer = new byte[length];
            input.readFully(buffer);
            final ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
            final ObjectInputStream ois = new ObjectInputStream(bis);
            ois.setObjectInputFilter(RECEIVED_CLASSES);
            // received information about files to be downloaded.
            final Map<ConfigurationType, Long> tobeDownloadedFiles = (Map<ConfigurationType, Long>) ois.readObject();
            ois.close();

            if (tobeDownloadedFiles.isEmpty()) {
                if (logger.isLoggable(JeusMessage_Server._205_LEVEL)) {
                    logger.log(JeusMessage_Server._205_LEVEL, JeusMessage_Server._205);
                }
                return Collections.emptyList();
            }

            boolean download = false;
            // if the local node is an existing machine instead of newly created machine, we will check the time information and the download proper files.
            if (!lastModifiedTimeMap.isEmpty()) {
                for (Map.Entry<ConfigurationType, Long> entry : tobeDownloadedFiles.entrySet()) {
                    ConfigurationType rootType = entry.getKey();
                    if (lastModifiedTimeMap.get(rootType) != null) {
                        Long lastModifiedTimeInDAS = entry.getValue();  // last modified time of the file in DAS
                        if ((rootType.getRootType().isSecurityKeyType() || rootType.getRootType().isServletType() || rootType.getRootType().isNodesType())
                                && (lastModifiedTimeInDAS == 0)) {
                            // the file does not exist in DAS, so the local copy is removed
                            if (logger.isLoggable(JeusMessage_Server._277_LEVEL)) {
                                logger.log(JeusMessage_Server._277_LEVEL, JeusMessage_Server._277, rootType.getXMLPath());
                            }
                            File configFile = new File(configHome, rootType.getXMLPath());
                            configFile.delete();
                            continue;
                        }

                        // A newer local copy is still overwritten; this comparison only produces a
                        // log message.
                        if (lastModifiedTimeMap.get(rootType) > lastModifiedTimeInDAS) {  // local file is newer than the one in DAS
                            if (logger.isLoggable(JeusMessage_Server._206_LEVEL)) {
                                logger.log(JeusMessage_Server._206_LEVEL, JeusMessage_Server._206, rootType.getXMLPath());
                            }
                        }
                    } else {
                        Long lastModifiedTimeInDAS = tobeDownloadedFiles.get(rootType);
                        if ((rootType.getRootType().isSecurityKeyType() || rootType.getRootType().isServletType() || rootType.getRootType().isNodesType())
                                && (lastModifiedTimeInDAS == 0)) {
                            // the file exists neither locally nor in DAS
                            continue;
                        }
                    }

                    download = true;
                }

                if (!download) {
                    if (logger.isLoggable(JeusMessage_Server._205_LEVEL)) {
                        logger.log(JeusMessage_Server._205_LEVEL, JeusMessage_Server._205);
                    }
                    return Collections.emptyList();
                }
            }

            // The reply continues with an int size followed by that many raw bytes, written to the
            // temporary file.
            FileOutputStream fout = new FileOutputStream(destinationFile);
            destinationChannel = fout.getChannel();

            int fileBufferSize = 32768;
            int fileSize = input.readInt();

            byte[] fileBuffer;

            // Reads at most 32768 bytes per pass. Example: a size of 70000 gives passes of 32768,
            // 32768 and 4464 bytes; a size of 0 skips the loop and leaves an empty file.
            if (fileBufferSize < fileSize) {
                fileBuffer = new byte[fileBufferSize];
            } else {
                fileBuffer = new byte[fileSize];
            }

            int totalReadSize = 0;
            int left = fileBuffer.length;

            while (totalReadSize < fileSize) {
                fileBuffer = new byte[fileBufferSize];
                if (left > fileSize - totalReadSize) {
                    left = fileSize - totalReadSize;
                }
                // A short read means the stream ended before the announced size; this aborts the
                // download and, through the catch, disconnects.
                int readSize = IOUtil.readFully(input, fileBuffer, 0, left);

                if (readSize < left) {
                    throw new IOException("unexpected EOF for the file [" + destinationFile.getAbsolutePath() + "]");
                }

                fout.write(fileBuffer, 0, readSize);
                totalReadSize += readSize;
            }

            // Clears the timeout for later requests; closing the channel also closes the stream it
            // came from.
            socket.setSoTimeout(0);
            destinationChannel.close();

            // With one entry, the temporary file is that configuration file itself and replaces
            // the local one, but only if non-empty. With several entries, it is a zip extracted
            // into the config directory.
            if (tobeDownloadedFiles.size() == 1) {
                for (ConfigurationType rootType : tobeDownloadedFiles.keySet()) {
                    File xmlPath = new File(configHome, rootType.getXMLPath());
                    if (logger.isLoggable(Level.CONFIG)) {
                        logger.log(Level.CONFIG,
                                "configuration synchronization with " + rootType + ". (size: " + xmlPath.length() + " -> " + destinationFile.length() + ")");
                    }

                    if (destinationFile.exists() && destinationFile.length() > 0) {
                        Files.move(destinationFile.toPath(), xmlPath.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } else if (tobeDownloadedFiles.size() > 1) {
                ZipUtility.unZipFile(destinationFile.getAbsolutePath(), configHome, null, false);

                // After extraction, a file named after the nodes type's string form at the top of
                // the config directory is moved to the nodes type's XML path, replacing whatever
                // is there.
                File nodesXML = new File(configHome, ConfigurationType.NODES_TYPE.toString());
                if (nodesXML.exists() && nodesXML.length() > 0) {
                    if (logger.isLoggable(Level.CONFIG)) {
                        logger.log(Level.CONFIG, ConfigurationType.NODES_TYPE + " file exists. (size: " + nodesXML.length() + ")");
                    }

                    File movePath = new File(configHome, ConfigurationType.NODES_TYPE.getXMLPath());
                    Files.move(nodesXML.toPath(), movePath.toPath(), StandardCopyOption.REPLACE_EXISTING);

                    if (logger.isLoggable(Level.CONFIG)) {
                        logger.log(Level.CONFIG,
                                "configuration synchronization with " + ConfigurationType.NODES_TYPE + ". (size: " + movePath.length() + ")");
                    }
                } else {
                    if (logger.isLoggable(Level.CONFIG)) {
                        logger.log(Level.CONFIG, "configuration synchronization without " + ConfigurationType.NODES_TYPE);
                    }
                }
            }

            // Each listed file is stamped with the DAS modification time, so the next request's
            // time map matches the DAS; every listed type goes into the returned list.
            for (Map.Entry<ConfigurationType, Long> entry : tobeDownloadedFiles.entrySet()) {
                ConfigurationType rootType = entry.getKey();
                File configFile = new File(configHome + File.separator + rootType.getXMLPath());
                configFile.setLastModified(entry.getValue());
                downloadedFiles.add(rootType);
            }

            if (logger.isLoggable(JeusMessage_Server._207_LEVEL)) {
                logger.log(JeusMessage_Server._207_LEVEL, JeusMessage_Server._207);
            }
        } catch (Exception e) {
            // Any failure after setup drops the connection, so the next call starts with a fresh
            // connect rather than reading leftover reply bytes.
            disconnect();
            throw e;
        } finally {
            // Runs on every exit after the file lock was taken, including the early empty returns.
            try {
                fileLockManager.releaseLock(lckFile);
                if (destinationChannel != null && destinationChannel.isOpen()) {
                    destinationChannel.close();
                }
            } catch (IOException ignore) {
            }

            // The .temp directory is removed only when more than one file was downloaded, that is,
            // after extraction. An empty collection from FileUtils.remove counts as success, and
            // only a non-empty result is logged.
            if (downloadedFiles.size() > 1) {
                if (destinationFile != null && destinationFile.getParentFile().exists()) {
                    boolean result = FileUtils.remove(destinationFile.getParentFile()).isEmpty();
                    if (logger.isLoggable(Level.FINE) && !result) {
                        logger.log(Level.FINE, "delete dir .temp : " + result);
                    }
                }
            }

            // Final release of the operation lock for all paths past setup.
            operationLock.unlock();
        }

        return downloadedFiles;
    }

    /**
     * Reads one status int; used for both the ping reply and the download authorization reply.
     */
    private void checkAuthorization() throws IOException {
        int result = input.readInt();
        if (result != AUTHORIZATION_SUCCESS) {
            throw new IOException("failed to authorize.");
        }
    }

    /**
     * Disconnect the connection with DAS
     */
    public void disconnect() throws IOException {
        // Only the caller that flips the flag from true to false writes DISCONNECT; the socket is
        // closed even if that write fails.
        if (isConnected.compareAndSet(true, false)) {
            try {
                output.writeInt(FileTransferOPcode.DISCONNECT.getOpCode());
            } finally {
                close();
            }
        }
    }

    /**
     * Shuts down each direction separately, ignoring errors, then closes the socket quietly. The
     * socket field stays set, so a later call repeats these steps on the closed socket. It is
     * synchronized so concurrent closes do not interleave.
     */
    private synchronized void close() {
        if (socket != null) {
            try {
                socket.shutdownInput();
            } catch (Exception ignored) {
            }
            try {
                socket.shutdownOutput();
            } catch (Exception ignored) {
            }
            IOUtil.closeSilently(socket);
        }
        isConnected.set(false);
    }
}

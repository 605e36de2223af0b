/*
 * Stand-in: stands in for the JEUS DAS file transfer service (the far end of ConfigurationSynchronizer and
 * FileSynchronizer). Served by the DAS stand-in on its listen port.
 */
package jeus.server.filetransfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jeus.config.ConfigurationType;
import jeus.config.ConfigurationType.ROOT_TYPE;
import jeus.net.SocketProxy;
import jeus.security.base.Subject;
import jeus.security.resource.Password;
import jeus.server.filetransfer.operation.FileTransferOPcode;

/**
 * Serves the "FileTransfer" service: connections whose SocketProxy header names it are authenticated (magic number,
 * serialized subject: its principal and password must be the DAS's user and password) and then serve requests
 * (int op codes of {@link FileTransferOPcode}) until DISCONNECT or EOF:
 * <ul>
 * <li>PING: int 0.</li>
 * <li>DOWNLOAD_CONFIG, byte for byte as {@link ConfigurationSynchronizer} reads it: int 0 (authorized); boolean
 * success (false: int length + a serialized exception); boolean needToReceive (false when the client shares this
 * JEUS_HOME); int length + the serialized map of the configuration files to download with their last-modified
 * times on the DAS (0: the file is gone from the DAS); then, when a file is to be downloaded, int length and one
 * file as is, or a zip of several (entries by config-dir path; nodes.xml at the top).</li>
 * <li>DOWNLOAD_FILE (FileSynchronizer): UTF source, UTF requester; int 0; boolean found (false: UTF message);
 * long last-modified, long length, the bytes. Source "patch:/name" is lib/patch.zip or lib/jext|jlext|jnext/name of
 * this JEUS_HOME; any other source is an absolute path here.</li>
 * </ul>
 */
public class FileTransferServer {
	private static final Logger logger = Logger.getLogger("jeus.filetransfer.server");

	private static final int MAGIC_NUMBER = 973630;
	private static final int SUCCESS = 0;
	private static final int FAILURE = 1;
	private static final int HEADER_TIMEOUT = 10000;
	private static final int IDLE_TIMEOUT = 600000;
	private static final int MAX_SUBJECT_SIZE = 1 << 20;
	private static final int MAX_MAP_SIZE = 1 << 20;

	private static final ObjectInputFilter MAP_FILTER = ObjectInputFilter.Config.createFilter(
			"maxdepth=10;java.util.HashMap;java.util.Map$Entry;java.lang.Long;java.lang.Number;java.lang.Enum;"
					+ "jeus.config.ConfigurationType;jeus.config.ConfigurationType$ROOT_TYPE;!*");

	private final File jeusHome;
	private final String domainName;
	private final String user;
	private final String password;

	private FileTransferServer(String jeusHome, String domainName, String user, String password) {
		this.jeusHome = new File(jeusHome).getAbsoluteFile();
		this.domainName = domainName;
		this.user = user;
		this.password = password;
	}

	/**
	 * Starts a daemon thread that accepts the connections of the listener until it is closed.
	 *
	 * @param password the DAS user's plain password
	 */
	public static void serve(ServerSocket listener, String jeusHome, String domainName, String user, String password) {
		FileTransferServer server = new FileTransferServer(jeusHome, domainName, user, password);
		Thread acceptor = new Thread(() -> server.accept(listener), "FileTransferServer-" + listener.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void accept(ServerSocket listener) {
		while (!listener.isClosed()) {
			Socket socket;
			try {
				socket = listener.accept();
			} catch (IOException e) {
				if (!listener.isClosed()) {
					logger.log(Level.WARNING, "file transfer: accept failed", e);
				}
				continue;
			}
			Thread handler = new Thread(() -> handle(socket), "FileTransfer-" + socket.getRemoteSocketAddress());
			handler.setDaemon(true);
			handler.start();
		}
	}

	private void handle(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(HEADER_TIMEOUT);
			String serviceId = SocketProxy.readServiceId(s);
			if (!ConfigurationSynchronizer.FILE_TRANSFER_ID.equals(serviceId)) {
				logger.warning("file transfer: unknown service [" + serviceId + "] asked by " + s.getRemoteSocketAddress());
				return;
			}
			DataInputStream input = new DataInputStream(new BufferedInputStream(s.getInputStream(), 8192));
			DataOutputStream output = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 8192));

			if (!authenticate(input)) {
				output.writeInt(FAILURE);
				output.flush();
				return;
			}
			output.writeInt(SUCCESS);
			output.flush();

			s.setSoTimeout(IDLE_TIMEOUT);
			while (true) {
				int opCode;
				try {
					opCode = input.readInt();
				} catch (EOFException e) {
					return;
				}
				FileTransferOPcode op = FileTransferOPcode.fromOpCode(opCode);
				if (op == null) {
					logger.warning("file transfer: unknown op code " + opCode + " from " + s.getRemoteSocketAddress());
					return;
				}
				switch (op) {
					case PING:
						output.writeInt(SUCCESS);
						output.flush();
						break;
					case DOWNLOAD_CONFIG:
						downloadConfig(input, output);
						break;
					case DOWNLOAD_FILE:
						downloadFile(input, output);
						break;
					case DISCONNECT:
					default:
						return;
				}
			}
		} catch (SocketException | EOFException e) {
			logger.log(Level.FINE, "file transfer: connection ended", e);
		} catch (Exception e) {
			logger.log(Level.WARNING, "file transfer: connection failed", e);
		}
	}

	private boolean authenticate(DataInputStream input) throws IOException {
		if (input.readInt() != MAGIC_NUMBER) {
			return false;
		}
		int length = input.readInt();
		if (length <= 0 || length > MAX_SUBJECT_SIZE) {
			return false;
		}
		byte[] serialized = new byte[length];
		input.readFully(serialized);
		Subject subject;
		try {
			subject = Subject.deserialize(serialized);
		} catch (Exception e) {
			logger.log(Level.WARNING, "file transfer: unreadable subject", e);
			return false;
		}
		if (subject == null || subject.getPrincipal() == null || !user.equals(subject.getPrincipal().getName())) {
			logger.warning("file transfer: refused subject " + (subject == null ? null : subject.getPrincipal()));
			return false;
		}
		for (Object credential : subject.getCredentials(Password.class)) {
			try {
				if (password.equals(((Password) credential).getPlainPassword())) {
					return true;
				}
			} catch (RuntimeException e) {
				// a password that cannot be decoded does not match
			}
		}
		logger.warning("file transfer: wrong password for " + user);
		return false;
	}

	@SuppressWarnings("unchecked")
	private void downloadConfig(DataInputStream input, DataOutputStream output) throws IOException {
		String requestedDomain = input.readUTF();
		String serverName = input.readUTF();
		boolean sameMachine = input.readBoolean();
		String clientJeusHome = input.readUTF();
		int length = input.readInt();
		if (length < 0 || length > MAX_MAP_SIZE) {
			throw new IOException("bad length of the last-modified map: " + length);
		}
		byte[] mapBytes = new byte[length];
		input.readFully(mapBytes);

		output.writeInt(SUCCESS); // authorized: the connection's subject is the DAS's user

		Map<ConfigurationType, Long> clientTimes;
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(mapBytes))) {
			ois.setObjectInputFilter(MAP_FILTER);
			clientTimes = (Map<ConfigurationType, Long>) ois.readObject();
		} catch (ClassNotFoundException | ClassCastException | IOException e) {
			sendFailure(output, new IOException("unreadable last-modified map: " + e));
			return;
		}
		if (!requestedDomain.isEmpty() && !requestedDomain.equals(domainName)) {
			sendFailure(output, new IOException("the domain [" + requestedDomain + "] is not the domain [" + domainName
					+ "] of this domain administration server"));
			return;
		}
		File configDir = new File(jeusHome, "domains" + File.separator + domainName + File.separator + "config");
		if (!configDir.isDirectory()) {
			sendFailure(output, new IOException("no configuration directory " + configDir));
			return;
		}
		output.writeBoolean(true);

		if (sameMachine && new File(clientJeusHome).getCanonicalFile().equals(jeusHome.getCanonicalFile())) {
			logger.fine("file transfer: " + serverName + " shares the configuration of the DAS");
			output.writeBoolean(false);
			output.flush();
			return;
		}
		output.writeBoolean(true);

		Map<ConfigurationType, Long> toDownload = new HashMap<>();
		List<ConfigurationType> toSend = new ArrayList<>();
		for (ConfigurationType type : candidates(configDir, clientTimes)) {
			File file = new File(configDir, type.getXMLPath());
			Long clientTime = clientTimes.get(type);
			if (file.isFile()) {
				if (clientTime == null || clientTime != file.lastModified()) {
					toDownload.put(type, file.lastModified());
					toSend.add(type);
				}
			} else if (clientTime != null && removable(type)) {
				toDownload.put(type, 0L); // gone from the DAS: the client removes its copy
			}
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(toDownload);
		}
		output.writeInt(bos.size());
		output.write(bos.toByteArray());

		if (!toSend.isEmpty()) {
			byte[] content;
			if (toDownload.size() == 1) {
				content = Files.readAllBytes(new File(configDir, toSend.get(0).getXMLPath()).toPath());
			} else {
				content = zip(configDir, toSend);
			}
			output.writeInt(content.length);
			output.write(content);
		}
		output.flush();
		logger.fine("file transfer: configuration for " + serverName + ": " + toDownload);
	}

	/** The configuration files of the DAS, and those the client has. */
	private static Set<ConfigurationType> candidates(File configDir, Map<ConfigurationType, Long> clientTimes) {
		Set<ConfigurationType> types = new LinkedHashSet<>();
		for (ROOT_TYPE root : ROOT_TYPE.values()) {
			if (!root.isSecurityType()) {
				types.add(new ConfigurationType(root));
			}
		}
		File[] securityDomains = new File(configDir, "security").listFiles(File::isDirectory);
		if (securityDomains != null) {
			for (File securityDomain : securityDomains) {
				types.add(new ConfigurationType(ROOT_TYPE.accounts, securityDomain.getName()));
				types.add(new ConfigurationType(ROOT_TYPE.policies, securityDomain.getName()));
			}
		}
		types.addAll(clientTimes.keySet());
		return types;
	}

	/** The types whose local copy ConfigurationSynchronizer removes when the DAS has none. */
	private static boolean removable(ConfigurationType type) {
		ROOT_TYPE root = type.getRootType();
		return root.isSecurityKeyType() || root.isServletType() || root.isNodesType();
	}

	private static byte[] zip(File configDir, List<ConfigurationType> types) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bos)) {
			for (ConfigurationType type : types) {
				String name = type.isNodesType() ? ConfigurationType.NODES_TYPE.toString()
						: type.getXMLPath().replace(File.separatorChar, '/');
				zip.putNextEntry(new ZipEntry(name));
				Files.copy(new File(configDir, type.getXMLPath()).toPath(), zip);
				zip.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	private static void sendFailure(DataOutputStream output, Exception e) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(e);
		}
		output.writeBoolean(false);
		output.writeInt(bos.size());
		output.write(bos.toByteArray());
		output.flush();
	}

	private void downloadFile(DataInputStream input, DataOutputStream output) throws IOException {
		String source = input.readUTF();
		String requester = input.readUTF();
		output.writeInt(SUCCESS); // authorized: the connection's subject is the DAS's user

		File file;
		try {
			file = resolve(source);
		} catch (IOException e) {
			output.writeBoolean(false);
			output.writeUTF(e.getMessage());
			output.flush();
			return;
		}
		output.writeBoolean(true);
		output.writeLong(file.lastModified());
		output.writeLong(file.length());
		Files.copy(file.toPath(), output);
		output.flush();
		logger.fine("file transfer: sent " + file + " to " + (requester.isEmpty() ? "a node manager" : requester));
	}

	private File resolve(String source) throws IOException {
		File file;
		if (source.startsWith(FileSynchronizer.PATCH_PREFIX)) {
			String name = source.substring(FileSynchronizer.PATCH_PREFIX.length());
			if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..")) {
				throw new IOException("bad patch file name [" + name + "]");
			}
			File lib = new File(jeusHome, "lib");
			if (name.equals("patch.zip")) {
				file = new File(lib, name);
			} else if (name.startsWith("jlext")) {
				file = new File(lib, "jlext" + File.separator + name);
			} else if (name.startsWith("jnext")) {
				file = new File(lib, "jnext" + File.separator + name);
			} else if (name.startsWith("jext")) {
				file = new File(lib, "jext" + File.separator + name);
			} else {
				throw new IOException("not a patch file name (jext*, jlext*, jnext* or patch.zip): " + name);
			}
		} else {
			file = new File(source);
			if (!file.isAbsolute()) {
				throw new IOException("not an absolute path: " + source);
			}
		}
		if (!file.isFile() || !file.canRead()) {
			throw new IOException("no such file on the DAS: " + file);
		}
		return file;
	}
}

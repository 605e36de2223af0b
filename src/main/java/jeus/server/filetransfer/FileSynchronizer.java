package jeus.server.filetransfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import jeus.net.SocketProxy;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.server.filetransfer.operation.FileTransferOPcode;
import jeus.util.HostInfo;
import jeus.util.protocol.ssl.SSLConfig;

/**
 * Fetches single files from the file transfer service of a DAS: a patch ({@value #PATCH_PREFIX}name: the DAS's
 * lib/jext|jlext|jnext/name, or lib/patch.zip) or any file of the DAS by its path (a domain backup). Each call opens
 * its own connection, authenticated with the current subject the way {@link ConfigurationSynchronizer} does
 * (magic number, serialized subject, int result), asks with {@link FileTransferOPcode#DOWNLOAD_FILE} and ends with
 * {@link FileTransferOPcode#DISCONNECT}.
 */
public class FileSynchronizer {
	public static final String PATCH_PREFIX = "patch:/";

	static final int MAGIC_NUMBER = 973630;
	private static final int SUCCESS = 0;
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 60000;

	private static final Map<String, FileSynchronizer> instances = new HashMap<>();

	private final HostInfo das;

	private FileSynchronizer(HostInfo das) {
		this.das = das;
	}

	public static synchronized FileSynchronizer getInstance(HostInfo das) {
		return instances.computeIfAbsent(das.composeServerAddress(), k -> new FileSynchronizer(das));
	}

	/**
	 * Downloads a file of the DAS.
	 *
	 * @param source           {@value #PATCH_PREFIX}name, or a path on the DAS
	 * @param destination      local path of the file; missing directories are created
	 * @param requester        name of the requester, for the DAS's records ("" for the node manager)
	 * @param keepLastModified whether the local file gets the DAS file's modification time
	 * @param overwrite        whether an existing destination is replaced
	 * @return true when the file was received, false when the destination exists and overwrite is false
	 * @throws IOException when the DAS cannot be reached, refuses the subject or has no such file
	 */
	public boolean receiveFile(String source, String destination, String requester, boolean keepLastModified,
			boolean overwrite) throws IOException {
		File dst = new File(destination);
		if (dst.exists() && !overwrite) {
			return false;
		}
		if (dst.isDirectory()) {
			throw new IOException("the destination is a directory: " + dst);
		}
		File dir = dst.getAbsoluteFile().getParentFile();
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("cannot create the directory " + dir);
		}

		SSLConfig sslConfig = SSLConfig.getSSLConfigForClient();
		Socket socket = SocketProxy.getConnection(das.getHostname(), das.getPort(),
				ConfigurationSynchronizer.FILE_TRANSFER_ID, CONNECT_TIMEOUT, false, sslConfig.getSSLContext(), sslConfig);
		File temp = new File(dir, dst.getName() + ".part");
		try {
			socket.setSoTimeout(READ_TIMEOUT);
			DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 8192));
			DataOutputStream output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 8192));

			authenticate(input, output);

			output.writeInt(FileTransferOPcode.DOWNLOAD_FILE.getOpCode());
			output.writeUTF(source);
			output.writeUTF(requester == null ? "" : requester);
			output.flush();

			if (input.readInt() != SUCCESS) {
				throw new IOException("failed to authorize.");
			}
			if (!input.readBoolean()) {
				throw new IOException("the DAS " + das.composeServerAddress() + " cannot send " + source + ": " + input.readUTF());
			}
			long lastModified = input.readLong();
			long length = input.readLong();
			try (OutputStream out = Files.newOutputStream(temp.toPath())) {
				byte[] buffer = new byte[32768];
				long left = length;
				while (left > 0) {
					int read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
					if (read < 0) {
						throw new EOFException("unexpected EOF for the file [" + dst.getAbsolutePath() + "]");
					}
					out.write(buffer, 0, read);
					left -= read;
				}
			}
			Files.move(temp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (keepLastModified && lastModified > 0) {
				dst.setLastModified(lastModified);
			}

			output.writeInt(FileTransferOPcode.DISCONNECT.getOpCode());
			output.flush();
			return true;
		} finally {
			temp.delete();
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void authenticate(DataInputStream input, DataOutputStream output) throws IOException {
		Subject subject = SecurityCommonService.getCurrentSubject();
		byte[] serializedSubject;
		try {
			serializedSubject = subject != null ? subject.serialize() : null;
			if (serializedSubject == null) {
				serializedSubject = SecurityCommonService.getCurrentSubjectSerialized();
			}
		} catch (Throwable e) { // as ConfigurationSynchronizer: whatever the security service throws
			throw new IOException("cannot serialize the current subject", e);
		}
		if (serializedSubject == null) {
			throw new IOException("no subject to authenticate with");
		}
		output.writeInt(MAGIC_NUMBER);
		output.writeInt(serializedSubject.length);
		output.write(serializedSubject);
		output.flush();
		if (input.readInt() != SUCCESS) {
			throw new IOException("failed to authenticate.");
		}
	}
}

package jeus.server.filetransfer.operation;

/**
 * Requests of the file transfer service of the DAS, each sent as an int (the op code) after authentication.
 * <ul>
 * <li>PING: answered with the int 0 (authorization success).</li>
 * <li>DOWNLOAD_CONFIG: the configuration exchange of ConfigurationSynchronizer.</li>
 * <li>DOWNLOAD_FILE: UTF source, UTF requester; answered with int 0 (authorized), then boolean found; when false a
 * UTF message, when true long last-modified time, long length and the file's bytes (FileSynchronizer).</li>
 * <li>DISCONNECT: the server closes the connection.</li>
 * </ul>
 */
public enum FileTransferOPcode {
	PING(1),
	DOWNLOAD_CONFIG(2),
	DOWNLOAD_FILE(3),
	DISCONNECT(9);

	private final int opCode;

	FileTransferOPcode(int opCode) {
		this.opCode = opCode;
	}

	public int getOpCode() {
		return opCode;
	}

	/**
	 * @return the request with the given op code, or null when there is none
	 */
	public static FileTransferOPcode fromOpCode(int opCode) {
		for (FileTransferOPcode code : values()) {
			if (code.opCode == opCode) {
				return code;
			}
		}
		return null;
	}
}

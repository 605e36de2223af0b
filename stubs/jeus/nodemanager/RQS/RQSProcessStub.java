/*
 * Stand-in for an RQS process that the node manager starts and monitors (RQSManager). It is not RQS: it listens on
 * the loopback port given as its argument, answers each connection with a line holding its pid, keeps the
 * connection open, and ends (exit 0) when a connection sends the line STOP.
 *
 * usage: java jeus.nodemanager.RQS.RQSProcessStub <port>
 */
package jeus.nodemanager.RQS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RQSProcessStub {
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: RQSProcessStub <port>");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		long pid = ProcessHandle.current().pid();

		ServerSocket serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		System.out.println("[RQS-STUB] pid " + pid + " listens on " + serverSocket.getLocalSocketAddress());
		System.out.flush();

		while (true) {
			final Socket socket = serverSocket.accept();
			Thread handler = new Thread(() -> serve(socket, pid), "RQS-STUB-" + socket.getPort());
			handler.setDaemon(true);
			handler.start();
		}
	}

	private static void serve(Socket socket, long pid) {
		try (Socket s = socket) {
			OutputStream out = s.getOutputStream();
			out.write((pid + "\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();

			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().equals("STOP")) {
					System.out.println("[RQS-STUB] STOP received, pid " + pid + " ends");
					System.out.flush();
					out.write("OK\r\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
					System.exit(0);
				}
			}
		} catch (IOException ignore) {
			// the client went away; keep serving others
		}
	}
}

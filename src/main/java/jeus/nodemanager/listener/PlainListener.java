/*
 * Accepts plain socket connections for the node manager and hands each one to a request reader on
 * the listener's thread pool. createServerSocket must run first, because it opens a
 * ServerSocketChannel, binds its socket to the configured address and stores it in serverSocket
 * for run to use. run loops on accept while the listener is running and ends when running stops or
 * when the channel is closed asynchronously.
 */
package jeus.nodemanager.listener;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ServerSocketChannel;

import jeus.nodemanager.NodeManagerRequestReader;
import jeus.util.message.JeusMessage_NodeManager;

public class PlainListener extends Listener {
    public PlainListener(SocketAddress socketAddress) {
        super(PlainListener.class.getName(), socketAddress);
    }

    @Override
    public void createServerSocket() throws Exception {
        // The socket is taken from a channel, so when another thread closes the channel, a blocked
        // accept fails with AsynchronousCloseException, which run treats as a stop signal.
        ServerSocketChannel channel = ServerSocketChannel.open();
        serverSocket = channel.socket();
        serverSocket.bind(socketAddress);
        // The superclass step runs only after the socket is bound.
        super.createServerSocket();

        if (logger.isLoggable(JeusMessage_NodeManager._108_LEVEL)) {
            logger.log(JeusMessage_NodeManager._108_LEVEL, JeusMessage_NodeManager._108, socketAddress);
        }
    }

    public void run() {
        if (logger.isLoggable(JeusMessage_NodeManager._109_LEVEL)) {
            logger.log(JeusMessage_NodeManager._109_LEVEL, JeusMessage_NodeManager._109);
        }

        while (isRunning()) {
            try {
	        	// Running is checked again inside the loop so that a stop flagged during the
	        	// previous accept or hand-off exits before blocking on accept again.
	        	if(!isRunning()) {
	        		break;
	        	}

	        	Socket socket;
                socket = serverSocket.accept();
                if(socket!=null) {
                    socket.setKeepAlive(true);
                    // Each connection gets its own reader, and the reader runs on the pool, so a
                    // slow client does not hold up the next accept.
                    NodeManagerRequestReader handler = new NodeManagerRequestReader(socket);
                    getThreadPool().schedule(handler);
                }
	        }
	        catch (IOException e) {
	        	// An IOException raised after running has been cleared is treated as shutdown and
	        	// ends the loop without logging.
	        	if(!isRunning()) {
	        		break;
	        	} else {
	        	    if (e instanceof AsynchronousCloseException) {
	                    break;
                    } else {
                        // Any other I/O failure is logged and the loop keeps accepting.
                        if (logger.isLoggable(JeusMessage_NodeManager._114_LEVEL)) {
                            logger.log(JeusMessage_NodeManager._114_LEVEL, JeusMessage_NodeManager._114, e);
                        }
                    }
	        	}
	        }
        }
    }
}

package jeus.util;

import java.util.concurrent.CountDownLatch;

/**
 * A latch that also carries the outcome of a server start: the state the server reported and its pid.
 *
 * @param <T> the type of the state
 */
public class JeusCountDownLatch<T> extends CountDownLatch {
	private volatile T serverState;
	private volatile long serverPid = -1;

	public JeusCountDownLatch(int count) {
		super(count);
	}

	/**
	 * Stores the state and pid, then counts down. Once the latch is open, later calls change nothing.
	 *
	 * @param state the reported state, null when the start failed
	 * @param pid the server's pid, -1 when unknown
	 */
	public synchronized void countDown(T state, long pid) {
		if (getCount() == 0) {
			return;
		}
		this.serverState = state;
		this.serverPid = pid;
		countDown();
	}

	public T getServerState() {
		return serverState;
	}

	public long getServerPid() {
		return serverPid;
	}
}

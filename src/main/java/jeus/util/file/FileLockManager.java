package jeus.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Lock files held with NIO file locks. A lock is held by one manager until it releases it; another manager of
 * this JVM, or another process, does not get it meanwhile.
 */
public class FileLockManager {
	private static final long RETRY_INTERVAL = 100L;

	/** the locks held in this JVM, by canonical path (a JVM cannot lock one file twice) */
	private static final Map<String, HeldLock> heldLocks = new HashMap<>();

	private final long timeout;

	private FileLockManager(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * @param timeout how long acquireLock waits for a lock held elsewhere, in ms; 0 tries once
	 */
	public static FileLockManager getNIOFileLockManager(long timeout) {
		return new FileLockManager(timeout);
	}

	/**
	 * Creates the file (and its directory) when missing and locks it.
	 *
	 * @return true when this manager now holds the lock; false when it is held elsewhere (by another process,
	 *         another manager or already by this one) until the timeout, or the file cannot be locked
	 */
	public boolean acquireLock(File file) {
		String key = keyOf(file);
		long start = System.currentTimeMillis();
		while (true) {
			synchronized (heldLocks) {
				if (!heldLocks.containsKey(key)) {
					HeldLock lock = tryLock(file);
					if (lock != null) {
						heldLocks.put(key, lock);
						return true;
					}
				}
			}
			long remaining = timeout - (System.currentTimeMillis() - start);
			if (timeout <= 0 || remaining <= 0) {
				return false;
			}
			try {
				Thread.sleep(Math.min(RETRY_INTERVAL, remaining));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** Releases the lock on the file if this manager holds it; otherwise nothing happens. */
	public void releaseLock(File file) {
		String key = keyOf(file);
		HeldLock lock;
		synchronized (heldLocks) {
			lock = heldLocks.get(key);
			if (lock == null || lock.owner != this) {
				return;
			}
			heldLocks.remove(key);
			lock.close();
		}
	}

	private HeldLock tryLock(File file) {
		FileChannel channel = null;
		try {
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.isDirectory()) {
				dir.mkdirs();
			}
			channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ,
					StandardOpenOption.WRITE);
			FileLock fileLock = channel.tryLock();
			if (fileLock != null) {
				return new HeldLock(this, channel, fileLock);
			}
		} catch (IOException | OverlappingFileLockException e) {
			// cannot be locked now
		}
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException ignored) {
			}
		}
		return null;
	}

	private static String keyOf(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	private static final class HeldLock {
		final FileLockManager owner;
		final FileChannel channel;
		final FileLock lock;

		HeldLock(FileLockManager owner, FileChannel channel, FileLock lock) {
			this.owner = owner;
			this.channel = channel;
			this.lock = lock;
		}

		void close() {
			try {
				lock.release();
			} catch (IOException ignored) {
			}
			try {
				channel.close();
			} catch (IOException ignored) {
			}
		}
	}
}

package jeus.util.pool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.util.logging.JeusLogger;

public final class ManagedThreadPoolFactory {
	private static final long KEEP_ALIVE_SECONDS = 60L;

	private ManagedThreadPoolFactory() {
	}

	/**
	 * @param name the pool name; its threads are daemon threads named "name-1", "name-2"...
	 * @param size the most works that run at once; others wait in order
	 */
	public static ManagedThreadPool createManagedThreadPool(String name, int size) {
		return new ExecutorThreadPool(name, size);
	}

	private static final class ExecutorThreadPool implements ManagedThreadPool {
		private static final Logger logger = JeusLogger.getLogger("jeus.util.pool");

		private final String name;
		private final ThreadPoolExecutor executor;

		ExecutorThreadPool(final String name, int size) {
			if (size < 1) {
				throw new IllegalArgumentException("invalid size " + size + " of the thread pool " + name);
			}
			this.name = name;
			final AtomicInteger threadNumber = new AtomicInteger();
			ThreadFactory threadFactory = runnable -> {
				Thread thread = new Thread(runnable, name + "-" + threadNumber.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			};
			executor = new ThreadPoolExecutor(size, size, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
					new LinkedBlockingQueue<>(), threadFactory);
			executor.allowCoreThreadTimeOut(true);
		}

		@Override
		public void schedule(final Work work) {
			executor.execute(() -> {
				try {
					work.run();
				} catch (Throwable t) {
					if (logger.isLoggable(Level.WARNING)) {
						logger.log(Level.WARNING, "The work " + work.getName() + " in the thread pool " + name
								+ " failed.", t);
					}
				} finally {
					work.release();
				}
			});
		}

		@Override
		public String toString() {
			return "ManagedThreadPool[" + name + "]";
		}
	}
}

package jeus.util.pool;

public interface ManagedThreadPool {
	/** Runs the work on one of the pool's threads, when one is free; then calls work.release(). */
	void schedule(Work work);
}

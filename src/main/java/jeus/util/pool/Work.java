package jeus.util.pool;

/**
 * A unit of work for a ManagedThreadPool. The pool calls release() after run(), whatever run() did.
 */
public interface Work extends Runnable {
	String getName();

	void release();
}

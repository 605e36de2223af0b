package jeus.node.exception;

/**
 * A rolling patch failed on a node whose action on error is ROLLBACK.
 */
public class RollbackPatchException extends NodeTaskCommandException {
	private static final long serialVersionUID = 1L;

	public RollbackPatchException(String message) {
		super(message);
	}
}

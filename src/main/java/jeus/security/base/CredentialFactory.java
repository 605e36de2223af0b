package jeus.security.base;

/**
 * Makes a credential of a subject on demand (see Subject.refresh()).
 */
public interface CredentialFactory {

	Object getCredential() throws CredentialFactoryException;

	/** Whether the credential goes to the public (true) or the private (false) credentials. */
	boolean isPublicCredential();
}

package jeus.security.base;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import jeus.security.resource.PrincipalImpl;
import jeus.security.resource.SystemPassword;

/**
 * The subject of the system code of a domain: principal "code" holding the system password, optionally
 * acting for a real subject. Serialized as type 2: domain, then the real subject when there is one.
 */
public class CodeSubject extends Subject {

	private static final long serialVersionUID = 1L;

	public static final String CODE_NAME = "code";

	private final Subject realSubject;

	public CodeSubject(String domainName, Subject realSubject) {
		// The principal is always "code", whatever the real subject.
		super(domainName, new PrincipalImpl(CODE_NAME));
		this.realSubject = realSubject;
		setDescription("Code subject");
		// Called last, once the real subject is set.
		SystemPassword.initialSystemPassword(this);
	}

	@Override
	public Subject getRealSubject() {
		// Without a real subject the code subject acts for itself, so this never returns null.
		return realSubject != null ? realSubject : this;
	}

	@Override
	public byte[] serialize() throws SecurityException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Domain "d1" gives 02, then 00 00 00 02, then the two name bytes: 7 bytes in all.
			out.writeByte(2);
			out.writeInt(getDomainName().getBytes(StandardCharsets.UTF_8).length);
			out.write(getDomainName().getBytes(StandardCharsets.UTF_8));
			// The real subject follows as a 4-byte length and its bytes. Without one, the record
			// ends after the domain.
			if (realSubject != null) {
				byte[] real = realSubject.serialize();
				out.writeInt(real.length);
				out.write(real);
			}
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new SecurityException("Serializing the code subject failed", e);
		}
	}
}

package jeus.security.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.Principal;
import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.security.resource.ExpiryTime;
import jeus.security.resource.Lock;
import jeus.security.resource.Password;
import jeus.security.resource.PrincipalImpl;
import jeus.util.security.encrypt.EncryptionUtil;

/** Subject. */
class SubjectTest {

	@TempDir
	static Path keyDir;

	static String aes;

	@BeforeAll
	static void key() throws Exception {
		EncryptionUtil.init(keyDir.toString(), null);
		aes = EncryptionUtil.encryptPassword("AES", "secret");
	}

	@Test
	void makeSubjectReadsTheAlgorithmAndRoundTripsAsType3AndThroughJAAS() throws Exception {
		for (String pw : new String[] { "jeus", "{AES}" + aes, "{aes:256}" + aes, "{base64}c2VjcmV0" }) {
			Subject s = Subject.makeSubject("administrator", pw);
			assertEquals("administrator", s.getPrincipal().getName());
			assertEquals(pw.equals("jeus") ? "jeus" : "secret", s.getPlainPassword(), pw);
			assertEquals(pw, Subject.makeSubjectWithoutDecode("administrator", pw).getPlainPassword());

			byte[] bytes = s.serialize();
			assertEquals(3, bytes[0]);
			Subject back = Subject.deserialize(bytes);
			assertEquals(s, back, pw);
			assertEquals(s.getPlainPassword(), back.getPlainPassword());
			assertEquals(s, Subject.fromJAASSubject(s.toJAASSubject()), pw);
		}
	}

	@Test
	void publicCredentialsMakeType4() throws Exception {
		Subject s = Subject.makeSubject("DOMAIN_A", "user", "pw", true);
		s.getPublicCredentials().add(new ExpiryTime(Long.MAX_VALUE));
		byte[] bytes = s.serialize();
		assertEquals(4, bytes[0]);
		Subject back = Subject.deserialize(bytes);
		assertEquals(s, back);
		assertEquals("DOMAIN_A", back.getDomainName());
		assertEquals("pw", back.getPlainPassword());
		assertEquals(s, Subject.fromJAASSubject(s.toJAASSubject()));
	}

	@Test
	void codeAndAnonymousSubjectsComeBack() throws Exception {
		Subject real = Subject.makeSubject("user", "pw");
		Subject code = Subject.deserialize(new CodeSubject("DOMAIN_A", real).serialize());
		assertTrue(code instanceof CodeSubject);
		assertEquals("code", code.getPrincipal().getName());
		assertEquals("DOMAIN_A", code.getDomainName());
		assertEquals(real, code.getRealSubject());
		assertSame(Domain.getCodeSubject("DOMAIN_A"), Subject.deserialize(new CodeSubject("DOMAIN_A", null).serialize()));

		assertSame(AnonymousSubject.singleton, Subject.deserialize(Subject.makeAnonymousSubject().serialize()));
		assertSame(AnonymousSubject.singleton, Subject.deserialize(new byte[0]));
		assertSame(AnonymousSubject.singleton, Subject.deserialize(null));
	}

	@Test
	void principalsCredentialsAddAndRemoveFollowTheirCode() {
		Subject s = Subject.makeSubject("user", "pw");
		Principal group = () -> "group";
		s.getPrincipals().add(group);
		// getPrincipals(Class) leaves out the principals of that class
		assertEquals(Set.of(group), s.getPrincipals(PrincipalImpl.class));
		assertEquals(Set.of(new Password("pw")), s.getCredentials(Password.class));
		assertEquals(Set.of(), s.getCredentials(Lock.class));

		Subject other = Subject.makeSubject("other", "pw2");
		other.setDescription("other one");
		other.addPasswordInfo("{base64}c2VjcmV0");
		s.add(other);
		assertEquals("other", s.getPrincipal().getName());
		assertEquals(3, s.getPrincipals().size());
		assertEquals(Set.of(new Password("pw"), new Password("pw2")), s.getCredentials(Password.class));
		assertEquals(Set.of("{base64}c2VjcmV0"), s.getPasswordInfos());

		s.remove(Subject.makeSubject("user", "pw"));
		assertEquals(Set.of(group, new PrincipalImpl("other")), s.getPrincipals());
		assertEquals(Set.of(new Password("pw2")), s.getCredentials(Password.class));
		assertEquals("No description", s.getDescription());

		s.remove(s);
		assertTrue(s.isEmpty());
		assertEquals(null, s.getPrincipal());
		assertEquals(Set.of(), s.getPrincipals());
	}

	@Test
	void nonAsciiNamesNoPasswordInfosAndNoMainPrincipal() throws Exception {
		Subject s = Subject.makeSubject("DOMAIN_é", "usér", "pässwörd");
		Subject back = Subject.deserialize(s.serialize());
		assertEquals(s, back);
		assertEquals("pässwörd", back.getPlainPassword());

		s.addPasswordToPrivateCredentials();
		assertEquals(Set.of(new Password("pässwörd")), s.getCredentials(Password.class));

		Subject group = new Subject("DOMAIN_A");
		group.getPrincipals().addAll(Set.of(new PrincipalImpl("a"), new PrincipalImpl("b")));
		group.remove(Subject.makeSubject("other", "pw"));
		assertEquals(Set.of(), group.getPrincipals(PrincipalImpl.class));
	}

	@Test
	void errors() throws Exception {
		Subject s = Subject.makeSubject("user", "pw");
		NullPointerException npe = assertThrows(NullPointerException.class, () -> s.getPrincipals(null));
		assertEquals("The principal class is null.", npe.getMessage());

		byte[] truncated = Arrays.copyOf(s.serialize(), 8);
		ServiceException e = assertThrows(ServiceException.class, () -> Subject.deserialize(truncated));
		assertEquals("Deserializing the subject failed.", e.getMessage());
		assertThrows(ServiceException.class, () -> Subject.deserialize(new byte[] { 4, 0, 0, 0, 2, 1, 2 }));
	}
}

package jeus.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Java serialization to and from byte arrays.
 */
public final class Serializer {

	private Serializer() {
	}

	public static byte[] serializeStatic(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	/** Classes are looked up with the thread's context class loader first. */
	public static Object deserializeStatic(byte[] bytes) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				if (loader != null) {
					try {
						return Class.forName(desc.getName(), false, loader);
					} catch (ClassNotFoundException e) {
						// try the default
					}
				}
				return super.resolveClass(desc);
			}
		}) {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			InvalidClassException ice = new InvalidClassException(e.getMessage());
			ice.initCause(e);
			throw ice;
		}
	}
}

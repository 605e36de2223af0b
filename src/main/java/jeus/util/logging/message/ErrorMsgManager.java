package jeus.util.logging.message;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registry of the JEUS message classes.
 * <p>
 * {@link #init(Class)} gives every {@code public static int} message field of a message class
 * ({@code _N}, or {@code PREFIX_N} such as {@code JMX_06}) that has a {@code <name>_MSG} text a
 * process-unique id, and remembers the class, the message number and the text, so that the text can be
 * found again from the id alone.
 */
public final class ErrorMsgManager {

	private static final Pattern MESSAGE_FIELD = Pattern.compile("(?:[A-Za-z][A-Za-z0-9]*)?_([0-9]+)");

	private static final AtomicInteger nextId = new AtomicInteger(1);

	private static final Map<Integer, Entry> messages = new ConcurrentHashMap<>();

	private static final Map<Class<?>, Boolean> initialized = new ConcurrentHashMap<>();

	/** What is known about one message id. */
	private static final class Entry {
		final String moduleName;
		final String number;
		final String text;

		Entry(String moduleName, String number, String text) {
			this.moduleName = moduleName;
			this.number = number;
			this.text = text;
		}
	}

	private ErrorMsgManager() {
	}

	/**
	 * Assigns the ids of the message fields of the given message class. Called from the static block at the end
	 * of each message class; a second call for the same class does nothing.
	 */
	public static synchronized void init(Class<?> messageClass) {
		if (initialized.putIfAbsent(messageClass, Boolean.TRUE) != null) {
			return;
		}
		String moduleName = moduleNameOf(messageClass);
		for (Field field : messageClass.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (field.getType() != int.class || !Modifier.isStatic(mod) || !Modifier.isPublic(mod)
					|| Modifier.isFinal(mod)) {
				continue;
			}
			Matcher m = MESSAGE_FIELD.matcher(field.getName());
			if (!m.matches()) {
				continue;
			}
			String text = staticString(messageClass, field.getName() + "_MSG");
			if (text == null) {
				continue;
			}
			int id = nextId.getAndIncrement();
			try {
				field.setInt(null, id);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot assign the message id of " + messageClass.getName() + "."
						+ field.getName(), e);
			}
			messages.put(id, new Entry(moduleName, m.group(1), text));
		}
	}

	/**
	 * @return the text of the message, formatted with the arguments when some are given
	 */
	public static String getErrorStringMessage(int messageId, Object... args) {
		Entry entry = messages.get(messageId);
		if (entry == null) {
			StringBuilder sb = new StringBuilder("Unknown message id ").append(messageId);
			if (args != null && args.length > 0) {
				sb.append(' ').append(java.util.Arrays.deepToString(args));
			}
			return sb.toString();
		}
		return format(entry.text, args);
	}

	/**
	 * @return the raw text (the {@code _N_MSG} value) of the message, or null for an unknown id
	 */
	public static String getMessageText(int messageId) {
		Entry entry = messages.get(messageId);
		return entry == null ? null : entry.text;
	}

	/**
	 * @return "module-number" of the message (e.g. "NodeManager-101"), or null for an unknown id
	 */
	public static String getMessageCode(int messageId) {
		Entry entry = messages.get(messageId);
		return entry == null ? null : entry.moduleName + "-" + entry.number;
	}

	/**
	 * Formats a message text with MessageFormat when arguments are given. The texts are plain sentences, so a
	 * single quote is literal (not MessageFormat quoting), and a number given for a plain {n} is printed without
	 * grouping (ports, pids).
	 */
	public static String format(String text, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		try {
			MessageFormat mf = new MessageFormat(text.replace("'", "''"), Locale.ROOT);
			Format[] formats = mf.getFormatsByArgumentIndex();
			Object[] values = args.clone();
			for (int i = 0; i < values.length && i < formats.length; i++) {
				if (formats[i] == null && values[i] instanceof Number) {
					values[i] = String.valueOf(values[i]);
				}
			}
			return mf.format(values);
		} catch (IllegalArgumentException e) {
			return text + " " + java.util.Arrays.deepToString(args);
		}
	}

	private static String moduleNameOf(Class<?> messageClass) {
		String name = staticString(messageClass, "moduleName");
		if (name != null) {
			return name;
		}
		name = messageClass.getSimpleName();
		return name.startsWith("JeusMessage_") ? name.substring("JeusMessage_".length()) : name;
	}

	private static String staticString(Class<?> c, String fieldName) {
		try {
			Field f = c.getDeclaredField(fieldName);
			if (f.getType() == String.class && Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				return (String) f.get(null);
			}
		} catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
			// not a message field
		}
		return null;
	}
}

package jeus.util.message;

import java.io.Serializable;

/**
 * Base of the JEUS message classes. A message class holds, per message, {@code public static int _N} (its id,
 * assigned by {@link jeus.util.logging.message.ErrorMsgManager#init(Class)} in the class's static block),
 * {@code public static final String _N_MSG} (its text, MessageFormat style) and, when it is logged,
 * {@code public static final java.util.logging.Level _N_LEVEL}.
 */
@SuppressWarnings("serial")
public abstract class JeusMessage implements Serializable {

	protected JeusMessage() {
	}
}

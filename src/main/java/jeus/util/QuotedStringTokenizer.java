package jeus.util;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Splits a text on delimiter characters like StringTokenizer, but a part in double quotes is kept in one token,
 * delimiters included: {@code -Da="x y" -Db} gives {@code -Da=x y} and {@code -Db}. An empty quoted part
 * ({@code ""}) gives an empty token.
 */
public class QuotedStringTokenizer {
	private static final char QUOTE = '"';

	private final List<String> tokens = new ArrayList<>();
	private int next;

	/**
	 * @param text the text to split
	 * @param delimiters the delimiter characters
	 * @param returnDelims whether each delimiter (outside quotes) is a token of its own
	 * @param returnQuotes whether the quote characters stay in the tokens
	 */
	public QuotedStringTokenizer(String text, String delimiters, boolean returnDelims, boolean returnQuotes) {
		StringBuilder current = null;
		boolean inQuotes = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == QUOTE) {
				inQuotes = !inQuotes;
				if (current == null) {
					current = new StringBuilder();
				}
				if (returnQuotes) {
					current.append(c);
				}
			} else if (!inQuotes && delimiters.indexOf(c) >= 0) {
				if (current != null) {
					tokens.add(current.toString());
					current = null;
				}
				if (returnDelims) {
					tokens.add(String.valueOf(c));
				}
			} else {
				if (current == null) {
					current = new StringBuilder();
				}
				current.append(c);
			}
		}
		if (current != null) {
			tokens.add(current.toString());
		}
	}

	public boolean hasMoreTokens() {
		return next < tokens.size();
	}

	public String nextToken() {
		if (next >= tokens.size()) {
			throw new NoSuchElementException();
		}
		return tokens.get(next++);
	}
}

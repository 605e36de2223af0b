package jeus.util;

import java.util.ArrayList;
import java.util.List;

public final class StringUtil {
	private StringUtil() {
	}

	/**
	 * Splits a comma separated list; the items are trimmed and empty ones dropped.
	 *
	 * @return the items, or defaultValue when csv is null or holds no item
	 */
	public static String[] makeArrayFromCommaString(String csv, String[] defaultValue) {
		if (csv == null) {
			return defaultValue;
		}
		List<String> items = new ArrayList<>();
		for (String item : csv.split(",")) {
			item = item.trim();
			if (!item.isEmpty()) {
				items.add(item);
			}
		}
		return items.isEmpty() ? defaultValue : items.toArray(new String[0]);
	}

	/** @return whether s starts with one of the prefixes */
	public static boolean isStartWith(String s, String[] prefixes) {
		if (s == null || prefixes == null) {
			return false;
		}
		for (String prefix : prefixes) {
			if (prefix != null && s.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}

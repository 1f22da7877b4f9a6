package app.certstore;

import cert.model.CodedValue;

import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

public class StringUtils {

	/**
	 * Generate a new UUID.
	 * 
	 * @return New UUID
	 */
	public static String newUuid() {
		// Hyphens are stripped and hex letters upper-cased, so the result is always 32 characters.
		return UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");
	}

	/**
	 * Reverse csv entries sequence.
	 * 
	 * @param cSequence
	 *            Csv string
	 * @return original Csv reversed string
	 */
	public static String reverseCsv(String cSequence) {
		// Splits only on commas not preceded by a backslash, so "a,b\,c,d" becomes "d,b\,c,a".
		// Trailing empty entries are dropped by split, so "a,b," gives "b,a".
		String[] entries = cSequence.split("(?<!\\\\),");
		StringBuilder builder = new StringBuilder(cSequence.length());
		for (int i = entries.length - 1; 0 <= i; i--) {
			if (i != entries.length - 1) {
				builder.append(',');
			}
			builder.append(entries[i]);
		}
		return builder.toString();
	}

	/**
	 * Join all elements in collection.
	 * 
	 * @param collection
	 *            Elements
	 * @param separator
	 *            Separator
	 * @return Joined string
	 */
	public static String join(Collection<? extends CodedValue> collection, String separator) {
		// An empty collection yields an empty string; the separator goes only between codes.
		if (0 == collection.size()) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		Iterator<? extends CodedValue> iter = collection.iterator();
		CodedValue value = iter.next();
		for (;;) {
			builder.append(value.getCode());
			if (iter.hasNext()) {
				value = iter.next();
				builder.append(separator);
			} else {
				break;
			}
		}
		return builder.toString();
	}
}

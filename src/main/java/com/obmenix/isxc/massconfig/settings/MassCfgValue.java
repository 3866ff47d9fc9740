package com.obmenix.isxc.massconfig.settings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The value of a setting, held as its config.ini text. Each kind has one text format, used by
 * {@link #get()}, {@link #set(String)} and {@link #isValid(String)} alike and described in the
 * kind's class comment. A value that was never set is null: get() returns null.
 * <p>
 * {@link #create(String, String)} makes a value from a data file line's kind and text. The kind
 * is one of:
 * <ul>
 * <li>{@code text}: {@link MassCfgValueText}</li>
 * <li>{@code int:MIN..MAX}, e.g. {@code int:1..100}: {@link MassCfgValueInteger}</li>
 * <li>{@code password:MIN..MAX}, the length bounds, e.g. {@code password:4..16}:
 * {@link MassCfgValuePassword}</li>
 * <li>{@code list:RAW=Text|RAW=Text...}, e.g. {@code list:ON=Enabled|OFF=Disabled}; an entry
 * without "=Text" is shown as its raw value: {@link MassCfgValueList}</li>
 * <li>{@code dst}: {@link MassCfgValueDST}</li>
 * <li>{@code rapx}: {@link MassCfgValueRAPXUser}</li>
 * </ul>
 */
public abstract class MassCfgValue {
	/**
	 * Why a text is refused, or VALID_VALUE.
	 */
	public enum ValidityCheckResult {
		VALID_VALUE,
		TOO_SHORT,
		TOO_LONG,
		UNKNOWN_VALUE,
		INVALID_FORMAT
	}

	/** The text of the simple kinds; DST and RAPX user values keep parsed fields instead. */
	private String text;

	/** The text, or null when there is no value. */
	public String get() {
		return text;
	}

	/**
	 * Sets the value from its text.
	 *
	 * @throws IllegalArgumentException if {@link #isValid(String)} refuses the text
	 */
	public void set(String text) {
		// The check comes before storing, so a refused text leaves the old value in place.
		ValidityCheckResult result = isValid(text);
		if (result != ValidityCheckResult.VALID_VALUE) {
			throw new IllegalArgumentException("Value refused: " + result);
		}
		// A kind's store may normalize the text, so get() can differ from what was passed, e.g. an
		// int value keeps "+05" as "5".
		store(text);
	}

	/** True when there is no value. */
	public boolean isNull() {
		return get() == null;
	}

	/**
	 * Checks a text without changing the value. Null and texts with line breaks are
	 * INVALID_FORMAT for every kind.
	 */
	public final ValidityCheckResult isValid(String text) {
		// A line break would split the value's single config.ini line, so every kind refuses it.
		if (text == null || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
			return ValidityCheckResult.INVALID_FORMAT;
		}
		return check(text);
	}

	/** The kind's own check of a single-line text. */
	protected abstract ValidityCheckResult check(String text);

	/** Keeps a text that passed the check. */
	protected void store(String validText) {
		text = validText;
	}

	/**
	 * Makes a value of the kind the spec names (see the class comment).
	 *
	 * @param iniText the value's text, or null for no value
	 * @throws IllegalArgumentException if the spec is unknown or the text is refused
	 */
	public static MassCfgValue create(String kindSpec, String iniText) {
		// Only the first colon splits, so list display texts may contain colons, e.g.
		// "list:A=x:y".
		int colon = kindSpec.indexOf(':');
		String kind = colon < 0 ? kindSpec : kindSpec.substring(0, colon);
		String args = colon < 0 ? "" : kindSpec.substring(colon + 1);
		MassCfgValue value = switch (kind) {
			case "text" -> new MassCfgValueText();
			case "int" -> {
				int[] range = parseRange(args);
				yield new MassCfgValueInteger(range[0], range[1]);
			}
			case "password" -> {
				int[] range = parseRange(args);
				yield new MassCfgValuePassword(range[0], range[1]);
			}
			case "list" -> new MassCfgValueList(parseList(args));
			case "dst" -> new MassCfgValueDST();
			case "rapx" -> new MassCfgValueRAPXUser();
			default -> throw new IllegalArgumentException("Unknown value kind: " + kindSpec);
		};
		// A null text leaves the value null instead of being refused.
		if (iniText != null) {
			value.set(iniText);
		}
		return value;
	}

	/** "MIN..MAX" as two ints. */
	private static int[] parseRange(String range) {
		// A non-number bound makes Integer.parseInt throw NumberFormatException, which is an
		// IllegalArgumentException, as create promises.
		String[] bounds = range.split("\\.\\.", -1);
		if (bounds.length != 2) {
			throw new IllegalArgumentException("Not a range MIN..MAX: " + range);
		}
		return new int[] { Integer.parseInt(bounds[0].trim()), Integer.parseInt(bounds[1].trim()) };
	}

	/** "RAW=Text|RAW=Text" as raw value to display text, in order. */
	private static Map<String, String> parseList(String list) {
		Map<String, String> allowed = new LinkedHashMap<String, String>();
		for (String entry : list.split("\\|")) {
			int equals = entry.indexOf('=');
			if (equals < 0) {
				// An entry without '=' shows its raw value. A repeated raw value keeps its first
				// place but takes the last text.
				allowed.put(entry, entry);
			} else {
				allowed.put(entry.substring(0, equals), entry.substring(equals + 1));
			}
		}
		return allowed;
	}
}

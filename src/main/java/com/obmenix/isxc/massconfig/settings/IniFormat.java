package com.obmenix.isxc.massconfig.settings;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing and formatting shared by the value kinds' config.ini text: times of day and enum
 * constants.
 */
final class IniFormat {
	/** "HH:MM" or "HH:MM:SS", 24-hour clock, two digits each. */
	private static final Pattern TIME = Pattern.compile("([01]\\d|2[0-3]):([0-5]\\d)(?::([0-5]\\d))?");

	private IniFormat() {
	}

	static long toMillis(int hour, int min, int sec) {
		// Long from the first multiplication, e.g. 23:59:59 gives 86,399,000.
		return ((hour * 60L + min) * 60L + sec) * 1000L;
	}

	/** Milliseconds since midnight, or -1 when the text is not a time. */
	static long parseTime(String text) {
		// matches() needs the whole text to fit, so leading or trailing spaces give -1.
		Matcher matcher = TIME.matcher(text);
		if (!matcher.matches()) {
			return -1;
		}
		int sec = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
		return toMillis(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), sec);
	}

	/** "HH:MM", with ":SS" added only when the seconds are not zero. */
	static String formatTime(long millis) {
		long secs = millis / 1000;
		// E.g. 9,000,000 ms gives "02:30" and 9,015,000 gives "02:30:15"; any leftover
		// milliseconds are dropped.
		String time = String.format("%02d:%02d", secs / 3600, secs / 60 % 60);
		return secs % 60 == 0 ? time : time + String.format(":%02d", secs % 60);
	}

	/** The constant's name in lower case, e.g. "bothdoors". */
	static String formatEnum(Enum<?> constant) {
		// Locale.ROOT keeps the lower-casing the same whatever the default locale is.
		return constant.name().toLowerCase(Locale.ROOT);
	}

	/** The constant whose lower-case name is the text, or null. */
	static <E extends Enum<E>> E parseEnum(Class<E> type, String text) {
		for (E constant : type.getEnumConstants()) {
			if (formatEnum(constant).equals(text)) {
				return constant;
			}
		}
		return null;
	}
}

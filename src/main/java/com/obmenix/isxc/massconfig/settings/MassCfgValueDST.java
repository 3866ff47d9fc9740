package com.obmenix.isxc.massconfig.settings;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A daylight saving time setting: disabled, traditional (the local rules), or custom with a start
 * and an end. Its config.ini text is one of:
 * <ul>
 * <li>{@code disabled}</li>
 * <li>{@code traditional}</li>
 * <li>{@code custom:START;END}, each as {@code ORDER,DAY,MONTH,HH:MM}, e.g.
 * {@code custom:Second,Sunday,March,02:00;First,Sunday,November,02:00}</li>
 * </ul>
 * ORDER is First to Fifth, DAY Sunday to Saturday and MONTH January to December, spelt exactly
 * so. Anything else is INVALID_FORMAT.
 */
public class MassCfgValueDST extends MassCfgValue {
	/**
	 * The kinds of daylight saving time.
	 */
	public enum DSTTypes {
		DISABLED,
		TRADITIONAL,
		CUSTOM
	}

	/**
	 * When daylight saving time starts or ends: the order-th day of the month, at the time. Only
	 * the hour and minute of the time count, in the default time zone.
	 */
	public record CustomDSTElement(String order, String day, String month, Date time) {
	}

	private static final List<String> ORDERS = List.of("First", "Second", "Third", "Fourth", "Fifth");

	private static final List<String> DAYS =
		List.of("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday");

	private static final List<String> MONTHS =
		List.of("January", "February", "March", "April", "May", "June", "July", "August", "September", "October",
			"November", "December");

	/**
	 * Built from the enum so the prefix, "custom:", stays in step with the lower-case names
	 * parseEnum matches.
	 */
	private static final String CUSTOM_PREFIX = IniFormat.formatEnum(DSTTypes.CUSTOM) + ":";

	private DSTTypes type;
	private CustomDSTElement customStart;
	private CustomDSTElement customEnd;

	/** Null when there is no value. */
	public DSTTypes getType() {
		return type;
	}

	/** The start of a custom DST, else null. */
	public CustomDSTElement getCustomStart() {
		return customStart;
	}

	/** The end of a custom DST, else null. */
	public CustomDSTElement getCustomEnd() {
		return customEnd;
	}

	/**
	 * Sets disabled or traditional DST.
	 *
	 * @throws IllegalArgumentException for CUSTOM, which needs {@link #set(CustomDSTElement, CustomDSTElement)}
	 */
	public void set(DSTTypes type) {
		set(IniFormat.formatEnum(type));
	}

	/**
	 * Sets custom DST.
	 *
	 * @throws IllegalArgumentException if an order, day or month is not one of the allowed names
	 */
	public void set(CustomDSTElement start, CustomDSTElement end) {
		set(CUSTOM_PREFIX + format(Objects.requireNonNull(start)) + ";" + format(Objects.requireNonNull(end)));
	}

	@Override
	public String get() {
		// The text is rebuilt from the parsed fields, so it comes back in one form, with times as
		// HH:MM.
		if (type == null) {
			return null;
		}
		if (type != DSTTypes.CUSTOM) {
			return IniFormat.formatEnum(type);
		}
		return CUSTOM_PREFIX + format(customStart) + ";" + format(customEnd);
	}

	@Override
	protected ValidityCheckResult check(String text) {
		return parse(text) == null ? ValidityCheckResult.INVALID_FORMAT : ValidityCheckResult.VALID_VALUE;
	}

	@Override
	protected void store(String validText) {
		// check() already passed on this text, so parse does not return null here.
		MassCfgValueDST parsed = parse(validText);
		type = parsed.type;
		customStart = parsed.customStart;
		customEnd = parsed.customEnd;
	}

	/** The text as a new value, or null when it is not in the format. */
	private static MassCfgValueDST parse(String text) {
		// Parses into a new object, so a refused text never changes this value.
		MassCfgValueDST parsed = new MassCfgValueDST();
		if (text.startsWith(CUSTOM_PREFIX)) {
			// Limit -1 keeps empty parts, so a trailing ';' gives an empty element and the text is
			// refused.
			String[] elements = text.substring(CUSTOM_PREFIX.length()).split(";", -1);
			if (elements.length != 2) {
				return null;
			}
			parsed.customStart = parseElement(elements[0]);
			parsed.customEnd = parseElement(elements[1]);
			if (parsed.customStart == null || parsed.customEnd == null) {
				return null;
			}
			parsed.type = DSTTypes.CUSTOM;
		} else {
			parsed.type = IniFormat.parseEnum(DSTTypes.class, text);
			// "custom" alone names the enum but has no start and end, so it is refused.
			if (parsed.type == null || parsed.type == DSTTypes.CUSTOM) {
				return null;
			}
		}
		return parsed;
	}

	/** "ORDER,DAY,MONTH,HH:MM" as an element, or null. */
	private static CustomDSTElement parseElement(String text) {
		String[] fields = text.split(",", -1);
		// The names must match case exactly, e.g. "sunday" is refused.
		if (fields.length != 4 || !ORDERS.contains(fields[0]) || !DAYS.contains(fields[1])
				|| !MONTHS.contains(fields[2])) {
			return null;
		}
		long millis = IniFormat.parseTime(fields[3]);
		// Only whole minutes are taken, e.g. "02:00:30" is INVALID_FORMAT while "02:00:00" is
		// accepted.
		if (millis < 0 || millis % 60000 != 0) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		// clear() unsets every field, so only the hour and minute are set and the date falls on
		// the epoch day in the default time zone.
		calendar.clear();
		calendar.set(Calendar.HOUR_OF_DAY, (int) (millis / 3600000));
		calendar.set(Calendar.MINUTE, (int) (millis / 60000 % 60));
		return new CustomDSTElement(fields[0], fields[1], fields[2], calendar.getTime());
	}

	private static String format(CustomDSTElement element) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(element.time());
		// Seconds are passed as 0, so formatTime always gives HH:MM, e.g. "02:00".
		long millis = IniFormat.toMillis(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0);
		return element.order() + "," + element.day() + "," + element.month() + "," + IniFormat.formatTime(millis);
	}
}

package com.obmenix.isxc.massconfig.settings;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A user of a rack access (RAPX) door: name, contact, card id, door and account access, and an
 * access time range for each day of the week. Its config.ini text is KEY=VALUE pairs separated by
 * commas, in any order, e.g.
 * <pre>
 * name=Bob,contact=555-0100,card=00A1B2,configured=true,status=enabled,door=bothdoors,monday=08:00-17:00
 * </pre>
 * <ul>
 * <li>{@code name}, {@code contact}: at most 20 characters</li>
 * <li>{@code card}: the card id, at most 16 characters</li>
 * <li>{@code configured}: {@code true} or {@code false}; the user is on the rack and its card id
 * can no longer change</li>
 * <li>{@code status}: {@code enabled}, {@code disabled} or {@code delete}</li>
 * <li>{@code door}: {@code frontdoor}, {@code reardoor} or {@code bothdoors}</li>
 * <li>{@code sunday} to {@code saturday}: {@code HH:MM-HH:MM}, start not later than end</li>
 * </ul>
 * A missing key leaves that field unset (null, or false for configured), and get() leaves out the
 * unset fields. Name, contact and card id must not contain any of {@code , < > =}. Each key may
 * appear once, and the text must not be empty. Anything else is INVALID_FORMAT. A user with no
 * field set is a null value.
 */
public class MassCfgValueRAPXUser extends MassCfgValue {
	/**
	 * The doors the user may open.
	 */
	public enum DoorAccess {
		FRONTDOOR,
		REARDOOR,
		BOTHDOORS
	}

	/**
	 * The days of the week, each with its own access time range.
	 */
	public enum DayOfTheWeek {
		SUNDAY,
		MONDAY,
		TUESDAY,
		WEDNESDAY,
		THURSDAY,
		FRIDAY,
		SATURDAY
	}

	/**
	 * Whether the account is enabled, disabled, or to be removed from the rack.
	 */
	public enum AccessStatus {
		ENABLED,
		DISABLED,
		DELETE
	}

	/**
	 * The part of a day in which the user has access, as milliseconds since midnight.
	 */
	public static class TimeRange implements Cloneable {
		private long start;
		private long end;

		public TimeRange(long start, long end) {
			this.start = start;
			this.end = end;
		}

		/** Milliseconds since midnight of the time of day. */
		public static long toMillis(int hour, int min, int sec) {
			// Example: 08:30:00 gives 30600000.
			return IniFormat.toMillis(hour, min, sec);
		}

		public static int getHour(long millis) {
			// Example: 30600000 gives hour 8.
			return (int) (millis / 3600000);
		}

		public static int getMin(long millis) {
			// Example: 30600000 / 60000 = 510 minutes, and 510 % 60 gives 30.
			return (int) (millis / 60000 % 60);
		}

		public long getStart() {
			return start;
		}

		public void setStart(long start) {
			this.start = start;
		}

		public long getEnd() {
			return end;
		}

		public void setEnd(long end) {
			this.end = end;
		}

		@Override
		public TimeRange clone() {
			try {
				return (TimeRange) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static final String NAME = "name";
	private static final String CONTACT = "contact";
	private static final String CARD = "card";
	private static final String CONFIGURED = "configured";
	private static final String STATUS = "status";
	private static final String DOOR = "door";

	/**
	 * The contact uses this limit too.
	 */
	private static final int MAX_NAME_LENGTH = 20;
	private static final int MAX_CARD_LENGTH = 16;

	/** Text that contains none of the characters the format uses or refuses. */
	private static final Pattern ALLOWED_CHARACTERS = Pattern.compile("[^,<>=]*");

	private String name;
	private String contact;
	private String cardId;
	/**
	 * false counts as unset: get() writes configured only when it is true.
	 */
	private boolean configured;
	private AccessStatus accessStatus;
	private DoorAccess doorAccess;
	/**
	 * EnumMap iterates in enum order, so get() writes the days from Sunday to Saturday, whatever
	 * order they were set in.
	 */
	private final Map<DayOfTheWeek, TimeRange> timeRanges = new EnumMap<DayOfTheWeek, TimeRange>(DayOfTheWeek.class);

	/** Makes a null value: no field set. */
	public MassCfgValueRAPXUser() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public boolean isConfigured() {
		return configured;
	}

	public void setConfigured(boolean configured) {
		this.configured = configured;
	}

	public AccessStatus getAccessStatus() {
		return accessStatus;
	}

	public void setAccessStatus(AccessStatus accessStatus) {
		this.accessStatus = accessStatus;
	}

	public DoorAccess getDoorAccess() {
		return doorAccess;
	}

	public void setDoorAccess(DoorAccess doorAccess) {
		this.doorAccess = doorAccess;
	}

	/** The stored range of the day, or null when none is set. */
	public TimeRange getTimeRange(DayOfTheWeek day) {
		return timeRanges.get(day);
	}

	/** Stores the range itself, not a copy; null removes the day's range. */
	public void setTimeRange(DayOfTheWeek day, TimeRange range) {
		if (range == null) {
			timeRanges.remove(day);
		} else {
			timeRanges.put(day, range);
		}
	}

	@Override
	public String get() {
		StringBuilder text = new StringBuilder();
		append(text, NAME, name);
		append(text, CONTACT, contact);
		append(text, CARD, cardId);
		// configured=false is never written, so it reads back as the unset default.
		append(text, CONFIGURED, configured ? "true" : null);
		append(text, STATUS, accessStatus == null ? null : IniFormat.formatEnum(accessStatus));
		append(text, DOOR, doorAccess == null ? null : IniFormat.formatEnum(doorAccess));
		for (Map.Entry<DayOfTheWeek, TimeRange> entry : timeRanges.entrySet()) {
			TimeRange range = entry.getValue();
			append(text, IniFormat.formatEnum(entry.getKey()),
				IniFormat.formatTime(range.getStart()) + "-" + IniFormat.formatTime(range.getEnd()));
		}
		// No field set gives null, the null value, not an empty string.
		return text.length() == 0 ? null : text.toString();
	}

	@Override
	protected ValidityCheckResult check(String text) {
		// The text is parsed here and again in store(); a parse that succeeds here must also
		// succeed there.
		return parse(text) == null ? ValidityCheckResult.INVALID_FORMAT : ValidityCheckResult.VALID_VALUE;
	}

	@Override
	protected void store(String validText) {
		// validText has passed check(), so parse does not return null here.
		MassCfgValueRAPXUser parsed = parse(validText);
		name = parsed.name;
		contact = parsed.contact;
		cardId = parsed.cardId;
		configured = parsed.configured;
		accessStatus = parsed.accessStatus;
		doorAccess = parsed.doorAccess;
		timeRanges.clear();
		timeRanges.putAll(parsed.timeRanges);
	}

	private static void append(StringBuilder text, String key, String value) {
		if (value != null) {
			if (text.length() > 0) {
				text.append(',');
			}
			text.append(key).append('=').append(value);
		}
	}

	/** The text as a new value, or null when it breaks a rule of the format. */
	private static MassCfgValueRAPXUser parse(String text) {
		if (text.isEmpty()) {
			return null;
		}
		MassCfgValueRAPXUser parsed = new MassCfgValueRAPXUser();
		Set<String> keys = new HashSet<String>();
		// The -1 keeps trailing empty strings, so a trailing or doubled comma gives a pair with no
		// '=' and is refused.
		for (String pair : text.split(",", -1)) {
			// Only the first '=' splits the pair; a later one stays in the value and is refused by
			// the checks on name, contact and card.
			int equals = pair.indexOf('=');
			// The key is recorded before its value is checked, so a repeated key fails even when
			// both values are valid.
			if (equals < 0 || !keys.add(pair.substring(0, equals))
					|| !parsePair(parsed, pair.substring(0, equals), pair.substring(equals + 1))) {
				return null;
			}
		}
		return parsed;
	}

	/** Puts one pair into the value; false when the key is unknown or the value wrong. */
	private static boolean parsePair(MassCfgValueRAPXUser parsed, String key, String value) {
		switch (key) {
		case NAME:
			// The field is set before the check; a failed pair makes parse return null, so the
			// value is thrown away.
			parsed.name = value;
			return isAllowedText(value, MAX_NAME_LENGTH);
		case CONTACT:
			parsed.contact = value;
			return isAllowedText(value, MAX_NAME_LENGTH);
		case CARD:
			parsed.cardId = value;
			return isAllowedText(value, MAX_CARD_LENGTH);
		case CONFIGURED:
			// Any text other than exactly "true" or "false" is refused.
			parsed.configured = "true".equals(value);
			return parsed.configured || "false".equals(value);
		case STATUS:
			parsed.accessStatus = IniFormat.parseEnum(AccessStatus.class, value);
			return parsed.accessStatus != null;
		case DOOR:
			parsed.doorAccess = IniFormat.parseEnum(DoorAccess.class, value);
			return parsed.doorAccess != null;
		default:
			// Any other key must name a day; an unknown key gets a null day and fails.
			DayOfTheWeek day = IniFormat.parseEnum(DayOfTheWeek.class, key);
			TimeRange range = parseRange(value);
			if (day == null || range == null) {
				return false;
			}
			parsed.timeRanges.put(day, range);
			return true;
		}
	}

	private static boolean isAllowedText(String value, int maxLength) {
		return value.length() <= maxLength && ALLOWED_CHARACTERS.matcher(value).matches();
	}

	/** "HH:MM-HH:MM" as a range, or null when it is not one or starts after it ends. */
	private static TimeRange parseRange(String text) {
		// The -1 makes "08:00-17:00-" three parts and refuses it; without it the trailing empty
		// part would drop and the text would pass.
		String[] times = text.split("-", -1);
		if (times.length != 2) {
			return null;
		}
		long start = IniFormat.parseTime(times[0]);
		long end = IniFormat.parseTime(times[1]);
		// A negative parseTime result is refused; start equal to end is allowed.
		return start < 0 || end < 0 || start > end ? null : new TimeRange(start, end);
	}
}

/*
 * Checks the configuration value kinds: each one must accept and refuse texts the same way through
 * isValid and set, and a refused set must leave the stored value as it was. The RoundTrip checks
 * build values through setters, as the dialogs do, then expect the text get() writes to read back
 * through set() into an equal value. The ListValue checks expect a list value to store the raw key
 * while translate shows its display text. Each refusal goes through assertRefused, which sets a
 * known valid text first, so the no-change check has a fixed value to compare against.
 */
package com.obmenix.isxc.massconfig.settings;

import static com.obmenix.isxc.massconfig.settings.MassCfgValue.ValidityCheckResult.INVALID_FORMAT;
import static com.obmenix.isxc.massconfig.settings.MassCfgValue.ValidityCheckResult.TOO_LONG;
import static com.obmenix.isxc.massconfig.settings.MassCfgValue.ValidityCheckResult.TOO_SHORT;
import static com.obmenix.isxc.massconfig.settings.MassCfgValue.ValidityCheckResult.UNKNOWN_VALUE;
import static com.obmenix.isxc.massconfig.settings.MassCfgValue.ValidityCheckResult.VALID_VALUE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmenix.isxc.massconfig.settings.MassCfgValue.ValidityCheckResult;
import com.obmenix.isxc.massconfig.settings.MassCfgValueDST.CustomDSTElement;
import com.obmenix.isxc.massconfig.settings.MassCfgValueDST.DSTTypes;
import com.obmenix.isxc.massconfig.settings.MassCfgValueRAPXUser.AccessStatus;
import com.obmenix.isxc.massconfig.settings.MassCfgValueRAPXUser.DayOfTheWeek;
import com.obmenix.isxc.massconfig.settings.MassCfgValueRAPXUser.DoorAccess;
import com.obmenix.isxc.massconfig.settings.MassCfgValueRAPXUser.TimeRange;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class MassCfgValueTest {
	/**
	 * A valid user record in comma-separated key=value form; each refusal check in Validity starts
	 * from it.
	 */
	private static final String RAPX_USER = "name=Bartholomew Ashcroft,contact=555-0100,card=00A1B2C3D4E5F6A7,"
		+ "configured=true,status=enabled,door=bothdoors,monday=08:00-17:00";

	/**
	 * Custom DST as custom:start;end, each element being order, day, month and hour:minute; the
	 * round trip expects get() to write exactly this text.
	 */
	private static final String CUSTOM_DST = "custom:Second,Sunday,March,02:00;First,Sunday,November,15:45";

	/** Sets the valid text, then checks that the refused text is refused for the reason and changes nothing. */
	private static void assertRefused(MassCfgValue value, String valid, String refused, ValidityCheckResult why) {
		// Setting a valid text first gives a known value, so the final assertion proves the failed
		// set changed nothing; the refused text doubles as the failure message.
		value.set(valid);
		String before = value.get();
		assertEquals(why, value.isValid(refused), refused);
		assertThrows(IllegalArgumentException.class, () -> value.set(refused), refused);
		assertEquals(before, value.get(), refused);
	}

	/** Each kind accepts its valid texts and refuses, through isValid and set alike, what breaks its rules. */
	@Nested
	class Validity {
		@Test
		void textTakesAnySingleLine() {
			MassCfgValueText text = new MassCfgValueText();
			// An empty text is valid, while a line break and null are refused.
			assertEquals(VALID_VALUE, text.isValid(""));
			assertRefused(text, "old", "two\nlines", INVALID_FORMAT);
			assertEquals(INVALID_FORMAT, text.isValid(null));
		}

		@Test
		void integerIsANumberInItsBoundsBothIncluded() {
			MassCfgValueInteger integer = new MassCfgValueInteger(1, 100);
			// A sign and leading zeros are accepted and normalised: "+042" is stored as "42".
			integer.set("+042");
			assertEquals("42", integer.get());
			// Both bounds are inclusive: 100 passes, while 101 is out of range and reported as
			// UNKNOWN_VALUE, not INVALID_FORMAT.
			assertEquals(VALID_VALUE, integer.isValid("100"));
			assertRefused(integer, "1", "101", UNKNOWN_VALUE);
			assertRefused(integer, "1", "4 2", INVALID_FORMAT);
		}

		@Test
		void passwordLengthIsInItsBoundsBothIncluded() {
			MassCfgValuePassword password = new MassCfgValuePassword(4, 8);
			// With bounds 4 and 8, eight characters pass, three give TOO_SHORT and nine give
			// TOO_LONG.
			assertEquals(VALID_VALUE, password.isValid("abcdefgh"));
			assertRefused(password, "abcd", "abc", TOO_SHORT);
			assertRefused(password, "abcd", "abcdefghi", TOO_LONG);
		}

		@Test
		void listTakesOnlyItsValues() {
			// Keys match with case, so ON is allowed and on is refused.
			assertRefused(onOff(), "ON", "on", UNKNOWN_VALUE);
		}

		@Test
		void dstIsDisabledTraditionalOrCustomWithTwoElements() {
			MassCfgValueDST dst = new MassCfgValueDST();
			assertEquals(VALID_VALUE, dst.isValid("traditional"));
			assertEquals(VALID_VALUE, dst.isValid(CUSTOM_DST));
			// A bare custom, a keyword in the wrong case, a single element, an unknown order word
			// and a time with seconds are each refused as INVALID_FORMAT.
			assertRefused(dst, "disabled", "custom", INVALID_FORMAT);
			assertRefused(dst, "disabled", "Traditional", INVALID_FORMAT);
			assertRefused(dst, "disabled", "custom:Second,Sunday,March,02:00", INVALID_FORMAT);
			assertRefused(dst, "disabled", CUSTOM_DST.replace("Second", "Sixth"), INVALID_FORMAT);
			assertRefused(dst, "disabled", CUSTOM_DST.replace("15:45", "15:45:30"), INVALID_FORMAT);
			// Choosing the CUSTOM type without its two elements throws.
			assertThrows(IllegalArgumentException.class, () -> dst.set(DSTTypes.CUSTOM));
		}

		@Test
		void rapxUserKeepsItsLimitsCharactersAndOrderedDays() {
			MassCfgValueRAPXUser user = new MassCfgValueRAPXUser();
			// A 21-character name or contact and a 17-character card are refused, so the test
			// expects limits of 20, 20 and 16 characters.
			assertRefused(user, RAPX_USER, "name=" + "n".repeat(21), INVALID_FORMAT);
			assertRefused(user, RAPX_USER, "contact=" + "5".repeat(21), INVALID_FORMAT);
			assertRefused(user, RAPX_USER, "card=" + "1".repeat(17), INVALID_FORMAT);
			// Angle brackets, an extra '=', a range ending before it starts, a repeated key, an
			// unknown key and an empty text each invalidate the whole record.
			assertRefused(user, RAPX_USER, "contact=<555>", INVALID_FORMAT);
			assertRefused(user, RAPX_USER, "name=a=b", INVALID_FORMAT);
			assertRefused(user, RAPX_USER, "monday=17:00-08:00", INVALID_FORMAT);
			assertRefused(user, RAPX_USER, "name=Bob,name=Al", INVALID_FORMAT);
			assertRefused(user, RAPX_USER, "badge=Bob", INVALID_FORMAT);
			assertRefused(user, RAPX_USER, "", INVALID_FORMAT);
		}
	}

	/** What a dialog builds through the setters, get() writes and set() reads back into an equal value. */
	@Nested
	class RoundTrip {
		@Test
		void rapxUserAsRAPXUserDialogBuildsIt() {
			MassCfgValueRAPXUser user = new MassCfgValueRAPXUser();
			user.setName("Bartholomew Ashcroft");
			// An empty contact must come back as an empty string, not null.
			user.setContact("");
			user.setCardId("00A1B2C3D4E5F6A7");
			user.setConfigured(true);
			user.setDoorAccess(DoorAccess.REARDOOR);
			user.setAccessStatus(AccessStatus.DISABLED);
			// Every day gets 00:00 to 23:59 first; Monday is then overridden, and Sunday gets a
			// range whose start equals its end, so an empty range must survive the round trip too.
			for (DayOfTheWeek day : DayOfTheWeek.values()) {
				user.setTimeRange(day, new TimeRange(TimeRange.toMillis(0, 0, 0), TimeRange.toMillis(23, 59, 0)));
			}
			user.setTimeRange(DayOfTheWeek.MONDAY, new TimeRange(TimeRange.toMillis(8, 0, 0), TimeRange.toMillis(17, 30, 0)));
			user.setTimeRange(DayOfTheWeek.SUNDAY, new TimeRange(TimeRange.toMillis(9, 30, 0), TimeRange.toMillis(9, 30, 0)));

			MassCfgValueRAPXUser copy = new MassCfgValueRAPXUser();
			// The copy is built only from the text get() writes, so every field compared below
			// must be encoded in that text.
			copy.set(user.get());

			assertEquals(user.get(), copy.get());
			assertEquals("Bartholomew Ashcroft", copy.getName());
			assertEquals("", copy.getContact());
			assertEquals("00A1B2C3D4E5F6A7", copy.getCardId());
			assertTrue(copy.isConfigured());
			assertEquals(DoorAccess.REARDOOR, copy.getDoorAccess());
			assertEquals(AccessStatus.DISABLED, copy.getAccessStatus());
			for (DayOfTheWeek day : DayOfTheWeek.values()) {
				assertEquals(user.getTimeRange(day).getStart(), copy.getTimeRange(day).getStart(), day.name());
				assertEquals(user.getTimeRange(day).getEnd(), copy.getTimeRange(day).getEnd(), day.name());
			}
		}

		@Test
		void customDstAsDSTDialogBuildsIt() {
			MassCfgValueDST dst = new MassCfgValueDST();
			// pickerTime puts the time on a date outside any real year, so describe compares only
			// the names, the hour and the minute.
			CustomDSTElement start = new CustomDSTElement("Second", "Sunday", "March", pickerTime(2, 0));
			CustomDSTElement end = new CustomDSTElement("First", "Sunday", "November", pickerTime(15, 45));
			dst.set(start, end);
			// Hour 2 is written padded as 02:00 and the seconds are dropped, matching CUSTOM_DST.
			assertEquals(CUSTOM_DST, dst.get());

			MassCfgValueDST copy = new MassCfgValueDST();
			copy.set(dst.get());

			assertEquals(DSTTypes.CUSTOM, copy.getType());
			assertEquals(describe(start), describe(copy.getCustomStart()));
			assertEquals(describe(end), describe(copy.getCustomEnd()));
			assertEquals(CUSTOM_DST, copy.get());
		}

		@Test
		void plainDstAsDSTDialogBuildsItOverACustomOne() {
			MassCfgValueDST dst = new MassCfgValueDST();
			dst.set(CUSTOM_DST);
			// Switching to TRADITIONAL after a custom value clears the custom elements.
			dst.set(DSTTypes.TRADITIONAL);
			assertNull(dst.getCustomStart());
			MassCfgValueDST copy = new MassCfgValueDST();
			copy.set(dst.get());
			assertEquals(DSTTypes.TRADITIONAL, copy.getType());
		}

		/** A Date as DSTDialog.getTime makes it from a time picker. */
		private Date pickerTime(int hour, int minute) {
			Calendar calendar = Calendar.getInstance();
			// Year 0 and day 0 mimic a time-only picker; Calendar is lenient by default, so these
			// roll over into an earlier date instead of failing.
			calendar.set(Calendar.YEAR, 0);
			calendar.set(Calendar.DAY_OF_YEAR, 0);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			// Milliseconds stay as taken from the current time; describe ignores them.
			calendar.set(Calendar.SECOND, 0);
			return calendar.getTime();
		}

		/** The parts of an element that count: the names, the hour and the minute. */
		private String describe(CustomDSTElement element) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(element.time());
			return element.order() + " " + element.day() + " " + element.month() + " "
				+ calendar.get(Calendar.HOUR_OF_DAY) + "h" + calendar.get(Calendar.MINUTE);
		}
	}

	/** A list value keeps the raw value and shows its display text. */
	@Nested
	class ListValue {
		@Test
		void setWithDisplayTextStoresRawValueAndTranslateShowsIt() {
			MassCfgValueList list = onOff();
			// Setting a display text stores its raw key: Disabled is stored as OFF.
			list.set("Disabled");
			assertEquals("OFF", list.get());
			// translate maps a raw key or a display text to the display text, and an unknown text
			// to null.
			assertEquals("Disabled", list.translate("OFF"));
			assertEquals("Disabled", list.translate("Disabled"));
			assertNull(list.translate("Maybe"));
		}

		@Test
		void rawValueWinsOverAnEqualDisplayText() {
			// A shows as B and B shows as C, so the text B is both a display text and a raw key;
			// the test expects the raw key to win, storing B and showing C.
			Map<String, String> allowed = new LinkedHashMap<String, String>();
			allowed.put("A", "B");
			allowed.put("B", "C");
			MassCfgValueList list = new MassCfgValueList(allowed);
			list.set("B");
			assertEquals("B", list.get());
			assertEquals("C", list.translate("B"));
		}
	}

	/**
	 * LinkedHashMap keeps the allowed values in insertion order: ON shows as Enabled, OFF as
	 * Disabled.
	 */
	private static MassCfgValueList onOff() {
		Map<String, String> allowed = new LinkedHashMap<String, String>();
		allowed.put("ON", "Enabled");
		allowed.put("OFF", "Disabled");
		return new MassCfgValueList(allowed);
	}
}

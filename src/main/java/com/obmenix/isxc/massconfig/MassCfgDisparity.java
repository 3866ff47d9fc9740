package com.obmenix.isxc.massconfig;

/**
 * A setting whose value on a device differs from the value that was sent to it.
 */
public class MassCfgDisparity {
	private final String expected;
	/**
	 * Null means unsupported, not an empty value, so test for null before showing the actual text.
	 */
	private final String actual;

	/**
	 * @param expected the value that was sent
	 * @param actual the value the device has, or null when the device does not support the setting
	 */
	public MassCfgDisparity(String expected, String actual) {
		this.expected = expected;
		this.actual = actual;
	}

	public String getExpected() {
		return expected;
	}

	/** Null when the device does not support the setting. */
	public String getActual() {
		return actual;
	}
}

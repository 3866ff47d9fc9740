package com.obmenix.isxc.massconfig.settings;

/**
 * A whole number between a minimum and a maximum, both included. Its config.ini text is the
 * number in decimal, e.g. "-5" or "300"; a leading "+" or zeros are dropped when it is set.
 * A text that is not a number is INVALID_FORMAT, a number out of range UNKNOWN_VALUE.
 */
public class MassCfgValueInteger extends MassCfgValue {
	private final int min;
	private final int max;

	public MassCfgValueInteger(int min, int max) {
		if (min > max) {
			throw new IllegalArgumentException("min > max");
		}
		this.min = min;
		this.max = max;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	@Override
	protected ValidityCheckResult check(String text) {
		int number;
		try {
			// parseInt also refuses surrounding spaces and numbers outside int range; both give
			// INVALID_FORMAT, not UNKNOWN_VALUE.
			number = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return ValidityCheckResult.INVALID_FORMAT;
		}
		return number < min || number > max ? ValidityCheckResult.UNKNOWN_VALUE : ValidityCheckResult.VALID_VALUE;
	}

	@Override
	protected void store(String validText) {
		// Reparsing drops a leading "+" and zeros, e.g. "+007" is stored as "7".
		super.store(String.valueOf(Integer.parseInt(validText)));
	}
}

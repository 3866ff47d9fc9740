package com.obmenix.isxc.massconfig.settings;

/**
 * A password whose length lies between two bounds, both included. Its config.ini text is the
 * password in clear; TOO_SHORT and TOO_LONG tell a length out of bounds.
 */
public class MassCfgValuePassword extends MassCfgValue {
	/**
	 * Both bounds count UTF-16 chars, as String.length does.
	 */
	private final int minLength;
	private final int maxLength;

	public MassCfgValuePassword(int minLength, int maxLength) {
		// Equal bounds are allowed and mean an exact length; a negative minimum or crossed bounds
		// are refused.
		if (minLength < 0 || minLength > maxLength) {
			throw new IllegalArgumentException("Bad length bounds");
		}
		this.minLength = minLength;
		this.maxLength = maxLength;
	}

	@Override
	protected ValidityCheckResult check(String text) {
		if (text.length() < minLength) {
			return ValidityCheckResult.TOO_SHORT;
		}
		return text.length() > maxLength ? ValidityCheckResult.TOO_LONG : ValidityCheckResult.VALID_VALUE;
	}
}

package com.obmenix.isxc.massconfig.settings;

/**
 * A plain text value. Its config.ini text is the value itself; any single line is valid,
 * including the empty one.
 */
public class MassCfgValueText extends MassCfgValue {
	@Override
	protected ValidityCheckResult check(String text) {
		// Every text is accepted, including the empty one.
		return ValidityCheckResult.VALID_VALUE;
	}
}

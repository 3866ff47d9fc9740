package com.obmenix.isxc.massconfig.settings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One of a list of allowed values, each with a display text. Its config.ini text is the raw
 * value, e.g. "ON". {@link #set(String)} also takes a display text and keeps its raw value; a
 * text that is neither is UNKNOWN_VALUE. A raw value is matched before a display text.
 */
public class MassCfgValueList extends MassCfgValue {
	/** Raw value to display text, in display order. */
	private final Map<String, String> allowed;

	/**
	 * @param allowed each allowed raw value and its display text, in display order
	 */
	public MassCfgValueList(Map<String, String> allowed) {
		// Copied, so later changes to the caller's map do not change the allowed values.
		this.allowed = new LinkedHashMap<String, String>(allowed);
	}

	/** The display texts, in display order. */
	public String[] getAllowedText() {
		return allowed.values().toArray(new String[0]);
	}

	/**
	 * The display text of a raw value or of a display text, or null when the value is not
	 * allowed.
	 */
	public String translate(String value) {
		String raw = toRaw(value);
		return raw == null ? null : allowed.get(raw);
	}

	@Override
	protected ValidityCheckResult check(String text) {
		return toRaw(text) == null ? ValidityCheckResult.UNKNOWN_VALUE : ValidityCheckResult.VALID_VALUE;
	}

	@Override
	protected void store(String validText) {
		// A display text is stored as its raw value, e.g. with ON=Enabled, setting "Enabled"
		// stores "ON".
		super.store(toRaw(validText));
	}

	/** The raw value of a raw value or display text, or null. */
	private String toRaw(String text) {
		// Raw values are tried first, so a text that is both a raw value and another entry's
		// display text means the raw one.
		if (allowed.containsKey(text)) {
			return text;
		}
		for (Map.Entry<String, String> entry : allowed.entrySet()) {
			if (entry.getValue().equals(text)) {
				return entry.getKey();
			}
		}
		return null;
	}
}

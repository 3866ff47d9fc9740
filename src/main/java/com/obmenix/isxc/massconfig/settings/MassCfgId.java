package com.obmenix.isxc.massconfig.settings;

import java.util.Objects;

/**
 * Identifies a setting by its config.ini section and key. Two ids are equal when both are equal.
 */
public final class MassCfgId {
	private final String section;
	private final String key;

	public MassCfgId(String section, String key) {
		// Non-null parts let equals and hashCode skip null checks; MassCfgSetting equality rests
		// on this id.
		this.section = Objects.requireNonNull(section);
		this.key = Objects.requireNonNull(key);
	}

	public String getSection() {
		return section;
	}

	public String getKey() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MassCfgId id && section.equals(id.section) && key.equals(id.key);
	}

	@Override
	public int hashCode() {
		return Objects.hash(section, key);
	}
}

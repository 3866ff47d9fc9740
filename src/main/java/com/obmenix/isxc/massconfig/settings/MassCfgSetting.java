package com.obmenix.isxc.massconfig.settings;

import java.util.Objects;

/**
 * One configurable setting: its id, display title, value and whether every destination device
 * supports it. Settings are equal when their ids are, so editing the value keeps a setting's
 * place in a set or map.
 */
public class MassCfgSetting {
	private final MassCfgId id;
	private final String title;
	private final MassCfgValue value;
	private final boolean intersect;
	/**
	 * Set only by MassCfgSettingGroup.addSetting and not part of equality, so setting it never
	 * moves the setting in a set.
	 */
	private MassCfgSettingGroup parent;

	/**
	 * @param value never null; a setting without a value has a value whose isNull() is true
	 * @param intersect true when every destination device supports the setting
	 */
	public MassCfgSetting(MassCfgId id, String title, MassCfgValue value, boolean intersect) {
		this.id = Objects.requireNonNull(id);
		this.title = title;
		this.value = Objects.requireNonNull(value);
		this.intersect = intersect;
	}

	public MassCfgId getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/** Never null. */
	public MassCfgValue getValue() {
		return value;
	}

	public boolean isIntersect() {
		return intersect;
	}

	/** The group the setting was added to, or null before it is added. */
	public MassCfgSettingGroup getParent() {
		return parent;
	}

	void setParent(MassCfgSettingGroup parent) {
		this.parent = parent;
	}

	@Override
	public boolean equals(Object o) {
		// Only the id counts: two settings with one id but different values are equal, so a set
		// keeps the one added first.
		return o instanceof MassCfgSetting setting && id.equals(setting.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}

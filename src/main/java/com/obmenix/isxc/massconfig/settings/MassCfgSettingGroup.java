package com.obmenix.isxc.massconfig.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A titled group of settings and sub-groups, in display order. An untranslated group has no
 * localized title: its title is a raw config.ini section. Groups are equal only to themselves.
 */
public class MassCfgSettingGroup {
	private final String title;
	private final boolean translated;
	private final MassCfgSettingGroup parent;
	private final List<MassCfgSetting> settings = new ArrayList<MassCfgSetting>();
	private final List<MassCfgSettingGroup> subGroups = new ArrayList<MassCfgSettingGroup>();

	/**
	 * A group made with a parent is added at the end of that parent's sub-groups.
	 *
	 * @param parent the enclosing group, or null for a top-level group
	 */
	public MassCfgSettingGroup(String title, boolean translated, MassCfgSettingGroup parent) {
		this.title = title;
		this.translated = translated;
		this.parent = parent;
		if (parent != null) {
			// Registering here keeps sub-groups in creation order; this is the only way a group
			// gains a sub-group.
			parent.subGroups.add(this);
		}
	}

	/**
	 * Adds the setting at the end of this group and makes this group its parent.
	 *
	 * @throws IllegalArgumentException if the setting is already in a group
	 */
	public void addSetting(MassCfgSetting setting) {
		// A setting has one parent, so it can be neither in two groups nor twice in one.
		if (setting.getParent() != null) {
			throw new IllegalArgumentException("The setting is already in a group");
		}
		setting.setParent(this);
		settings.add(setting);
	}

	public String getTitle() {
		return title;
	}

	public boolean isTranslated() {
		return translated;
	}

	/** Null for a top-level group. */
	public MassCfgSettingGroup getParent() {
		return parent;
	}

	public List<MassCfgSetting> getSettings() {
		// Read-only views: the contents change only through addSetting and the constructor.
		return Collections.unmodifiableList(settings);
	}

	public List<MassCfgSettingGroup> getSubGroups() {
		return Collections.unmodifiableList(subGroups);
	}
}

package com.obmenix.isxc.device.ui.utils;

import java.util.Collection;
import java.util.stream.Collectors;

import com.obmenix.isxc.device.model.group.DeviceGroup;

/**
 * Display helpers for devices.
 */
public final class DeviceHelper {
	private DeviceHelper() {}

	/** The group names, sorted and comma separated; "" for none. */
	public static String getFormattedDeviceGroupList(Collection<DeviceGroup> groups) {
		if (groups == null) {
			return "";
		}
		// Natural String order is case-sensitive, so upper case sorts before lower case; an empty
		// collection also gives "".
		return groups.stream().map(DeviceGroup::getName).sorted().collect(Collectors.joining(", "));
	}
}

package com.obmenix.isxc.device.model.group;

/**
 * A named group of devices.
 */
public class DeviceGroup {
	/**
	 * The name is the only state; DeviceHelper sorts groups by it for display.
	 */
	private final String name;

	public DeviceGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

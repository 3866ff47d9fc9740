package com.obmenix.isxc.device.model.group;

import java.util.Collection;

import com.obmenix.varlib.model.devices.Device;

/**
 * Workbench service of the management client that knows the device groups.
 */
public interface IDeviceGroupService {
	/** The groups, each once, that contain the device or its parent appliance (which may be null). */
	Collection<DeviceGroup> getAllUniqueGroupsContainingDevice(Device device, Device parentBot);
}

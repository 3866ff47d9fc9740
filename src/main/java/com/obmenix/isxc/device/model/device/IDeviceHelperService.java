package com.obmenix.isxc.device.model.device;

import com.obmenix.varlib.model.devices.Device;

/**
 * Workbench service of the management client giving the display texts of a device.
 */
public interface IDeviceHelperService {
	/**
	 * Each method gives one display text of the device, as the interface comment says.
	 */
	String getHostname(Device device);

	String getModelName(Device device);

	String getLocation(Device device);

	String getApplicationVersion(Device device);

	String getType(Device device);

	String getIpAddress(Device device);

	String getLabel(Device device);

	String getAosVersion(Device device);

	boolean isCliUserMassCfgSupported(Device device);
}

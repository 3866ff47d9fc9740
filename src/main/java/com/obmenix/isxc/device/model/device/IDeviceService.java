package com.obmenix.isxc.device.model.device;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;

import com.obmenix.varlib.model.devices.Device;
import com.obmenix.varlib.model.security.Permission;

/**
 * Workbench service of the management client that knows the managed devices.
 */
public interface IDeviceService {
	/** The devices on which the signed-in user holds all the given permissions. */
	Collection<Device> getAllDevicesWithPerm(Permission[] permissions);

	/** A new modifiable list of the devices a selection names, or null when nothing resolves. */
	List<Device> getDeviceListFromCurrentSelection(ISelection selection, boolean includeChildren);

	/** The appliance a device hangs under, or null for a top-level device. */
	Device getParentBot(Device device);

	/** The server device. */
	Device getServer();
}

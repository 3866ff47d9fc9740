package com.obmenix.isxc.massconfig;

import com.obmenix.varlib.model.devices.Device;

/**
 * Told by the mass configuration service each time a device's status changes in a run.
 */
public interface MassCfgObserver {
	/**
	 * May be called on any thread; no argument is null.
	 *
	 * @param device the device whose status changed
	 * @param result that device's result in the current run
	 * @param progress the run's progress at this moment
	 */
	void massCfgUpdate(Device device, MassCfgResult result, MassCfgProgress progress);
}

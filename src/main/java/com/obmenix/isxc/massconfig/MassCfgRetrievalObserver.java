package com.obmenix.isxc.massconfig;

import com.obmenix.isxc.fileTransferClient.FileTransferStatus;
import com.obmenix.varlib.model.devices.Device;

/**
 * Told by the mass configuration service how the retrieval of a device's configuration goes.
 * Updates for every device go to every observer, so each observer picks its own device.
 */
public interface MassCfgRetrievalObserver {
	/**
	 * May be called on any thread and must not block.
	 *
	 * @param device the device being read, never null
	 * @param status the transfer status, never null
	 * @param percentComplete how much of the transfer is done, from 0 to 100
	 */
	void massCfgRetrievalUpdate(Device device, FileTransferStatus status, float percentComplete);
}

package com.obmenix.isxc.standin.services;

import com.obmenix.isxc.device.model.device.IDeviceHelperService;
import com.obmenix.isxc.standin.SimulatedAppliances;
import com.obmenix.varlib.model.devices.Device;

/**
 * Stand-in for the management client's device helper service: the display facts of the data file.
 */
public class DeviceHelperService implements IDeviceHelperService {
	private final SimulatedAppliances sim = SimulatedAppliances.get();

	private String fact(Device device, String name) {
		SimulatedAppliances.Appliance a = sim.of(device);
		return a == null ? "" : a.fact(name);
	}

	@Override
	public String getHostname(Device device) {
		return fact(device, "hostname");
	}

	@Override
	public String getModelName(Device device) {
		return fact(device, "model");
	}

	@Override
	public String getLocation(Device device) {
		return fact(device, "location");
	}

	@Override
	public String getApplicationVersion(Device device) {
		return fact(device, "appVersion");
	}

	@Override
	public String getType(Device device) {
		return fact(device, "type");
	}

	@Override
	public String getIpAddress(Device device) {
		return fact(device, "ip");
	}

	@Override
	public String getLabel(Device device) {
		return fact(device, "label");
	}

	@Override
	public String getAosVersion(Device device) {
		return fact(device, "aosVersion");
	}

	@Override
	public boolean isCliUserMassCfgSupported(Device device) {
		return Boolean.parseBoolean(fact(device, "cliUser"));
	}
}

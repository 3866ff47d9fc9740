package com.obmenix.isxc.standin.services;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.obmenix.isxc.device.model.group.DeviceGroup;
import com.obmenix.isxc.device.model.group.IDeviceGroupService;
import com.obmenix.isxc.standin.SimulatedAppliances;
import com.obmenix.varlib.model.devices.Device;

/**
 * Stand-in for the management client's device group service: the groups of the data file.
 */
public class DeviceGroupService implements IDeviceGroupService {
	private final SimulatedAppliances sim = SimulatedAppliances.get();

	@Override
	public Collection<DeviceGroup> getAllUniqueGroupsContainingDevice(Device device, Device parentBot) {
		Map<String, DeviceGroup> out = new LinkedHashMap<>();
		for (Device d : new Device[] { device, parentBot }) {
			if (sim.of(d) != null) {
				SimulatedAppliances.list(sim.of(d).facts.get("groups")).forEach(g -> out.computeIfAbsent(g, DeviceGroup::new));
			}
		}
		return out.values();
	}
}

package com.obmenix.isxc.standin.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

import com.obmenix.isxc.device.model.device.IDeviceService;
import com.obmenix.isxc.standin.SignedInUser;
import com.obmenix.isxc.standin.SimulatedAppliances;
import com.obmenix.isxc.standin.SimulatedAppliances.Appliance;
import com.obmenix.varlib.model.devices.Device;
import com.obmenix.varlib.model.security.Permission;

/**
 * Stand-in for the management client's device service, over the simulated appliances.
 */
public class DeviceService implements IDeviceService {
	private final SimulatedAppliances sim = SimulatedAppliances.get();

	@Override
	public Collection<Device> getAllDevicesWithPerm(Permission[] permissions) {
		List<Device> out = new ArrayList<>();
		for (Appliance a : sim.all()) {
			if (a != sim.server() && SignedInUser.mayConfigure(a.device)) {
				out.add(a.device);
			}
		}
		return out;
	}

	@Override
	public List<Device> getDeviceListFromCurrentSelection(ISelection selection, boolean includeChildren) {
		List<Device> out = new ArrayList<>();
		if (selection instanceof IStructuredSelection s) {
			for (Object o : s.toList()) {
				if (o instanceof Device d) {
					add(d, includeChildren, out);
				}
			}
		}
		return out.isEmpty() ? null : out;
	}

	private void add(Device d, boolean includeChildren, List<Device> out) {
		if (!out.contains(d)) {
			out.add(d);
		}
		if (includeChildren) {
			sim.children(d).forEach(c -> add(c, true, out));
		}
	}

	@Override
	public Device getParentBot(Device device) {
		Appliance parent = sim.byId(device.getParentId());
		return parent == null || parent == sim.server() ? null : parent.device;
	}

	@Override
	public Device getServer() {
		return sim.server().device;
	}
}

package com.obmenix.isxc.standin.services;

import java.util.Map;

import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

import com.obmenix.isxc.device.model.device.IDeviceHelperService;
import com.obmenix.isxc.device.model.device.IDeviceService;
import com.obmenix.isxc.device.model.group.IDeviceGroupService;
import com.obmenix.isxc.massconfig.model.IMassCfgService;

/**
 * Stand-in for the management client's workbench services: one instance of each, answered to
 * PlatformUI.getWorkbench().getService(X.class).
 */
public class HostServiceFactory extends AbstractServiceFactory {
	private static final Map<Class<?>, Object> SERVICES = Map.of(
			IDeviceService.class, new DeviceService(),
			IDeviceHelperService.class, new DeviceHelperService(),
			IDeviceGroupService.class, new DeviceGroupService(),
			IMassCfgService.class, new MassCfgService());

	@Override
	public Object create(@SuppressWarnings("rawtypes") Class serviceInterface, IServiceLocator parentLocator, IServiceLocator locator) {
		return SERVICES.get(serviceInterface);
	}
}

package com.obmenix.isxc.massconfig.ui.propertyTesters;

import com.obmenix.isxc.device.model.device.IDeviceService;
import com.obmenix.varlib.model.devices.Device;
import com.obmenix.varlib.model.devices.ProductData;
import com.obmenix.varlib.model.security.Permission;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * When asked, this class will return true if an configurable pod is selected.
 * Note, these are devices that are a pod (parent.equals(host)) that have
 * a CfgType.
 *
 */
@SuppressWarnings("restriction")
public class IsAConfigablePodSelectedPropertyTester extends PropertyTester {
    private final IDeviceService deviceService;

    /**
     * Constructor.
     */
    public IsAConfigablePodSelectedPropertyTester() {
        // The service is resolved once, when the tester is created. It is assumed to be registered
        // with the workbench by then, because test calls it without a null check.
        deviceService = PlatformUI.getWorkbench().getService(IDeviceService.class);
    }




    @Override
    public boolean test(final Object receiver, final String property, final Object[] args, final Object expectedValue) {
        boolean enabled = false;
        // There is no active window during startup, shutdown, or while no window has focus. In
        // those cases the tester reports false.
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

        if (window != null) {
            ISelection selection = window.getSelectionService().getSelection();

            // The list is changed in place below, so it has to be a modifiable list.
            List<Device> selectedDevs = deviceService.getDeviceListFromCurrentSelection(selection, false);

            if (selectedDevs != null) {
                // we need to filter out any null CfgType
                filterNonConfigable(selectedDevs);

                // get the devices with configure permission
                Collection<Device> permitedDevs = deviceService.getAllDevicesWithPerm(new Permission[]{Permission.PERM_BOT_CONFIG});

                // A null from the permission lookup disables the command, even when configurable
                // pods are selected.
                if (permitedDevs != null) {
                    // keep only those in both lists
                    selectedDevs.retainAll(permitedDevs);

                    // if there are any left, we're good to go
                    enabled = !selectedDevs.isEmpty();
                }

            }

        }
        return enabled;
    }


    /**
     * This will filter out any device that does not have a pod type
     *
     * @param devices the list of devices to filter
     */
    private void filterNonConfigable(final Collection<Device> devices) {
        Iterator<Device> iterator = devices.iterator();
        while (iterator.hasNext()) {
            Device device = iterator.next();

            ProductData data = device.getProductData();

            // remove if there is not a product data, if there is not a cfgType, or if the device is not a pod
            // (parentId == serverId)
            if (data == null || data.getCfgType() == null || !device.getParentId().equals(deviceService.getServer().getId())) {
                iterator.remove();
            }
        }
    }
}

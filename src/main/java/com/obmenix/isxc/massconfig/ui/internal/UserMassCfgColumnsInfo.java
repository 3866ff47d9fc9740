/*
 * Builds and labels the columns of three device tree tables used in mass configuration: a source
 * device page, a destination device page and a results view. Each static factory creates an
 * instance, which looks up the device helper, device and group services from the workbench, then
 * builds ColumnInfo entries through createColumn and hands the list to createColumns. Inner label
 * providers turn each row, either a Device or a map entry keyed by a Device with a MassCfgResult
 * value, into text through the helper service. The shared base provider colors error-flagged
 * columns red when a row is missing from the availableDevices map or marked false there. The view
 * table gets no map, so its columns never use the error color.
 */
package com.obmenix.isxc.massconfig.ui.internal;

import com.obmenix.isxc.device.model.device.IDeviceHelperService;
import com.obmenix.isxc.device.model.device.IDeviceService;
import com.obmenix.isxc.device.model.group.IDeviceGroupService;
import com.obmenix.isxc.device.ui.utils.DeviceHelper;
import com.obmenix.isxc.massconfig.MassCfgResult;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.widgetutils.sorters.AbstractInvertableViewerSorter;
import com.obmenix.isxc.widgetutils.sorters.GenericHostnameSorter;
import com.obmenix.isxc.widgetutils.sorters.GenericTextSorter;
import com.obmenix.isxc.widgetutils.views.columns.ColumnInfo;
import com.obmenix.isxc.widgetutils.views.columns.ColumnsInfo;
import com.obmenix.varlib.model.devices.Device;
import com.netbotz.util.Pair;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("rawtypes")
public class UserMassCfgColumnsInfo extends ColumnsInfo {
		
	/**
	 * Each factory passes a different one of these three keys to the superclass as the unique
	 * column id, so the source page, destination page and view never share an id.
	 */
	private static final String SRCPAGE_COLUMN_CONFIGURATION_KEY = "MassCfgSrcDevicePage_Column_Configurataion"; //$NON-NLS-1$
	private static final String DESTPAGE_COLUMN_CONFIGURATION_KEY = "MassCfgDestDevicePage_Column_Configurataion"; //$NON-NLS-1$
	private static final String VIEW_COLUMN_CONFIGURATION_KEY  = "MassCfgView_Column_Configurataion"; //$NON-NLS-1$
	
	/**
	 * Short date plus short time in the default locale; only EndTimeLabelProvider formats with it.
	 */
	private static final DateFormat TIME_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	/**
	 * System colors belong to the display and are not disposed here; black marks available devices
	 * and red marks missing or unavailable ones in error-flagged columns.
	 */
	private static final Color DEFAULT_ITEM_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
	private static final Color ERROR_ITEM_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	
	private final IDeviceHelperService deviceHelperService;
	private final IDeviceService deviceService;
	private final IDeviceGroupService groupService;
	/**
	 * Maps each device to a pair whose Boolean second value marks it as usable; only getForeground
	 * reads it, and it is null for the view table.
	 */
	private final Map<Device, Pair<Long, Boolean>> availableDevices;
	
	/**
	 * The services come from the running workbench, so instances can only be built once it exists;
	 * the map is kept by reference, so the caller's later changes affect colors computed
	 * afterwards.
	 */
	public UserMassCfgColumnsInfo(TreeViewer viewer, String uniqueColumnsId, Map<Device, Pair<Long, Boolean>> availableDevices) {
		super(viewer, uniqueColumnsId);
		deviceHelperService = PlatformUI.getWorkbench().getService(IDeviceHelperService.class); 
		deviceService = PlatformUI.getWorkbench().getService(IDeviceService.class);
		groupService = PlatformUI.getWorkbench().getService(IDeviceGroupService.class);
		this.availableDevices = availableDevices;
	}
	
	/**
	 * No column here sets the error flag, so every foreground comes from the default provider; the
	 * first seven columns are enabled by default, while IP address, groups and label start hidden.
	 */
	public static UserMassCfgColumnsInfo createSrcPageColumns(TreeViewer viewer, Map<Device, Pair<Long, Boolean>> availableDevices) {
		UserMassCfgColumnsInfo result = new UserMassCfgColumnsInfo(viewer,SRCPAGE_COLUMN_CONFIGURATION_KEY, availableDevices);
		List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		
		// One provider instance feeds both the column text and its hostname sorter, so sorting
		// follows exactly what is displayed.
		HostnameLabelProvider hostnameLabelProvider = result.new HostnameLabelProvider();
		
		columns.add(createColumn("hostnameColumn", Messages.hostname, hostnameLabelProvider, 115, true, false, true, new GenericHostnameSorter(hostnameLabelProvider))); //$NON-NLS-1$
		columns.add(createColumn("typeColumn", Messages.type, result.new TypeLabelProvider(), 100, true, false, true, null)); //$NON-NLS-1$
		columns.add(createColumn("modelColumn", Messages.model, result.new ModelLabelProvider(), 95, true, false, true, null));
		columns.add(createColumn("locationColumn", Messages.location, result.new LocationLabelProvider(), 110, true, false, true, null)); //$NON-NLS-1$
		columns.add(createColumn("aosVersion", Messages.aosVersion, result.new AOSVersionLabelProvider(), 95, true, false, true, null)); //$NON-NLS-1$
		columns.add(createColumn("firmwareColumn",Messages.applicationVersion, result.new ApplicationVersionLabelProvider(), 95, true, false, true, null)); //$NON-NLS-1$		
		// Maintenance mode is the only column of this table marked as not device specific.
		columns.add(createColumn("maintModeColum",Messages.maintenanceMode, result.new MaintenanceModeLabelProvider(), 110, true, false, false, null)); //$NON-NLS-1$
		
		IpAddressLabelProvider ipAddressLabelProvider = result.new IpAddressLabelProvider();
		columns.add(createColumn("ipAddressColumn", Messages.ipAddress, ipAddressLabelProvider, 100, false, false, true, new GenericHostnameSorter(ipAddressLabelProvider)));		 //$NON-NLS-1$
		
		columns.add(createColumn("groupsColumn", Messages.groups, result.new DeviceGroupLabelProvider(), 100, false, false, true, null)); //$NON-NLS-1$
		columns.add(createColumn("labelColumns", Messages.label, result.new LabelLabelProvider(), 100, false, false, true, null)); //$NON-NLS-1$
		
		// Called once the list is complete; the columns are handed over in the order they were
		// added.
		result.createColumns(columns);
		
		return result;
	}
	
	/**
	 * Every column except the two version columns sets the error flag, so rows absent from
	 * availableDevices or flagged false show red; those same columns are marked not device
	 * specific, while the version columns are.
	 */
	public static UserMassCfgColumnsInfo createDestPageColumns(TreeViewer viewer, Map<Device, Pair<Long, Boolean>> availableDevices) {
		UserMassCfgColumnsInfo result = new UserMassCfgColumnsInfo(viewer,DESTPAGE_COLUMN_CONFIGURATION_KEY, availableDevices);
		List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		
		HostnameLabelProvider hostnameLabelProvider = result.new HostnameLabelProvider(); 		
		ColumnInfo hostnameInfo = createColumn("hostnameColumn", Messages.hostname, hostnameLabelProvider, 115, true, true, false, new GenericHostnameSorter(hostnameLabelProvider)); //$NON-NLS-1$
		// Only the hostname column of this table is flagged for forced display.
		hostnameInfo.setForceDisplay(true);
		columns.add(hostnameInfo);
		
		columns.add(createColumn("typeColumn", Messages.type, result.new TypeLabelProvider(), 100, true, true, false, null)); //$NON-NLS-1$
		columns.add(createColumn("modelColumn", Messages.model, result.new ModelLabelProvider(), 95, true, true, false, null));
		columns.add(createColumn("locationColumn", Messages.location, result.new LocationLabelProvider(), 110, true, true, false, null)); //$NON-NLS-1$
		columns.add(createColumn("aosVersion", Messages.aosVersion, result.new AOSVersionLabelProvider(), 95, true, false, true, null)); //$NON-NLS-1$
		columns.add(createColumn("firmwareColumn",Messages.applicationVersion, result.new ApplicationVersionLabelProvider(), 95, true, false, true, null)); //$NON-NLS-1$		
		columns.add(createColumn("maintModeColum",Messages.maintenanceMode, result.new MaintenanceModeLabelProvider(), 110, true, true, false, null)); //$NON-NLS-1$
		
		IpAddressLabelProvider ipAddressLabelProvider = result.new IpAddressLabelProvider();
		columns.add(createColumn("ipAddressColumn", Messages.ipAddress, ipAddressLabelProvider, 100, false, true, false, new GenericHostnameSorter(ipAddressLabelProvider)));		 //$NON-NLS-1$
		
		columns.add(createColumn("groupsColumn", Messages.groups, result.new DeviceGroupLabelProvider(), 100, false, true, false, null)); //$NON-NLS-1$
		columns.add(createColumn("labelColumn", Messages.label, result.new LabelLabelProvider(), 100, false, true, false, null)); //$NON-NLS-1$
		
		result.createColumns(columns);
		
		return result;
	}
	
	/**
	 * Passing null for the map means the guard in getForeground never passes here, so no column in
	 * this table is ever red whatever its flags.
	 */
	public static UserMassCfgColumnsInfo createViewColumns(TreeViewer viewer) {
		UserMassCfgColumnsInfo result = new UserMassCfgColumnsInfo(viewer,VIEW_COLUMN_CONFIGURATION_KEY, null);

		List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		HostnameLabelProvider hostnameLabelProvider = result.new HostnameLabelProvider();
		
		columns.add(createColumn("hostnameColumn", Messages.hostname, hostnameLabelProvider, 115, true, false, false, new GenericHostnameSorter(hostnameLabelProvider))); //$NON-NLS-1$
		columns.add(createColumn("modelColumn", Messages.model, result.new ModelLabelProvider(), 95, true, false, false, null));
		columns.add(createColumn("locationColumn", Messages.location, result.new LocationLabelProvider(), 110, true, false, false, null)); //$NON-NLS-1$
		columns.add(createColumn("aosVersion", Messages.aosVersion, result.new AOSVersionLabelProvider(), 95, true, false, true, null)); //$NON-NLS-1$
		columns.add(createColumn("firmwareColumn",Messages.applicationVersion, result.new ApplicationVersionLabelProvider(), 95, true, false, true, null)); //$NON-NLS-1$		
		// The time-completed column only produces text for Entry rows; Device rows get null.
		columns.add(createColumn("timeCompletedColumn", Messages.timeCompleted, result.new EndTimeLabelProvider(), 110, true, false, false, null)); //$NON-NLS-1$
		
		// Type, IP address, groups and label follow, all hidden by default.
		columns.add(createColumn("typeColumn", Messages.type, result.new TypeLabelProvider(), 100, false, false, false, null)); //$NON-NLS-1$		
		IpAddressLabelProvider ipAddressLabelProvider = result.new IpAddressLabelProvider();
		columns.add(createColumn("ipAddressColumn", Messages.ipAddress, ipAddressLabelProvider, 100, false, false, false, new GenericHostnameSorter(ipAddressLabelProvider))); //$NON-NLS-1$
		columns.add(createColumn("groupsColumns", Messages.groups, result.new DeviceGroupLabelProvider(), 100, false, false, false, null)); //$NON-NLS-1$
		columns.add(createColumn("labelColumn", Messages.label, result.new LabelLabelProvider(), 100, false, false, false, null)); //$NON-NLS-1$
		
		result.createColumns(columns);
		return result;
	}
	
	/**
	 * A null sorter is replaced by a GenericTextSorter over the same provider, so for example
	 * typeColumn sorts by the text TypeLabelProvider returns. The error and device flags are
	 * stored on the provider rather than on the ColumnInfo, and each factory passes a fresh
	 * provider per column, so no two columns overwrite each other's flags.
	 */
	private static ColumnInfo createColumn(String id, String title, MassCfgBaseLabelProvider provider, int width, boolean enabled, boolean error, boolean isDevice, AbstractInvertableViewerSorter sorter) {
		AbstractInvertableViewerSorter tmpSorter = sorter;
		if(sorter == null){
			tmpSorter = new GenericTextSorter(provider);
		}
		
		ColumnInfo info = new ColumnInfo(id, title, width, provider, tmpSorter);
		info.setDefaultEnabled(enabled);
		provider.setUseErrorColor(error);
		provider.setIsDeviceSpecific(isDevice);
		return info;
	}
	
	public class MassCfgBaseLabelProvider extends ColumnLabelProvider {
		/**
		 * Set once by createColumn from its error argument; getForeground reads it on every call.
		 */
		private boolean useErrorColor;
		private boolean deviceSpecific;
		public void setUseErrorColor(boolean value) {
			useErrorColor = value;
		}
		/**
		 * Set once by createColumn from its isDevice argument.
		 */
		public void setIsDeviceSpecific(boolean value) {
			deviceSpecific = value;
		}
		
		/**
		 * Uses the error color for error-colored columns when the available devices are known and
		 * the element is missing from them or marked unavailable, else the item color.
		 */
		@Override
		public Color getForeground(Object element) {
			// The guard reads the outer availableDevices, so on the view columns (built with a
			// null map) error-flagged columns always fall back to the default foreground.
			if (useErrorColor && availableDevices != null) {
				// The row element itself is the lookup key, so any row that is not a key of the
				// map counts as missing. Example: a device mapped to a pair with second false is
				// red, an unmapped device is red, and one mapped to a pair with second true is
				// black.
				Pair<Long, Boolean> cfgData = availableDevices.get(element);
				return cfgData == null || !cfgData.second ? ERROR_ITEM_COLOR : DEFAULT_ITEM_COLOR;
			} else {
				return super.getForeground(element);
			}
		}
	}
	
	/**
	 * A Device row and an Entry row both resolve to the same device, the entry's key, before the
	 * helper service is asked; any other row gets null text. The model, location, type, IP
	 * address, application version, AOS version and label providers below follow the same pattern
	 * with their own helper call.
	 */
	private class HostnameLabelProvider extends MassCfgBaseLabelProvider {
		public String getText(Object element) {
			if (element instanceof Device) {
				return deviceHelperService.getHostname((Device)element);
			} else if (element instanceof Entry<?, ?>) {
				// The entry's generic types are not checked here; its key is used directly as the
				// Device.
				Entry<Device, MassCfgResult> entry = castElement(element);
				return deviceHelperService.getHostname(entry.getKey());
			}
			return null;
		}
	}
	
	private class ModelLabelProvider extends MassCfgBaseLabelProvider {
		public String getText(Object element) {
			if (element instanceof Device) {
				return deviceHelperService.getModelName((Device)element);
			} else if (element instanceof Entry<?, ?>) {
				Entry<Device, MassCfgResult> entry = castElement(element);
				return deviceHelperService.getModelName(entry.getKey());
			}
			return null;
		}
	}
	
	private class LocationLabelProvider extends MassCfgBaseLabelProvider  {
		public String getText(Object element) {
			if (element instanceof Device) {
				return deviceHelperService.getLocation((Device)element);
			} else if (element instanceof Entry<?, ?>) {
				Entry<Device, MassCfgResult> entry = castElement(element);
				return deviceHelperService.getLocation(entry.getKey());
			}
			return null;
		}
	}
	
	/**
	 * Unlike the providers around it, this one ignores plain Device rows and returns null for
	 * them, since only entries carry a MassCfgResult.
	 */
	private class EndTimeLabelProvider extends MassCfgBaseLabelProvider {
		public String getText(Object element) {
			if (element instanceof Entry<?, ?>) {
				Entry<Device, MassCfgResult> entry = castElement(element);
				// A result with no completed time shows an empty cell rather than null text.
				if(entry.getValue().getCompletedTime() == null) {
					return EMPTY_STRING;
				}
				// Formatted with the shared short date and time format, giving the date followed
				// by the time in the default locale's short style.
				return TIME_FORMAT.format(entry.getValue().getCompletedTime());
			}
			return null;
		}
	}
	
	private class TypeLabelProvider extends MassCfgBaseLabelProvider {
		public String getText(Object element) {
			if (element instanceof Device) {
				return deviceHelperService.getType((Device)element);
			} else if (element instanceof Entry<?, ?>) {
				Entry<Device, MassCfgResult> entry = castElement(element);
				return deviceHelperService.getType(entry.getKey());
			}
			return null;
		}
	}
	
	private class IpAddressLabelProvider extends MassCfgBaseLabelProvider {
		public String getText(Object element) {
			if (element instanceof Device) {
				return deviceHelperService.getIpAddress((Device)element);
			} else if (element instanceof Entry<?, ?>) {
				Entry<Device, MassCfgResult> entry = castElement(element);
				return deviceHelperService.getIpAddress(entry.getKey());
			}
			return null;
		}
	}
	
	private class ApplicationVersionLabelProvider extends MassCfgBaseLabelProvider {
		public String getText(Object element) {
			if (element instanceof Device) {
				return deviceHelperService.getApplicationVersion((Device)element);
			} else if (element instanceof Entry<?, ?>) {
				Entry<Device, MassCfgResult> entry = castElement(element);
				return deviceHelperService.getApplicationVersion(entry.getKey());
			}
			return null;
		}
	}
	
	private class AOSVersionLabelProvider extends MassCfgBaseLabelProvider {
		public String getText(Object element) {
			if (element instanceof Device) {
				return deviceHelperService.getAosVersion((Device)element);
			} else if (element instanceof Entry<?, ?>) {
				Entry<Device, MassCfgResult> entry = castElement(element);
				return deviceHelperService.getAosVersion(entry.getKey());
			}
			return null;
		}
	}
	
	private class LabelLabelProvider extends MassCfgBaseLabelProvider {
		public String getText(Object element) {
			if (element instanceof Device) {
				return deviceHelperService.getLabel((Device)element);
			} else if (element instanceof Entry<?, ?>) {
				Entry<Device, MassCfgResult> entry = castElement(element);
				return deviceHelperService.getLabel(entry.getKey());
			}
			return null;
		}
	}
	
	/**
	 * The groups depend on the device's parent, looked up through the device service and passed
	 * with the device to the group service; the result is formatted into one string by
	 * DeviceHelper. Both row kinds run the same two lookups.
	 */
	public class DeviceGroupLabelProvider extends MassCfgBaseLabelProvider {
		@Override
		public String getText(Object element) {
			Device device;
			if (element instanceof Device) {
				device = (Device)element;
				return DeviceHelper.getFormattedDeviceGroupList(groupService.getAllUniqueGroupsContainingDevice(device, deviceService.getParentBot(device)));
			} else if (element instanceof Entry<?, ?>) {
				Entry<Device, MassCfgResult> entry = castElement(element);
				device = entry.getKey();
				return DeviceHelper.getFormattedDeviceGroupList(groupService.getAllUniqueGroupsContainingDevice(device, deviceService.getParentBot(device)));
			}
			return null;
		}
	}
	
	/**
	 * Only a plain Device row with maintenance mode on reads yes; Entry rows and any other element
	 * always read no, even when the entry's device is in maintenance mode.
	 */
	public class MaintenanceModeLabelProvider extends MassCfgBaseLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof Device) {
				Device device = (Device) element;
				if (device.getMaintenanceMode()) {
					return Messages.yes;
				}
			}
			return Messages.no;
		}
	}
	
	/**
	 * The cast is unchecked because generic types are erased; a key of the wrong type only fails
	 * later, where getKey's result is used as a Device.
	 */
	private static Entry<Device, MassCfgResult> castElement(Object element) {
		@SuppressWarnings("unchecked") Entry<Device, MassCfgResult> entry = (Entry<Device, MassCfgResult>)element;
		return entry;
	}
}

/*
 * Builds the column sets for three mass-configuration tree viewers: a source-device page, a
 * destination-device page and a results view, each saved under its own configuration key. Each
 * factory makes one instance and creates inner label providers bound to it, so they share its
 * workbench services and its availableDevices map. It wraps each provider in a ColumnInfo through
 * createColumn, adds a sorter, and hands the list to createColumns. Page rows are Device objects
 * and view rows are Map entries from Device to MassCfgResult; most providers accept either. Only
 * destination-page columns use getForeground to paint rows red from the availableDevices data.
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

public class MassCfgColumnsInfo extends ColumnsInfo
{
	private static final String SRCPAGE_COLUMN_CONFIGURATION_KEY = "MassCfgSrcDevicePage_Column_Configurataion";
	private static final String DESTPAGE_COLUMN_CONFIGURATION_KEY = "MassCfgDestDevicePage_Column_Configurataion";
	private static final String VIEW_COLUMN_CONFIGURATION_KEY = "MassCfgView_Column_Configurataion";
	/**
	 * Shared formatter for completion times: short date plus short time in the default locale.
	 */
	private static final DateFormat TIME_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	private static final String EMPTY_STRING = "";
	/**
	 * Both colors are SWT system colors fetched from the default Display when the class loads, so
	 * the class must first be loaded where a Display exists.
	 */
	private static final Color DEFAULT_ITEM_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
	private static final Color ERROR_ITEM_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	private static final long MILLIS_IN_SEC = 1000;
	private static final long MILLIS_IN_MIN = MILLIS_IN_SEC * 60;
	private static final long MILLIS_IN_HOUR = MILLIS_IN_MIN * 60;
	private static final long MILLIS_IN_DAY = MILLIS_IN_HOUR * 24;
	private static final long MILLIS_IN_WEEK = MILLIS_IN_DAY * 7;
	/**
	 * A month is fixed at 30 days and a year at 365 days; they serve only as buckets for the rough
	 * "last retrieved" age text.
	 */
	private static final long MILLIS_IN_MONTH = MILLIS_IN_DAY * 30;
	private static final long MILLIS_IN_YEAR = MILLIS_IN_DAY * 365;
	/**
	 * The three services are looked up from the running workbench when each instance is built, so
	 * construction needs an active workbench.
	 */
	private final IDeviceHelperService deviceHelperService = PlatformUI.getWorkbench().getService( IDeviceHelperService.class );
	private final IDeviceService deviceService = PlatformUI.getWorkbench().getService( IDeviceService.class );
	private final IDeviceGroupService groupService = PlatformUI.getWorkbench().getService( IDeviceGroupService.class );
	/**
	 * Keyed by the Device row. The Long is read as an age in milliseconds (null means never
	 * retrieved) and the Boolean feeds the error color on columns that are not device-specific. It
	 * is null for the results view.
	 */
	private final Map<Device, Pair<Long, Boolean>> availableDevices;

	/**
	 * The key selects where the viewer's column configuration is kept, so each page and the view
	 * keep separate column layouts.
	 */
	public MassCfgColumnsInfo(TreeViewer treeViewer, String columnConfigurationKey, Map<Device, Pair<Long, Boolean>> availableDevices) {
		super(treeViewer, columnConfigurationKey);
		this.availableDevices = availableDevices;
	}

	public static MassCfgColumnsInfo createSrcPageColumns(TreeViewer treeViewer, Map<Device, Pair<Long, Boolean>> availableDevices) {
		// Providers are created as inner instances of result (result.new ...), so they read this
		// result's availableDevices and services rather than some other instance's.
		MassCfgColumnsInfo result = new MassCfgColumnsInfo(treeViewer, SRCPAGE_COLUMN_CONFIGURATION_KEY, availableDevices);
		List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		// Keep the default visible columns in this order
		HostnameLabelProvider hostnameLabelProvider = result.new HostnameLabelProvider();
		// No column on this page uses the error color.
		columns.add(createColumn("hostnameColumn", Messages.hostname, hostnameLabelProvider, 115, true, false, true,
				new GenericHostnameSorter(hostnameLabelProvider)));
		// A null sorter here makes createColumn fall back to sorting by this provider's text.
		columns.add(createColumn("typeColumn", Messages.type, result.new TypeLabelProvider(), 100, true, false, true, null));
		columns.add(createColumn("modelColumn", Messages.model, result.new ModelLabelProvider(), 95, true, false, true, null));
        columns.add(createColumn("lastRetrievedColumn", Messages.lastRetrieved, result.new LastRetrievedLabelProvider(), 110, true, false, true, null));
		columns.add(createColumn("locationColumn", Messages.location, result.new LocationLabelProvider(), 110, true, false, true, null));
		columns.add(createColumn("firmwareColumn", Messages.applicationVersion, result.new ApplicationVersionLabelProvider(), 95, true, false, true, null));
		columns.add(createColumn("maintModeColum", Messages.maintenanceMode, result.new MaintenanceModeLabelProvider(), 110, true, false, false, null));
		// The same IP provider instance goes to both the column and its GenericHostnameSorter, so
		// the sort works on exactly the text that is displayed.
		IpAddressLabelProvider ipAddressLabelProvider = result.new IpAddressLabelProvider();
		columns.add(createColumn("ipAddressColumn", Messages.ipAddress, ipAddressLabelProvider, 100, false, false, true,
                new GenericHostnameSorter(ipAddressLabelProvider)));
		columns.add(createColumn("groupsColumn", Messages.groups, result.new DeviceGroupLabelProvider(), 100, false, false, true, null));
        columns.add(createColumn("labelColumns", Messages.label, result.new LabelLabelProvider(), 100, false, false, true, null));
		result.createColumns(columns);
		return result;
	}

	public static MassCfgColumnsInfo createDestPageColumns(TreeViewer treeViewer, Map<Device, Pair<Long, Boolean>> availableDevices) {
		// On this page every column except firmware passes useErrorColor true and isDevice false.
		// Those rows turn red when their device is missing from availableDevices or its Boolean is
		// false.
		MassCfgColumnsInfo result = new MassCfgColumnsInfo(treeViewer, DESTPAGE_COLUMN_CONFIGURATION_KEY, availableDevices);
		List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		// Keep the default visible columns in this order
		HostnameLabelProvider hostnameLabelProvider = result.new HostnameLabelProvider();
		ColumnInfo hostnameInfo = createColumn("hostnameColumn", Messages.hostname, hostnameLabelProvider, 115, true, true, false,
				new GenericHostnameSorter(hostnameLabelProvider));
		hostnameInfo.setForceDisplay(true);
		columns.add(hostnameInfo);
		columns.add(createColumn("typeColumn", Messages.type, result.new TypeLabelProvider(), 100, true, true, false, null));
		columns.add(createColumn("modelColumn", Messages.model, result.new ModelLabelProvider(), 95, true, true, false, null));
        columns.add(createColumn("lastRetrievedColumn", Messages.lastRetrieved, result.new LastRetrievedLabelProvider(), 110, true, true, false, null));
		columns.add(createColumn("locationColumn", Messages.location, result.new LocationLabelProvider(), 110, true, true, false, null));
		// Firmware is the one column here without the error color, so it keeps the provider's
		// default foreground.
		columns.add(createColumn("firmwareColumn", Messages.applicationVersion, result.new ApplicationVersionLabelProvider(), 95, true, false, true, null));
        columns.add(createColumn("maintModeColum", Messages.maintenanceMode, result.new MaintenanceModeLabelProvider(), 110, true, true, false, null));
		IpAddressLabelProvider ipAddressLabelProvider = result.new IpAddressLabelProvider();
		columns.add(createColumn("ipAddressColumn", Messages.ipAddress, ipAddressLabelProvider, 100, false, true, false,
                new GenericHostnameSorter(ipAddressLabelProvider)));
        columns.add(createColumn("groupsColumn", Messages.groups, result.new DeviceGroupLabelProvider(), 100, false, true, false, null));
        columns.add(createColumn("labelColumn", Messages.label, result.new LabelLabelProvider(), 100, false, true, false, null));
		result.createColumns(columns);
		return result;
	}

    public static MassCfgColumnsInfo createViewColumns(TreeViewer treeViewer) {
        // No availableDevices map is supplied, so getForeground always defers to the superclass.
        // The LastRetrievedLabelProvider, which reads that map without a null check, is left out
        // of this set.
        MassCfgColumnsInfo result = new MassCfgColumnsInfo(treeViewer, VIEW_COLUMN_CONFIGURATION_KEY, null);
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        // Column order and default enabled settings
        HostnameLabelProvider hostnameLabelProvider = result.new HostnameLabelProvider();
        columns.add(createColumn("hostnameColumn", Messages.hostname, hostnameLabelProvider, 115, true, false, false,
                new GenericHostnameSorter(hostnameLabelProvider)));
        columns.add(createColumn("modelColumn", Messages.model, result.new ModelLabelProvider(), 95, true, false, false, null));
        columns.add(createColumn("locationColumn", Messages.location, result.new LocationLabelProvider(), 110, true, false, false, null));
        columns.add(createColumn("firmwareColumn", Messages.applicationVersion, result.new ApplicationVersionLabelProvider(), 95, true, false,
                true, null));
        // Status and completion time appear only here, because their providers handle Map entries
        // only, and those entries are the rows of this view.
        columns.add(createColumn("statusColumn", Messages.status, result.new MassCfgStatusLabelProvider(), 230, true, false, false, null));
        columns.add(createColumn("timeCompletedColumn", Messages.timeCompleted, result.new EndTimeLabelProvider(), 110, true, false, false, null));
        columns.add(createColumn("typeColumn", Messages.type, result.new TypeLabelProvider(), 100, false, false, false, null));
        IpAddressLabelProvider ipAddressLabelProvider = result.new IpAddressLabelProvider();
        columns.add(createColumn("ipAddressColumn", Messages.ipAddress, ipAddressLabelProvider, 100, false, false, false,
                new GenericHostnameSorter(ipAddressLabelProvider)));
        columns.add(createColumn("groupsColumns", Messages.groups, result.new DeviceGroupLabelProvider(), 100, false, false, false, null));
        columns.add(createColumn("labelColumn", Messages.label, result.new LabelLabelProvider(), 100, false, false, false, null));
        result.createColumns(columns);
        return result;
    }

	/**
	 * When no sorter is given, the column sorts by its label text.
	 */
	private static ColumnInfo createColumn(String id, String name, MassCfgBaseLabelProvider labelProvider, int width, boolean defaultEnabled,
			boolean useErrorColor, boolean isDevice, AbstractInvertableViewerSorter sorter) {
		// Arguments seven and eight go to the label provider, not the ColumnInfo. A provider
		// instance must therefore not be shared between columns that need different color
		// settings.
		AbstractInvertableViewerSorter columnSorter = sorter;
		if (sorter == null) {
			columnSorter = new GenericTextSorter(labelProvider);
		}
		ColumnInfo info = new ColumnInfo(id, name, width, labelProvider, columnSorter);
		info.setDefaultEnabled(defaultEnabled);
		labelProvider.setUseErrorColor(useErrorColor);
		labelProvider.setIsDeviceSpecific(isDevice);
		return info;
	}

	/**
	 * Both flags are set once by createColumn before the column is used, and both default to
	 * false.
	 */
	public class MassCfgBaseLabelProvider extends ColumnLabelProvider {
	    private boolean useErrorColor;
	    private boolean deviceSpecific;
        public void setUseErrorColor(boolean value) {
            useErrorColor = value;
        }
        public void setIsDeviceSpecific(boolean value) {
            deviceSpecific = value;
        }

        @Override
        public Color getForeground(Object element) {
            // Coloring applies only when the column asked for it and a map exists. For example, a
            // row whose pair is (null, false) turns red in a column with isDevice false, because
            // the Boolean is false. A pair of (5000, true) shows black. A device absent from the
            // map is red in any such column.
            if (useErrorColor && availableDevices != null) {
                Pair<Long, Boolean> cfgData = availableDevices.get(element);
                // Device-specific columns test whether a retrieval time exists. The others test
                // the Boolean flag.
                if (cfgData == null || (deviceSpecific && cfgData.first == null) || (!deviceSpecific && !cfgData.second)) {
                    return ERROR_ITEM_COLOR;
                }
                else {
                    return DEFAULT_ITEM_COLOR;
                }
            }
            // Columns without the error color, and every column of the results view, fall back to
            // the superclass foreground.
            return super.getForeground(element);
        }
	}

	private class HostnameLabelProvider extends MassCfgBaseLabelProvider {
		@Override
		public String getText(Object element) {
			// Page rows arrive as Device and view rows as Map entries. Anything else yields null
			// text.
			if (element instanceof Device) {
				return deviceHelperService.getHostname((Device) element);
			}
			if (element instanceof Map.Entry<?,?>) {
				Entry<Device, MassCfgResult> entry = castElement(element);
				return deviceHelperService.getHostname(entry.getKey());
			}
			return null;
		}
	}

	private class ModelLabelProvider extends MassCfgBaseLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof Device) {
				return deviceHelperService.getModelName((Device) element);
			}
			if (element instanceof Map.Entry<?,?>) {
				Entry<Device, MassCfgResult> entry = castElement(element);
				return deviceHelperService.getModelName(entry.getKey());
			}
			return null;
		}
	}

    private class LocationLabelProvider extends MassCfgBaseLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof Device) {
				return deviceHelperService.getLocation((Device) element);
			}
			if (element instanceof Map.Entry<?,?>) {
				Entry<Device, MassCfgResult> entry = castElement(element);
				return deviceHelperService.getLocation(entry.getKey());
			}
			return null;
		}
	}

    private class ApplicationVersionLabelProvider extends MassCfgBaseLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof Device) {
				return deviceHelperService.getApplicationVersion((Device) element);
			}
			if (element instanceof Map.Entry<?,?>) {
				Entry<Device, MassCfgResult> entry = castElement(element);
				return deviceHelperService.getApplicationVersion(entry.getKey());
			}
			return null;
		}
	}

	private class EndTimeLabelProvider extends MassCfgBaseLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof Map.Entry<?,?>) {
				Entry<Device, MassCfgResult> entry = castElement(element);
				// Results with no completion time show an empty cell instead of null.
				if (entry.getValue().getCompletedTime() == null) {
					return EMPTY_STRING;
				}
				return TIME_FORMAT.format(entry.getValue().getCompletedTime());
			}
			return null;
		}
	}

    private class MassCfgStatusLabelProvider extends MassCfgBaseLabelProvider {
        @Override
        public String getText(Object element) {
            if (element instanceof Map.Entry<?,?>) {
                Entry<Device, MassCfgResult> entry = castElement(element);
                // Paired PUT and GET failures of the same kind share one message. Only the GET and
                // PUT transfer and unknown failures get separate texts.
                switch (entry.getValue().getStatus()) {
	                case PENDING:
	                    return Messages.pending;
	                case CANCELLED:
	                    return Messages.cancelled;
	                case CFG_PUT:
	                    return Messages.transferringCfg;
	                case CFG_LOADING:
	                    return Messages.waitingToLoad;
	                case CFG_GET:
	                    return Messages.retrievingCfg;
	                case CFG_SUCCESS:
	                    return Messages.cfgSuccessful;
	                case CFG_DIFFS_EXIST:
	                    return Messages.cfgIncomplete;
	                case PUT_TRANSFER_FAILURE_CONNECT:
	                case GET_TRANSFER_FAILURE_CONNECT:
	                	return Messages.failedToConnect;
	                case PUT_TRANSFER_FAILURE_LOGIN:
	                case GET_TRANSFER_FAILURE_LOGIN:
	                    return Messages.failedToLogin;
	                case GET_TRANSFER_FAILURE_TRANSFER:
	                	return Messages.failedToRetrieve;
	                case PUT_TRANSFER_FAILURE_TRANSFER:
	                	return Messages.failedToTransfer;
	                case PUT_TRANSFER_FAILURE_TIMEOUT:
	                case GET_TRANSFER_FAILURE_TIMEOUT:
	                	return Messages.connectionTimeout;
	                case GET_TRANSFER_FAILURE_UNKNOWN:
	                	return Messages.generalRetrieveFailure;
                    case PUT_TRANSFER_FAILURE_UNKNOWN:
                        return Messages.generalApplyFailure;
                    // Any status not listed breaks out of the switch, and the method returns null.
                    default:
	            }
            }
            return null;
        }
    }

    private class TypeLabelProvider extends MassCfgBaseLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof Device) {
				return deviceHelperService.getType((Device) element);
			}
			if (element instanceof Map.Entry<?,?>) {
				Entry<Device, MassCfgResult> entry = castElement(element);
				return deviceHelperService.getType(entry.getKey());
			}
			return null;
		}
	}

    private class IpAddressLabelProvider extends MassCfgBaseLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof Device) {
				return deviceHelperService.getIpAddress((Device) element);
			}
			if (element instanceof Map.Entry<?,?>) {
				Entry<Device, MassCfgResult> entry = castElement(element);
				return deviceHelperService.getIpAddress(entry.getKey());
			}
			return null;
		}
	}

    private class LabelLabelProvider extends MassCfgBaseLabelProvider {
        @Override
        public String getText(Object element) {
            if (element instanceof Device) {
                return deviceHelperService.getLabel((Device) element);
            }
            if (element instanceof Map.Entry<?,?>) {
                Entry<Device, MassCfgResult> entry = castElement(element);
                return deviceHelperService.getLabel(entry.getKey());
            }
            return null;
        }
    }

	public class DeviceGroupLabelProvider extends MassCfgBaseLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof Device) {
				Device device = (Device) element;
				// The group list is gathered for the device together with its parent bot from the
				// device service, then formatted into one string by DeviceHelper.
				return DeviceHelper.getFormattedDeviceGroupList(groupService.getAllUniqueGroupsContainingDevice(device,
						deviceService.getParentBot(device)));
			}
			else if (element instanceof Entry<?,?>){
				// For view rows, the groups are computed from the entry's Device key.
				Device device = castElement(element).getKey();
				return DeviceHelper.getFormattedDeviceGroupList(groupService.getAllUniqueGroupsContainingDevice(device,
						deviceService.getParentBot(device)));
			}
			return null;
		}
	}

	public class LastRetrievedLabelProvider extends MassCfgBaseLabelProvider {
		@Override
		public String getText(Object element) {
            // The lookup uses the row object itself, so it finds data only for Device rows on the
            // two pages. Any other element, or an unknown device, reads as never retrieved.
            Pair<Long, Boolean> cfgRetrievalData = availableDevices.get(element);
		    if ( cfgRetrievalData == null ) {
		        return getLastRetrievalMsg(null);
		    } else {
                return getLastRetrievalMsg(cfgRetrievalData.first);
		    }
		}

		/**
		 * Turns an age in milliseconds into text. The age is divided by each unit from year down
		 * to minute, and the first non-zero quotient is used, so the largest whole unit wins. For
		 * example, 90,000,000 ms gives zero years, months and weeks, then 1 day. cfgLastRetrieved
		 * is then formatted with 1 and Messages.days.
		 */
		private String getLastRetrievalMsg(Long time) {
			// A null time keeps the "not retrieved" message. cfgLastRetrieved serves as a format
			// string that takes the count, then the unit name.
			String result = Messages.cfgNotRetrieved;
			if (time != null) {
				long value;
				result = Messages.cfgLastRetrieved;
				// Exactly zero has its own "just retrieved" text. A value from 1 to 999 reaches
				// the seconds branch and formats as 0 seconds.
				if (time == 0) {
					result = Messages.cfgJustRetrieved;
				} else if ((value = time / MILLIS_IN_YEAR) > 0) {
					result = String.format(result, value, Messages.years);
				} else if ((value = time / MILLIS_IN_MONTH) > 0) {
					result = String.format(result, value, Messages.months);
				} else if ((value = time / MILLIS_IN_WEEK) > 0) {
					result = String.format(result, value, Messages.weeks);
				} else if ((value = time / MILLIS_IN_DAY) > 0) {
					result = String.format(result, value, Messages.days);
				} else if ((value = time / MILLIS_IN_HOUR) > 0) {
					result = String.format(result, value, Messages.hours);
				} else if ((value = time / MILLIS_IN_MIN) > 0) {
					result = String.format(result, value, Messages.minutes);
				} else {
					value = time / MILLIS_IN_SEC;
					result = String.format(result, value, Messages.seconds);
				}
			}
			return result;
		}
	}

	public class MaintenanceModeLabelProvider extends MassCfgBaseLabelProvider {
        @Override
        public String getText(Object element) {
            // Only a Device in maintenance mode shows yes. Map entries and any other element
            // always show no.
            if (element instanceof Device && ((Device)element).getMaintenanceMode()) {
                return Messages.yes;
            }
            return Messages.no;
        }
	}

	/**
	 * The cast to Entry is checked at run time, but its type arguments are not, so a wrong key or
	 * value type would fail only where getKey or getValue is used. Every caller first checks
	 * instanceof Map.Entry.
	 */
	private static Entry<Device, MassCfgResult> castElement(Object element) {
		@SuppressWarnings( "unchecked" )
		Entry<Device, MassCfgResult> entry = (Entry<Device, MassCfgResult>) element;
		return entry;
	}
}

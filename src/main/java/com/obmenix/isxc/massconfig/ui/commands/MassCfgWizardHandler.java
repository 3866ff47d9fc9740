/*
 * Runs the mass-configuration command, starting from the devices on which the user holds the
 * configuration permission and showing an error if there are none. Otherwise it asks the
 * mass-config service which devices are configurable. If any of those supports CLI user mass
 * configuration, it asks the user to pick a configuration type. It then opens the ini wizard or
 * the user wizard in a fixed-size dialog. Both wizards receive the permitted device list, not the
 * configurable set, and cancelling the type dialog opens nothing.
 */
package com.obmenix.isxc.massconfig.ui.commands;

import com.obmenix.isxc.device.model.device.IDeviceHelperService;
import com.obmenix.isxc.device.model.device.IDeviceService;
import com.obmenix.isxc.massconfig.model.IMassCfgService;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.massconfig.ui.dialogs.SelectMassConfigType;
import com.obmenix.isxc.massconfig.ui.wizards.MassCfgWizard;
import com.obmenix.isxc.massconfig.ui.wizards.UserMassCfgWizard;
import com.obmenix.varlib.model.devices.Device;
import com.obmenix.varlib.model.security.Permission;
import com.netbotz.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

	public class MassCfgWizardHandler extends AbstractHandler
	{
		/**
		 * Resolved from the workbench when the handler is constructed, so the workbench must
		 * already be running at that point.
		 */
		private final IDeviceService deviceService = PlatformUI.getWorkbench().getService(IDeviceService.class);
		
		/**
		 * Subclassed only to expose the protected getButton lookup, so a wizard can hold a
		 * reference to the dialog's Cancel button.
		 */
		public static class MassCfgWizardDialog extends WizardDialog
		{
			public MassCfgWizardDialog(Shell parentShell, IWizard newWizard)
			{
				super(parentShell, newWizard);
			}
			
			public Button getCancelButton()
			{
				// Yields a button only after create() has built the button bar, which is why
				// callers fetch it after create().
				return getButton(IDialogConstants.CANCEL_ID);
			}
		}
		
		public Object execute(ExecutionEvent event) throws ExecutionException
		{			
			// If the user may not configure any device, then we can't 
			// do any mass configuring
			List<Device> deviceList = new ArrayList<Device>();
			deviceList.addAll(deviceService.getAllDevicesWithPerm(new Permission[]{Permission.PERM_BOT_CONFIG}));
			
			if (!deviceList.isEmpty())
			{
				IMassCfgService massCfgService = PlatformUI.getWorkbench().getService(IMassCfgService.class);
				// Find out which devices are configurable.
				Map<Device, Pair<Long, Boolean>> configableDevicesMap = new HashMap<Device, Pair<Long, Boolean>>();
				// The service fills the map passed in; only its keys are read below.
				massCfgService.getConfigurableDevices(configableDevicesMap);
				IDeviceHelperService devHelperService = PlatformUI.getWorkbench().getService(IDeviceHelperService.class);
				// If one or more devices support CLI user mass configuration, fire the dialog.  
				boolean foundSixDotX = false;
				// Scans the configurable devices, not deviceList, and stops at the first device
				// that supports CLI user mass configuration.
				for (Device curDevice : configableDevicesMap.keySet())
				{
					if (devHelperService.isCliUserMassCfgSupported (curDevice))
					{
						foundSixDotX = true;
						break; 
					}
				}
				
				// Stays CONFIG_INI whenever no device qualifies, because the type dialog is then
				// never shown.
				IMassCfgService.MassConfigType massConfigType = IMassCfgService.MassConfigType.CONFIG_INI;
				
				// If we found such devices, ask the user which type of mass configuration they 
				// would like to do.
				boolean canceledDialog = false;
				if (foundSixDotX)
				{
					SelectMassConfigType selectTypeDialog = new SelectMassConfigType(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
					if (selectTypeDialog.open() == Window.OK)
					{
						massConfigType = selectTypeDialog.getConfigType();
					}
					else
					{
						// Cancelling the type dialog skips both wizards and falls through to
						// return null.
						canceledDialog = true;
					}
				}
				
				if (!canceledDialog)
				{
					if (massConfigType == IMassCfgService.MassConfigType.CONFIG_INI)
					{
						Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
						MassCfgWizard wizard = new MassCfgWizard(deviceList);
						MassCfgWizardDialog dialog = new MassCfgWizardDialog(shell, wizard);
						dialog.setPageSize(700, 400);	
						// Must run before the listeners are added and the Cancel button is
						// fetched, since create() builds the dialog's controls.
						dialog.create();
						
						// The ini wizard listens to both page-changing and page-changed events,
						// while the user wizard below registers only for page-changed.
						dialog.addPageChangingListener(wizard);
						dialog.addPageChangedListener(wizard);
						wizard.setCancelButton(dialog.getCancelButton());
						
						dialog.open();
					}
					else
					{
						Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
						UserMassCfgWizard wizard = new UserMassCfgWizard(deviceList);
						MassCfgWizardDialog dialog = new MassCfgWizardDialog(shell, wizard);
						dialog.setPageSize(700, 400);
						dialog.create();
						
						dialog.addPageChangedListener(wizard);
						wizard.setCancelButton(dialog.getCancelButton());
						
						dialog.open();
					}
				}
			}
			else
			{
				MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.deviceSettingsCfg, Messages.noDevicesToCfg);
			}
			
			// Null is the handler result in every path, including the error-dialog path.
			return null;
		}
	}

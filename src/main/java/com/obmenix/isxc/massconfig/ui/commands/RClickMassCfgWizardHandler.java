package com.obmenix.isxc.massconfig.ui.commands;

import com.obmenix.isxc.device.model.device.IDeviceHelperService;
import com.obmenix.isxc.device.model.device.IDeviceService;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.massconfig.model.IMassCfgService;
import com.obmenix.isxc.massconfig.ui.dialogs.SelectMassConfigType;
import com.obmenix.isxc.massconfig.ui.wizards.MassCfgWizard;
import com.obmenix.isxc.massconfig.ui.wizards.UserMassCfgWizard;
import com.obmenix.varlib.model.devices.Device;
import com.obmenix.varlib.model.devices.ProductData;
import com.obmenix.varlib.model.security.Permission;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Command handler that runs the same flow as MassCfgWizardHandler over the devices in the current
 * selection only.
 */
public class RClickMassCfgWizardHandler extends AbstractHandler {

    private final IDeviceService deviceService = PlatformUI.getWorkbench().getService(
            IDeviceService.class);
    
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {


	    // Same flow as MassCfgWizardHandler, but restricted to the devices in the current selection.
    	List<Device> selectedDevs = null;
    	Shell shell = null;
    	// With no active window there is no shell or selection to work with, so the command does
    	// nothing.
    	IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    	if (window != null) {
    		
    		ISelection selection = null; 
    		Object obj = event.getApplicationContext();
    		if (obj instanceof IEvaluationContext)
    		{
    			IEvaluationContext ctx = (IEvaluationContext) obj;
    			// The selection passed with the command is preferred; the window's selection
    			// service is only a fallback when it is missing.
    			selection = (ISelection) ctx.getVariable ("selection");
    		}
    		if (selection == null)
    		{
    			selection = window.getSelectionService().getSelection();
    		}
    		// The selection may resolve to null, for example for an empty zone, and that ends the
    		// command.
    		selectedDevs = deviceService.getDeviceListFromCurrentSelection(selection, false);
    		
    		

    		// The selection could be null or empty if the user select an empty zone
    		if (selectedDevs == null)
    			return null;

    		// Remove all non configurable devices
    		filterNonConfigable(selectedDevs);

    		// filter the selectedDevices list with the devices the user has the permission to configure
    		filterByPermissions(selectedDevs);
    	
    		// We did not make any selection => exit right away
    		if(selectedDevs.isEmpty())
    			return null;
    	}
    	else
    	{
    		return null;
    	}


    	// Now that we know what is selected, display the correct wizard.

    	IDeviceHelperService devHelperService = PlatformUI.getWorkbench().getService(IDeviceHelperService.class);
    	// If one or more devices support CLI user mass configuration, fire the dialog.  
    	boolean foundSixDotX = false;
    	// Unlike the toolbar handler, support is checked against the filtered selection, so only
    	// selected devices decide whether the type dialog appears.
    	for (Device curDevice : selectedDevs)
    	{
    		if (devHelperService.isCliUserMassCfgSupported (curDevice))
    		{
    			foundSixDotX = true;
    			break; 
    		}
    	}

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
    			canceledDialog = true;
    		}
    	}

    	if (!canceledDialog)
    	{
    		if (massConfigType == IMassCfgService.MassConfigType.CONFIG_INI)
    		{
    			shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    			MassCfgWizard wizard = new MassCfgWizard(selectedDevs);
    			// Reuses the dialog class from MassCfgWizardHandler to get the same cancel button
    			// access.
    			MassCfgWizardHandler.MassCfgWizardDialog dialog = new MassCfgWizardHandler.MassCfgWizardDialog(shell, wizard);
    			dialog.setPageSize(700, 400);	
    			dialog.create();

    			// As in MassCfgWizardHandler, listeners and the cancel button are wired only after
    			// create().
    			dialog.addPageChangingListener(wizard);
    			dialog.addPageChangedListener(wizard);
    			wizard.setCancelButton(dialog.getCancelButton());

    			dialog.open();
    		}
    		else
    		{
    			shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    			UserMassCfgWizard wizard = new UserMassCfgWizard(selectedDevs);
    			MassCfgWizardHandler.MassCfgWizardDialog dialog = new MassCfgWizardHandler.MassCfgWizardDialog(shell, wizard);
    			dialog.setPageSize(700, 400);
    			dialog.create();

    			dialog.addPageChangedListener(wizard);
    			wizard.setCancelButton(dialog.getCancelButton());

    			dialog.open();
    		}
    	}

    	return null;
    }


    /**
     * Administrators keep the whole selection; everyone else keeps only devices where they hold
     * the config permission.
     */
    private void filterByPermissions(List<Device> list)
    {
    	if(!ServerConnectionData.getInstance().isAdministrator())
    	{
    		// get the devices that have the config permissions and the devices that the user has
    		// selected and find the intersection between these two lists
    		list.retainAll(deviceService.getAllDevicesWithPerm(new Permission[]{Permission.PERM_BOT_CONFIG}));
    	}
    }

    /**
     * Remove from the collection all the non-configurable devices.  i.e.:  devices not having a non-null configuration type
     * in the product data
     * @param collection
     */
    private static void filterNonConfigable(Collection<Device> collection)
    {
    	// Removes through the iterator so elements can be dropped while iterating without a
    	// ConcurrentModificationException.
    	for(Iterator<Device> iter = collection.iterator(); iter.hasNext();)
    	{
    		Device cur = iter.next();
    		ProductData pd = cur.getProductData();
    		if(pd == null || pd.getCfgType() == null) // if it is not configurable, remove it
    		{
    			iter.remove();
    		}
    	}
    }
}

package com.obmenix.isxc.massconfig.ui.wizards;

import com.obmenix.isxc.massconfig.model.IMassCfgService;
import com.obmenix.isxc.massconfig.model.UserAction;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.massconfig.ui.internal.UserMassConfigHelper;
import com.obmenix.isxc.massconfig.ui.wizards.pages.user.UserMassCfgSelectDestinationPage;
import com.obmenix.isxc.massconfig.ui.wizards.pages.user.UserMassCfgSelectSettingsPage;
import com.obmenix.varlib.model.devices.Device;
import com.netbotz.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * An implementation of {@link IWizard} that presents the user with explanatory
 * wizard step pages in order navigate the steps of pushing a list of user
 * configuration actions to chosen target devices.
 */
public class UserMassCfgWizard extends Wizard implements IPageChangedListener
{
    /** The OSGi service for full mass configuration. */
    private final IMassCfgService massCfgService;
    /** The list of all configurable devices on the system and their
     *  associated status data returned from the service. */
    private final Map<Device, Pair<Long, Boolean>> availableDevices = new LinkedHashMap<>();
    /** The list of devices previously selected as targets for the configuration to be pushed. */
    private final List<Device> selectedDevices;
    /** The destination devices selection page. */
    private UserMassCfgSelectDestinationPage selectDestinationPage;
    /** The configuration settings selection page. */
    private UserMassCfgSelectSettingsPage selectSettingsPage;
    /** The wizard's cancel {@link Button}, made available through
     *  {@link #setCancelButton(Button)} and enabled in {@link #canFinish()}. */
    private Button cancelButton;
    /** The wizard page container parent used for setting context help. */
    private Composite pageContainer;

    /**
     * The helper is created here but not used in this class.
     */
    UserMassConfigHelper massConfigHelper = new UserMassConfigHelper();


    /**
     * Constructs an instance of this class for the user-provided set of
     * selected devices to be used as the initial list of destination devices.
     *
     * @param selectedDevices The list of initially selected devices.
     * @throws AssertionError when assertions are enabled and the massCfgService
     *        instance is unobtainable or the selectedDevices list is null.
     */
    public UserMassCfgWizard(List<Device> selectedDevices)
    {
        this.massCfgService = PlatformUI.getWorkbench().getService(IMassCfgService.class);
        assert null != this.massCfgService;
        this.selectedDevices = selectedDevices;
        assert null != selectedDevices;
    }

    /**
     * {@inheritDoc}.  The wizard starts with the destination selection page.
     *
     * @return The first wizard page to show.
     */
    @Override
    public IWizardPage getStartingPage()
    {
        // This name must match the name the destination page registers itself under, or the wizard
        // has no start page.
        return getPage("massCfgSelectDestinationPage");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createPageControls(Composite pageContainer)
    {
        this.pageContainer = pageContainer;
        PlatformUI.getWorkbench().getHelpSystem().setHelp(pageContainer,
                "com.obmenix.isxc.massconfig.ui.UserMassCfgWizard_SelectDestinationPage_ContextId");

        setHelpAvailable(true);
        super.createPageControls(pageContainer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPages()
    {
        // Unlike MassCfgWizard, this wizard loads a different set of devices
        // (getConfigurable6XDevices) and no saved configurations.
        if (!this.massCfgService.getConfigurable6XDevices(this.availableDevices))
        {
            MessageDialog.openError(Display.getDefault().getActiveShell(),
                    Messages.deviceSettingsCfg, Messages.unableToLoadCfgDevices);
            throw new RuntimeException(Messages.unableToLoadCfgDevices);
        }

        // Retain initially selected devices that are still present and configurable.
        this.selectedDevices.retainAll(this.availableDevices.keySet());

        this.selectDestinationPage = new UserMassCfgSelectDestinationPage(
                this.selectedDevices, this.availableDevices);
        this.selectSettingsPage = new UserMassCfgSelectSettingsPage();

        addPage(this.selectDestinationPage);
        addPage(this.selectSettingsPage);
        super.addPages();

        setWindowTitle(Messages.deviceSettingsCfg);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pageChanged(PageChangedEvent event)
    {
        // Adjust help context on each page change.
        if (event.getSelectedPage() instanceof UserMassCfgSelectDestinationPage)
        {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(this.pageContainer,
                    "com.obmenix.isxc.massconfig.ui.UserMassCfgWizard_SelectDestinationPage_ContextId");
            setHelpAvailable(true);
            ((UserMassCfgSelectDestinationPage) event.getSelectedPage()).setInitialFocus();
        }
        else if (event.getSelectedPage() instanceof UserMassCfgSelectSettingsPage)
        {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(this.pageContainer,
                    "com.obmenix.isxc.massconfig.ui.UserMassCfgWizard_UserSettingsPage_ContextId");
            setHelpAvailable(true);
            ((UserMassCfgSelectSettingsPage) event.getSelectedPage()).setInitialFocus();
        }
    }

    /**
     * <p>{@inheritDoc}</p>
     *
     * @return {@code true} if the wizard can finish from the given state, or
     *  {@code false} if it cannot.
     */
    @Override
    public boolean canFinish()
    {
        boolean canFinish = false;
        boolean canCancel = true;

        // Will only allow finish if there are actions to be pushed to a checked device
        if (!this.selectSettingsPage.getActionList().isEmpty() && this.selectDestinationPage.isPageComplete()) {
            canFinish = true;
        }

        // Cancel is always allowed in this wizard.
        if (null != this.cancelButton)
        {
            this.cancelButton.setEnabled(canCancel);
        }

        return canFinish;
    }

    /**
     * <p>{@inheritDoc}</p>
     *
     * @return {@code true} if finish successfully performed or {@code false} if the wizard cannot be finished without raising an error to the user.
     */
    @Override
    public boolean performFinish()
    {
      return handleCfgPush();
    }

    /**
     * Sets the cancel {@link Button} instance of the wizard.
     * @param button The cancel button instance.
     */
    public void setCancelButton(Button button)
    {
        this.cancelButton = button;
    }



    /**
     * This function handles pushing a list of user-config actions (ie applying
     * a user configuration) to destination devices.
     * @return {@code true} if the push was successfully initiated; otherwise,
     * {@code false} will be returned.
     */
    private boolean handleCfgPush()
    {

        List<UserAction> actions= this.selectSettingsPage.getActionList();
        List<String> commandStrings = new ArrayList<String>();

        // The commands of all actions are joined into one list in action order, so the devices
        // receive them as a single ordered batch.
        for (UserAction action: actions){
          commandStrings.addAll(action.getCommandsList());
        }
        if(this.massCfgService.applyUserConfiguration(this.selectDestinationPage.getSelection(), commandStrings))
        {
            // The push has already started at this point, so a failure to open the progress view
            // does not change the result.
            launchMassCfgProgressView();
            return true;
        }

        MessageDialog.openError(Display.getDefault().getActiveShell(),
                Messages.deviceSettingsCfg, Messages.unableToStartMassCfg);
        return false;
    }


    /**
     * This function launches the Mass Configuration Progress view for the
     * active page.
     * @return {@code true} if the view was launched; otherwise, {@code false}
     * will be returned.
     */
    private boolean launchMassCfgProgressView()
    {
        boolean success;

        try
        {
            PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow()
                    .getActivePage()
                    .showView("com.obmenix.isxc.massconfig.ui.views.massCfgProgressView");
            success = true;
        }
        catch(Exception e)
        {
            success = false;
        }

        return success;
    }
}

package com.obmenix.isxc.massconfig.ui.wizards;

import com.obmenix.isxc.massconfig.model.IMassCfgService;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.massconfig.ui.wizards.pages.IMassCfgAction;
import com.obmenix.isxc.massconfig.ui.wizards.pages.configini.MassCfgSaveSettingsPage;
import com.obmenix.isxc.massconfig.ui.wizards.pages.configini.MassCfgSelectActionPage;
import com.obmenix.isxc.massconfig.ui.wizards.pages.configini.MassCfgSelectDestinationPage;
import com.obmenix.isxc.massconfig.ui.wizards.pages.configini.MassCfgSelectEditCfgPage;
import com.obmenix.isxc.massconfig.ui.wizards.pages.configini.MassCfgSelectSettingsPage;
import com.obmenix.isxc.massconfig.ui.wizards.pages.configini.MassCfgSelectSrcCfgPage;
import com.obmenix.isxc.massconfig.ui.wizards.pages.configini.MassCfgSelectSrcDevicePage;
import com.obmenix.isxc.widgetutils.ErrorMessagingWizardPage;
import com.obmenix.varlib.model.devices.Device;
import com.netbotz.util.Pair;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * An implementation of {@link IWizard} that presents the user with explanatory
 * wizard step pages in order navigate the steps of pushing a configuration to
 * chosen target devices, or of creating or editing a saved configuration.
 */
public class MassCfgWizard extends Wizard implements IPageChangingListener, IPageChangedListener
{
    /** The OSGi service for full mass configuration. */
    private final IMassCfgService massCfgService;
    /** The list of all configurable devices on the system and their
     *  associated status data returned from the service. */
    private final Map<Device, Pair<Long, Boolean>> availableDevices = new LinkedHashMap<>();
    /** The list of devices previously selected as targets for the configuration to be pushed. */
    private final List<Device> selectedDevices;
    /** A list of names of all saved configurations retrieved from the service. */
    private final List<String> savedCfgs = new ArrayList<>();
    /** The action selection that the settings page was last initialized for. */
    private IMassCfgAction.MassCfgAction lastAction;
    /** The mass configuration action selection page. */
    private MassCfgSelectActionPage selectActionPage;
    /** The source device selection page. */
    private MassCfgSelectSrcDevicePage selectSrcDevicePage;
    /** The source saved configuration selection page. */
    private MassCfgSelectSrcCfgPage selectSrcCfgPage;
    /** The saved configuration edit selection page. */
    private MassCfgSelectEditCfgPage selectEditCfgPage;
    /** The destination devices selection page. */
    private MassCfgSelectDestinationPage selectDestinationPage;
    /** The configuration settings selection page. */
    private MassCfgSelectSettingsPage selectSettingsPage;
    /** The save configuration settings page. */
    private MassCfgSaveSettingsPage saveSettingsPage;
    /** The currently displayed active page. */
    private ErrorMessagingWizardPage currentPage;
    /** The wizard page container parent used for setting context help. */
    private Composite pageContainer;
    /** The wizard's cancel {@link Button}, made available through
     *  {@link #setCancelButton(Button)}. It is enabled or disabled in
     *  {@link #canFinish()} depending on the current page state. */
    private Button cancelButton;

    /**
     * Constructs an instance of this class for the user-provided set of
     * selected devices to be used as the initial list of destination devices.
     *
     * @param selectedDevices The list of initially selected devices.
     * @throws AssertionError when assertions are enabled and the massCfgService
     *        instance is unobtainable or the selectedDevices list is null.
     */
    public MassCfgWizard(List<Device> selectedDevices)
    {
        this.massCfgService = PlatformUI.getWorkbench().getService(IMassCfgService.class);
        // Assertions are usually disabled at runtime, so a missing service is not caught here and
        // fails later in addPages() with a NullPointerException.
        assert null != this.massCfgService;
        // The caller's list is kept by reference, not copied; addPages() trims it in place and the
        // pages read and change the same instance.
        this.selectedDevices = selectedDevices;
        assert null != selectedDevices;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose()
    {
        super.dispose();
    }

    /**
     * {@inheritDoc}.  The wizard starts with the action selection page.
     *
     * @return The first wizard page to show.
     */
    @Override
    public IWizardPage getStartingPage()
    {
        // The page is looked up by name, so it only works once addPages() has registered a page
        // with this name; otherwise the result is null.
        return getPage("massCfgSelectActionPage");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createPageControls(Composite pageContainer)
    {
        this.pageContainer = pageContainer;
        // The container starts with the action page's help context, since that is the starting
        // page; pageChanged() swaps it on each later move.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(pageContainer,
                "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectActionPage_ContextId");

        setHelpAvailable(true);
        super.createPageControls(pageContainer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPages()
    {
        // The service fills the map in place and reports failure through its return value; the
        // wizard cannot be shown without devices, so it aborts after telling the user.
        if (!this.massCfgService.getConfigurableDevices(this.availableDevices))
        {
            MessageDialog.openError(Display.getDefault().getActiveShell(),
                    Messages.deviceSettingsCfg, Messages.unableToLoadCfgDevices);
            throw new RuntimeException(Messages.unableToLoadCfgDevices);
        }

        // Saved configurations are needed to decide which actions the first page offers, so a
        // failed load also aborts the wizard.
        if (!this.massCfgService.getSavedConfigurations(this.savedCfgs))
        {
            MessageDialog.openError(Display.getDefault().getActiveShell(),
                    Messages.deviceSettingsCfg, Messages.unableToRetrieveSavedSettings);
            throw new RuntimeException(Messages.unableToRetrieveSavedSettings);
        }

        // Retain initially selected devices that are still present and configurable.
        this.selectedDevices.retainAll(this.availableDevices.keySet());

        // The push-saved and edit actions only make sense when at least one saved configuration
        // exists.
        this.selectActionPage = new MassCfgSelectActionPage(!this.savedCfgs.isEmpty());
        this.selectSrcDevicePage = new MassCfgSelectSrcDevicePage(
                this.selectActionPage, this.availableDevices, this.selectedDevices);
        this.selectSrcCfgPage = new MassCfgSelectSrcCfgPage(this.savedCfgs);
        this.selectEditCfgPage = new MassCfgSelectEditCfgPage(this.massCfgService, this.savedCfgs);
        this.selectDestinationPage = new MassCfgSelectDestinationPage(
                this.selectActionPage, this.selectedDevices, this.availableDevices);
        this.selectSettingsPage = new MassCfgSelectSettingsPage(
                this.massCfgService, this.selectActionPage);
        this.saveSettingsPage = new MassCfgSaveSettingsPage(this.savedCfgs);

        // The save page is added first, but getStartingPage() names the action page, so the order
        // here only affects the default previous/next chain.
        addPage(this.saveSettingsPage);
        addPage(this.selectActionPage);
        addPage(this.selectSrcDevicePage);
        addPage(this.selectSrcCfgPage);
        addPage(this.selectEditCfgPage);
        addPage(this.selectDestinationPage);
        addPage(this.selectSettingsPage);
        // The base Wizard.addPages() does nothing; the call is kept so the override stays
        // harmless.
        super.addPages();

        setWindowTitle(Messages.deviceSettingsCfg);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handlePageChanging(PageChangingEvent event)
    {
        // Prepare the target page's contents for display.
        if (event.getTargetPage() instanceof MassCfgSelectActionPage)
        {
            MassCfgSelectActionPage next = (MassCfgSelectActionPage) event.getTargetPage();
            // The count of saved configurations may change during the wizard, for example after an
            // edit, so availability is re-evaluated on every visit.
            next.initializePage(!this.savedCfgs.isEmpty());
        }
        else if (event.getTargetPage() instanceof MassCfgSelectSrcCfgPage)
        {
            MassCfgSelectSrcCfgPage next = (MassCfgSelectSrcCfgPage) event.getTargetPage();
            next.initializePage();
        }
        else if (event.getTargetPage() instanceof MassCfgSaveSettingsPage)
        {
            MassCfgSaveSettingsPage next = (MassCfgSaveSettingsPage) event.getTargetPage();
            next.initializePage();
        }

        // Pass the selections of the page being left on to the settings page when moving to it.
        if (event.getCurrentPage() instanceof MassCfgSelectSrcDevicePage)
        {
            MassCfgSelectSrcDevicePage last = (MassCfgSelectSrcDevicePage) event.getCurrentPage();
            if (event.getTargetPage() instanceof MassCfgSelectSettingsPage)
            {
                MassCfgSelectSettingsPage next = (MassCfgSelectSettingsPage) event.getTargetPage();
                // Reset context if the source device(s) selection or the action changed.
                if (last.isPageChanged() || hasActionChanged())
                {
                    // The selection has to be stored before it is read back; isPageChanged() is
                    // compared against the stored value on the next visit.
                    last.storeSelection();
                    next.initializePage(last.getSelection());
                    // Recording the action here makes hasActionChanged() compare against the
                    // action the settings page was built for.
                    this.lastAction = this.selectActionPage.getSelection();
                }
            }
        }
        else if (event.getCurrentPage() instanceof MassCfgSelectSrcCfgPage)
        {
            MassCfgSelectSrcCfgPage last = (MassCfgSelectSrcCfgPage) event.getCurrentPage();
            if (event.getTargetPage() instanceof MassCfgSelectSettingsPage)
            {
                MassCfgSelectSettingsPage next = (MassCfgSelectSettingsPage) event.getTargetPage();
                // Reset context if the source configuration selection or the action changed.
                if (last.isPageChanged() || hasActionChanged())
                {
                    last.storeSelection();
                    next.initializePage(last.getSelection());
                    this.lastAction = this.selectActionPage.getSelection();
                }
            }
        }
        else if (event.getCurrentPage() instanceof MassCfgSelectEditCfgPage)
        {
            MassCfgSelectEditCfgPage last = (MassCfgSelectEditCfgPage) event.getCurrentPage();
            if (event.getTargetPage() instanceof MassCfgSelectSettingsPage)
            {
                MassCfgSelectSettingsPage next = (MassCfgSelectSettingsPage) event.getTargetPage();
                // Reset context if the Edit Configurations list or the action changed.
                if (last.isPageChanged() || hasActionChanged())
                {
                    last.storeSelection();
                    next.initializePage(last.getSelection());
                    this.lastAction = this.selectActionPage.getSelection();
                }
            }
        }
        else if (event.getCurrentPage() instanceof MassCfgSelectDestinationPage)
        {
            MassCfgSelectDestinationPage last = (MassCfgSelectDestinationPage) event.getCurrentPage();
            if (event.getTargetPage() instanceof MassCfgSelectSettingsPage)
            {
                MassCfgSelectSettingsPage next = (MassCfgSelectSettingsPage) event.getTargetPage();
                // Reset context if any of the selections or the action changed.
                switch (this.selectActionPage.getSelection())
                {
                    case PUSH_DEVICE_CFG:
                        if (this.selectSrcDevicePage.isPageChanged() || last.isPageChanged() || hasActionChanged())
                        {
                            this.selectSrcDevicePage.storeSelection();
                            last.storeSelection();
                            next.initializePage(this.selectSrcDevicePage.getSelection(), last.getSelection());
                            this.lastAction = this.selectActionPage.getSelection();
                        }
                        break;
                    case PUSH_SAVED_CFG:
                        if (this.selectSrcCfgPage.isPageChanged() || last.isPageChanged() || hasActionChanged())
                        {
                            this.selectSrcCfgPage.storeSelection();
                            last.storeSelection();
                            next.initializePage(this.selectSrcCfgPage.getSelection(), last.getSelection());
                            this.lastAction = this.selectActionPage.getSelection();
                        }
                        break;
                    // For create and edit, the settings page is built from the source or edit
                    // page, not from destinations, so nothing is rebuilt here.
                    case CREATE_CFG:
                    case EDIT_CFG:
                    default:
                        break;
                }
            }
        }

        // Remember the page being moved to.
        this.currentPage = (ErrorMessagingWizardPage) event.getTargetPage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pageChanged(PageChangedEvent event)
    {
        // Adjust help context on each page change.
        if (event.getSelectedPage() instanceof MassCfgSelectActionPage)
        {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(this.pageContainer,
                    "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectActionPage_ContextId");
            setHelpAvailable(true);
            ((MassCfgSelectActionPage) event.getSelectedPage()).setInitialFocus();
        }
        else if (event.getSelectedPage() instanceof MassCfgSelectSrcCfgPage)
        {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(this.pageContainer,
                    "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectSrcCfgPage_ContextId");
            setHelpAvailable(true);
            ((MassCfgSelectSrcCfgPage) event.getSelectedPage()).setInitialFocus();
        }
        else if (event.getSelectedPage() instanceof MassCfgSelectSrcDevicePage)
        {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(this.pageContainer,
                    "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectSrcDevicePage_ContextId");
            setHelpAvailable(true);
            ((MassCfgSelectSrcDevicePage) event.getSelectedPage()).setInitialFocus();
        }
        else if (event.getSelectedPage() instanceof MassCfgSelectDestinationPage)
        {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(this.pageContainer,
                    "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectDestinationPage_ContextId");
            setHelpAvailable(true);
            ((MassCfgSelectDestinationPage) event.getSelectedPage()).setInitialFocus();
        }
        else if (event.getSelectedPage() instanceof MassCfgSelectSettingsPage)
        {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(this.pageContainer,
                    "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectSettingsPage_ContextId");
            setHelpAvailable(true);
            ((MassCfgSelectSettingsPage) event.getSelectedPage()).setInitialFocus();
        }
        else if (event.getSelectedPage() instanceof MassCfgSaveSettingsPage)
        {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(this.pageContainer,
                    "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SaveSettingsPage_ContextId");
            setHelpAvailable(true);
            ((MassCfgSaveSettingsPage) event.getSelectedPage()).setInitialFocus();
        }
        else if (event.getSelectedPage() instanceof MassCfgSelectEditCfgPage)
        {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(this.pageContainer,
                    "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectEditCfgPage_ContextId");
            setHelpAvailable(true);
            ((MassCfgSelectEditCfgPage) event.getSelectedPage()).setInitialFocus();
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

        // Finish is only allowed on the last page of each action's path, so it stays disabled
        // until the user reaches that page.
        switch (this.selectActionPage.getSelection())
        {
            case PUSH_DEVICE_CFG:
            case PUSH_SAVED_CFG:
                // The settings page is the last page when pushing a configuration.
                if (this.currentPage == this.selectSettingsPage)
                {
                    canFinish = this.selectSettingsPage.isPageComplete();
                }
                break;
            case EDIT_CFG:
            case CREATE_CFG:
                if (this.currentPage == this.saveSettingsPage)
                {
                    // The save page is the last page when creating or editing a configuration.
                    canFinish = this.saveSettingsPage.isPageComplete();
                }
                else if (this.currentPage == this.selectEditCfgPage)
                {
                    // After the saved configuration list is edited, cancel is disabled and finish
                    // is forced on, so the user has to commit the list changes.
                    if (this.selectEditCfgPage.hasCfgListChanged())
                    {
                        // Changes to the configuration list must be finished, not cancelled.
                        canFinish = true;
                        canCancel = false;
                    }
                    else if (this.selectEditCfgPage.isPageComplete())
                    {
                        // This repeats the default of true; only the branch above ever turns
                        // cancel off.
                        canCancel = true;
                    }
                }
                break;
            default:
                break;
        }

        // canFinish() also drives the cancel button's state; the button exists only if the dialog
        // passed it in through setCancelButton().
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
        switch (this.selectActionPage.getSelection())
        {
            case PUSH_DEVICE_CFG:
            case PUSH_SAVED_CFG:
                return handleCfgPush();
            case CREATE_CFG:
                // Create or edit finishing from any other page, such as after an edit-list change,
                // ends without saving and returns true.
                if(this.saveSettingsPage == this.currentPage)
                {
                    return handleCfgSave(true);
                }
                break;
            case EDIT_CFG:
                if(this.saveSettingsPage == this.currentPage)
                {
                    String newText = this.saveSettingsPage.getSelection();
                    String oldText = this.saveSettingsPage.getInitialName();
                    // Only confirm an overwrite when the configuration name was changed.
                    return handleCfgSave(!newText.equals(oldText));
                }
                break;
            default:
                break;
        }
        return true;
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
     * This function handles pushing the selected configuration settings to the
     * selected destination devices.
     * @return {@code true} if the push was successfully initiated; otherwise,
     * {@code false} will be returned.
     */
    private boolean handleCfgPush()
    {
        if(this.massCfgService.applyConfiguration(this.selectDestinationPage.getSelection(), this.selectSettingsPage.getSelection()))
        {
            // The progress view is only a convenience, so a failure to open it is ignored and the
            // push still counts as started.
            launchMassCfgProgressView();
            return true;
        }

        MessageDialog.openError(Display.getDefault().getActiveShell(),
                Messages.deviceSettingsCfg, Messages.unableToStartMassCfg);
        return false;
    }

    /**
     * This function saves the selected configuration settings under the
     * name chosen on the save settings page.
     * @param checkOverwrite {@code true} to ask the user for confirmation when
     * a configuration of the same name already exists.
     * @return {@code true} if the configuration settings were successfully
     * saved; otherwise, {@code false} will be returned.
     */
    private boolean handleCfgSave(boolean checkOverwrite)
    {
        boolean run = true;
        // The confirmation is only shown when the chosen name clashes with an existing saved
        // configuration; declining the overwrite leaves the wizard open.
        if (checkOverwrite && this.saveSettingsPage.isSelectionOverwrite())
        {
            run = MessageDialog.openConfirm(Display.getDefault().getActiveShell(),
                    Messages.deviceSettingsCfg, Messages.overwriteExisting);
        }

        if(run)
        {
            final String cfgName = this.saveSettingsPage.getSelection();
            if(this.massCfgService.saveConfiguration(cfgName, this.selectSettingsPage.getSelection()))
            {
                final String msg = MessageFormat.format(Messages.cfgSaveSucceeded, cfgName);
                MessageDialog.openInformation(Display.getDefault().getActiveShell(),
                        Messages.deviceSettingsCfg, msg);
                return true;
            }

            MessageDialog.openError(Display.getDefault().getActiveShell(),
                    Messages.deviceSettingsCfg,Messages.cfgSaveFailed);
        }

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
            // If no workbench window or page is active, this call chain can throw
            // NullPointerException, which is caught and reported as failure.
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

    /**
     * Tests if the selected action differs from the one the settings page was
     * last initialized for.
     *
     * @return {@code true} if the action selection changed; {@code false} if it
     *  did not or no action has been recorded yet.
     */
    private boolean hasActionChanged()
    {
        // Before the settings page has been built once, there is nothing to compare against, so
        // the action counts as unchanged.
        if (null == this.lastAction)
        {
            return false;
        }
        return !this.lastAction.equals(this.selectActionPage.getSelection());
    }
}

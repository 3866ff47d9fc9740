package com.obmenix.isxc.massconfig.ui.wizards.pages.configini;

import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.massconfig.ui.wizards.pages.IMassCfgAction;
import com.obmenix.isxc.widgetutils.ErrorMessagingWizardPage;

import java.text.MessageFormat;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class MassCfgSelectActionPage extends ErrorMessagingWizardPage implements IMassCfgAction {

    public static final String NAME = "massCfgSelectActionPage"; //$NON-NLS-1$
    /**
     * Help constant for this wizard page.
     */
    public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectActionPage_ContextId"; //$NON-NLS-1$
    /**
     * Empty String constant.
     */
    public static final String EMPTY_STRING = ""; //$NON-NLS-1$
    /**
     * Whether any saved configurations exist.
     */
    private boolean savedCfgsExist;
    /**
     * The {@link Composite} parent of the controls of this {@link MassCfgSelectActionPage}.
     */
    private Composite pageArea;
    /**
     * The {@link Button} for creating a new cfg.
     */
    private Button createCfgButton;
    /**
     * The {@link Button} for editing a saved cfg.
     */
    private Button editCfgButton;
    /**
     * The {@link Button} that pushes the device settings.
     */
    private Button useDeviceAsSrcButton;
    /**
     * The {@link Button} that pushes a saved cfg.
     */
    private Button useCfgAsSrcButton;
    /**
     * Constructor.
     */
    public MassCfgSelectActionPage(boolean savedCfgsExist) {
        super(NAME);
        this.savedCfgsExist = savedCfgsExist;
    }
    /**
     * Set the initial conditions of this action page.
     * @param savedCfgsExist whether there are saved configurations
     */
    public void initializePage(boolean savedCfgsExist) {
        this.savedCfgsExist = savedCfgsExist;
        // The error is raised only when no message is already shown, so an existing message is not
        // replaced.
        if (!savedCfgsExist && editCfgButton != null && editCfgButton.getSelection() && getErrorMessage() == null) {
            setErrorMessage(MessageFormat.format(Messages.noSavedCfgsExistMsg, Messages.createNewCfg));
            setPageComplete(false);
        } else if (!savedCfgsExist && useCfgAsSrcButton != null && useCfgAsSrcButton.getSelection() && getErrorMessage() == null) {
            setErrorMessage(MessageFormat.format(Messages.noSavedCfgsExistMsg, Messages.createNewCfg));
            setPageComplete(false);
        }
    }
    @Override
    public void createControl(final Composite parent) {
        setTitle(Messages.selectActionPageTitle);
        setMessage(Messages.selectActionPageMsg);

        this.pageArea = new Composite(parent, SWT.NONE);
        this.pageArea.setLayout(new GridLayout(2, false));
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        this.pageArea.setLayoutData(data);
        
        final Group buttonGrp = new Group(this.pageArea, SWT.NONE);
        buttonGrp.setText(Messages.templateTitle);
        buttonGrp.setLayout(new GridLayout(1, false));
        buttonGrp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        SelectionListener btnSelectionListener = new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Editing or pushing a saved configuration is refused while none exist; any other
                // choice clears the error and allows continuing. The buttons' state is read, not the
                // event's source, as the deselected button's event may come last.
                if (!savedCfgsExist && 
                        (editCfgButton.getSelection() || 
                                useCfgAsSrcButton.getSelection())) {
                    setErrorMessage(MessageFormat
                            .format(Messages.noSavedCfgsExistMsg, Messages.createNewCfg));
                    setPageComplete(false);
                } else {
                    setErrorMessage(null);
                    setPageComplete(true);
                }
            }
            @Override
            public void widgetDefaultSelected(SelectionEvent e) { }
        };
        GridData btnGD1 = new GridData(SWT.FILL, SWT.CENTER, true, false);
        btnGD1.verticalIndent = 5;
        this.useDeviceAsSrcButton = new Button(buttonGrp, SWT.RADIO);
        // Pushing the device configuration is the default choice, so the page is complete from the
        // start.
        useDeviceAsSrcButton.setSelection(true);
        this.useDeviceAsSrcButton.setLayoutData(btnGD1);
        this.useDeviceAsSrcButton.setText(Messages.pushDeviceCfg);
        this.useDeviceAsSrcButton.addSelectionListener(btnSelectionListener);
        
        GridData btnGD2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
        btnGD2.verticalIndent = 10;
        // The create button takes this layout data and the two below it a copy each, as GridLayout
        // caches sizes in it.
        btnGD2.widthHint = 300;
        this.createCfgButton = new Button(buttonGrp, SWT.RADIO);
        this.createCfgButton.setLayoutData(btnGD2);
        this.createCfgButton.setText(Messages.createNewCfg);
        this.createCfgButton.addSelectionListener(btnSelectionListener);
        
        this.editCfgButton = new Button(buttonGrp, SWT.RADIO);
        this.editCfgButton.setLayoutData(GridDataFactory.copyData(btnGD2));
        this.editCfgButton.setText(Messages.editSavedCfg);
        this.editCfgButton.addSelectionListener(btnSelectionListener);
        
        this.useCfgAsSrcButton = new Button(buttonGrp, SWT.RADIO);
        this.useCfgAsSrcButton.setLayoutData(GridDataFactory.copyData(btnGD2));
        this.useCfgAsSrcButton.setText(Messages.pushSavedCfg);
        this.useCfgAsSrcButton.addSelectionListener(btnSelectionListener);

        setControl(this.pageArea);
        setPageComplete(true);
    }
    @Override
    public MassCfgAction getSelection() {
        // Exactly one radio button is selected, so the final branch means pushing a saved
        // configuration.
        if (this.createCfgButton.getSelection()) {
            return MassCfgAction.CREATE_CFG;
        } else if (this.editCfgButton.getSelection()) {
            return MassCfgAction.EDIT_CFG;
        } else if (this.useDeviceAsSrcButton.getSelection()) {
            return MassCfgAction.PUSH_DEVICE_CFG;
        } else {
            return MassCfgAction.PUSH_SAVED_CFG;
        }
    }
    @Override
    public IWizardPage getPreviousPage() {
        return null;
    }
    @Override
    public IWizardPage getNextPage() {
        // Both creating a new configuration and pushing the device configuration go on to choosing
        // a source device.
        switch (getSelection()) {
            case CREATE_CFG:
            case PUSH_DEVICE_CFG:
                return getWizard().getPage("massCfgSelectSrcDevicePage"); //$NON-NLS-1$
            case PUSH_SAVED_CFG:
                return getWizard().getPage("massCfgSelectSrcCfgPage"); //$NON-NLS-1$
            case EDIT_CFG:
                return getWizard().getPage("massCfgSelectEditCfgPage"); //$NON-NLS-1$
            default:
                return null;
        }
    }
    /**
     * Set the initial focus of this {@link MassCfgSelectActionPage}.
     */
    public void setInitialFocus() {
        this.useDeviceAsSrcButton.setFocus();
    }
}

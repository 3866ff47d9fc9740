package com.obmenix.isxc.massconfig.ui.wizards.pages.configini;

import com.obmenix.isxc.settings.dialogs.FtcSettingsFields;
import com.obmenix.isxc.widgetutils.ErrorMessagingWizardPage;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * {@link WizardPage} that contains authentication settings for retrieving MASS CFG generated .ini.
 */
public class MassCfgAuthSettingsPage extends ErrorMessagingWizardPage {
    /**
     * Name of this {@link WizardPage}.
     */
    public static final String NAME = "massCfgAuthSettingsPage"; //$NON-NLS-1$
    /**
     * Help constant for this wizard page.
     */
    public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgWizard_AuthSettingsPage_ContextId"; //$NON-NLS-1$
    /**
     * {@link FtcSettingsFields} containing {@link FileTransferSettings} to retrieve .ini.
     */
    private final FtcSettingsFields settingsFields;
    /**
     * Create a {@link MassCfgAuthSettingsPage}.
     */
    public MassCfgAuthSettingsPage() {
        super(NAME);
        // The fields need a shell for any dialogs they open; this requires an active workbench
        // window when the page is constructed.
        final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        this.settingsFields = new FtcSettingsFields(shell);
    }
    @Override
    public void createControl(final Composite parent) {
        setTitle(this.settingsFields.getTitle());
        setMessage(this.settingsFields.getMessage());

        final Composite pageArea = new Composite(parent, SWT.NONE);
        pageArea.setLayout(new GridLayout(1, false));
        pageArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // 250 is passed through to the settings fields as a size for their dialog area; the
        // returned control must be a Composite because the buttons are added into it.
        final Composite dialogArea = (Composite) this.settingsFields.createDialogArea(pageArea, 250);

        createButtons(dialogArea);

        setControl(pageArea);
        // The page is complete only once the fields already hold file transfer settings, so an
        // empty set blocks finishing until they are filled in.
        setPageComplete(!this.settingsFields.getFileTransferSettings().isEmpty());
    }
    @Override
    public IWizardPage getPreviousPage() {
        // Going back always returns to the select-settings page by its page name, whatever page
        // came before in the wizard's own order.
        return getWizard().getPage("massCfgSelectSettingsPage"); //$NON-NLS-1$
    }
    @Override
    public IWizardPage getNextPage() {
        // No next page: this is the last page in its branch of the wizard.
        return null;
    }
    /**
     * Create the default {@link Button}s for this {@link Composite}.
     *
     * @param parent {@link Composite} to add the {@link Button}s to
     */
    protected void createButtons(final Composite parent) {
        final Composite buttonsComp = new Composite(parent, SWT.NONE);
        // Starts with zero columns; each button created by the settings fields is expected to add
        // its own column to this layout.
        buttonsComp.setLayout(new GridLayout(0, true));
        buttonsComp.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false));

        this.settingsFields.createDefaultButtons(buttonsComp);
    }
    /**
     * Set the initial focus of this {@link MassCfgAuthSettingsPage}.
     */
    public void setInitialFocus() {
        this.settingsFields.setFocus();
    }
    /**
     * Check if this {@link MassCfgAuthSettingsPage} has {@link FileTransferSettings}.
     *
     * @return {@code true} if {@link FileTransferSettings} is set, {@code false} otherwise.
     */
    public boolean hasSettings() {
        return !this.settingsFields.getFileTransferSettings().isEmpty();
    }
    /**
     * Get the {@link FtcSettingsFields} used in this {@link MassCfgAuthSettingsPage}.
     *
     * @return {@link FtcSettingsFields}
     */
    public FtcSettingsFields getFields() {
        return this.settingsFields;
    }
}

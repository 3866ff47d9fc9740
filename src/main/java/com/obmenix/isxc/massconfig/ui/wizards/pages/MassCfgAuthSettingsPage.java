/*
 * Wraps a shared file-transfer settings field set in a wizard page. It builds the fields' dialog
 * area and default buttons inside a one-column grid. The page is marked complete only if file
 * transfer settings already exist when the control is created. Back leads to the page registered
 * as "massCfgSelectSettingsPage". It has no next page, so it ends its branch of the wizard.
 */
package com.obmenix.isxc.massconfig.ui.wizards.pages;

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
 * The wizard page where the user enters the file transfer settings.
 */
public class MassCfgAuthSettingsPage extends ErrorMessagingWizardPage
{
   public static final String NAME = "massCfgAuthSettingsPage";
   public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgWizard_AuthSettingsPage_ContextId";

   private final FtcSettingsFields settingsFields;

   public MassCfgAuthSettingsPage()
   {
      super(NAME);

      // The fields are bound to the active workbench window's shell, so the page has to be
      // constructed while such a window exists.
      final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
         .getShell();
      settingsFields = new FtcSettingsFields(shell);
   }

   @Override
   public void createControl(Composite parent)
   {
      setTitle(settingsFields.getTitle());
      setMessage(settingsFields.getMessage());

      final Composite pageArea = new Composite(parent, SWT.NONE);
      pageArea.setLayout(new GridLayout(1, false));
      pageArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

      // The cast assumes the fields return a Composite from their dialog area, because the button
      // row is nested inside it.
      final Composite dialogArea = (Composite)settingsFields.createDialogArea(
         pageArea, 250);
      createButtons(dialogArea);

      setControl(pageArea);
      // do some light validation to make sure settings have been entered
      setPageComplete(!settingsFields.getFileTransferSettings().isEmpty());
   }

   @Override
   public IWizardPage getPreviousPage()
   {
      // Looked up by page name, so the string must match the name under which the select-settings
      // page was added to the wizard.
      return getWizard().getPage("massCfgSelectSettingsPage");
   }

   @Override
   public IWizardPage getNextPage()
   {
      return null;
   }

   protected void createButtons(Composite parent)
   {
      final Composite buttonsComp = new Composite(parent, SWT.NONE);
      buttonsComp.setLayout(new GridLayout(0, true));
      buttonsComp.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false));

      settingsFields.createDefaultButtons(buttonsComp);
   }

   @Override
   public void setInitialFocus()
   {
      settingsFields.setFocus();
   }

   /**
    * This re-reads the settings on every call, whereas the page-complete flag is only computed
    * once, in createControl.
    */
   public boolean hasSettings()
   {
      return !settingsFields.getFileTransferSettings().isEmpty();
   }

   public FtcSettingsFields getFields()
   {
      return settingsFields;
   }
}

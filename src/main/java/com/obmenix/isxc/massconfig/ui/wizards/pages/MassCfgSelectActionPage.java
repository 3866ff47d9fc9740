/*
 * First wizard page: four radio buttons in a group choose one MassCfgAction. getSelection maps the
 * checked button to that action, and getNextPage routes to a page by its registered name. The
 * savedCfgsExist flag guards the two choices that need saved configurations, editing one and
 * pushing one. Choosing either while the flag is false shows an error and marks the page
 * incomplete. initializePage updates the flag and re-applies that check to the current choice.
 */
package com.obmenix.isxc.massconfig.ui.wizards.pages;

import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.widgetutils.ErrorMessagingWizardPage;

import java.text.MessageFormat;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * The wizard page where the user selects to make a new cfg or overwrite an
 * existing cfg.
 */
public class MassCfgSelectActionPage extends ErrorMessagingWizardPage
   implements IMassCfgAction
{
   public static final String NAME = "massCfgSelectActionPage";
   public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectActionPage_ContextId";
   public static final String EMPTY_STRING = "";

   /**
    * Set by the constructor and by initializePage. The selection listener reads it at click time,
    * so it reflects the latest initializePage call.
    */
   private boolean savedCfgsExist;

   private Composite pageArea;
   private Button createCfgButton;
   private Button editCfgButton;
   private Button useDeviceAsSrcButton;
   private Button useCfgAsSrcButton;

   public MassCfgSelectActionPage(boolean savedCfgsExist)
   {
      super(NAME);
      this.savedCfgsExist = savedCfgsExist;
   }

   public void initializePage(boolean savedCfgsExist)
   {
      this.savedCfgsExist = savedCfgsExist;
      // The null checks allow a call before createControl. An error is only set when none is
      // already shown, so an existing message is not replaced.
      if (!savedCfgsExist && editCfgButton != null && editCfgButton.getSelection()
         && getErrorMessage() == null)
      {
         setErrorMessage(MessageFormat.format(Messages.noSavedCfgsExistMsg,
            Messages.createNewCfg));
         setPageComplete(false);
      }
      else if (!savedCfgsExist && useCfgAsSrcButton != null
         && useCfgAsSrcButton.getSelection() && getErrorMessage() == null)
      {
         setErrorMessage(MessageFormat.format(Messages.noSavedCfgsExistMsg,
            Messages.createNewCfg));
         setPageComplete(false);
      }
   }

   @Override
   public void createControl(Composite parent)
   {
      setTitle(Messages.selectActionPageTitle);
      setMessage(Messages.selectActionPageMsg);

      pageArea = new Composite(parent, SWT.NONE);
      pageArea.setLayout(new GridLayout(2, false));

      GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
      pageArea.setLayoutData(data);

      Group buttonGrp = new Group(pageArea, SWT.NONE);
      buttonGrp.setText(Messages.templateTitle);
      buttonGrp.setLayout(new GridLayout(1, false));
      buttonGrp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));

      // One listener serves all four radio buttons and decides by event source, not by the
      // button's selection state.
      SelectionListener btnSelectionListener = new SelectionListener() {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            // Example: with no saved configurations, clicking Edit shows the error and blocks
            // Next, and then clicking Create clears it and completes the page.
            if (!savedCfgsExist && (editCfgButton.equals(e.getSource())
               || useCfgAsSrcButton.equals(e.getSource())))
            {
               setErrorMessage(MessageFormat.format(Messages.noSavedCfgsExistMsg,
                  Messages.createNewCfg));
               setPageComplete(false);
            }
            else
            {
               setErrorMessage(null);
               setPageComplete(true);
            }
         }

         @Override
         public void widgetDefaultSelected(SelectionEvent e)
         {
            //Unnecessary.
         }
      };

      GridData btnGD1 = new GridData(SWT.FILL, SWT.CENTER, true, false);
      btnGD1.verticalIndent = 5;

      useDeviceAsSrcButton = new Button(buttonGrp, SWT.RADIO);
      // The push-device choice is preselected because it needs no saved configurations, which is
      // why the page starts complete.
      useDeviceAsSrcButton.setSelection(true);
      useDeviceAsSrcButton.setLayoutData(btnGD1);
      useDeviceAsSrcButton.setText(Messages.pushDeviceCfg);
      useDeviceAsSrcButton.addSelectionListener(btnSelectionListener);

      GridData btnGD2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
      btnGD2.verticalIndent = 10;
      btnGD2.widthHint = 300;

      createCfgButton = new Button(buttonGrp, SWT.RADIO);
      createCfgButton.setLayoutData(btnGD2);
      createCfgButton.setText(Messages.createNewCfg);
      createCfgButton.addSelectionListener(btnSelectionListener);

      editCfgButton = new Button(buttonGrp, SWT.RADIO);
      editCfgButton.setLayoutData(btnGD2);
      editCfgButton.setText(Messages.editSavedCfg);
      editCfgButton.addSelectionListener(btnSelectionListener);

      useCfgAsSrcButton = new Button(buttonGrp, SWT.RADIO);
      useCfgAsSrcButton.setLayoutData(btnGD2);
      useCfgAsSrcButton.setText(Messages.pushSavedCfg);
      useCfgAsSrcButton.addSelectionListener(btnSelectionListener);

      setControl(pageArea);
      setPageComplete(true);
   }

   @Override
   public MassCfgAction getSelection()
   {
      // The three named buttons are checked in turn, and if none of them is selected the result
      // falls back to PUSH_SAVED_CFG.
      if (createCfgButton.getSelection())
         return MassCfgAction.CREATE_CFG;
      else if(editCfgButton.getSelection())
         return MassCfgAction.EDIT_CFG;
      else if(useDeviceAsSrcButton.getSelection())
         return MassCfgAction.PUSH_DEVICE_CFG;
      else
         return MassCfgAction.PUSH_SAVED_CFG;
   }

   @Override
   public IWizardPage getPreviousPage()
   {
      // Returning null gives this first page no previous page.
      return null;
   }

   @Override
   public IWizardPage getNextPage()
   {
      // Creating a configuration and pushing a device's configuration both start on the
      // source-device page. The page-name strings must match those registered with the wizard, and
      // the default branch is not reached by the current enum values.
      switch (getSelection())
      {
         case CREATE_CFG:
            return getWizard().getPage("massCfgSelectSrcDevicePage");
         case EDIT_CFG:
            return getWizard().getPage("massCfgSelectEditCfgPage");
         case PUSH_SAVED_CFG:
            return getWizard().getPage("massCfgSelectSrcCfgPage");
         case PUSH_DEVICE_CFG:
            return getWizard().getPage("massCfgSelectSrcDevicePage");
         default:
            return null;
      }
   }

   @Override
   public void setInitialFocus()
   {
      useDeviceAsSrcButton.setFocus();
   }
}

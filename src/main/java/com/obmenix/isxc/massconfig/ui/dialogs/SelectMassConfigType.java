/*
 * Asks the user to choose between two mass-configuration types with a pair of radio buttons and
 * returns the choice through getConfigType. createDialogArea builds the radios, a wrapped label
 * explaining the user option, and registers a context-help ID. okPressed reads the radio state
 * into configType before closing. configType starts as USER_CONFIG, which is also the result after
 * Cancel or with neither radio selected.
 */
package com.obmenix.isxc.massconfig.ui.dialogs;

import com.obmenix.isxc.massconfig.model.IMassCfgService.MassConfigType;
import com.obmenix.isxc.massconfig.ui.Messages;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Prompt the user for the type of Mass Configuration it wishes to create.
 */
public class SelectMassConfigType extends TitleAreaDialog
{
    public SelectMassConfigType(Shell parentShell)
    {
        super(parentShell);
        // Adds RESIZE to the inherited style, keeping the default bits.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Create Dialog
    // ---------------------------------------------------------------------------------------------------------------
    @Override
    public void create()
    {
        super.create();
        setMessage(Messages.configTypeMessage);
        setTitle(Messages.configTypeTitle);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Configure Shell
    // ---------------------------------------------------------------------------------------------------------------
    @Override
    protected void configureShell(Shell newShell)
    {
        newShell.setText(Messages.configTypeTitle);
        super.configureShell(newShell);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Create Controls
    // ---------------------------------------------------------------------------------------------------------------
    @Override
    protected Control createDialogArea(Composite parent)
    {
        // Help is turned on here, before the button bar that holds the help control is built, and
        // parent gets the context-help ID.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.obmenix.isxc.massconfig.ui.SelectMassConfigTypeContextId");
        setHelpAvailable(true);
        
        Composite comp = (Composite)super.createDialogArea(parent);
        Composite contents = new Composite(comp, SWT.NONE);
        contents.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        contents.setLayout(new GridLayout(1, false));

        // Neither radio is preselected; okPressed treats no selection as USER_CONFIG.
        iniConfigButton = new Button(contents, SWT.RADIO);
        iniConfigButton.setText(Messages.configTypeIni);
        
        userConfigButton = new Button(contents, SWT.RADIO);
        userConfigButton.setText(Messages.configTypeUser);

        final Label userConfigMessage = new Label(contents, SWT.WRAP | SWT.READ_ONLY);
        final GridData gd = new GridData();
        // widthHint fixes the wrap width of the label, and horizontalIndent sets it in under the
        // radio buttons.
        gd.widthHint = 500;
        gd.horizontalIndent = 21;
        userConfigMessage.setLayoutData(gd);
        userConfigMessage.setText(Messages.configTypeUserMessage);
        
        return contents;
    }
    
    @Override
    protected void okPressed() {
        // Only the INI radio is tested, so any other state, including no selection, yields
        // USER_CONFIG.
        if (iniConfigButton.getSelection()) {
            configType = MassConfigType.CONFIG_INI;
        } else {
            configType = MassConfigType.USER_CONFIG;
        }
        super.okPressed();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Data-Manipulation Strategy
    // ---------------------------------------------------------------------------------------------------------------
    public MassConfigType getConfigType() {return this.configType;}
    
    /**
     * Public and mutable and read by getConfigType; only okPressed assigns it, so the default
     * stands after Cancel.
     */
    public MassConfigType configType = MassConfigType.USER_CONFIG;
    
    // ---------------------------------------------------------------------------------------------------------------
    // Member Variables
    // ---------------------------------------------------------------------------------------------------------------
    private Button userConfigButton;
    private Button iniConfigButton;
}

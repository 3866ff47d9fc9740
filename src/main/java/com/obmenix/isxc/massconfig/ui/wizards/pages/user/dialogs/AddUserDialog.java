/*
 * Collects the settings for a user in a modal dialog and turns them into a UserAction holding a
 * "user" command head and a list of option strings. It runs in two modes chosen at construction: a
 * normal add-user mode, and a super-user mode in which the username is fixed, a current password
 * is required and a new password is optional behind a checkbox. createDialogArea builds a
 * three-column grid of rows and attaches listeners; each listener updates a keyed error list
 * through setError and removeError and then calls enableOkButton, which recomputes the OK state
 * from the widgets. okPressed reads only the rows whose checkbox is selected and stores the
 * result, which callers read through getUserAction once the dialog closes.
 */
package com.obmenix.isxc.massconfig.ui.wizards.pages.user.dialogs;

import com.obmenix.isxc.massconfig.model.UserAction;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.massconfig.ui.internal.UserMassConfigHelper;
import com.obmenix.isxc.widgetutils.ObservableErrorList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class AddUserDialog extends TitleAreaDialog {
	
	/**
	 * Holds one message per error id, so each condition can be raised and cleared on its own; the
	 * title-area error text is rebuilt from this list after every change.
	 */
	private ObservableErrorList errorList = new ObservableErrorList();
	/**
	 * Keys into errorList, one per validation condition, so for example a blank username and an
	 * over-long username are tracked as separate entries and clearing one leaves the other.
	 */
	private static final String BLANK_NAME = "BLANK_NAME";
	private static final String BLANK_PASSWORD = "BLANK_PASSWORD";
	private static final String BLANK_CURRENT_PASSWORD = "BLANK_CURRENT_PASSWORD";
    private static final String PASSWORDS_DONT_MATCH_ID = "PASSWORDS_DONT_MATCH_ID";
	private static final String CURRENT_PASSWORDS_DONT_MATCH_ID = "CURRENT_PASSWORDS_DONT_MATCH_ID";
	private static final String DESCRIPTION_TOO_LONG_ID = "DESCRIPTION_TOO_LONG_ID";
	private static final String USERNAME_TOO_LONG_ID = "USERNAME_TOO_LONG_ID";
	private static final String PASSWORD_TOO_LONG_ID = "PASSWORD_TOO_LONG_ID";
	
	private Text usernameText;
	private Text passwordText;
	private Text confirmPasswordText;
	private Combo roleCombo;
	private Text descriptionText;
	private Combo dateCombo;
	private Combo languageCombo;
	private Combo unitsCombo;
	private Spinner sessionTimeoutSpinner;
	private Combo serialOverrideCombo;
	private Combo logColorCodingCombo;
	private Combo logExportCombo;
	private Combo enablementCombo;
	private Text advancedOptionsText;
	
	/**
	 * Each checkbox gates its row: the field beside it is enabled only while it is checked, and
	 * okPressed emits that row's option only when it is checked.
	 */
	private Button passwordSelectedButton;
	private Button roleButton;
	private Button descriptionSelectedButton;
	private Button dateFormatSelectedButton;
	private Button languageSelectedButton;
	private Button unitsSelectedButton;
	private Button sessionTimeoutSelectedButton;
	private Button logExportSelectedButton;
	private Button enableUserButton;
	private Button serialOverrideSelectedButton;
	private Button logColorCodingButton;
	private Button advancedOptionsButton;
	
	/**
	 * Supplies the items for every combo and maps between the display strings shown in them and
	 * the keys written into the command.
	 */
	UserMassConfigHelper massConfigHelper = null;
	
	/**
	 * Stays null until okPressed runs, so a dialog closed with Cancel leaves getUserAction
	 * returning null.
	 */
	private UserAction userAction;
	
	//////// super user only ////////////
	private boolean isSuperUser = false;
	/**
	 * The current-password pair is created only in super-user mode and stays null otherwise; every
	 * use checks isSuperUser first.
	 */
	private Text currentPasswordText;
	private Text confirmCurrentPasswordText;
	/////////////////////////////////////

	public AddUserDialog(Shell parentShell) {
		// Normal add-user mode: isSuperUser keeps its false default, and the shell gains a resize
		// border.
		super(parentShell);
		this.massConfigHelper = new UserMassConfigHelper();
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
	/**
	 * Picks the mode; the super-user dialog also asks for application modality on top of the
	 * inherited shell style.
	 */
	public AddUserDialog(Shell parentShell, boolean isSuperUser) {
		super(parentShell);
		this.massConfigHelper = new UserMassConfigHelper();
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.APPLICATION_MODAL);
		this.isSuperUser = isSuperUser;
	}
	
	@Override
	public void create() {
		// The title area exists only after super.create() has built the contents, so the title and
		// message have to be set after it.
		super.create();
		if(isSuperUser) {
		    setMessage(Messages.modifySuperUserMessage);
		    setTitle(Messages.modifySuperUserTitle);
		} else {
		    setMessage(Messages.addUserMessage);
		    setTitle(Messages.addUser);
		}
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setSize(600, 800);
		// The window title follows the same mode switch as the title area set in create.
		if(isSuperUser) {
            newShell.setText(Messages.modifySuperUserTitle);
        } else {
            newShell.setText(Messages.addUser);
        }
		super.configureShell(newShell);
	}

	// OK stays disabled until the input is valid
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// getButton only returns the OK button after the superclass has built the button bar, so
		// the lookup must come after that call; without the disable, OK would be live before any
		// field is filled in.
		super.createButtonsForButtonBar(parent);
		Button okButton = getButton(IDialogConstants.OK_ID);
		okButton.setEnabled(false);
	}
    
	/**
	 * Records or replaces the message under this id, shows the combined text from errorList in the
	 * title area, and then recomputes the OK button.
	 */
	public void setError(String id, String error){
		errorList.addError(id, error);
  	  	setErrorMessage(errorList.getErrorMessage());
	  	enableOkButton();
	}
	
	/**
	 * Drops the entry for this id; if none is left, the error text becomes whatever errorList
	 * reports for an empty list. The OK state is recomputed either way.
	 */
	public void removeError(String id)
	{
		errorList.remove(id);
		setErrorMessage(errorList.getErrorMessage());
	    enableOkButton();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		if(isSuperUser) {
	        // Each mode is tied to its own context-help id, and setHelpAvailable is called while
	        // the area is being built, before the button bar exists.
	        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.obmenix.isxc.massconfig.ui.SuperUserDialogContextId");
		} else {
		    PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.obmenix.isxc.massconfig.ui.AddUserDialogContextId");
		}
        setHelpAvailable(true);
		
		Composite comp = (Composite) super.createDialogArea(parent);
		// Every row fills exactly three cells (checkbox or spacer, label, input); a row that adds
		// a different number of controls would shift every later row out of its columns.
		final Composite contents = new Composite(comp, SWT.NONE);
		contents.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true));
		contents.setLayout(new GridLayout(3, false));

		// Username has no checkbox, so an empty label takes the first cell.
		Label usernameSpacer = new Label(contents, SWT.NONE);
		usernameSpacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		Label usernameLabel = new Label(contents, SWT.NONE);
		usernameLabel.setText(Messages.usernameLabel);
		usernameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		usernameText = new Text(contents, SWT.BORDER);
		usernameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		if(isSuperUser) {
		    // The fixed text is set before any username listener is added below, so no listener
		    // runs here. That matters because enableOkButton needs the OK button, which does not
		    // exist until after createDialogArea returns.
		    usernameText.setText("apc");
		    usernameText.setEnabled(false);
		    
		    // Current-password row, super-user mode only; its blank check feeds
		    // BLANK_CURRENT_PASSWORD, and enableOkButton also refuses OK while it is empty.
		    Label currentPasswordSpacer = new Label(contents, SWT.NONE);
	        currentPasswordSpacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
	        Label currentPasswordLabel = new Label(contents, SWT.NONE);
	        currentPasswordLabel.setText(Messages.currentPasswordLabel);
	        currentPasswordLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
	        currentPasswordText = new Text(contents, SWT.BORDER);
	        currentPasswordText.setEchoChar('*');
	        currentPasswordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	        currentPasswordText.addModifyListener(new ModifyListener() {
	            public void modifyText(ModifyEvent e) {
                    if(currentPasswordText.getText().isEmpty()) {
                        setError(BLANK_CURRENT_PASSWORD, NLS.bind(Messages.requiredErrorMessage, Messages.currentPasswordLabel));
                    } else {
                        removeError(BLANK_CURRENT_PASSWORD);
                    }
                    enableOkButton();
                }
            });
	        
	        Label confirmCurrentPasswordSpacer = new Label(contents, SWT.NONE);
	        confirmCurrentPasswordSpacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
            Label confirmCurrentPasswordLabel = new Label(contents, SWT.NONE);
            confirmCurrentPasswordLabel.setText(Messages.confirmCurrentPasswordLabel);
            confirmCurrentPasswordLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
            confirmCurrentPasswordText = new Text(contents, SWT.BORDER);
            confirmCurrentPasswordText.setEchoChar('*');
            confirmCurrentPasswordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            // The same check is attached to both fields so that editing either one re-compares
            // them; passing null as the checkbox means the comparison always runs.
            currentPasswordText.addModifyListener(new MatchingPasswordsListener(currentPasswordText, confirmCurrentPasswordText, CURRENT_PASSWORDS_DONT_MATCH_ID, Messages.currentPasswordLabel, null));
            confirmCurrentPasswordText.addModifyListener(new MatchingPasswordsListener(currentPasswordText, confirmCurrentPasswordText, CURRENT_PASSWORDS_DONT_MATCH_ID, Messages.currentPasswordLabel, null));
		}
		
		if(!isSuperUser) {
	        // The blank-username check exists only in normal mode, since the super-user username
	        // is fixed and disabled.
	        usernameText.addModifyListener(new ModifyListener() {
	            
	            public void modifyText(ModifyEvent e) {
	            	
	            	if(usernameText.getText().isEmpty())
	                {
	            		setError(BLANK_NAME, NLS.bind(Messages.requiredErrorMessage, Messages.usernameLabel));
	                }
	                else
	                {
	                	removeError(BLANK_NAME);
	                }
	            	enableOkButton();
	            }
	        });
		}
		
		/*--------------------- password -------------------------*/
		if(isSuperUser) {
            // In super-user mode the new password is optional: this checkbox takes the first cell
            // of the password row and turns both password fields on or off together.
            passwordSelectedButton = new Button(contents, SWT.CHECK);
            passwordSelectedButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
            passwordSelectedButton.setSelection(false);
            passwordSelectedButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    passwordText.setEnabled(passwordSelectedButton.getSelection());
                    confirmPasswordText.setEnabled(passwordSelectedButton.getSelection());
                }
            });
		} else {
            // Normal mode has no password checkbox, so a spacer fills the cell and
            // passwordSelectedButton stays null, which later code reads as "password always sent".
            Label passwordSpacer = new Label(contents, SWT.NONE);
            passwordSpacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		}
		// Added after any fixed text is set, so in super-user mode it does not fire for that text;
		// it runs in both modes on every edit after that.
		usernameText.addModifyListener(new ModifyListener() {
        	
		    public void modifyText(ModifyEvent e) {
		        if(isInputTooLong(usernameText.getText())) {
	                setError(USERNAME_TOO_LONG_ID, Messages.usernameTooLongError);
	            } else {
	                removeError(USERNAME_TOO_LONG_ID);
	            }
		        enableOkButton();
	        }
        });
		
		Label passwordLabel = new Label(contents, SWT.NONE);
		// The same field serves as the new password in super-user mode and as the password in
		// normal mode, so only the label changes.
		passwordLabel.setText(isSuperUser ? Messages.newPasswordLabel : Messages.passwordLabel);
		passwordLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		passwordText = new Text(contents, SWT.BORDER);
		passwordText.setEchoChar('*');
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		passwordText.addModifyListener(new ModifyListener() {
        	
		    public void modifyText(ModifyEvent e) {
		        // Over-long means 64 bytes or more, as computed by isInputTooLong.
		        if(isInputTooLong(passwordText.getText())) {
                    setError(PASSWORD_TOO_LONG_ID, Messages.passwordTooLongError);
                } else {
                    removeError(PASSWORD_TOO_LONG_ID);
                }
		        enableOkButton();
	        }
	    });
		
		if(!isSuperUser) {
	       // A blank password is an error only in normal mode; in super-user mode an empty new
	       // password is allowed and simply not sent unless its box is checked.
	       passwordText.addModifyListener(new ModifyListener() {
	            
	            public void modifyText(ModifyEvent e) {
	            	if(passwordText.getText().isEmpty()) {
	                    setError(BLANK_PASSWORD, NLS.bind(Messages.requiredErrorMessage, Messages.passwordLabel));
	                } else {
	                	removeError(BLANK_PASSWORD);
	                }
	            	enableOkButton();
	            }
	        });
		}
		
		// The confirm row has no checkbox of its own and always takes a spacer, in both modes.
		Label confirmPasswordSpacer = new Label(contents, SWT.NONE);
        confirmPasswordSpacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		Label confirmPasswordLabel = new Label(contents, SWT.NONE);
		confirmPasswordLabel.setText(isSuperUser ? Messages.confirmNewPasswordLabel : Messages.confirmPasswordLabel);
		confirmPasswordLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		confirmPasswordText = new Text(contents, SWT.BORDER);
		confirmPasswordText.setEchoChar('*');
		confirmPasswordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// In super-user mode the checkbox is passed in so that the mismatch error is cleared while
		// the new password is not being sent; in normal mode it is null and the check always
		// applies.
		passwordText.addModifyListener(new MatchingPasswordsListener(passwordText, confirmPasswordText, PASSWORDS_DONT_MATCH_ID, Messages.passwordLabel, passwordSelectedButton));
		confirmPasswordText.addModifyListener(new MatchingPasswordsListener(passwordText, confirmPasswordText, PASSWORDS_DONT_MATCH_ID, Messages.passwordLabel, passwordSelectedButton));
		if(isSuperUser) {
            // Unchecking the box must clear a pending mismatch error and checking it must raise
            // one; this listener runs after the one that enables the fields, because SWT calls
            // listeners in the order they were added.
            passwordSelectedButton.addSelectionListener(new MatchingPasswordsListener(passwordText, confirmPasswordText, PASSWORDS_DONT_MATCH_ID, Messages.passwordLabel, passwordSelectedButton));
		}
		if(isSuperUser) {
            // Sets the initial state of the password fields; the checkbox starts unchecked, so
            // both start disabled.
            passwordText.setEnabled(passwordSelectedButton.getSelection());
            confirmPasswordText.setEnabled(passwordSelectedButton.getSelection());
		}
		
		// create password message
		if(!isSuperUser) {
            Label passwordMessageSpacer = new Label(contents, SWT.NONE);
            passwordMessageSpacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
            
            // Read-only wrapped text under the password fields; the spacer plus a span of 2 keeps
            // the grid to three cells.
            StyledText passwordMessage = new StyledText(contents, SWT.READ_ONLY | SWT.WRAP);
            GridData passwordMessageData = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
            passwordMessageData.horizontalSpan=2;
            passwordMessage.setLayoutData(passwordMessageData);
            passwordMessage.setBottomMargin(20);
            // Copies the parent background so the text reads like a label rather than an input
            // box.
            passwordMessage.setBackground(passwordMessage.getParent().getBackground());
            passwordMessage.setText(Messages.passwordMessage);
		}
		/*---------------------------------------------------------*/
		
		/*------------------------ role ---------------------------*/
		if(!isSuperUser) {
            // The role row exists only in normal mode, so roleButton stays null in super-user mode
            // and okPressed checks for that.
            roleButton = new Button(contents, SWT.CHECK);
            roleButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
            Label roleLabel = new Label(contents, SWT.NONE);
            roleLabel.setText(Messages.roleLabel);
            roleLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
            roleCombo = new Combo(contents, SWT.DROP_DOWN | SWT.READ_ONLY);
            roleCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            Collection<String> supportedRoles = massConfigHelper.getSupportedRoles();
            // The combo items are this sorted array, so a position found in the array is also the
            // item's index in the combo.
            final String[] roleStrings = supportedRoles.toArray(new String[supportedRoles.size()]);
            Arrays.sort(roleStrings);
            roleCombo.setItems(roleStrings);
            roleButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                     roleCombo.setEnabled(roleButton.getSelection());
                     if(roleButton.getSelection()) {
                         // Checking the box preselects the display string the helper returns for
                         // the administrator role; if that string is not among the items, indexOf
                         // gives -1 and SWT ignores the out-of-range select.
                         roleCombo.select(Arrays.asList(roleStrings).indexOf(massConfigHelper.getRoleDisplayString("Administrator")));
                     } else {
                         // Unchecking clears the choice, so an unchecked row leaves no stale
                         // selection.
                         roleCombo.deselectAll();
                     }
                }
            });
            roleCombo.setEnabled(roleButton.getSelection());
		}
		/*---------------------------------------------------------*/
		
		/*----------------------- description ---------------------*/
		descriptionSelectedButton = new Button(contents, SWT.CHECK);
		descriptionSelectedButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		descriptionSelectedButton.setSelection(false);
		// Besides enabling the field, a toggle recomputes OK, because an over-long description
		// blocks OK only while this box is checked.
		descriptionSelectedButton.addSelectionListener(new SelectionAdapter() {
		    @Override
		    public void widgetSelected(SelectionEvent e) {
		        descriptionText.setEnabled(descriptionSelectedButton.getSelection());
		        enableOkButton();
		    }
		});
		Label descriptionLabel = new Label(contents, SWT.NONE);
		descriptionLabel.setText(Messages.descriptionLabel);
		descriptionLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		descriptionText = new Text(contents, SWT.BORDER);
		descriptionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The description starts disabled because its checkbox starts unchecked.
		descriptionText.setEnabled(descriptionSelectedButton.getSelection());
		descriptionText.addModifyListener(new ModifyListener() {
        	
		    public void modifyText(ModifyEvent e) {
		        // Same 64-byte limit as username and password; the error is kept in errorList,
		        // while enableOkButton applies it only while the box is checked.
		        if(isInputTooLong(descriptionText.getText())) {
                    setError(DESCRIPTION_TOO_LONG_ID, Messages.descriptionTooLongError);
                } else {
                    removeError(DESCRIPTION_TOO_LONG_ID);
                }
		        enableOkButton();
	        }
	    });
		/*---------------------------------------------------------*/
		
		/*----------------------- date format---------------------*/
		dateFormatSelectedButton = new Button(contents, SWT.CHECK);
		dateFormatSelectedButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		dateFormatSelectedButton.setSelection(false);
		Label dateFormatLabel = new Label(contents, SWT.NONE);
		dateFormatLabel.setText(Messages.dateFormatLabel);
		dateFormatLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		dateCombo = new Combo(contents, SWT.DROP_DOWN | SWT.READ_ONLY);
		dateCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Collection<String> supportedDateFormats = massConfigHelper.getSupportedDateFormats();
        // Sorted before setItems so that the indexOf search on the same array matches the combo's
        // indices.
        final String[] dateStrings = supportedDateFormats.toArray(new String[supportedDateFormats.size()]);
        Arrays.sort(dateStrings);
        dateCombo.setItems(dateStrings);
        dateFormatSelectedButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                 dateCombo.setEnabled(dateFormatSelectedButton.getSelection());
                 if(dateFormatSelectedButton.getSelection()) {
                     // Default chosen when the row is checked: the helper's display string for the
                     // given format key, located in the sorted list.
                     dateCombo.select(Arrays.asList(dateStrings).indexOf(massConfigHelper.getDateDisplayString("mm/dd/yyyy")));
                 } else {
                     dateCombo.deselectAll();
                 }
            }
        });
        // Each optional combo starts disabled to match its unchecked box.
        dateCombo.setEnabled(dateFormatSelectedButton.getSelection());
		/*---------------------------------------------------------*/
		
        /*----------------------- language ------------------------*/
        languageSelectedButton = new Button(contents, SWT.CHECK);
        languageSelectedButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        languageSelectedButton.setSelection(false);
        Label languageLabel = new Label(contents, SWT.NONE);
        languageLabel.setText(Messages.languageLabel);
        languageLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        languageCombo = new Combo(contents, SWT.DROP_DOWN | SWT.READ_ONLY);
        languageCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Collection<String> supportedLanguages = massConfigHelper.getSupportedLanguages();
        final String[] langComboList = supportedLanguages.toArray(new String[supportedLanguages.size()]);
        Arrays.sort(langComboList);
        languageCombo.setItems(langComboList);
        languageSelectedButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                 languageCombo.setEnabled(languageSelectedButton.getSelection());
                 if(languageSelectedButton.getSelection()) {
                     // Defaults to the helper's display string for the given language key, found
                     // by position in the sorted items.
                     languageCombo.select(Arrays.asList(langComboList).indexOf(massConfigHelper.getLangDisplayString("enUS")));
                 } else {
                     languageCombo.deselectAll();
                 }
            }
        });
        languageCombo.setEnabled(languageSelectedButton.getSelection());
        
        Label languageMessageSpacer = new Label(contents, SWT.NONE);
        languageMessageSpacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        
        // Explanatory text under the language row, laid out with a spacer and a span of 2 like the
        // password message.
        StyledText languageMessage = new StyledText(contents, SWT.READ_ONLY | SWT.WRAP);
        GridData languageMessageData = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
        languageMessageData.horizontalSpan=2;
        languageMessage.setLayoutData(languageMessageData);
        languageMessage.setBottomMargin(20);
        languageMessage.setBackground(languageMessage.getParent().getBackground());
        languageMessage.setText(Messages.languageMessage);
        
        /*---------------------------------------------------------*/
		
        /*----------------------- units ---------------------------*/
        unitsSelectedButton = new Button(contents, SWT.CHECK);
        unitsSelectedButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        Label unitsLabel = new Label(contents, SWT.NONE);
        unitsLabel.setText(Messages.unitsLabel);
        unitsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        unitsCombo = new Combo(contents, SWT.DROP_DOWN | SWT.READ_ONLY);
        unitsCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Collection<String> supportedUnits = massConfigHelper.getSupportedUnits();
        final String[] unitComboList = supportedUnits.toArray(new String[supportedUnits.size()]);
        Arrays.sort(unitComboList);
        unitsCombo.setItems(unitComboList);
        unitsSelectedButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                 unitsCombo.setEnabled(unitsSelectedButton.getSelection());
                 if(unitsSelectedButton.getSelection()) {
                     // Defaults to the display string for the metric key when the row is checked.
                     unitsCombo.select(Arrays.asList(unitComboList).indexOf(massConfigHelper.getUnitsDisplayString("metric")));
                 } else {
                     unitsCombo.deselectAll();
                 }
            }
        });
        unitsCombo.setEnabled(unitsSelectedButton.getSelection());
        /*---------------------------------------------------------*/
        
        /*----------------------- session timeout ----------------*/
        sessionTimeoutSelectedButton = new Button(contents, SWT.CHECK);
        sessionTimeoutSelectedButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        Label sessionTimeoutLabel = new Label(contents, SWT.NONE);
        sessionTimeoutLabel.setText(Messages.sessionTimeoutLabel);
        sessionTimeoutLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        
        // Two controls share one grid cell: a disabled empty text is shown while the box is
        // unchecked and the spinner while it is checked.
        final Composite sessionStack = new Composite(contents, SWT.NONE);
        final StackLayout sessionStackLayout = new StackLayout();
        sessionStack.setLayout(sessionStackLayout);
        sessionStack.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        final Text sessionText = new Text(sessionStack, SWT.BORDER);
        sessionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        sessionTimeoutSpinner = new Spinner(sessionStack, SWT.BORDER);
        sessionTimeoutSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        // Spinner starts at 5 with a range of 1 to 60, no decimal digits, step 1 and page step 10,
        // so okPressed always emits a whole number in that range.
        sessionTimeoutSpinner.setValues(5, 1, 60, 0, 1, 10);
        
        sessionTimeoutSelectedButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                sessionText.setEnabled(sessionTimeoutSelectedButton.getSelection());
                sessionTimeoutSpinner.setEnabled(sessionTimeoutSelectedButton.getSelection());
                if(sessionTimeoutSelectedButton.getSelection()) {
                    // The spinner comes to the top only when checked, so its value is visible only
                    // when it will be sent.
                    sessionStackLayout.topControl = sessionTimeoutSpinner;
                } else {
                    sessionStackLayout.topControl = sessionText;
                }
                // Changing topControl does nothing on screen until the stack is laid out again.
                sessionStack.layout();
            }
        });
        // The stack starts showing the empty text to match the unchecked box; without a topControl
        // the stack would show neither control.
        sessionStackLayout.topControl = sessionText;
        sessionText.setEnabled(sessionTimeoutSelectedButton.getSelection());
        sessionTimeoutSpinner.setEnabled(sessionTimeoutSelectedButton.getSelection());
        /*---------------------------------------------------------*/
        
        /*------------------- serial override -------------------*/
        serialOverrideSelectedButton = new Button(contents, SWT.CHECK);
        serialOverrideSelectedButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        Label serialOverrideLabel = new Label(contents, SWT.NONE);
        serialOverrideLabel.setText(Messages.serialOverrideLabel);
        serialOverrideLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        serialOverrideCombo = new Combo(contents, SWT.DROP_DOWN | SWT.READ_ONLY);
        serialOverrideCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Collection<String> enablements = massConfigHelper.getSupportedEnablements();
        // This one sorted array feeds the serial-override, log color coding and enable-user
        // combos; sorting it again later leaves the same order, so the indices stay aligned across
        // all three.
        final String[] enablementComboList = enablements.toArray(new String[enablements.size()]);
        Arrays.sort(enablementComboList);
        serialOverrideCombo.setItems(enablementComboList);
        serialOverrideSelectedButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                 serialOverrideCombo.setEnabled(serialOverrideSelectedButton.getSelection());
                 if(serialOverrideSelectedButton.getSelection()) {
                     // Serial override defaults to the display string for the disable key.
                     serialOverrideCombo.select(Arrays.asList(enablementComboList).indexOf(massConfigHelper.getEnablementDisplayString("disable")));
                 } else {
                     serialOverrideCombo.deselectAll();
                 }
            }
        });
        serialOverrideCombo.setEnabled(serialOverrideSelectedButton.getSelection());
        /*---------------------------------------------------------*/
        
        /*------------------ log color coding --------------------*/
        logColorCodingButton = new Button(contents, SWT.CHECK);
        logColorCodingButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        Label logColorCodingLabel = new Label(contents, SWT.NONE);
        logColorCodingLabel.setText(Messages.logColorCodingLabel);
        logColorCodingLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        logColorCodingCombo = new Combo(contents, SWT.DROP_DOWN | SWT.READ_ONLY);
        logColorCodingCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        Arrays.sort(enablementComboList);
        logColorCodingCombo.setItems(enablementComboList);
        logColorCodingButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                 logColorCodingCombo.setEnabled(logColorCodingButton.getSelection());
                 if(logColorCodingButton.getSelection()) {
                     // Log color coding defaults to the display string for the enable key.
                     logColorCodingCombo.select(Arrays.asList(enablementComboList).indexOf(massConfigHelper.getEnablementDisplayString("enable")));
                 } else {
                     logColorCodingCombo.deselectAll();
                 }
            }
        });
        logColorCodingCombo.setEnabled(logColorCodingButton.getSelection());
        /*--------------------------------------------------------*/
        
        /*----------------------- log export ---------------------*/
        logExportSelectedButton = new Button(contents, SWT.CHECK);
        logExportSelectedButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        Label logExportLabel = new Label(contents, SWT.NONE);
        logExportLabel.setText(Messages.logExportLabel);
        logExportLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        logExportCombo = new Combo(contents, SWT.DROP_DOWN | SWT.READ_ONLY);
        logExportCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        Collection<String> supportedLogTypes = massConfigHelper.getSupportedLogTypes();
        // Log type names sorted so the combo index and the array index agree for the default
        // lookup.
        final String[] logComboList = supportedLogTypes.toArray(new String[supportedLogTypes.size()]);
        Arrays.sort(logComboList);
        logExportCombo.setItems(logComboList);
        logExportSelectedButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                 logExportCombo.setEnabled(logExportSelectedButton.getSelection());
                 if(logExportSelectedButton.getSelection()) {
                     // Log export defaults to the display string for the csv key.
                     logExportCombo.select(Arrays.asList(logComboList).indexOf(massConfigHelper.getLogDisplayString("csv")));
                 } else {
                     logExportCombo.deselectAll();
                 }
            }
        });
        logExportCombo.setEnabled(logExportSelectedButton.getSelection());
        /*---------------------------------------------------------*/
        
        /*--------------------- enable user -----------------------*/
        enableUserButton = new Button(contents, SWT.CHECK);
        enableUserButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        Label enableUserLabel = new Label(contents, SWT.NONE);
        enableUserLabel.setText(Messages.enableUserLabel);
        enableUserLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        enablementCombo = new Combo(contents, SWT.DROP_DOWN | SWT.READ_ONLY);
        enablementCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Arrays.sort(enablementComboList);
        enablementCombo.setItems(enablementComboList);
        enableUserButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                 enablementCombo.setEnabled(enableUserButton.getSelection());
                 if(enableUserButton.getSelection()) {
                     // Enable-user also defaults to the display string for the enable key.
                     enablementCombo.select(Arrays.asList(enablementComboList).indexOf(massConfigHelper.getEnablementDisplayString("enable")));
                 } else {
                     enablementCombo.deselectAll();
                 }
            }
        });
        enablementCombo.setEnabled(enableUserButton.getSelection());
        
        /*----------------------- advanced options ----------------*/
        advancedOptionsButton = new Button(contents, SWT.CHECK);
        advancedOptionsButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        advancedOptionsButton.setSelection(false);
        advancedOptionsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Only toggles the field; the advanced-options text is not checked by
                // enableOkButton and is sent as typed.
                advancedOptionsText.setEnabled(advancedOptionsButton.getSelection());
            }
        });
        Label advancedOptionsLabel = new Label(contents, SWT.NONE);
        advancedOptionsLabel.setText(Messages.advancedOptionsLabel);
        advancedOptionsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        advancedOptionsText = new Text(contents, SWT.BORDER);
        advancedOptionsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Starts disabled to match the unchecked box.
        advancedOptionsText.setEnabled(advancedOptionsButton.getSelection());
        /*---------------------------------------------------------*/
		
		return comp;
	}
	
	/**
	 * Length is counted in bytes of the platform default charset rather than in characters, and 64
	 * or more counts as too long: 63 ASCII characters pass, 64 fail, and a text with multi-byte
	 * characters can fail with fewer characters.
	 */
	private boolean isInputTooLong(String input) {
		boolean tooLong = false;
		byte[] bytes = input.getBytes();
		if(bytes.length >= 64) {
		    tooLong = true;
		}
		
		return tooLong;
	}
	
    /**
     * Recomputes OK from the current widget contents on every call instead of from errorList, so
     * OK can stay disabled before any error message has been shown, for example while the fields
     * are still untouched.
     */
    private void enableOkButton() {
    	boolean enabled = true;
    	// A username that is empty or 64 bytes or longer blocks OK in both modes.
    	if(usernameText.getText().isEmpty() || isInputTooLong(usernameText.getText())) {
    	    enabled=false;
    	}
    	
    	// An over-long password blocks OK when it will be sent: always in normal mode, and only
    	// with the box checked in super-user mode.
    	if(passwordSelectedButton != null && passwordSelectedButton.getSelection() && isInputTooLong(passwordText.getText())) {
    	    enabled=false;
        } else if(passwordSelectedButton == null && isInputTooLong(passwordText.getText())) {
            enabled=false;
        }
    	
        // A non-empty password is required only in normal mode.
        if(!isSuperUser && passwordText.getText().isEmpty()) {
            enabled=false;
        }
        
        // isSuperUser guards the use of currentPasswordText, which is null in normal mode.
        if(isSuperUser && currentPasswordText.getText().isEmpty()) {
            enabled=false;
        }
        
        // The password and its confirmation must be equal when the password will be sent: always
        // in normal mode, and only with the box checked in super-user mode. Two empty fields count
        // as matching.
        if(passwordSelectedButton != null && passwordSelectedButton.getSelection() && !passwordText.getText().equals(confirmPasswordText.getText())) {
            enabled=false;
        } else if(passwordSelectedButton == null && !passwordText.getText().equals(confirmPasswordText.getText())) {
            enabled=false;
        }
    	
        // The current password and its confirmation must always match in super-user mode. Example:
        // current "ab" and confirmation "abc" keep OK disabled even when every other check passes.
        if(isSuperUser && !currentPasswordText.getText().equals(confirmCurrentPasswordText.getText())) {
            enabled=false;
        }
    	
        // The description limit applies only while its checkbox is selected.
        if(descriptionSelectedButton.getSelection() && isInputTooLong(descriptionText.getText())) {
    	    enabled=false;
    	}
    	
    	// Needs the button bar to exist; every caller is a listener or a method it calls, and
    	// these run only after the dialog is fully built.
    	getButton(IDialogConstants.OK_ID).setEnabled(enabled);
    }

    /**
     * Builds the command in a fixed order (head, then role, description, date format, language,
     * units, timeout, serial override, color coding, log export, enablement, advanced options),
     * adding only checked rows, then stores it and closes through the superclass.
     */
    @Override
	protected void okPressed() {
    	String commandBeginning = getCommandBeginning();
    	ArrayList<String> parameters = new ArrayList<String>();

    	// roleButton is null in super-user mode, so that check must come before reading its
    	// selection.
    	if(roleButton!=null && roleButton.getSelection()) {
    	    StringBuilder parameterBuilder = new StringBuilder();
            // Role and description values are wrapped in double quotes so values with spaces stay
            // one argument; for example, a description of lab A becomes -d "lab A". The other
            // values are appended unquoted.
            parameterBuilder.append("-pe \"");
            parameterBuilder.append(massConfigHelper.getRoleKey(roleCombo.getText()));
            parameterBuilder.append("\"");
            parameters.add(parameterBuilder.toString());

    	}
    	
    	if(descriptionSelectedButton.getSelection()) {
    	    StringBuilder parameterBuilder = new StringBuilder();
            parameterBuilder.append("-d \"");
            parameterBuilder.append(descriptionText.getText());
            parameterBuilder.append("\"");
            parameters.add(parameterBuilder.toString());

    	}
    	
    	if(dateFormatSelectedButton.getSelection()) {
    	    StringBuilder parameterBuilder = new StringBuilder();
            parameterBuilder.append("-df ");
            // Combo values are turned back from display strings into keys by the helper before
            // they are written.
            parameterBuilder.append(massConfigHelper.getDateFormatKey(dateCombo.getText()));
            parameters.add(parameterBuilder.toString());

    	}
    	
    	if(languageSelectedButton.getSelection()) {
            StringBuilder parameterBuilder = new StringBuilder();
            parameterBuilder.append("-lg ");
            parameterBuilder.append(massConfigHelper.getLangKey(languageCombo.getText()));
            parameters.add(parameterBuilder.toString());

        }
    	
    	if(unitsSelectedButton.getSelection()) {
            StringBuilder parameterBuilder = new StringBuilder();
            parameterBuilder.append("-ts ");
            parameterBuilder.append(massConfigHelper.getUnitsKey(unitsCombo.getText()));
            parameters.add(parameterBuilder.toString());

        }
    	
    	if(sessionTimeoutSelectedButton.getSelection()) {
            StringBuilder parameterBuilder = new StringBuilder();
            parameterBuilder.append("-st ");
            // Writes the spinner's whole-number value, for example -st 5 when the default is left
            // in place.
            parameterBuilder.append(sessionTimeoutSpinner.getSelection());
            parameters.add(parameterBuilder.toString());

        }
    	
    	if(serialOverrideSelectedButton.getSelection()) {
            StringBuilder parameterBuilder = new StringBuilder();
            parameterBuilder.append("-sr ");
            parameterBuilder.append(massConfigHelper.getEnablementKey(serialOverrideCombo.getText()));
            parameters.add(parameterBuilder.toString());

        }
    	
    	if(logColorCodingButton.getSelection()) {
            StringBuilder parameterBuilder = new StringBuilder();
            parameterBuilder.append("-el ");
            parameterBuilder.append(massConfigHelper.getEnablementKey(logColorCodingCombo.getText()));
            parameters.add(parameterBuilder.toString());

        }
    	
    	if(logExportSelectedButton.getSelection()) {
            StringBuilder parameterBuilder = new StringBuilder();
            parameterBuilder.append("-lf ");
            parameterBuilder.append(massConfigHelper.getLogKey(logExportCombo.getText()));
            parameters.add(parameterBuilder.toString());

        }
    	
    	if(enableUserButton.getSelection()) {
            StringBuilder parameterBuilder = new StringBuilder();
            parameterBuilder.append("-e ");
            parameterBuilder.append(massConfigHelper.getEnablementKey(enablementCombo.getText()));
            parameters.add(parameterBuilder.toString());

        }
    	
    	if(advancedOptionsButton.getSelection()) {
            StringBuilder parameterBuilder = new StringBuilder();
            // The advanced text is added unchanged as one entry, with no flag or quoting.
            parameterBuilder.append(advancedOptionsText.getText());
            parameters.add(parameterBuilder.toString());

        }
    	
    	// The action type is always ADD in both modes; only the super-user flag set next tells
    	// them apart.
    	userAction = new UserAction(UserAction.Action.ADD, commandBeginning, parameters);
    	userAction.setSuperUser(isSuperUser);
    	
    	// The superclass sets the OK return code and closes the dialog, so userAction must be set
    	// before this call.
    	super.okPressed();
	}
	
	/**
	 * Builds the head of the command from the username and passwords, unquoted. Normal mode with
	 * username ops1 and password x gives "user -n ops1 -pw x"; super-user mode gives "user -n
	 * <name> -cp <current>", followed by " -pw <new>" only when the new-password box is checked.
	 */
	private String getCommandBeginning() {
	    StringBuilder userStringBuilder = new StringBuilder("user -n ");
        userStringBuilder.append(usernameText.getText());
        
        if(isSuperUser) {
            userStringBuilder.append(" -cp ");
            userStringBuilder.append(currentPasswordText.getText());
        }
        
        // In super-user mode passwordSelectedButton is always created, so reading its selection
        // here is valid; in normal mode the else branch always adds the password.
        if(isSuperUser && passwordSelectedButton.getSelection()) {
            userStringBuilder.append(" -pw ");
            userStringBuilder.append(passwordText.getText());
        } else if(!isSuperUser) {
            userStringBuilder.append(" -pw ");
            userStringBuilder.append(passwordText.getText());
        }
        
        return userStringBuilder.toString();
	}

	/**
	 * Returns null unless okPressed ran.
	 */
	public UserAction getUserAction() {
		return userAction;
	}
	
	/**
	 * Compares two password fields and raises or clears one keyed mismatch error; it is both a
	 * modify listener for the fields and a selection listener for the optional checkbox, and both
	 * paths run the same check.
	 */
	public class MatchingPasswordsListener extends SelectionAdapter implements ModifyListener {
	    private Text password1;
	    private Text password2;
	    private String label;
	    private Button enabledCheckbox;
	    private String errorKey;

	    /**
	     * errorKey keeps the two password pairs' errors apart, label goes into the message, and
	     * enabledCheckbox may be null, meaning the comparison always applies.
	     */
	    public MatchingPasswordsListener(Text password1, Text password2, String errorKey, String label, Button enabledCheckbox) {
			this.password1 = password1;
			this.password2 = password2;
			this.label = label;
			this.enabledCheckbox = enabledCheckbox;
			this.errorKey = errorKey;
		}

	    public void modifyText(ModifyEvent e) {
	        doCheck();
	    }

	    public void widgetSelected(SelectionEvent e) { doCheck(); }

	    private void doCheck() {
	        // An unchecked box means the pair will not be sent, so any mismatch error is cleared
	        // instead of checked.
	        if(enabledCheckbox != null && !enabledCheckbox.getSelection()) {
	        	removeError(errorKey);
	        } else if(!password1.getText().equals(password2.getText())) {
	        	// Texts are compared exactly, so two empty fields match; the label is bound into
	        	// the message template by NLS.
	        	setError(errorKey, NLS.bind(Messages.passwordMatchErrorMessage, label));
	        } else {
	        	removeError(errorKey);
	        }
	        // Recomputes OK after every check, because setError and removeError alone do not cover
	        // the case where the error list was unchanged.
	        enableOkButton();
	    }
    }
}

/*
 * Builds a resizable title-area dialog in which each of thirteen user-default settings has its own
 * check box, label and input widget, and turns the checked settings into a UserAction when OK is
 * pressed. Every check-box listener switches its own widget on or off, pre-selects a default
 * value, and then calls enableOkButton, which re-reads all thirteen check boxes and the
 * description length. Choice lists come from UserMassConfigHelper as display strings, and
 * okPressed maps them back to keys through the same helper. Callers open the dialog and afterwards
 * read getUserDefaultsAction, which stays null unless OK was pressed.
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

/**
 * The dialog for modifying user default settings.
 */
public class DefaultSettingsDialog extends TitleAreaDialog {
	/**
	 * Holds validation errors keyed by id; setError and removeError show its combined message in
	 * the title area, so each error needs a stable id such as DESCRIPTION_TOO_LONG_ID.
	 */
	private final ObservableErrorList errorList = new ObservableErrorList();

	/**
	 * Value widgets, one per setting; okPressed reads each one only when its matching check box
	 * below is selected.
	 */
	private Combo enablementCombo;
	private Combo roleCombo;
	private Text descriptionText;
	private Spinner sessionTimeoutSpinner;
	private Spinner logonAttemptsSpinner;
	private Combo logColorCodingCombo;
	private Combo logExportCombo;
	private Combo unitsCombo;
	private Combo dateCombo;
	private Combo languageCombo;
	private Combo strongPasswordsCombo;
	private Spinner passwordChangeSpinner;
	private Text advancedOptionsText;

	/**
	 * Check boxes that decide which settings okPressed emits; enableOkButton keeps OK disabled
	 * while none of them is selected.
	 */
	private Button enableUserButton;
	private Button roleButton;
	private Button descriptionSelectedButton;
	private Button sessionTimeoutSelectedButton;
	private Button logonAttemptsButton;
	private Button logColorCodingButton;
	private Button logExportSelectedButton;
	private Button unitsSelectedButton;
	private Button languageSelectedButton;
	private Button dateFormatSelectedButton;
	private Button strongPasswordsButton;
	private Button passwordChangeButton;
	private Button advancedOptionsButton;

	/**
	 * Key under which the description-length error is added to and removed from errorList, so
	 * repeated edits replace one error instead of stacking new ones.
	 */
	private static final String DESCRIPTION_TOO_LONG_ID = "DESCRIPTION_TOO_LONG_ID";

	/**
	 * Supplies the sorted choice lists and converts between display strings and keys, in both
	 * directions.
	 */
	UserMassConfigHelper massConfigHelper = null;

	/**
	 * Result of the dialog; assigned only in okPressed, so it stays null after Cancel.
	 */
	private UserAction userDefaultsAction;

	/**
	 * Create the user default settings dialog.
	 * @param parentShell Parent shell.
	 */
	public DefaultSettingsDialog(Shell parentShell) {
		super(parentShell);
		massConfigHelper = new UserMassConfigHelper();
		// OR-ing SWT.RESIZE into the inherited style keeps the default trim and adds a resizable
		// border.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	public void create() {
		// The title and message are set after super.create() because the title area they write
		// into only exists once the dialog's controls have been created.
		super.create();
		setMessage(Messages.modifyUserDefaultsMessage);
		setTitle(Messages.modifyUserDefaults);
	}

	@Override
	protected void configureShell(Shell newShell) {
		// Sets the initial size and the window title before the inherited configuration runs.
		newShell.setSize(600, 700);
		newShell.setText(Messages.modifyUserDefaults);
		super.configureShell(newShell);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Runs after createDialogArea in the JFace creation order, so the check boxes and the OK
		// button both exist here; this first call disables OK, because no box starts selected.
		super.createButtonsForButtonBar(parent);
		enableOkButton();
	}

	/**
	 * Records or replaces an error under id, shows the list's combined message, and re-evaluates
	 * OK.
	 */
	public void setError(String id, String error) {
		errorList.addError(id, error);
		setErrorMessage(errorList.getErrorMessage());
		enableOkButton();
	}

	/**
	 * Drops the error for id and refreshes the shown message; once the list is empty the message
	 * it shows is whatever the list reports.
	 */
	public void removeError(String id) {
		errorList.remove(id);
		setErrorMessage(errorList.getErrorMessage());
		enableOkButton();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Links the dialog area to a help context id so that the help button enabled below can
		// open its topic.
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(parent, "com.obmenix.isxc.massconfig.ui.DefaultSettingsDialogContextId");
		setHelpAvailable(true);
		Composite comp = (Composite) super.createDialogArea(parent);
		Composite contents = new Composite(comp, SWT.NONE);
		contents.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true));
		// Three columns per row: check box, label, and the value widget, which takes the spare
		// width.
		contents.setLayout(new GridLayout(3, false));
		final Collection<String> enablements = massConfigHelper.getSupportedEnablements();
		// The enablement list is shared by the enablement, log colour coding and strong passwords
		// combos, and the listeners look up indexes in this same array.
		final String[] enablementComboList = enablements.toArray(new String[enablements.size()]);

		enableUserButton = new Button(contents, SWT.CHECK);
		enableUserButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		Label enableUserLabel = new Label(contents, SWT.NONE);
		enableUserLabel.setText(Messages.enableUserLabel);
		enableUserLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		enablementCombo = new Combo(contents, SWT.READ_ONLY | SWT.DROP_DOWN);
		enablementCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Sorting before setItems makes the combo's item order match the array, so indexOf on the
		// array gives the right combo index.
		Arrays.sort(enablementComboList);
		enablementCombo.setItems(enablementComboList);
		// Every value widget starts disabled because its check box starts unselected; the
		// listeners are the only place this state later changes.
		enablementCombo.setEnabled(enableUserButton.getSelection());

		// Checking the box enables the combo and selects the display string for the "enable" key;
		// unchecking clears the selection. If that string is missing from the list, indexOf gives
		// -1, which Combo.select ignores, so nothing ends up selected.
		enableUserButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				enablementCombo.setEnabled(enableUserButton.getSelection());
				if (enableUserButton.getSelection()) {
					// Index lookup goes through the sorted array; for example, with items
					// {"Disabled","Enabled"} and a display string of "Enabled", index 1 is
					// selected.
					enablementCombo.select(Arrays.asList(enablementComboList)
							.indexOf(massConfigHelper.getEnablementDisplayString("enable")));
				} else {
					enablementCombo.deselectAll();
				}
				enableOkButton();
			}
		});

		roleButton = new Button(contents, SWT.CHECK);
		roleButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		Label roleLabel = new Label(contents, SWT.NONE);
		roleLabel.setText(Messages.roleLabel);
		roleLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		roleCombo = new Combo(contents, SWT.READ_ONLY | SWT.DROP_DOWN);
		roleCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Collection<String> supportedRoles = massConfigHelper.getSupportedRoles();
		final String[] roleStrings = supportedRoles.toArray(new String[supportedRoles.size()]);
		Arrays.sort(roleStrings);
		roleCombo.setItems(roleStrings);

		// Same pattern as the enablement row, defaulting to the display string of the
		// "Administrator" role key.
		roleButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				roleCombo.setEnabled(roleButton.getSelection());
				if (roleButton.getSelection()) {
					roleCombo.select(Arrays.asList(roleStrings).indexOf(massConfigHelper
							.getRoleDisplayString("Administrator")));
				} else {
					roleCombo.deselectAll();
				}
				enableOkButton();
			}
		});
		roleCombo.setEnabled(roleButton.getSelection());

		descriptionSelectedButton = new Button(contents, SWT.CHECK);
		descriptionSelectedButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// Starts unchecked explicitly; descriptionText, enableOkButton and okPressed all depend on
		// this box.
		descriptionSelectedButton.setSelection(false);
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
		descriptionText.setEnabled(descriptionSelectedButton.getSelection());
		// Validates on every keystroke, even while the text is disabled, so the too-long error is
		// already shown when the box is ticked.
		descriptionText.addModifyListener(new ModifyListener() {
			@Override public void modifyText(ModifyEvent e) {
				// Adds or removes the error under the same id, so the message never lists this
				// error twice.
				if (isDescriptionTooLong(descriptionText.getText())) {
					setError(DESCRIPTION_TOO_LONG_ID, Messages.descriptionTooLongError);
				} else {
					removeError(DESCRIPTION_TOO_LONG_ID);
				}
				enableOkButton();
			}
		});

		sessionTimeoutSelectedButton = new Button(contents, SWT.CHECK);
		sessionTimeoutSelectedButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		Label sessionTimeoutLabel = new Label(contents, SWT.NONE);
		sessionTimeoutLabel.setText(Messages.sessionTimeoutLabel);
		sessionTimeoutLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// A Text box is displayed while unchecked, and the Session Timeout spinner while checked.
		Composite sessionStack = new Composite(contents, SWT.NONE);
		StackLayout sessionStackLayout = new StackLayout();
		sessionStack.setLayout(sessionStackLayout);
		sessionStack.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Text box
		final Text sessionText = new Text(sessionStack, SWT.BORDER);
		sessionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Session timeout spinner
		sessionTimeoutSpinner = new Spinner(sessionStack, SWT.BORDER);
		sessionTimeoutSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		// value, min, max, decimal places, increment, page increment
		sessionTimeoutSpinner.setValues(5, 1, 60, 0, 1, 10);

		// Unchecked shows an enabled-state-matching placeholder Text and checked shows the
		// spinner; sessionStack.layout() is required because changing topControl alone does not
		// redraw the stack.
		sessionTimeoutSelectedButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sessionText.setEnabled(sessionTimeoutSelectedButton.getSelection());
				sessionTimeoutSpinner.setEnabled(sessionTimeoutSelectedButton.getSelection());
				if (sessionTimeoutSelectedButton.getSelection()) {
					sessionStackLayout.topControl = sessionTimeoutSpinner;
				} else {
					sessionStackLayout.topControl = sessionText;
				}
				sessionStack.layout();
				enableOkButton();
			}
		});
		// The placeholder must be set as the top control before the first layout; otherwise the
		// StackLayout would show no child.
		sessionStackLayout.topControl = sessionText;
		sessionText.setEnabled(sessionTimeoutSelectedButton.getSelection());
		sessionTimeoutSpinner.setEnabled(sessionTimeoutSelectedButton.getSelection());

		logonAttemptsButton = new Button(contents, SWT.CHECK);
		logonAttemptsButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		Label logonAttemptsLabel = new Label(contents, SWT.NONE);
		logonAttemptsLabel.setText(Messages.logonAttempts);
		logonAttemptsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// A Text box is displayed while unchecked, and the Logon Attempts spinner while checked.
		Composite logonStack = new Composite(contents, SWT.NONE);
		StackLayout logonStackLayout = new StackLayout();
		logonStack.setLayout(logonStackLayout);
		logonStack.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Text box
		final Text logonText = new Text(logonStack, SWT.BORDER);
		logonText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Logon Attempts spinner
		logonAttemptsSpinner = new Spinner(logonStack, SWT.BORDER);
		logonAttemptsSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		// value, min, max, decimal places, increment, page increment
		logonAttemptsSpinner.setValues(0, 0, 99, 0, 1, 10);

		// Same swap as the session timeout row, with the logon attempts spinner limited to 0 to
		// 99.
		logonAttemptsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				logonText.setEnabled(logonAttemptsButton.getSelection());
				logonAttemptsSpinner.setEnabled(logonAttemptsButton.getSelection());
				if (logonAttemptsButton.getSelection()) {
					logonStackLayout.topControl = logonAttemptsSpinner;
				} else {
					logonStackLayout.topControl = logonText;
				}
				logonStack.layout();
				enableOkButton();
			}
		});
		// Starts on the placeholder text, matching the unchecked box.
		logonStackLayout.topControl = logonText;

		logonText.setEnabled(logonAttemptsButton.getSelection());
		logonAttemptsSpinner.setEnabled(logonAttemptsButton.getSelection());

		logColorCodingButton = new Button(contents, SWT.CHECK);
		logColorCodingButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		Label logColorCodingLabel = new Label(contents, SWT.NONE);
		logColorCodingLabel.setText(Messages.logColorCodingLabel);
		logColorCodingLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		logColorCodingCombo = new Combo(contents, SWT.READ_ONLY | SWT.DROP_DOWN);
		logColorCodingCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The array was already sorted for the enablement combo, so this second sort leaves the
		// order unchanged and the same indexes stay valid for this combo's listener.
		Arrays.sort(enablementComboList);
		logColorCodingCombo.setItems(enablementComboList);

		logColorCodingButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				logColorCodingCombo.setEnabled(logColorCodingButton.getSelection());
				if (logColorCodingButton.getSelection()) {
					logColorCodingCombo.select(Arrays.asList(enablementComboList).indexOf(
						massConfigHelper.getEnablementDisplayString("enable")));
				} else {
					logColorCodingCombo.deselectAll();
				}
				enableOkButton();
			}
		});
		logColorCodingCombo.setEnabled(logColorCodingButton.getSelection());

		logExportSelectedButton = new Button(contents, SWT.CHECK);
		logExportSelectedButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		Label logExportLabel = new Label(contents, SWT.NONE);
		logExportLabel.setText(Messages.logExportLabel);
		logExportLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		logExportCombo = new Combo(contents, SWT.READ_ONLY | SWT.DROP_DOWN);
		logExportCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Collection<String> supportedLogTypes = massConfigHelper.getSupportedLogTypes();
		// Log types are sorted like the other lists so that the listener can find "csv"'s display
		// string by array index.
		final String[] logComboList = supportedLogTypes.toArray(new String[supportedLogTypes.size()]);
		Arrays.sort(logComboList);
		logExportCombo.setItems(logComboList);

		logExportSelectedButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				logExportCombo.setEnabled(logExportSelectedButton.getSelection());
				if (logExportSelectedButton.getSelection()) {
					logExportCombo.select(Arrays.asList(logComboList)
							.indexOf(massConfigHelper.getLogDisplayString("csv")));
				} else {
					logExportCombo.deselectAll();
				}
				enableOkButton();
			}
		});
		logExportCombo.setEnabled(logExportSelectedButton.getSelection());

		unitsSelectedButton = new Button(contents, SWT.CHECK);
		unitsSelectedButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		Label unitsLabel = new Label(contents, SWT.NONE);
		unitsLabel.setText(Messages.unitsLabel);
		unitsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		unitsCombo = new Combo(contents, SWT.READ_ONLY | SWT.DROP_DOWN);
		unitsCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Collection<String> supportedUnits = massConfigHelper.getSupportedUnits();
		final String[] unitComboList = supportedUnits.toArray(new String[supportedUnits.size()]);
		Arrays.sort(unitComboList);
		unitsCombo.setItems(unitComboList);

		// Defaults the units combo to the display string of the "metric" key when checked.
		unitsSelectedButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				unitsCombo.setEnabled(unitsSelectedButton.getSelection());
				if (unitsSelectedButton.getSelection()) {
					unitsCombo.select(Arrays.asList(unitComboList)
							.indexOf(massConfigHelper.getUnitsDisplayString("metric")));
				} else {
					unitsCombo.deselectAll();
				}
				enableOkButton();
			}
		});
		unitsCombo.setEnabled(unitsSelectedButton.getSelection());

		dateFormatSelectedButton = new Button(contents, SWT.CHECK);
		dateFormatSelectedButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		dateFormatSelectedButton.setSelection(false);
		Label dateFormatLabel = new Label(contents, SWT.NONE);
		dateFormatLabel.setText(Messages.dateFormatLabel);
		dateFormatLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		dateCombo = new Combo(contents, SWT.READ_ONLY | SWT.DROP_DOWN);
		dateCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Collection<String> supportedDateFormats = massConfigHelper.getSupportedDateFormats();
		final String[] dateStrings = supportedDateFormats.toArray(new String[supportedDateFormats.size()]);
		Arrays.sort(dateStrings);
		dateCombo.setItems(dateStrings);

		// Defaults to the display string of the "mm/dd/yyyy" date key when checked.
		dateFormatSelectedButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dateCombo.setEnabled(dateFormatSelectedButton.getSelection());
				if (dateFormatSelectedButton.getSelection()) {
					dateCombo.select(Arrays.asList(dateStrings)
							.indexOf(massConfigHelper.getDateDisplayString("mm/dd/yyyy")));
				} else {
					dateCombo.deselectAll();
				}
				enableOkButton();
			}
		});
		dateCombo.setEnabled(dateFormatSelectedButton.getSelection());

		languageSelectedButton = new Button(contents, SWT.CHECK);
		languageSelectedButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		languageSelectedButton.setSelection(false);
		Label languageLabel = new Label(contents, SWT.NONE);
		languageLabel.setText(Messages.languageLabel);
		languageLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		languageCombo = new Combo(contents, SWT.READ_ONLY | SWT.DROP_DOWN);
		languageCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Collection<String> supportedLanguages = massConfigHelper.getSupportedLanguages();
		final String[] langComboList = supportedLanguages.toArray(new String[supportedLanguages.size()]);
		Arrays.sort(langComboList);
		languageCombo.setItems(langComboList);

		// Defaults to the display string of the "enUS" language key when checked.
		languageSelectedButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				languageCombo.setEnabled(languageSelectedButton.getSelection());
				if (languageSelectedButton.getSelection()) {
					languageCombo.select(Arrays.asList(langComboList)
							.indexOf(massConfigHelper.getLangDisplayString("enUS")));
				} else {
					languageCombo.deselectAll();
				}
				enableOkButton();
			}
		});
		languageCombo.setEnabled(languageSelectedButton.getSelection());

		// Empty label filling the check-box column so that the note below starts under the label
		// column.
		Label languageMessageSpacer = new Label(contents, SWT.NONE);
		languageMessageSpacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		StyledText languageMessage = new StyledText(contents, SWT.WRAP | SWT.READ_ONLY);
		// Spanning two columns lets the note occupy the label and value cells of its row without
		// shifting later rows.
		GridData languageMessageData = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
		languageMessageData.horizontalSpan = 2;
		languageMessage.setLayoutData(languageMessageData);
		languageMessage.setBottomMargin(20);
		// Copying the parent background makes the read-only StyledText look like plain text
		// instead of an input field.
		languageMessage.setBackground(languageMessage.getParent().getBackground());
		languageMessage.setText(Messages.languageMessage);

		strongPasswordsButton = new Button(contents, SWT.CHECK);
		strongPasswordsButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		Label strongPasswordsLabel = new Label(contents, SWT.NONE);
		strongPasswordsLabel.setText(Messages.strongPasswords);
		strongPasswordsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		strongPasswordsCombo = new Combo(contents, SWT.READ_ONLY | SWT.DROP_DOWN);
		strongPasswordsCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Re-sorts the shared enablement array; its order is unchanged, so the listener below
		// still resolves the "enable" display string to the correct combo index.
		Arrays.sort(enablementComboList);
		strongPasswordsCombo.setItems(enablementComboList);

		strongPasswordsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				strongPasswordsCombo.setEnabled(strongPasswordsButton.getSelection());
				if (strongPasswordsButton.getSelection()) {
					strongPasswordsCombo.select(Arrays.asList(enablementComboList)
							.indexOf(massConfigHelper.getEnablementDisplayString("enable")));
				} else {
					strongPasswordsCombo.deselectAll();
				}
				enableOkButton();
			}
		});
		strongPasswordsCombo.setEnabled(strongPasswordsButton.getSelection());

		passwordChangeButton = new Button(contents, SWT.CHECK);
		passwordChangeButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		Label passwordChangeLabel = new Label(contents, SWT.NONE);
		passwordChangeLabel.setText(Messages.passwordChangeDays);
		passwordChangeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// A Text box is displayed while unchecked, and the Password Change spinner while checked.
		Composite passwordStack = new Composite(contents, SWT.NONE);
		StackLayout passwordStackLayout = new StackLayout();
		passwordStack.setLayout(passwordStackLayout);
		passwordStack.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Text box
		final Text passwordText = new Text(passwordStack, SWT.BORDER);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Password Change spinner
		passwordChangeSpinner = new Spinner(passwordStack, SWT.BORDER);
		passwordChangeSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		// value, min, max, decimal places, increment, page increment
		passwordChangeSpinner.setValues(0, 0, 365, 0, 1, 10);

		// Same swap as the other spinner rows; this spinner runs from 0 to 365.
		passwordChangeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				passwordText.setEnabled(passwordChangeButton.getSelection());
				passwordChangeSpinner.setEnabled(passwordChangeButton.getSelection());
				if (passwordChangeButton.getSelection()) {
					passwordStackLayout.topControl = passwordChangeSpinner;
				} else {
					passwordStackLayout.topControl = passwordText;
				}
				passwordStack.layout();
				enableOkButton();
			}
		});
		// Starts on the placeholder text, matching the unchecked box.
		passwordStackLayout.topControl = passwordText;

		passwordText.setEnabled(passwordChangeButton.getSelection());
		passwordChangeSpinner.setEnabled(passwordChangeButton.getSelection());

		advancedOptionsButton = new Button(contents, SWT.CHECK);
		advancedOptionsButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		advancedOptionsButton.setSelection(false);
		// Free text that okPressed appends without any flag, so whatever is typed is added as one
		// parameter entry.
		advancedOptionsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				advancedOptionsText.setEnabled(advancedOptionsButton.getSelection());
				enableOkButton();
			}
		});
		Label advancedOptionsLabel = new Label(contents, SWT.NONE);
		advancedOptionsLabel.setText(Messages.advancedOptionsLabel);
		advancedOptionsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		advancedOptionsText = new Text(contents, SWT.BORDER);
		advancedOptionsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		advancedOptionsText.setEnabled(advancedOptionsButton.getSelection());

		return comp;
	}

	/**
	 * OK is disabled when no check box is selected, or when the description is too long; the
	 * description is checked even when its box is unticked. This method assumes the OK button
	 * exists, which holds only after createButtonsForButtonBar.
	 */
	private void enableOkButton() {
		if (!enableUserButton.getSelection() && !roleButton.getSelection() && !descriptionSelectedButton.getSelection()
				&& !sessionTimeoutSelectedButton.getSelection() && !logonAttemptsButton.getSelection()
				&& !logColorCodingButton.getSelection() && !logExportSelectedButton.getSelection()
				&& !unitsSelectedButton.getSelection() && !languageSelectedButton.getSelection()
				&& !dateFormatSelectedButton.getSelection() && !strongPasswordsButton.getSelection()
				&& !passwordChangeButton.getSelection() && !advancedOptionsButton.getSelection()) {
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		} else {
			// Test error conditions
			if (isDescriptionTooLong(descriptionText.getText())) {
				// The description test does not depend on descriptionSelectedButton, so a long
				// unused description still blocks OK until it is shortened.
				getButton(IDialogConstants.OK_ID).setEnabled(false);
			} else {
				getButton(IDialogConstants.OK_ID).setEnabled(true);
			}
		}
	}

	@Override
	protected void okPressed() {
		// Fixed command name passed to UserAction; the parameters list holds one string per
		// checked setting, in the order of the if blocks below.
		final String commandBeginning = "userdflt";
		StringBuilder parameterBuilder = null;
		final ArrayList<String> parameters = new ArrayList<String>();

		// Each block builds "flag value" from the widget; combo text is converted from its display
		// string back to a key through massConfigHelper.
		if (enableUserButton.getSelection()) {
			parameterBuilder = new StringBuilder();
			parameterBuilder.append("-e ");//$NON-NLS-1$
			parameterBuilder.append(massConfigHelper.getEnablementKey(enablementCombo.getText()));
			parameters.add(parameterBuilder.toString());

		}

		if (roleButton.getSelection()) {
			parameterBuilder = new StringBuilder();
			// Role keys are wrapped in double quotes, so a key containing spaces stays a single
			// value.
			parameterBuilder.append("-pe \"");
			parameterBuilder.append(massConfigHelper.getRoleKey(roleCombo.getText()));
			parameterBuilder.append("\"");
			parameters.add(parameterBuilder.toString());

		}

		if (descriptionSelectedButton.getSelection()) {
			parameterBuilder = new StringBuilder();
			// The description is quoted but inserted as typed; enableOkButton has already limited
			// it to 63 bytes.
			parameterBuilder.append("-d \"");
			parameterBuilder.append(descriptionText.getText());
			parameterBuilder.append("\"");
			parameters.add(parameterBuilder.toString());

		}

		if (sessionTimeoutSelectedButton.getSelection()) {
			parameterBuilder = new StringBuilder();
			parameterBuilder.append("-st ");
			// Spinner values are appended as integers; for example, a session timeout of 5 gives
			// "-st 5" and a logon-attempts value of 0 gives "-bl 0".
			parameterBuilder.append(sessionTimeoutSpinner.getSelection());
			parameters.add(parameterBuilder.toString());

		}

		if (logonAttemptsButton.getSelection()) {
			parameterBuilder = new StringBuilder();
			parameterBuilder.append("-bl ");
			parameterBuilder.append(logonAttemptsSpinner.getSelection());
			parameters.add(parameterBuilder.toString());

		}

		if (logColorCodingButton.getSelection()) {
			parameterBuilder = new StringBuilder();
			parameterBuilder.append("-el ");
			// Log colour coding and strong passwords reuse the enablement mapping, because their
			// combos share the enablement list.
			parameterBuilder.append(massConfigHelper.getEnablementKey(logColorCodingCombo.getText()));
			parameters.add(parameterBuilder.toString());

		}

		if (logExportSelectedButton.getSelection()) {
			parameterBuilder = new StringBuilder();
			parameterBuilder.append("-lf ");
			parameterBuilder.append(massConfigHelper.getLogKey(logExportCombo.getText()));
			parameters.add(parameterBuilder.toString());

		}

		if (unitsSelectedButton.getSelection()) {
			parameterBuilder = new StringBuilder();
			parameterBuilder.append("-ts ");
			parameterBuilder.append(massConfigHelper.getUnitsKey(unitsCombo.getText()));
			parameters.add(parameterBuilder.toString());

		}

		if (dateFormatSelectedButton.getSelection()) {
			parameterBuilder = new StringBuilder();
			parameterBuilder.append("-df ");
			parameterBuilder.append(massConfigHelper.getDateFormatKey(dateCombo.getText()));
			parameters.add(parameterBuilder.toString());

		}

		if (languageSelectedButton.getSelection()) {
			parameterBuilder = new StringBuilder();
			parameterBuilder.append("-lg ");
			parameterBuilder.append(massConfigHelper.getLangKey(languageCombo.getText()));
			parameters.add(parameterBuilder.toString());

		}

		if (strongPasswordsButton.getSelection()) {
			parameterBuilder = new StringBuilder();
			parameterBuilder.append("-sp ");
			parameterBuilder.append(massConfigHelper.getEnablementKey(strongPasswordsCombo.getText()));
			parameters.add(parameterBuilder.toString());

		}

		if (passwordChangeButton.getSelection()) {
			parameterBuilder = new StringBuilder();
			parameterBuilder.append("-pp ");
			parameterBuilder.append(passwordChangeSpinner.getSelection());
			parameters.add(parameterBuilder.toString());

		}

		if (advancedOptionsButton.getSelection()) {
			parameterBuilder = new StringBuilder();

			// Added without a flag, so an empty but ticked field adds an empty string to the list.
			parameterBuilder.append(advancedOptionsText.getText());
			parameters.add(parameterBuilder.toString());

		}

		// The action must be built before super.okPressed(), because that call closes the dialog
		// and disposes the widgets read above.
		userDefaultsAction = new UserAction(UserAction.Action.DEFAULTS, commandBeginning, parameters);

		super.okPressed();
	}

	/**
	 * Get the user action.
	 * @return the user action.
	 */
	public UserAction getUserDefaultsAction() {
		// Returns null unless okPressed ran; read it only after the dialog returned OK.
		return userDefaultsAction;
	}

	/**
	 * Counts bytes in the platform default charset, not characters, so multibyte text reaches the
	 * limit sooner: 63 ASCII characters pass, 64 fail, and 32 two-byte characters (64 bytes) also
	 * fail.
	 */
	private boolean isDescriptionTooLong(String description) {

		boolean tooLong = false;

		// Descriptions are limited to 63 bytes.
		byte[] bytes = description.getBytes();
		// Uses >= 64 so that 63 bytes is the largest accepted length.
		if (bytes.length >= 64) {
			tooLong = true;
		}

		return tooLong;
	}
}

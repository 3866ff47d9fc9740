package com.obmenix.isxc.widgetutils.dialogs;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * An input dialog with a masked text field. The validator checks the text from the moment the
 * dialog opens: while it reports an error, the message is shown and OK is disabled.
 */
public class PasswordDialog extends org.eclipse.jface.dialogs.InputDialog {

	public PasswordDialog(Shell parentShell, String title, String message, String initialValue, IInputValidator validator) {
		super(parentShell, title, message, initialValue, validator);
	}

	/**
	 * Returns the text entered when OK was pressed, or null when the dialog was cancelled.
	 */
	public String getSelectedValue() {
		return getValue();
	}

	@Override
	protected int getInputTextStyle() {
		// The style is applied when the text is created, so the typed characters are masked from
		// the start.
		return super.getInputTextStyle() | SWT.PASSWORD;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The OK button exists only once this has run, and validateInput enables or disables it.
		super.createButtonsForButtonBar(parent);
		// JFace validates only when the text changes, which an empty initial value never does.
		validateInput();
	}
}

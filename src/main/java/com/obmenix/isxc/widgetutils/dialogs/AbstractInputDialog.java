package com.obmenix.isxc.widgetutils.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog with a title, a message and an input area below it. Subclasses build the input area and
 * read it back when OK is pressed.
 */
abstract class AbstractInputDialog extends Dialog {

	private final String title;
	private final String message;

	AbstractInputDialog(Shell parentShell, String title, String message) {
		super(parentShell);
		this.title = title;
		this.message = message;
	}

	/**
	 * Creates the input controls in the dialog area, which has a one-column GridLayout.
	 */
	protected abstract void createInput(Composite parent);

	/**
	 * Reads the input controls back; called when OK is pressed, before the dialog closes.
	 */
	protected abstract void storeInput();

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Dialog's own area has a one-column GridLayout, which createInput relies on.
		Composite area = (Composite) super.createDialogArea(parent);
		if (message != null) {
			Label label = new Label(area, SWT.WRAP);
			label.setText(message);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			// The width hint makes the wrapping label wrap instead of widening the dialog to one
			// line.
			data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
			label.setLayoutData(data);
		}
		createInput(area);
		// Applied after createInput so the input controls get the dialog font too.
		applyDialogFont(area);
		return area;
	}

	@Override
	protected void okPressed() {
		// Must come first: super.okPressed closes the dialog and disposes the controls storeInput
		// reads.
		storeInput();
		super.okPressed();
	}
}

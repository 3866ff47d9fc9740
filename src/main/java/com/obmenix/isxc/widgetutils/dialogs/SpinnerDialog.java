package com.obmenix.isxc.widgetutils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * Lets the user choose a whole number between a minimum and a maximum with a spinner. The initial
 * value is brought into that range.
 */
public class SpinnerDialog extends AbstractInputDialog {

	private final int min;
	private final int max;
	private int value;
	private Spinner spinner;

	public SpinnerDialog(Shell parentShell, String title, String message, int value, int min, int max) {
		super(parentShell, title, message);
		this.min = min;
		this.max = max;
		// Clamped to the range: with min 0 and max 10, 15 becomes 10 and -3 becomes 0.
		this.value = Math.max(min, Math.min(max, value));
	}

	/**
	 * Returns the value chosen when OK was pressed; until then, the initial value.
	 */
	public int getSelectedValue() {
		return value;
	}

	@Override
	protected void createInput(Composite parent) {
		spinner = new Spinner(parent, SWT.BORDER);
		// No decimal digits, steps of 1, page steps of 10.
		spinner.setValues(value, min, max, 0, 1, 10);
		spinner.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	@Override
	protected void storeInput() {
		// Read here, before OK disposes the spinner.
		value = spinner.getSelection();
	}
}

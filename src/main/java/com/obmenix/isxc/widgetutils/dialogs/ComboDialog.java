package com.obmenix.isxc.widgetutils.dialogs;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user pick one of the allowed values from a read-only combo. The initial value is
 * preselected when it is one of them.
 */
public class ComboDialog extends AbstractInputDialog {

	private final String[] allowedValues;
	private final String initialValue;
	private String selectedValue;
	private Combo combo;

	public ComboDialog(Shell parentShell, String title, String message, String[] allowedValues, String initialValue) {
		super(parentShell, title, message);
		// The copy keeps later changes to the caller's array out of the combo; null means no
		// values.
		this.allowedValues = (allowedValues == null) ? new String[0] : allowedValues.clone();
		this.initialValue = initialValue;
	}

	/**
	 * Returns the value selected when OK was pressed, or null when none was selected or the dialog
	 * was not closed with OK.
	 */
	public String getSelectedValue() {
		return selectedValue;
	}

	@Override
	protected void createInput(Composite parent) {
		combo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		combo.setItems(allowedValues);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// A null or unlisted initial value gives -1 and leaves nothing selected; with duplicates,
		// the first match is chosen.
		int index = Arrays.asList(allowedValues).indexOf(initialValue);
		if (index >= 0) {
			combo.select(index);
		}
	}

	@Override
	protected void storeInput() {
		int index = combo.getSelectionIndex();
		// A read-only combo with nothing selected gives -1, read as null.
		selectedValue = (index < 0) ? null : combo.getItem(index);
	}
}

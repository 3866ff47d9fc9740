package com.obmenix.isxc.widgetutils.dialogs;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.widgets.Shell;

/**
 * The text input dialog of the mass configuration pages: the JFace input dialog, whose getValue()
 * is null unless OK closed it.
 */
public class InputDialog extends org.eclipse.jface.dialogs.InputDialog {

	public InputDialog(Shell parentShell, String title, String message, String initialValue, IInputValidator validator) {
		// Passes everything to JFace; a null validator lets OK accept any text.
		super(parentShell, title, message, initialValue, validator);
	}
}

package com.obmenix.isxc.widgetutils.dialogs;

import com.obmenix.isxc.widgetutils.views.columns.ColumnInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Lets the user choose which columns of a tree are shown, with one check box per column. Columns
 * that are always shown are checked and cannot be unchecked. OK shows and hides the columns.
 */
public class TreeColumnChooserDialog extends AbstractInputDialog {

	private static final String TITLE = "Configure Columns";
	private static final String MESSAGE = "Select the columns to show:";

	private final List<ColumnInfo> columns;
	private final String helpContextId;
	private final List<Button> checkBoxes = new ArrayList<Button>();

	/**
	 * The columns are those the viewer's tree was built from. A null help context id gives the
	 * dialog no help.
	 */
	public TreeColumnChooserDialog(Shell parentShell, TreeViewer viewer, List<ColumnInfo> columns, String helpContextId) {
		super(parentShell, TITLE, MESSAGE);
		// The list is kept, not copied: storeInput changes the caller's ColumnInfo objects.
		this.columns = columns;
		this.helpContextId = helpContextId;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (helpContextId != null) {
			// The help is set on the shell, so it covers the whole dialog.
			PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, helpContextId);
		}
	}

	@Override
	protected void createInput(Composite parent) {
		for (ColumnInfo info : columns) {
			Button checkBox = new Button(parent, SWT.CHECK);
			checkBox.setText(info.getName());
			// A forced column shows as checked even when it is marked not visible.
			checkBox.setSelection(info.isForceDisplay() || info.isVisible());
			// A disabled box cannot be unchecked, so OK always keeps a forced column visible.
			checkBox.setEnabled(!info.isForceDisplay());
			checkBoxes.add(checkBox);
		}
	}

	@Override
	protected void storeInput() {
		// The boxes were added in column order, so index i matches in both lists.
		for (int i = 0; i < columns.size(); i++) {
			columns.get(i).setVisible(checkBoxes.get(i).getSelection());
		}
	}
}

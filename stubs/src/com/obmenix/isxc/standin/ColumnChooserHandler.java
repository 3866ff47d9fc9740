package com.obmenix.isxc.standin;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

import com.obmenix.isxc.widgetutils.dialogs.TreeColumnChooserDialog;
import com.obmenix.isxc.widgetutils.views.columns.ColumnInfo;

/**
 * Stand-in for the management client's column chooser of its table views: for the active part
 * that adapts to a TreeViewer and to its columns (ColumnInfo.class gives the List of ColumnInfo),
 * opens the column chooser over them.
 */
public class ColumnChooserHandler extends AbstractHandler {
	public static final String ID = "com.obmenix.isxc.standin.chooseColumns";

	@Override
	@SuppressWarnings("unchecked")
	public Object execute(ExecutionEvent event) {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		TreeViewer viewer = part == null ? null : part.getAdapter(TreeViewer.class);
		// typed as Object: the part answers ColumnInfo.class with a List, not a ColumnInfo
		Object columns = part == null ? null : part.getAdapter((Class<Object>) (Class<?>) ColumnInfo.class);
		if (viewer != null && columns instanceof List) {
			new TreeColumnChooserDialog(HandlerUtil.getActiveShell(event), viewer, (List<ColumnInfo>) columns, null).open();
		}
		return null;
	}
}

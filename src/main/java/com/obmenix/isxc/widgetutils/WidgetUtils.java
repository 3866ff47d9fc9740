package com.obmenix.isxc.widgetutils;

import java.util.Arrays;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Shared helpers: the look of the column chooser button, and reading the text of a tree's columns.
 */
public final class WidgetUtils {

	private static final String COLUMN_CHOOSER_TEXT = "Configure columns";

	private WidgetUtils() {
	}

	/**
	 * Returns the tool tip of the tool item that opens the column chooser.
	 */
	public static String getColumnChooserItemText() {
		return COLUMN_CHOOSER_TEXT;
	}

	/**
	 * Returns the image of the tool item that opens the column chooser, one of the workbench's
	 * shared images. Callers create an image from it.
	 */
	public static ImageDescriptor getColumnChooserImageDescriptor() {
		// PlatformUI.getWorkbench throws when no workbench is running.
		return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_DEF_VIEW);
	}

	/**
	 * Returns the text the column's label provider shows for the element, or null when the column
	 * has no text label provider.
	 */
	public static String getColumnText(ColumnViewer viewer, int columnIndex, Object element) {
		CellLabelProvider provider = viewer.getLabelProvider(columnIndex);
		// Any other label provider, such as a plain CellLabelProvider, gives null; the exporters
		// write that as an empty field.
		if (provider instanceof ILabelProvider labelProvider) {
			return labelProvider.getText(element);
		}
		return null;
	}

	/**
	 * Returns the indexes of the tree's shown columns (width above 0) in display order.
	 */
	public static int[] getVisibleColumns(Tree tree) {
		// Column indexes are creation indexes in display order. Example: order [2, 0, 1] with
		// column 0 at width 0 gives [2, 1].
		return Arrays.stream(tree.getColumnOrder()).filter(index -> tree.getColumn(index).getWidth() > 0).toArray();
	}
}

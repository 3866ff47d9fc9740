package com.obmenix.isxc.widgetutils.filters;

import com.obmenix.isxc.widgetutils.WidgetUtils;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.dialogs.PatternFilter;

/**
 * A pattern filter for trees with columns: a row matches when the text of any of its columns
 * matches the pattern. A tree without columns is filtered as PatternFilter does.
 */
public class TreeViewerPatternFilter extends PatternFilter {

	@Override
	protected boolean isLeafMatch(Viewer viewer, Object element) {
		// A viewer that is not a TreeViewer, or a tree with no columns, gets the label-based match
		// of PatternFilter.
		if (!(viewer instanceof TreeViewer treeViewer) || treeViewer.getTree().getColumnCount() == 0) {
			return super.isLeafMatch(viewer, element);
		}
		for (int index = 0; index < treeViewer.getTree().getColumnCount(); index++) {
			String text = WidgetUtils.getColumnText(treeViewer, index, element);
			// Columns with null text are skipped, and one matching column is enough for the row.
			if (text != null && wordMatches(text)) {
				return true;
			}
		}
		return false;
	}
}

package com.obmenix.isxc.widgetutils.views;

import com.obmenix.isxc.widgetutils.WidgetUtils;

import java.util.Locale;

import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Selects the rows of a tree viewer in which the text of a shown column contains the pattern,
 * ignoring case. Every row is selected while the pattern is empty.
 */
public class ColumnViewerFilter implements IFilter {

	private final TreeViewer viewer;
	private String pattern = "";

	public ColumnViewerFilter(TreeViewer viewer) {
		this.viewer = viewer;
	}

	public void setPattern(String pattern) {
		// Lower-cased once with Locale.ROOT, the same way select() lowers each column text. A null
		// pattern counts as empty and selects every row.
		this.pattern = (pattern == null) ? "" : pattern.toLowerCase(Locale.ROOT);
	}

	@Override
	public boolean select(Object element) {
		if (pattern.isEmpty()) {
			return true;
		}
		// Only visible columns count, so text in a hidden column never makes a row match.
		for (int index : WidgetUtils.getVisibleColumns(viewer.getTree())) {
			String text = WidgetUtils.getColumnText(viewer, index, element);
			if (text != null && text.toLowerCase(Locale.ROOT).contains(pattern)) {
				return true;
			}
		}
		return false;
	}
}

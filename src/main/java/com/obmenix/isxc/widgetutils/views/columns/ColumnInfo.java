package com.obmenix.isxc.widgetutils.views.columns;

import com.obmenix.isxc.widgetutils.sorters.AbstractInvertableViewerSorter;
import com.obmenix.isxc.widgetutils.sorters.TreeSortSelectionListener;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * The description of one tree column: header, width, label provider, sorter and whether it is
 * shown. A hidden column has width 0 and cannot be resized; showing it again restores the width it
 * had.
 */
public class ColumnInfo {

	private final String name;
	private final ColumnLabelProvider labelProvider;
	private final AbstractInvertableViewerSorter sorter;
	/** The width the column gets when it is shown. */
	private int width;
	private boolean defaultEnabled = true;
	private boolean forceDisplay;
	private TreeColumn column;

	/**
	 * The id names the column for its callers; nothing here stores column layouts.
	 */
	public ColumnInfo(String id, String name, int width, ColumnLabelProvider labelProvider,
			AbstractInvertableViewerSorter sorter) {
		this.name = name;
		this.width = width;
		this.labelProvider = labelProvider;
		this.sorter = sorter;
	}

	/**
	 * Sets whether the column is shown when it is created.
	 */
	public void setDefaultEnabled(boolean defaultEnabled) {
		this.defaultEnabled = defaultEnabled;
	}

	/**
	 * Sets whether the column is always shown; the user cannot hide it.
	 */
	public void setForceDisplay(boolean forceDisplay) {
		this.forceDisplay = forceDisplay;
	}

	public String getName() {
		return name;
	}

	public boolean isForceDisplay() {
		return forceDisplay;
	}

	/**
	 * Returns whether the created column is shown, that is has a width above 0.
	 */
	public boolean isVisible() {
		// A column that has not been created yet counts as hidden.
		return column != null && column.getWidth() > 0;
	}

	/**
	 * Shows or hides the created column. A force-displayed column stays shown.
	 */
	public void setVisible(boolean visible) {
		// A force-displayed column ignores a request to hide it.
		boolean show = visible || forceDisplay;
		// Returning when already in the wanted state keeps a hidden column's saved width from
		// being overwritten with 0. Before createColumn, hiding ends here, while showing needs the
		// created column.
		if (show == isVisible()) {
			return;
		}
		if (show) {
			column.setWidth(width);
		} else {
			// Saves the width the column has now, so showing it again restores it.
			width = column.getWidth();
			column.setWidth(0);
		}
		// A hidden column is not resizable, so it cannot be dragged open from width 0.
		column.setResizable(show);
	}

	/**
	 * Creates the column at the end of the viewer's tree and returns its sort listener.
	 */
	TreeSortSelectionListener createColumn(TreeViewer viewer) {
		TreeViewerColumn viewerColumn = new TreeViewerColumn(viewer, SWT.LEFT);
		viewerColumn.setLabelProvider(labelProvider);
		column = viewerColumn.getColumn();
		column.setText(name);
		// Set before setVisible: a shown column keeps this width and a hidden one saves it before
		// dropping to 0.
		column.setWidth(width);
		setVisible(defaultEnabled);
		// Every column takes SWT.DOWN as the indicator for ascending order and starts ascending on
		// a first click instead of keeping the previous column's direction.
		return new TreeSortSelectionListener(viewer, column, sorter, SWT.DOWN, false);
	}
}

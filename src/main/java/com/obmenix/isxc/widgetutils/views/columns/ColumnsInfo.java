package com.obmenix.isxc.widgetutils.views.columns;

import com.obmenix.isxc.widgetutils.sorters.TreeSortSelectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * The columns of one tree viewer. Subclasses build the column descriptions and pass them to
 * createColumns; the constructor creates nothing.
 */
public class ColumnsInfo {

	private final TreeViewer viewer;
	private final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

	/**
	 * The id names the column set for its callers; nothing here stores column layouts.
	 */
	public ColumnsInfo(TreeViewer viewer, String uniqueColumnsId) {
		this.viewer = viewer;
	}

	/**
	 * Creates the viewer's columns in the given order and sorts the viewer by the first one.
	 */
	protected void createColumns(List<ColumnInfo> columnInfos) {
		TreeSortSelectionListener defaultSort = null;
		for (ColumnInfo info : columnInfos) {
			TreeSortSelectionListener sortListener = info.createColumn(viewer);
			// Only the first column's listener is kept, for the initial sort.
			if (defaultSort == null) {
				defaultSort = sortListener;
			}
			columns.add(info);
		}
		if (defaultSort != null) {
			// Sorting runs once all columns exist. An empty list leaves the viewer unsorted.
			defaultSort.chooseColumnForSorting();
		}
	}

	/**
	 * Returns every column, hidden ones included, in creation order, as a read-only view.
	 */
	public List<ColumnInfo> getColumns() {
		return Collections.unmodifiableList(columns);
	}
}

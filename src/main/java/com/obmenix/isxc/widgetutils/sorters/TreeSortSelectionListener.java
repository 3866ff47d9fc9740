package com.obmenix.isxc.widgetutils.sorters;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Sorts a tree viewer by one column when the user clicks the column's header: the first click
 * sorts in ascending order, the next click inverts the order. The default direction (SWT.UP or
 * SWT.DOWN) is the sort indicator shown for the ascending order.
 */
public class TreeSortSelectionListener extends SelectionAdapter {

	private final TreeViewer viewer;
	private final TreeColumn column;
	private final AbstractInvertableViewerSorter sorter;
	private final int defaultDirection;
	private final boolean keepDirection;

	/**
	 * Registers the listener on the column. With keepDirection, a click on a new column keeps the
	 * direction of the column sorted before instead of starting in ascending order.
	 */
	public TreeSortSelectionListener(TreeViewer viewer, TreeColumn column, AbstractInvertableViewerSorter sorter,
			int defaultDirection, boolean keepDirection) {
		this.viewer = viewer;
		this.column = column;
		this.sorter = sorter;
		this.defaultDirection = defaultDirection;
		this.keepDirection = keepDirection;
		// The listener registers itself, so the caller needs no reference for header clicks to
		// work.
		column.addSelectionListener(this);
	}

	/**
	 * Sorts the viewer by this column in ascending order.
	 */
	public void chooseColumnForSorting() {
		sort(defaultDirection);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		Tree tree = column.getParent();
		if (tree.getSortColumn() == column) {
			// A click on the sorted column flips the indicator between UP and DOWN. The inverted
			// flag follows from whether the new direction differs from the default.
			sort(tree.getSortDirection() == SWT.UP ? SWT.DOWN : SWT.UP);
		} else if (keepDirection && tree.getSortColumn() != null) {
			// The inversion is worked out against this column's default, so the same indicator can
			// give another order than it gave for the previous column.
			sort(tree.getSortDirection());
		} else {
			sort(defaultDirection);
		}
	}

	private void sort(int direction) {
		Tree tree = column.getParent();
		tree.setSortColumn(column);
		tree.setSortDirection(direction);
		sorter.setInverted(direction != defaultDirection);
		// Both branches re-sort the viewer with the new inverted flag; setComparator is needed
		// only when a different comparator, or none, is installed.
		if (viewer.getComparator() == sorter) {
			viewer.refresh();
		} else {
			viewer.setComparator(sorter);
		}
	}
}

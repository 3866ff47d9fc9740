package com.obmenix.isxc.widgetutils.sorters;

import java.util.Arrays;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * A viewer comparator whose order can be inverted. Subclasses compare in ascending order; when the
 * sorter is inverted, sort() applies the comparison the other way round.
 */
public abstract class AbstractInvertableViewerSorter extends ViewerComparator {

	private boolean inverted;

	/**
	 * Sets whether the viewer's elements are sorted in descending order.
	 */
	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

	/**
	 * Compares two elements in ascending order.
	 */
	@Override
	public abstract int compare(Viewer viewer, Object e1, Object e2);

	@Override
	public void sort(Viewer viewer, Object[] elements) {
		// Swapping the arguments inverts the order without negating the result, which would stay
		// negative for Integer.MIN_VALUE. Arrays.sort is stable, so equal elements keep their
		// input order both ways.
		Arrays.sort(elements, (e1, e2) -> inverted ? compare(viewer, e2, e1) : compare(viewer, e1, e2));
	}
}

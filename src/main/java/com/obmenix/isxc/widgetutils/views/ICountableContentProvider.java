package com.obmenix.isxc.widgetutils.views;

import java.util.Comparator;

import org.eclipse.jface.viewers.IFilter;

/**
 * A content provider that filters its own rows, driven by a CustomViewerFilterBar.
 */
public interface ICountableContentProvider {

	void addChangeListener(IChangeListener listener);

	/**
	 * Sets the order of the provider's rows; the wildcard accepts a comparator of any element
	 * type.
	 */
	void setComparator(Comparator<?> comparator);

	/**
	 * Keeps only the rows the filter selects; null shows every row.
	 */
	void setTextFilter(IFilter filter);
}

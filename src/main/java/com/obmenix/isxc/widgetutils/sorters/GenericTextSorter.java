package com.obmenix.isxc.widgetutils.sorters;

import java.util.Comparator;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Sorts elements by the text their label provider shows, ignoring case. An element without text
 * comes first.
 */
public class GenericTextSorter extends AbstractInvertableViewerSorter {

	private final ILabelProvider labelProvider;
	private final Comparator<String> textOrder;

	public GenericTextSorter(ILabelProvider labelProvider) {
		this(labelProvider, String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * Sorts by the label text in the given order; null texts come first.
	 */
	protected GenericTextSorter(ILabelProvider labelProvider, Comparator<String> textOrder) {
		this.labelProvider = labelProvider;
		// nullsFirst puts elements whose text is null first (last when inverted), treats two nulls
		// as equal and passes only non-null texts to textOrder.
		this.textOrder = Comparator.nullsFirst(textOrder);
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		return textOrder.compare(labelProvider.getText(e1), labelProvider.getText(e2));
	}
}

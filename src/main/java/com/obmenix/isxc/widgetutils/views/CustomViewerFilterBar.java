package com.obmenix.isxc.widgetutils.views;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A filter text box for a viewer whose content provider filters its own rows. Each change of the
 * text sets the pattern on the filter, hands the filter to the content provider (null for an empty
 * text), refreshes the viewer and tells the listeners. The provider, filter and viewer may be set
 * in any order.
 */
public class CustomViewerFilterBar extends Composite {

	private static final String FILTER_HINT = "type filter text";

	private final Text text;
	private final List<IFilterBarListener> listeners = new ArrayList<IFilterBarListener>();
	private ICountableContentProvider contentProvider;
	private ColumnViewerFilter filter;
	private Viewer viewer;

	public CustomViewerFilterBar(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		text = new Text(this, SWT.SEARCH | SWT.ICON_CANCEL | SWT.BORDER);
		text.setMessage(FILTER_HINT);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The filter runs on every change of the text, with no delay.
		text.addModifyListener(e -> runFilter());
	}

	public void setContentProvider(ICountableContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}

	public void setFilter(ColumnViewerFilter filter) {
		this.filter = filter;
	}

	public void setViewer(Viewer viewer) {
		this.viewer = viewer;
	}

	public void addFilterBarListener(IFilterBarListener listener) {
		listeners.add(listener);
	}

	private void runFilter() {
		String pattern = text.getText();
		if (filter != null) {
			// The pattern is set before the filter is handed over, so the provider never filters
			// with the previous pattern.
			filter.setPattern(pattern);
		}
		if (contentProvider != null) {
			// An empty text passes null, so the provider shows every row without asking the
			// filter.
			contentProvider.setTextFilter(pattern.isEmpty() ? null : filter);
		}
		if (viewer != null) {
			viewer.refresh();
		}
		// Iterating over a copy lets a listener add listeners while it is being told.
		for (IFilterBarListener listener : new ArrayList<IFilterBarListener>(listeners)) {
			listener.filterRun();
		}
	}
}

package com.obmenix.isxc.widgetutils.views;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * A FilteredTree that calls updateToolbar after each filter run, with true while a filter text is
 * applied, so that subclasses can react to the rows the filter leaves.
 */
public class FilteredTreeWithFilter extends FilteredTree {

	public FilteredTreeWithFilter(Composite parent, int treeStyle, PatternFilter filter) {
		// The two true arguments ask FilteredTree for its new look and its fast hash lookup.
		super(parent, treeStyle, filter, true, true);
	}

	@Override
	protected WorkbenchJob doCreateRefreshJob() {
		final WorkbenchJob filterJob = super.doCreateRefreshJob();
		return new WorkbenchJob(filterJob.getName()) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				// The stock job filters first, so updateToolbar sees the rows that result.
				IStatus status = filterJob.runInUIThread(monitor);
				// The tree may be disposed while the job waited to run; then nothing is updated.
				if (!getViewer().getControl().isDisposed()) {
					String text = getFilterString();
					// The initial hint text counts as no filter.
					updateToolbar(text != null && !text.isEmpty() && !text.equals(getInitialText()));
				}
				return status;
			}
		};
	}
}

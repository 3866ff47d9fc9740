/*
 * Lets the user pick one source configuration from the shared savedCfgs list, shown in a
 * filterable, sortable single-column tree. Any single selected row completes the page.
 * storeSelection records the chosen name, and from then on updatePageStatus shows dontChangeSource
 * whenever the selection differs from that name. isPageChanged compares the current selection with
 * the stored name, and the filtered tree's toolbar updates also run updatePageStatus.
 */
package com.obmenix.isxc.massconfig.ui.wizards.pages.configini;

import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.widgetutils.ErrorMessagingWizardPage;
import com.obmenix.isxc.widgetutils.filters.TreeViewerPatternFilter;
import com.obmenix.isxc.widgetutils.sorters.GenericTextSorter;
import com.obmenix.isxc.widgetutils.sorters.TreeSortSelectionListener;
import com.obmenix.isxc.widgetutils.views.FilteredTreeWithFilter;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.PatternFilter;

public class MassCfgSelectSrcCfgPage extends ErrorMessagingWizardPage {

	public static final String NAME = "massCfgSelectSrcCfgPage";
	public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectSrcCfgPage_ContextId";
	public static final String EMPTY_STRING = "";
	
	
	/**
	 * The name captured by storeSelection; null until then, or when it was called with no single
	 * selection.
	 */
	private String selectedCfgName;
	
	/**
	 * The caller's list, used directly as the tree input.
	 */
	private final List<String> savedCfgs;
	
	private TreeViewer treeViewer;
	private Composite pageArea;
	
	public MassCfgSelectSrcCfgPage(List<String> savedCfgs) {
        super(NAME);
        this.savedCfgs  = savedCfgs;
	}
	
	@Override
	public void createControl(Composite parent) {
		setTitle(Messages.retrieveSettingsPageTitle);
		setMessage(Messages.retrieveSettingsPageMsg);
		setPageComplete(false);
		
		pageArea = new Composite(parent, SWT.NONE);		
		pageArea.setLayout(new GridLayout(1, false));
		
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		pageArea.setLayoutData(data);
		
		GridData centerCompGD = new GridData(SWT.CENTER, SWT.FILL, true, true);
		centerCompGD.widthHint = 400;
		centerCompGD.heightHint = 400;
		
		Composite centerComp = new Composite(pageArea, SWT.NONE);		
		centerComp.setLayout(new GridLayout(2, false));
		centerComp.setLayoutData(centerCompGD);
		
		GridData tableGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		MassCfgTree tree = new MassCfgTree(centerComp, SWT.SINGLE | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER, new TreeViewerPatternFilter());
		tree.setLayoutData(tableGD);
		treeViewer = tree.getViewer();
		treeViewer.getTree().setHeaderVisible(true);
		treeViewer.getTree().addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePageStatus();
			}
		});
		
		treeViewer.setContentProvider(new SavedCfgNameContentProvider());
		TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.NONE);
		ColumnLabelProvider labelProvider = new SavedCfgNameLabelProvider();
		column.setLabelProvider(labelProvider);
		column.getColumn().setWidth(200);
		column.getColumn().setText(Messages.savedCfgs);
		TreeSortSelectionListener tssl = new TreeSortSelectionListener(treeViewer, column.getColumn(), new GenericTextSorter(labelProvider), SWT.DOWN, false);
        tssl.chooseColumnForSorting();
		
		treeViewer.setInput(savedCfgs);
		
		updatePageStatus();
		setControl(pageArea);
	}
	
	
	@Override
	public IWizardPage getPreviousPage() {
		return getWizard().getPage("massCfgSelectActionPage");
	}

	@Override
	public IWizardPage getNextPage() {
		return getWizard().getPage("massCfgSelectDestinationPage");
	}

	/**
	 * Returns the text of the single selected row, or null when no row or more than one row is
	 * selected.
	 */
	public String getSelection() {
		if(treeViewer.getTree().getSelectionCount() == 1)
			return treeViewer.getTree().getSelection()[0].getText();
		else return null;
	}
	
	/**
	 * Stores the current selection, which can be null, then clears any error and restores the page
	 * message.
	 */
	public void storeSelection() {
		selectedCfgName = getSelection();
		setErrorMessage(null);
		setMessage(Messages.retrieveSettingsPageMsg);
	}
	
	/**
	 * True when nothing is stored, or when the current selection differs from it, which includes
	 * having no selection. For example, with "a" stored, selecting "b" or clearing the selection
	 * gives true.
	 */
	public boolean isPageChanged() {
		return ( (selectedCfgName == null) ||
				 (!selectedCfgName.equals(getSelection())) );
	}
	
	/**
	 * Warns but does not block: with "a" stored and "b" selected, the error shows and the page
	 * still completes. Otherwise any earlier error is cleared.
	 */
	private void updatePageStatus() {

		if( (selectedCfgName != null) && (!selectedCfgName.equals(getSelection())) )
			setErrorMessage(Messages.dontChangeSource);
		else if(getErrorMessage() != null)
			setErrorMessage(null);
		
		// Completion depends only on having exactly one row selected.
		setPageComplete(treeViewer.getTree().getSelectionCount() == 1);
	}
	
	/**
	 * Initialize the data in the page.
	 */
	public void initializePage() {
		// Refreshing shows the current contents of savedCfgs.
		treeViewer.refresh();
	}
	
	/**
	 * Set the initial focus in the page.
	 */
	public void setInitialFocus() {
		// Focus goes to the tree itself, not to the filter box.
		treeViewer.getControl().setFocus();
	}

	/**
	 * Shows each String element as its own text; any other element gets no label.
	 */
	public static class SavedCfgNameLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			if ( element instanceof String )
				return (String) element;
			return null;
		}
	}

	/**
	 * Shows a flat list: each element of the input collection is a top-level row with no children.
	 */
	public static class SavedCfgNameContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getChildren(Object parentElement) {
			return null;
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return false;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			if ( inputElement instanceof Collection )
				return ( ( Collection ) inputElement ).toArray();
			return null;
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
	
	/**
	 * Custom tree that add a refresh call on the selection
	 */
	public class MassCfgTree extends FilteredTreeWithFilter {

		public MassCfgTree(Composite parent, int treeStyle, PatternFilter filter) {
			super(parent, treeStyle, filter);
		}
		
		/**
		 * Recomputes the error message and completion on each toolbar update from the filtered
		 * tree, so they follow filter changes.
		 */
		@Override
		protected void updateToolbar(boolean visible) {
			super.updateToolbar(visible);
			updatePageStatus();
		}
	}
}

package com.obmenix.isxc.massconfig.ui.wizards.pages;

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

public class MassCfgSelectSrcCfgPage extends ErrorMessagingWizardPage
{

	/**
	 * unique string identifier for this page
	 */
	public static final String NAME = "massCfgSelectSrcCfgPage";

	/**
	 * help context identifier for this page
	 */
	public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectSrcCfgPage_ContextId";

	/**
	 * Standard 'no value' string used for unset parameters
	 */
	public static final String EMPTY_STRING = "";

	/**
	 * saved selection
	 */
	private String selectedCfgName;

	/**
	 * Saved device settings configurations
	 */
	private final List<String> savedCfgs;

	/**
	 * List with saved configuration
	 */
	private TreeViewer treeViewer;

	/**
	 * The composite holding the content of the page. Needed to open up a new
	 * MessageBox.
	 */
	private Composite pageArea;

	/**
	 * Each abstract wizard page is associated with unique string identifier. In
	 * this implementation constructor forces assigning a string identifier to a
	 * page
	 * 
	 * @param savedCfgs
	 *            List of Saved device settings configurations
	 */
	public MassCfgSelectSrcCfgPage(final List<String> savedCfgs)
	{
		super(NAME);

		this.savedCfgs = savedCfgs;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.wizard.WizardPage#createControl(org.eclipse.swt.widgets
	 * .Composite)
	 */
	@Override
	public void createControl(final Composite parent)
	{
		setTitle(Messages.retrieveSettingsPageTitle); // attaching title to the wizard page
		setMessage(Messages.retrieveSettingsPageMsg); // attaching the message to this page
		setPageComplete(false);

		pageArea = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout(1, false);
		pageArea.setLayout(layout);

		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		pageArea.setLayoutData(data);

		// centered area holding the configuration list
		final GridData centerCompGD = new GridData(SWT.CENTER, SWT.FILL, true, true);
		centerCompGD.widthHint = 400;
		centerCompGD.heightHint = 400;

		Composite centerComp = new Composite(pageArea, SWT.NONE);
		centerComp.setLayout(new GridLayout(2, false));
		centerComp.setLayoutData(centerCompGD);

		// section with the saved configurations tree
		GridData tableGD = new GridData(SWT.FILL, SWT.FILL, true, true);

		final MassCfgTree tree = new MassCfgTree(centerComp, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER, new TreeViewerPatternFilter());
		tree.setLayoutData(tableGD);

		treeViewer = tree.getViewer();
		treeViewer.getTree().setHeaderVisible(true);
		treeViewer.getTree().addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{

			}

			@Override
			public void widgetSelected(SelectionEvent e)
			{

				updatePageStatus();
			}

		});
		treeViewer.setContentProvider(new SavedCfgNameContentProvider());

		final TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.NONE);
		ColumnLabelProvider labelProvider = new SavedCfgNameLabelProvider();
		column.setLabelProvider(labelProvider);
		column.getColumn().setWidth(200);
		column.getColumn().setText(Messages.savedCfgs);

		TreeSortSelectionListener tssl = new TreeSortSelectionListener(treeViewer, column.getColumn(), new GenericTextSorter(labelProvider), SWT.DOWN, false);
		tssl.chooseColumnForSorting();

		treeViewer.setInput(savedCfgs);

		// set error message and page completion flag
		updatePageStatus();

		// finally set page control
		setControl(pageArea);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.WizardPage#getPreviousPage()
	 */
	@Override
	public IWizardPage getPreviousPage()
	{
		return getWizard().getPage("massCfgSelectActionPage");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.WizardPage#getNextPage()
	 */
	@Override
	public IWizardPage getNextPage()
	{
		return getWizard().getPage("massCfgSelectDestinationPage");
	}

	/**
	 * 
	 * @return configuration name or null
	 */
	public String getSelection()
	{
		if (treeViewer.getTree().getSelectionCount() == 1)
		{
			return treeViewer.getTree().getSelection()[0].getText();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Saves selection
	 */
	public void storeSelection()
	{
		// The current selection becomes the committed source. Later page-status checks compare the
		// selection against it.
		selectedCfgName = getSelection();

		// clearing last messages
		setErrorMessage(null);
		// Clears any "don't change source" error left over before the selection was committed.
		setMessage(Messages.retrieveSettingsPageMsg);
	}

	/**
	 * 
	 * @return true if selection was changed
	 */
	public boolean isPageChanged()
	{
		// Returns true before anything is stored, or when the current selection, which may be
		// null, differs from the stored one.
		if (selectedCfgName == null || !selectedCfgName.equals(getSelection()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Sets error message and page completion flag
	 */
	private void updatePageStatus()
	{
		// Once a source has been committed, picking a different row shows an error but does not
		// block completion. Returning to the committed row clears the error.
		if (selectedCfgName != null && !selectedCfgName.equals(getSelection()))
		{
			setErrorMessage(Messages.dontChangeSource);
		}
		else if ( getErrorMessage()!= null)
		{
			setErrorMessage(null);
		}
		
		// Completion depends only on having exactly one row selected, regardless of any error
		// shown.
		setPageComplete(treeViewer.getTree().getSelectionCount() == 1);
	}

	/**
	 * Refreshes the configuration list
	 */
	public void initializePage()
	{
		treeViewer.refresh();
	}

	/**
	 * Sets the initial focus of the UI on this wizard page. 
	 */
	public void setInitialFocus()
	{
		// Unlike the edit page, initial focus goes to the tree itself and not to the filter box.
		treeViewer.getControl().setFocus();
	}

	/**
	 * Label provider for the device settings saved configuration names list
	 */
	public static class SavedCfgNameLabelProvider extends ColumnLabelProvider
	{
		@Override
		public String getText(final Object element)
		{
			if (element instanceof String)
			{
				return (String) element;
			}
			return null;
		}
	}

	/**
	 * Content provider for the device settings saved configuration names list
	 */
	public static class SavedCfgNameContentProvider implements ITreeContentProvider
	{
		public Object[] getChildren(final Object parentElement)
		{
			return null;
		}

		public Object getParent(final Object element)
		{
			return null;
		}

		public boolean hasChildren(final Object element)
		{
			return false;
		}

		@SuppressWarnings("rawtypes")
		public Object[] getElements(final Object inputElement)
		{
			if (inputElement instanceof Collection)
			{
				// The viewer input is the savedCfgs list passed to the constructor, so it is
				// converted to an array on every refresh. Any other input gives null.
				return ((Collection) inputElement).toArray();
			}
			return null;
		}

		public void dispose()
		{
		}

		public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput)
		{
		}
	}

	public class MassCfgTree extends FilteredTreeWithFilter
	{

		public MassCfgTree(Composite parent, int treeStyle, PatternFilter filter)
		{
			super(parent, treeStyle, filter);
		}

		@Override
		protected void updateToolbar(boolean visible)
		{
			super.updateToolbar(visible);
			// Filtering can clear the selection, so the error message and completion flag are
			// recalculated after each toolbar update.
			updatePageStatus();
		}
	}

}

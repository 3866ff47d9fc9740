package com.obmenix.isxc.massconfig.ui.wizards.pages;

import com.obmenix.isxc.massconfig.model.IMassCfgService;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.widgetutils.ErrorMessagingWizardPage;
import com.obmenix.isxc.widgetutils.dialogs.InputDialog;
import com.obmenix.isxc.widgetutils.filters.TreeViewerPatternFilter;
import com.obmenix.isxc.widgetutils.sorters.GenericTextSorter;
import com.obmenix.isxc.widgetutils.sorters.TreeSortSelectionListener;
import com.obmenix.isxc.widgetutils.views.FilteredTreeWithFilter;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PatternFilter;

public class MassCfgSelectEditCfgPage extends ErrorMessagingWizardPage
{

	/**
	 * unique string identifier for this page
	 */
	public static final String NAME = "massCfgSelectEditCfgPage";

	/**
	 * help context identifier for this page
	 */
	public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectEditCfgPage_ContextId";
	
	/**
	 * Standard 'no value' string used for unset parameters
	 */
	public static final String EMPTY_STRING  = "";

	/**
	 * Validator pattern: which characters treated as valid
	 */
	public static final Pattern ALLOWED_FILENAMES = Pattern.compile("[a-zA-Z0-9-_\\.]+");
	
	/**
	 * Saved device settings configurations
	 */
	private final List<String> savedCfgs;

	/**
	 * Reference to MassCfgService
	 */
	private final IMassCfgService massCfgService;
	
	/**
	 * Did the configs list change during this page session
	 */
	private boolean hasCfgListChanged;

	/**
	 * remembers previous selection
	 */
	private Object lastSelection;

	/**
	 * List with saved configurations
	 */
	private TreeViewer treeViewer;

	/**
	 * The composite holding the content of the page. Needed to open up a new
	 * MessageBox.
	 */
	private Composite pageArea;

	/**
	 * "Rename" button references
	 */
	private Button renameBtn;

	/**
	 * "Delete" button references
	 */
	private Button deleteBtn;

	/**
	 * Filtered tree component that contains the saved configurations
	 */
	private MassCfgTree tree;
	
	/**
	 * Each abstract wizard page is associated with unique string identifier. In
	 * this implementation constructor forces assigning a string identifier to a
	 * page
	 * 
	 * @param massCfgService
	 *            Mass configuration service interface
	 * 
	 * @param savedCfgs
	 *            List of Saved device settings configurations
	 */
	public MassCfgSelectEditCfgPage(final IMassCfgService massCfgService, final List<String> savedCfgs)
	{
		super(NAME);
		
		this.massCfgService = massCfgService;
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

		tree = new MassCfgTree(centerComp, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER, new TreeViewerPatternFilter());
		tree.getFilterControl().setFocus();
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

		createButtons(pageArea);

		// set error message and page completion flag
		updatePageStatus();

		// finally set page control
		setControl(pageArea);
	}

	/**
	 * Creates the "Delete" and "Rename" buttons below the main selection list.
	 * 
	 * @param parent
	 *            the parent composite
	 */
	public void createButtons(final Composite parent)
	{
		// Create the container to hold buttons
		final Composite composite = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout(1, false);

		composite.setLayout(layout);

		// Center the button container
		final GridData data = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		composite.setLayoutData(data);

		// Delete button
		deleteBtn = createButton(composite, SWT.PUSH, Messages.delete);
		deleteBtn.setEnabled(false);

		deleteBtn.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			/**
			 * Deletes selected configuration
			 */
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				deleteCfg();
			}
		});

		// Rename button
		renameBtn = createButton(composite, SWT.PUSH, Messages.rename);
		renameBtn.setEnabled(false);

		renameBtn.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(final SelectionEvent e)
			{
			}

			/**
			 * renames selected configuration in the list by opening the simple
			 * dialog window for filling in the new name
			 */
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				openRenameDlg();
			}
		});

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
		return getWizard().getPage("massCfgSelectSettingsPage");
	}

	/**
	 * 
	 * @return configuration name or null
	 */
	public String getSelection()
	{
		// Only a single selection counts; with none, or with every row hidden by the filter,
		// callers get null.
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
	 * 
	 * @return true if selection was changed
	 */
	public boolean isPageChanged()
	{
		// A selection counts as changed when exactly one item is selected and it differs from the
		// stored TreeItem, or when nothing was stored yet. With no selection this always returns
		// false.
		if (treeViewer.getTree().getSelectionCount() == 1 && (lastSelection == null || !lastSelection.equals(treeViewer.getTree().getSelection()[0])))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Saves current tree selection
	 */
	public void storeSelection()
	{
		// Assumes exactly one item is selected; with an empty selection the array index throws.
		lastSelection = treeViewer.getTree().getSelection()[0];

	}

	/**
	 * Sets page completion flag and button states
	 */
	private void updatePageStatus()
	{
		if (treeViewer.getTree().getSelectionCount() == 1)
		{
			setPageComplete(true);

			// Keeps the save-settings page in step with every new single selection. That page must
			// already be registered under this name, or the cast fails.
			final MassCfgSaveSettingsPage savPage = (MassCfgSaveSettingsPage) getWizard().getPage("massCfgSaveSettingsPage");
			savPage.setSelection(treeViewer.getTree().getSelection()[0].getText());
		}
		else
		{
			setPageComplete(false);
		}

		// Delete and rename act on one configuration only, so both buttons follow the
		// single-selection rule.
		deleteBtn.setEnabled(treeViewer.getTree().getSelectionCount() == 1);
		renameBtn.setEnabled(treeViewer.getTree().getSelectionCount() == 1);

	}

	/**
	 * Refreshes the configuration list
	 */
	public void initializePage()
	{
		treeViewer.refresh();
	}

	/**
	 * @return hasCfgListChanged
	 */
	public boolean hasCfgListChanged()
	{
		return hasCfgListChanged;
	}

	/**
	 * Creates a button that is at least as wide as the default dialog button
	 * width, and adds a column to the parent's grid layout.
	 * 
	 * @param parent
	 *            the parent composite
	 * @param style
	 *            SWT style bits
	 * @param label
	 *            the button label
	 * 
	 * @return the new button (<code>Button</code>)
	 */
	public Button createButton(final Composite parent, final int style, final String label)
	{
		// Each new button adds a column to the parent's grid, so the buttons sit side by side in
		// one row. The parent must use a GridLayout or the cast fails.
		final GridLayout layout = (GridLayout) parent.getLayout();
		layout.numColumns++;

		final Button button = new Button(parent, style);
		button.setText(label);

		final GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);

		final Point minSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		// The button gets the wider of its own preferred width and the default dialog button
		// width.
		data.widthHint = Math.max(minSize.x, getButtonWidth(parent));
		button.setLayoutData(data);

		return button;
	}

	/**
	 * @param parent
	 *            control used to measure the dialog font
	 * @return default button width to avoid too wide dialogs of buttons.
	 */
	public static int getButtonWidth(final Control parent)
	{
		// The GC is disposed as soon as the metrics are read, because it holds a native resource.
		GC gc = new GC(parent);
		gc.setFont(JFaceResources.getDialogFont());
		FontMetrics fontMetrics = gc.getFontMetrics();
		gc.dispose();
		// the default button width in horizontal dialog units, converted to pixels
		return (fontMetrics.getAverageCharWidth() * IDialogConstants.BUTTON_WIDTH + 2) / 4;
	}

	/**
	 * Opens the rename configuration dialog and sets up the results from it
	 */
	private void openRenameDlg()
	{
		if (treeViewer.getTree().getSelectionCount() == 1)
		{
			final TreeItem fitem = treeViewer.getTree().getSelection()[0];

			// The validator is built without an old name, so entering the current name is not
			// rejected by it. The equality check below handles that case instead.
			final InputDialog getDataDlg = new InputDialog(getShell(), Messages.deviceSettingsCfg, Messages.cfgName, fitem.getText(), new CfgNameValidator());
			// The dialog is modal, so the value is read only after it closes. On cancel the value
			// is null.
			getDataDlg.open();

			boolean run = true;
			// Leaving the name unchanged is a no-op. For example, renaming "a" to "a" returns
			// before any overwrite prompt.
			if (fitem.getText().equals(getDataDlg.getValue()))
			{
				return;
			}

			// All saved names are checked, not the tree items, as rows hidden by the filter are not
			// items.
			for (String name : savedCfgs)
			{
				if (name.equals(getDataDlg.getValue()))
				{
					run = MessageDialog.openConfirm(pageArea.getShell(), Messages.deviceSettingsCfg, Messages.overwriteExisting);
					break;
				}
			}

			// If the overwrite was declined, the dialog was cancelled (null), or the name is
			// unchanged, nothing is renamed.
			if (run && getDataDlg.getValue() != null && !getDataDlg.getValue().equals(fitem.getText()))
			{
				final String cfgName = getDataDlg.getValue();

				// Get UI thread
				Display.getDefault().asyncExec(new Runnable()
				{
					@Override
					public void run()
					{
						if (massCfgService.renameConfiguration(fitem.getText(), cfgName))
						{
							// changing config list
							hasCfgListChanged = true;

							// The list the viewer shows is updated in place instead of being
							// reloaded from the service, so the tree stays consistent with the
							// rename.
							int index = savedCfgs.indexOf(fitem.getText());
							if (index >= 0)
							{
								savedCfgs.remove(index);
							}
							// an overwritten configuration is already listed
							if (!savedCfgs.contains(cfgName))
							{
								savedCfgs.add(cfgName);
							}

							treeViewer.refresh();
							// After the refresh the selection may be empty, so the page completion
							// flag and button states are recomputed.
							updatePageStatus();
						}
						else
						{
							setErrorMessage(Messages.cfgRenameFailed);
						}
					}
				});
			}
		}
	}

	/**
	 * Deletes selected configuration
	 */
	private void deleteCfg()
	{
		if (treeViewer.getTree().getSelectionCount() == 1)
		{
			final TreeItem fitem = treeViewer.getTree().getSelection()[0];

			// The deletion is confirmed first. Declining leaves the service and the list
			// untouched.
			boolean run = MessageDialog.openConfirm(pageArea.getShell(), Messages.deviceSettingsCfg, Messages.deleteCfg);

			if (run)
			{
				// Get UI thread
				Display.getDefault().asyncExec(new Runnable()
				{
					@Override
					public void run()
					{
						if (massCfgService.deleteConfiguration(fitem.getText()))
						{
							// changing config list
							hasCfgListChanged = true;

							// Removing by index deletes only the first match. If the name is not
							// in the list, the list is left as it is.
							int index = savedCfgs.indexOf(fitem.getText());
							if (index >= 0)
							{
								savedCfgs.remove(index);
							}

							treeViewer.refresh();
							updatePageStatus();
						}
						else
						{
							setErrorMessage(Messages.cfgDeleteFailed);
						}
					}
				});
			}
		}
	}

	/**
	 * Sets the initial focus of the UI on this wizard page: the filter text
	 * box, so that typing can start immediately after the dialog opens
	 */
	public void setInitialFocus()
	{
		// Focus goes to the filter text box rather than to the tree.
		tree.getFilterControl().setFocus();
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
			// Anything other than a String gets no label.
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
			// The viewer input is the shared savedCfgs list, so it is converted to an array on
			// every refresh. Any other input gives null.
			if (inputElement instanceof Collection)
			{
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

	/**
	 * Input validator for configuration names entered in the rename dialog
	 */
	private static class CfgNameValidator implements IInputValidator
	{
		/**
		 * contains old value that already was entered
		 */
		private String oldName;

		/**
		 * @param oldName
		 *            the name a new value must differ from
		 */
		public CfgNameValidator(final String oldName)
		{
			this.oldName = oldName;
		}

		public CfgNameValidator()
		{

		}

		@Override
		public String isValid(final String newText)
		{
			// The whole name must match, so an empty string is rejected. For example, "cfg_1.xml"
			// passes and "my cfg" fails because of the space.
			if (ALLOWED_FILENAMES.matcher(newText).matches())
			{
				// When no old name was given, oldName is null and this check always passes.
				if (!newText.equals(oldName))
				{
					return null;
				}
				else
				{
					return Messages.enterUniqueName;
				}
			}
			else
			{
				return Messages.enterValidName;
			}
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
			// Filtering can hide the selected row and change the selection, so the page status is
			// recomputed whenever the filter toolbar updates.
			updatePageStatus();
		}
	}

}

/*
 * Lists the saved configuration names from the shared savedCfgs list in a filterable, sortable
 * single-column tree, and lets the user pick one, delete it or rename it. Selection events, filter
 * toolbar updates and completed service calls all go through updatePageStatus, which sets page
 * completion, enables Delete and Rename only when exactly one row is selected, and passes that
 * name to the save-settings page. Delete and rename first confirm with the user, then call
 * massCfgService later on the UI thread; on success they edit savedCfgs in place, set
 * hasCfgListChanged and refresh the tree. createControl must run before the other instance
 * methods, since they use treeViewer and the buttons it creates.
 */
package com.obmenix.isxc.massconfig.ui.wizards.pages.configini;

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

public class MassCfgSelectEditCfgPage extends ErrorMessagingWizardPage {

	public static final String NAME = "massCfgSelectEditCfgPage";
	public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectEditCfgPage_ContextId";
	public static final String EMPTY_STRING = "";
	
	/**
	 * The whole name must match: one or more letters, digits, '-', '_' or '.', so "cfg_1.ini"
	 * passes, while "my cfg" (with a space) or an empty string fails.
	 */
	public static final Pattern ALLOWED_FILENAMES = Pattern.compile("[a-zA-Z0-9-_\\.]+");
	
	/**
	 * The caller's list is used directly as the tree input, and rename and delete change it in
	 * place, so the caller sees those edits.
	 */
	private final List<String> savedCfgs;
	
	private final IMassCfgService massCfgService;
	
	/**
	 * Set to true after a successful rename or delete and never reset on this page.
	 */
	private boolean hasCfgListChanged;
	
	/**
	 * Holds the name recorded by storeSelection, which isPageChanged compares against the current
	 * row.
	 */
	private Object lastSelection;
	
	private TreeViewer treeViewer;
	private Composite pageArea;
	
	private Button deleteBtn;
	private Button renameBtn;
	private MassCfgTree tree;
	
	public MassCfgSelectEditCfgPage(IMassCfgService massCfgService, List<String> savedCfgs) {
        super(NAME);
        this.massCfgService = massCfgService;
        this.savedCfgs  = savedCfgs;
	}
	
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
		tree = new MassCfgTree(centerComp, SWT.SINGLE | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER, new TreeViewerPatternFilter());
		// Focus starts in the filter text box, so the user can type to narrow the list at once.
		tree.getFilterControl().setFocus();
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
		// Sorts the single column by its label text and starts with that column chosen for
		// sorting.
		TreeSortSelectionListener tssl = new TreeSortSelectionListener(treeViewer, column.getColumn(), new GenericTextSorter(labelProvider), SWT.DOWN, false);
        tssl.chooseColumnForSorting();
		
		treeViewer.setInput(savedCfgs);
		
		// The buttons must exist before updatePageStatus runs below, because it enables or
		// disables them.
		createButtons(pageArea);
		
		updatePageStatus();
		setControl(pageArea);
	}
	
	/**
	 * Both buttons start disabled. createButton adds one grid column per button, so with two
	 * buttons the one-column layout grows to three columns.
	 */
	public void createButtons(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		
		GridData data = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		composite.setLayoutData(data);
		
		deleteBtn = createButton(composite, SWT.PUSH, Messages.delete);
		deleteBtn.setEnabled(false);
		deleteBtn.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteCfg();
			}
		});
		
		renameBtn = createButton(composite, SWT.PUSH, Messages.rename);
		renameBtn.setEnabled(false);
		renameBtn.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

			@Override
			public void widgetSelected(SelectionEvent e) {
				openRenameDlg();
			}
		});
	}
	
	@Override
	public IWizardPage getPreviousPage() {
		// Back and Next always go to these fixed pages by name, whatever is selected.
		return getWizard().getPage("massCfgSelectActionPage");
	}

	@Override
	public IWizardPage getNextPage() {
		return getWizard().getPage("massCfgSelectSettingsPage");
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
	 * True only when exactly one row is selected and nothing is stored yet or its text differs
	 * from lastSelection. For example, with "a" stored, selecting "b" gives true, selecting "a"
	 * gives false, and clearing the selection gives false.
	 */
	public boolean isPageChanged() {
		if(	(treeViewer.getTree().getSelectionCount() == 1) &&
			(	(lastSelection == null) ||
				(!lastSelection.equals(treeViewer.getTree().getSelection()[0].getText())) ) ) 
			return true;
		else return false;
	}

	
	/**
	 * Call only while a row is selected, because it reads element 0 of the selection array.
	 */
	public void storeSelection() {
		lastSelection = treeViewer.getTree().getSelection()[0].getText();
	}
	
	/**
	 * A single selected row completes the page and copies its name into the save page. The cast
	 * needs the wizard to hold a MassCfgSaveSettingsPage under that name.
	 */
	private void updatePageStatus() {
		if(treeViewer.getTree().getSelectionCount() == 1) {
			setPageComplete(true);
			
			// Initialize the name of the config in the save page
			MassCfgSaveSettingsPage savePage = (MassCfgSaveSettingsPage)getWizard().getPage("massCfgSaveSettingsPage");
			savePage.setSelection(treeViewer.getTree().getSelection()[0].getText());
		}else setPageComplete(false);

		deleteBtn.setEnabled(treeViewer.getTree().getSelectionCount() == 1);
		renameBtn.setEnabled(treeViewer.getTree().getSelectionCount() == 1);
	}
	
	/**
	 * Refreshing makes the tree show any changes made to savedCfgs since it was last drawn.
	 */
	public void initializePage() {
		treeViewer.refresh();
	}
	
	public boolean hasCfgListChanged() {
		return hasCfgListChanged;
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
	 * Sets the button width to the larger of its natural size and the standard dialog button
	 * width, so short labels still get full-size buttons.
	 */
	public Button createButton(Composite parent, int style, String text) {
		// increment the number of columns in the button bar
		GridLayout layout = (GridLayout) parent.getLayout();
		layout.numColumns++;

		Button button = new Button(parent, style);
		
		button.setText(text);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		Point minSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		data.widthHint = Math.max(minSize.x, getButtonWidth(parent));
		button.setLayoutData(data);
		return button;
	}
	
	/**
	 * Returns the standard button width that the wizard will use,
	 * given the context of the provided <tt>parent</tt> control.
	 * Note that the button widths can vary from platform to platform
	 * and locale to locale.
	 * Returns a value measured in pixels. 
	 * @param parent the parent control
	 * @return the width of a button
	 */
	public static int getButtonWidth(Control parent) {
		// The GC only reads the dialog font's metrics and is disposed right away. For example, an
		// average char width of 7 with BUTTON_WIDTH 61 gives (7 * 61 + 2) / 4 = 107 pixels.
		GC gc = new GC(parent);
		gc.setFont(JFaceResources.getDialogFont());
		FontMetrics fontMetrics= gc.getFontMetrics();
		gc.dispose();
		// the default button width in horizontal dialog units, at 4 units per character, rounded
		return (fontMetrics.getAverageCharWidth() * IDialogConstants.BUTTON_WIDTH + 2) / 4;
	}	
	
	/**
	 * Custom tree that add a refresh call on the selection
	 */
	public class MassCfgTree extends FilteredTreeWithFilter {

		public MassCfgTree(Composite parent, int treeStyle, PatternFilter filter) {
			super(parent, treeStyle, filter);
		}
		
		/**
		 * Recomputes page completion and button states on each toolbar update from the filtered
		 * tree, so they follow the selection as the filter text changes.
		 */
		@Override
		protected void updateToolbar(boolean visible) {
			super.updateToolbar(visible);
			updatePageStatus();
		}
	}
	
	/**
	 * Validator for the name of a saved configuration
	 */
	private static class CfgNameValidator implements IInputValidator {

		/**
		 * The current name of the item being renamed; it is null when the no-argument constructor
		 * is used.
		 */
		private String oldName;
		
		public CfgNameValidator() {}
		
		public CfgNameValidator(String oldName) {
			this.oldName = oldName;
		}

		/**
		 * Returns null when the name is accepted, otherwise an error text. With oldName "a.ini":
		 * "b.ini" gives null, "a.ini" gives enterUniqueName and "b ini" gives enterValidName.
		 */
		@Override
		public String isValid(String newText) {
			if(!ALLOWED_FILENAMES.matcher(newText).matches())
				return Messages.enterValidName;
			if(!newText.equals(oldName))
				return null;
			else return Messages.enterUniqueName;
		}
	}
	
	/**
	 * The dialog starts with the current name and validates input with CfgNameValidator. The
	 * rename runs only if the new value is non-null, differs from the old name and, when it names
	 * an existing configuration, the overwrite is confirmed.
	 */
	private void openRenameDlg() {
		if(treeViewer.getTree().getSelectionCount() == 1) {

			final TreeItem fitem = treeViewer.getTree().getSelection()[0];
			// Open a dialog for the new name of the config
			InputDialog getDataDlg = new InputDialog(getShell(), Messages.deviceSettingsCfg, Messages.cfgName, fitem.getText(), new CfgNameValidator(fitem.getText()));
			getDataDlg.open();
			
			boolean run = true;
			
			// Interrupt the process when the name is not changed
			if(fitem.getText().equals(getDataDlg.getValue())) return;
			
			// Confirm the overwrite when the cfg already exists, even if the tree's filter hides it
			for(String name : savedCfgs)
				if(name.equals(getDataDlg.getValue())) {
					run = MessageDialog.openConfirm(pageArea.getShell(), Messages.deviceSettingsCfg,
							Messages.overwriteExisting);
					break;
				}
		
			// This repeats the unchanged-name check and also covers a null value from the dialog.
			if(run && (getDataDlg.getValue() != null) && (!getDataDlg.getValue().equals(fitem.getText())) ) {
	            final String cfgName = getDataDlg.getValue();
	            // The service call is queued to run later on the UI thread. It reads fitem's text
	            // at that time to get the old name.
	            Display.getDefault().asyncExec(new Runnable() {
	                public void run() {
	    				if(massCfgService.renameConfiguration(fitem.getText(), cfgName)) {
	    					hasCfgListChanged = true;
	    					
	    					// Check if the file is already in the savedCfgs list
	    					int index = savedCfgs.indexOf(fitem.getText());
	    					if(index >= 0)
	    						savedCfgs.remove(index);
	    					// An overwritten target name is already in the list and is not added twice.
	    					if(!savedCfgs.contains(cfgName))
	    						savedCfgs.add(cfgName);
	    					
	    					// The refresh shows the edited list, and updatePageStatus then resets
	    					// the buttons and completion for whatever selection is left.
	    					treeViewer.refresh();
	    					updatePageStatus();
	    				}else setErrorMessage(Messages.cfgRenameFailed);
	                }
	            });
			}
		}
	}
	
	/**
	 * Deletes the single selected configuration after the user confirms. As with rename, the
	 * service runs later on the UI thread and a failure only shows cfgDeleteFailed.
	 */
	private void deleteCfg() {
		if(treeViewer.getTree().getSelectionCount() == 1) {
	
			final TreeItem fitem = treeViewer.getTree().getSelection()[0];
		
			// Confirm the deletion
			boolean run = MessageDialog.openConfirm(pageArea.getShell(), Messages.deviceSettingsCfg, Messages.deleteCfg);
		
			if(run) {
	            Display.getDefault().asyncExec(new Runnable() {
	                public void run() {
	    				if(massCfgService.deleteConfiguration(fitem.getText())) {
	    					hasCfgListChanged = true;
	    					
	    					// Check if the file is already in the savedCfgs list
	    					int index = savedCfgs.indexOf(fitem.getText());
	    					if(index >= 0)
	    						savedCfgs.remove(index);
	    					
	    					treeViewer.refresh();
	    					updatePageStatus();
	    				}else setErrorMessage(Messages.cfgDeleteFailed);
	                }
	            });
			
			
			}
		}
	}
	
	/**
	 * Puts focus back into the filter text box, the same as when the page is created.
	 */
	public void setInitialFocus() {
		tree.getFilterControl().setFocus();
	}
}

/*
 * Shows the candidate devices as a flat, filterable checkbox list so the user can pick the
 * destination devices for a mass configuration. The tree input is the set of pre-checked devices
 * plus the keys of the available-devices map, and the pre-checked ones start ticked.
 * updatePageStatus recomputes page completion and the select-all box after each tree selection,
 * each select-all click and each refresh, and the page is complete only while some item is
 * checked. storeSelection snapshots the checked devices so that isPageChanged can later tell
 * whether the choice differs.
 */
package com.obmenix.isxc.massconfig.ui.wizards.pages.user;

import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.massconfig.ui.internal.UserMassCfgColumnsInfo;
import com.obmenix.isxc.widgetutils.ErrorMessagingWizardPage;
import com.obmenix.isxc.widgetutils.HelpContextProvider;
import com.obmenix.isxc.widgetutils.WidgetUtils;
import com.obmenix.isxc.widgetutils.dialogs.TreeColumnChooserDialog;
import com.obmenix.isxc.widgetutils.views.ColumnViewerFilter;
import com.obmenix.isxc.widgetutils.views.CustomViewerFilterBar;
import com.obmenix.isxc.widgetutils.views.IChangeListener;
import com.obmenix.isxc.widgetutils.views.ICountableContentProvider;
import com.obmenix.varlib.model.devices.Device;
import com.netbotz.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

public class UserMassCfgSelectDestinationPage  extends ErrorMessagingWizardPage {

	public static final String NAME = "massCfgSelectDestinationPage";
	public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.UserMassCfgWizard_SelectDestinationPage_ContextId";
	private static final String FTS_COMMAND = "com.obmenix.isxc.settings.ftpclientsettingscommand";
	
	protected String initialText = "";
	/**
	 * Copied into a LinkedHashSet, so it keeps the caller's order, drops duplicates and is not
	 * affected by later changes to the passed collection.
	 */
	private final Set<Device> checkedDevices;
	/**
	 * Snapshot written by storeSelection. It stays empty until the first store, and while empty
	 * isPageChanged reports a change.
	 */
	private final Set<Object> storedDevices = new LinkedHashSet<Object>();
	/**
	 * Passed to the column setup, and its keys are added to the tree input next to the pre-checked
	 * devices.
	 */
	private final Map<Device, Pair<Long, Boolean>>	availableDevices;
	private UserMassCfgColumnsInfo columnsInfo;
	
	private TreeViewer treeViewer;
	private Button selectAllButton;
	private Button fileTransferButton;
	
	private static final String FTC_SETTINGS_DIALOG_KEY = "FtcSettingsDialog";
	private static final String FTC_SETTINGS_DIALOG_CONTEXT_ID = 
		"com.obmenix.isxc.settings.FtpClientSettingsDialog_Context_MassCfgSelectDestinationPage_ContextId";
	private static final String CREATE_FTC_SETTINGS_DIALOG_KEY = "CreateFtcSettingsDialog";
	private static final String CREATE_FTC_SETTINGS_DIALOG_CONTEXT_ID = 
		"com.obmenix.isxc.settings.CreateFtpClientSettingsDialog_Context_MassCfgSelectDestinationPage_ContextId";
	private final HelpContextProvider contextProvider;
	private static final String HELP_CONTEXTS_PARAM_ID = "helpcontexts";

	/**
	 * Constructor for SelectDestinationPage
	 */
	public UserMassCfgSelectDestinationPage(Collection<Device> checkedDevices, 
			Map<Device, Pair<Long, Boolean>>	availableDevices) {
		super(NAME);
		this.checkedDevices = new LinkedHashSet<Device>(checkedDevices);
		this.availableDevices = availableDevices;
		
		// Registers the help contexts of the two file transfer dialogs; the provider is handed to
		// the settings command as a parameter when the button is pressed.
		contextProvider = new HelpContextProvider(this);
		contextProvider.putContext(CREATE_FTC_SETTINGS_DIALOG_KEY, CREATE_FTC_SETTINGS_DIALOG_CONTEXT_ID);
		contextProvider.putContext(FTC_SETTINGS_DIALOG_KEY, FTC_SETTINGS_DIALOG_CONTEXT_ID);
	}

	public void createControl(Composite parent) {

		setTitle(Messages.selectDevicesPageTitle);
		setMessage(Messages.userSelectDevicePageMsg);

		// The page stays incomplete until the updatePageStatus call at the end of this method
		// finds a checked item.
		setPageComplete(false);

		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout(1, false));
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);

		// the composite for the top panel: filter button overall devices count
		Composite centerComp = new Composite(composite, SWT.NULL);
		centerComp.setLayout(new GridLayout(1, false));
		centerComp.setLayoutData(new GridData(GridData.FILL_BOTH));

		// the composite for filter panel
		Composite filterComposite = new Composite(centerComp, SWT.NULL);
		filterComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		filterComposite.setLayout(new GridLayout(2, false));
		final CustomViewerFilterBar filterBar = new CustomViewerFilterBar(filterComposite, SWT.NONE);
		filterBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ToolBar toolbar = new ToolBar(filterComposite, SWT.FLAT);
		toolbar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		toolbar.setLayout(new GridLayout());
		ToolItem toolItem = new ToolItem(toolbar, SWT.PUSH);
		toolItem.setToolTipText(WidgetUtils.getColumnChooserItemText());
		toolItem.setImage(WidgetUtils.getColumnChooserImageDescriptor().createImage());
		// The image made on the line above belongs to this item, so it is disposed together with
		// it to release the SWT resource.
		toolItem.addDisposeListener(e -> toolItem.getImage().dispose());
		
		toolItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// columnsInfo is assigned further down, after this listener is added; that works
				// because the listener only runs on a click.
				TreeColumnChooserDialog ccd = 
					new TreeColumnChooserDialog(getShell(), treeViewer, columnsInfo.getColumns(), null);
				ccd.open();
			}
		});

		treeViewer = createTree(centerComp, filterBar, true);
		
		treeViewer.getTree().addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				// In an SWT.CHECK tree, ticking a box also fires a selection event, so check
				// changes reach this recompute.
				updatePageStatus(null);
			}
		});
		
		columnsInfo = UserMassCfgColumnsInfo.createDestPageColumns(treeViewer, availableDevices);
		
		// Pre-checked devices come first and available ones follow; a device present in both
		// appears once.
		Set<Device> input = new LinkedHashSet<Device>();
		input.addAll(checkedDevices);
		input.addAll(availableDevices.keySet());
		// Setting the input calls the content provider's inputChanged, which fills both its full
		// and filtered lists.
		treeViewer.setInput(input);
		
		// create the button composite
		Composite btnComp= new Composite(composite,SWT.NONE);
		GridData btnCompGD = new GridData(SWT.FILL, SWT.TOP, true, false);
		btnCompGD.verticalIndent = 10;
		btnComp.setLayoutData(btnCompGD);
		GridLayout btnCompLayout= new GridLayout(3,false);
		btnComp.setLayout(btnCompLayout);

		selectAllButton = new Button(btnComp, SWT.CHECK );
		selectAllButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		selectAllButton.setText(Messages.selectAll);
		selectAllButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				// Passes the box's new state, which forces every item in the tree to that state.
				updatePageStatus(selectAllButton.getSelection());
			}
		});
		
		fileTransferButton = new Button(btnComp, SWT.PUSH);
		fileTransferButton.setText(Messages.fileTransferSettings);
		fileTransferButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		
		fileTransferButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {

				ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
	            Command command = commandService.getCommand(FTS_COMMAND);
	            Map<String, Object> parameters = new HashMap<String, Object>(1);
	            parameters.put(HELP_CONTEXTS_PARAM_ID, contextProvider);
	            ExecutionEvent executionEvent = new ExecutionEvent(command, parameters, null, null);
	            try {
					// Any failure to run the settings command is ignored, and the page stays as it
					// is.
					command.executeWithChecks(executionEvent);
				} catch (Exception e1) {
					//we don't care. just ignore
				}
			}
		});
		
		// select devices from parameter
		for (TreeItem item : treeViewer.getTree().getItems()) {
			if (checkedDevices.contains(item.getData())) {
				item.setChecked(true);
			}
		}

		// Sets the initial completion and select-all state from the checks that were just applied.
		updatePageStatus(null);
		setControl(composite);
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizardPage#getPreviousPage()
	 */
	public IWizardPage getPreviousPage() {
		// Returning null leaves the page with no back navigation.
		return null;
	}

	/**
	 * Obtain NEXT page: the select settings page.
	 */
	public IWizardPage getNextPage() {
		// Looked up by name, so it returns null if the wizard holds no page with that name.
		return getWizard().getPage("userMassCfgSelectSettingsPage");
	}
	
	public Set<Device> getSelection() {
		Set<Device> devices = new LinkedHashSet<Device>();
		// Only items currently present in the tree are counted, in tree order.
		for(TreeItem item : treeViewer.getTree().getItems()) {
			if (item.getChecked()) {
				devices.add((Device)item.getData());
			}
		}
		return devices;
	}
	
	public void storeSelection() {
		storedDevices.clear();
		storedDevices.addAll(getSelection());
		setErrorMessage(null);
	}
	
	public boolean isPageChanged() {
		// Set.equals ignores order, so reordering alone is not a change; an empty snapshot always
		// counts as changed.
		return storedDevices.isEmpty() || !storedDevices.equals(getSelection());
	}
	
	/**
	 * A null selectAll only recomputes the state from the current checks; TRUE or FALSE first
	 * forces every visible item to that value. The page is complete while at least one item is
	 * checked.
	 */
	private void updatePageStatus(Boolean selectAll) {
		// Skip the update when the widgets are missing or already disposed.
		if (treeViewer != null && treeViewer.getTree() != null && 
					!treeViewer.getTree().isDisposed() && selectAllButton != null 
					&& !selectAllButton.isDisposed()) {
			// When only recomputing, the flag starts true and drops to false at the first
			// unchecked item; with FALSE forced, it starts false. On an empty tree with null, it
			// stays true while nothing is selected, so the box shows checked but the page is
			// incomplete.
			boolean allSelected = selectAll == null ? true : selectAll;
			boolean anySelected = false;
			
			for (TreeItem item : treeViewer.getTree().getItems()) {
				if (selectAll != null) {
					// Forcing happens before the check is read, so the counts below reflect the
					// new state.
					item.setChecked(selectAll);
				}
				if (item.getChecked()) {
					if (!anySelected) {
						anySelected = true;
					}
				} else if (allSelected) {
					allSelected = false;
				}
			}
			
			// For example, two items with one checked give anySelected true (page complete) and
			// allSelected false (box cleared).
			setPageComplete(anySelected);
			treeViewer.refresh();
			selectAllButton.setSelection(Boolean.TRUE.equals(allSelected));
		}
	}
	
	/**
	 * Always builds a CheckboxTreeViewer; the check flag only decides whether the underlying Tree
	 * gets SWT.CHECK, and this page passes true.
	 */
	public static TreeViewer createTree(Composite owner, final CustomViewerFilterBar filterBar, boolean check) {
		Tree tree;
		if (check) {
			tree = new Tree(owner, SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.BORDER
					| SWT.CENTER | SWT.CHECK);
		} else {
			tree = new Tree(owner, SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.BORDER
					| SWT.CENTER);
		}
		
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final TreeViewer treeViewer = new CheckboxTreeViewer(tree);
		
		MassCfgDeviceContentProvider contentProvider = new MassCfgDeviceContentProvider();
		treeViewer.setContentProvider(contentProvider);

		// The filter bar shares this provider so its text filter reaches setTextFilter and narrows
		// the listed devices.
		filterBar.setContentProvider(contentProvider);
		filterBar.setFilter(new ColumnViewerFilter(treeViewer));
		filterBar.setViewer(treeViewer);
		
		return treeViewer;
	}
	
	@SuppressWarnings("rawtypes")
	private static class MassCfgDeviceContentProvider implements ITreeContentProvider, ICountableContentProvider {
		private List<Device> allInput = new ArrayList<Device>();
		private List<Device> filteredInput = new ArrayList<Device>();
		private IFilter filter;
		
		
		public Object[] getElements(Object inputElement) {
			// Ignores the argument and returns the filtered list as of the last input change or
			// refilter.
			return filteredInput.toArray();
		}

		public void dispose() {}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Input that is not a Collection, null included, leaves both lists unchanged.
			if (newInput instanceof Collection) {
				allInput.clear();
				// Raw cast; the elements are assumed to be Devices, and refilter iterates them as
				// such.
				allInput.addAll((Collection)newInput);
				filteredInput.clear();
				// A new input resets the filtered list to everything, without reapplying a filter
				// that is already set.
				filteredInput.addAll(allInput);
			}
		}

		public Object[] getChildren(Object parentElement) {
			// Together with hasChildren returning false, this keeps every element a leaf, so the
			// tree behaves as a flat table.
			return null;
		}
		public Object getParent(Object element) {
			return null;
		}

		public boolean hasChildren(Object element) {
			return false;
		}

		/**
		 * Change listeners and comparators are accepted but have no effect here.
		 */
		public void addChangeListener(IChangeListener listener) {
		}

		public void setComparator(Comparator<?> comparator) {
			
		}

		public void setTextFilter(IFilter filter) {
			this.filter = filter;
			refilter();
		}
		
		private void refilter() {
			filteredInput.clear();
			
			// A null filter restores the full list; otherwise the original input order is kept for
			// the devices that pass.
			if (filter == null) {
				filteredInput.addAll(allInput);
			} else {
				for (Device device : allInput) {
					if (filter.select(device)) {
						filteredInput.add(device);
					}
				}
			}
		}
	}
	
	/**
	 * New added devices might cause allChecked status to be changed.
	 */
	public void refresh() {
		// Recomputes completion and the select-all box from the current checks without changing
		// any of them.
		updatePageStatus(null);
	}

	public void setInitialFocus() {
		// Uses the viewer that createControl builds, so it needs that method to have run first.
		treeViewer.getControl().setFocus();
	}
}

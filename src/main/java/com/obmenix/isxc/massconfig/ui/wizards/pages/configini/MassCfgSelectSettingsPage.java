/*
 * Shows configuration settings, read either from devices or from a saved configuration, as a
 * two-column checkbox tree of groups and settings. The user picks which settings the wizard saves
 * or applies, edits their values, and can turn on a common-settings-only filter that hides
 * settings whose isIntersect is false. initializePage resets the tree and calls
 * retrieveTreeValues, whose progress-service worker registers every group and setting in
 * displayedItems without a widget; initTree then runs updateTree on the UI thread to create or
 * dispose items as the filter demands. emptyItems and the foreground colours that mark blank and
 * non-intersecting entries up the hierarchy drive the error message and page completion, and
 * getSelection returns the checked settings in tree order.
 */
package com.obmenix.isxc.massconfig.ui.wizards.pages.configini;

import com.obmenix.isxc.massconfig.model.IMassCfgService;
import com.obmenix.isxc.massconfig.settings.MassCfgSetting;
import com.obmenix.isxc.massconfig.settings.MassCfgSettingGroup;
import com.obmenix.isxc.massconfig.settings.MassCfgValue;
import com.obmenix.isxc.massconfig.settings.MassCfgValueDST;
import com.obmenix.isxc.massconfig.settings.MassCfgValueInteger;
import com.obmenix.isxc.massconfig.settings.MassCfgValueList;
import com.obmenix.isxc.massconfig.settings.MassCfgValuePassword;
import com.obmenix.isxc.massconfig.settings.MassCfgValueRAPXUser;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.massconfig.ui.dialogs.DSTDialog;
import com.obmenix.isxc.massconfig.ui.dialogs.RAPXUserDialog;
import com.obmenix.isxc.massconfig.ui.wizards.pages.IMassCfgAction;
import com.obmenix.isxc.widgetutils.ErrorMessagingWizardPage;
import com.obmenix.isxc.widgetutils.dialogs.ComboDialog;
import com.obmenix.isxc.widgetutils.dialogs.PasswordDialog;
import com.obmenix.isxc.widgetutils.dialogs.SpinnerDialog;
import com.obmenix.varlib.model.devices.Device;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * createControl must run before any initializePage overload, because those read the buttons and
 * tree it builds; the model is loaded asynchronously, so the tree is filled only after the
 * runnable that initTree posts has run on the UI thread.
 */
public class MassCfgSelectSettingsPage extends ErrorMessagingWizardPage {
	public static final String NAME = "massCfgSelectSettingsPage"; //$NON-NLS-1$
	public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectSettingsPage_ContextId"; //$NON-NLS-1$
    
	/**
	 * Foreground colours double as state: items are compared with equals against these constants
	 * to decide what an item or its ancestors show. This one marks settings whose isIntersect is
	 * false and the groups above them.
	 */
	private static final Color NON_INTERSECT_COLOR = new Color(Display.getDefault(), 0xAA, 0x7D, 0x19);
	/**
	 * Marks a checked setting that has a null value; when parents are recoloured it wins over the
	 * non-intersect colour.
	 */
	private static final Color BLANK_VALUE_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	private static final Color NO_ERROR_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);

	/**
	 * replaceAll with these two masks a password character by character, so a value such as abc is
	 * displayed as ***.
	 */
	private static final String REGEX_ALL = ".";
	private static final String ECHO_CHAR = "*";

    private final IMassCfgService massCfgService;
    /**
     * Checked setting items whose value is null; while it is non-empty the page cannot complete
     * and nullValuesErrorMsg is shown, so every path that checks, unchecks, edits or disposes a
     * setting item must keep it in step.
     */
    private final Set<TreeItem> emptyItems = new HashSet<TreeItem>();
    private boolean isInitialized;
    /**
     * Keys are groups and settings in the depth-first order addDisplayedGroup registers them
     * (group, its settings, then each subgroup); a null value means the object currently has no
     * tree item. updateTree walks this order to put recreated items back at their former
     * positions.
     */
    private final Map<Object, TreeItem> displayedItems = new LinkedHashMap<Object, TreeItem>();

	private final IMassCfgAction massCfgAction;
    /**
     * True when there is more than one destination or the source is not among them; decides
     * whether the common-only checkbox is enabled.
     */
    private boolean hasMultipleDevices;
    /**
     * When true, settings that arrive with a value are created already checked.
     */
    private boolean usingSavedCfg;

    private Tree tree;
    private TreeItem advancedItem;
    /**
     * Data of the advanced settings root that holds untranslated groups; it is never a key of
     * displayedItems, so the check-state listener matches it separately.
     */
    private final Object advancedElement = new Object();
    private Composite pageArea;
	private Button selectAllButton;
    private Button editButton;
    private Button commonButton;

    public MassCfgSelectSettingsPage(IMassCfgService massCfgService, IMassCfgAction massCfgAction) {
        super(NAME);
        this.massCfgService = massCfgService;
        this.massCfgAction = massCfgAction;
    }

    public void createControl(Composite parent) {
		setTitle(Messages.selectSettingsPageTitle);
		// commonButton is still null at this point, so updateMessage falls through to the message
		// chosen by the wizard action.
		updateMessage();

        pageArea = new Composite(parent, SWT.NONE);
        GridLayout paGridLayout = new GridLayout(1, false);
        paGridLayout.marginWidth = 0;
        paGridLayout.marginHeight = 0;
        pageArea.setLayout(paGridLayout);
        pageArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
        Composite composite = new Composite(pageArea, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		GridLayout ucGridLayout = new GridLayout(2, false);
		ucGridLayout.marginWidth = 0;
		ucGridLayout.marginHeight = 0;
		composite.setLayout(ucGridLayout);
		
        // SWT.CHECK gives every row a checkbox; the checked and grayed state of groups is derived
        // from their children by the update methods below.
        tree = new Tree(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.CHECK | SWT.CENTER);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 600;
        data.horizontalSpan = 2;
        data.heightHint = 200;
        tree.setLayoutData(data);
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
    	TreeColumn titleColumn = new TreeColumn(tree, SWT.NONE);
    	titleColumn.setWidth(300);
    	titleColumn.setText(Messages.title);
    	TreeColumn valueColumn = new TreeColumn(tree, SWT.NONE);
    	valueColumn.setWidth(300);
    	valueColumn.setText(Messages.value);
        
        commonButton = new Button(composite, SWT.CHECK);
		GridData commonGD = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		commonGD.horizontalSpan = 2;
		commonButton.setLayoutData(commonGD);
		commonButton.setText(Messages.commonSettingsOnly);
        commonButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {}
            // Toggling the filter creates or disposes items, and disposed blank items leave
            // emptyItems, so the error may be cleared here; completion, select-all and the edit
            // button are recomputed because the checked items and the selection may have changed.
            public void widgetSelected(SelectionEvent e) {
            	updateTree();
            	updateMessage();
				if (emptyItems.isEmpty() && getErrorMessage() != null)
					setErrorMessage(null);
				updatePageState(tree);
    			editButton.setEnabled(tree.getSelectionCount() == 1 && tree.getSelection()[0].getData() instanceof MassCfgSetting);
            }
        });
        
        selectAllButton = new Button(composite, SWT.CHECK | SWT.LEFT);
        selectAllButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        selectAllButton.setText(Messages.selectAll);
		selectAllButton.addSelectionListener(new SelectionListener() {
        	public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				// checkItem with a null item walks every root recursively, updating emptyItems as
				// it goes; the error message is then synchronised with emptyItems in both
				// directions.
				checkItem(null, selectAllButton.getSelection(), true);
				if (emptyItems.isEmpty() && getErrorMessage() != null) {
					setErrorMessage(null);
				} else if (!emptyItems.isEmpty() && getErrorMessage() == null)
					setErrorMessage(Messages.nullValuesErrorMsg);
				updatePageState(tree);
			}
        });
        
        editButton = new Button(composite, SWT.NONE);
		editButton.setEnabled(false);
		GridData edtBtnGD = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		edtBtnGD.horizontalIndent = 5;
        editButton.setLayoutData(edtBtnGD);
        editButton.setText(Messages.edit);
        editButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {}
            public void widgetSelected(SelectionEvent e) {
            	// Editing needs exactly one selected row; openEditDlg ignores rows that are not
            	// settings.
            	if (tree.getSelectionCount() == 1)
            		openEditDlg(tree.getSelection()[0]);
            }
        });
        
		// Double-clicking a setting edits it; on a group or the advanced root it toggles expansion
		// instead.
		tree.addListener(SWT.MouseDoubleClick, new Listener() {
			public void handleEvent(Event event) {
		        switch (event.type) {
		          case SWT.MouseDoubleClick: {
		        	  if (event.widget instanceof Tree) {
		        		  Tree tree = (Tree) event.widget;
		        		  // getItem returns null when the click is not over a row, for example in
		        		  // the empty space below the last item.
		        		  TreeItem item = tree.getItem(new Point(event.x, event.y));
		        		  if (item != null) {
		        			  if (item.getData() instanceof MassCfgSetting)
		        				  openEditDlg(item);
		        			  else
		        			  	item.setExpanded(!item.getExpanded());
		        		  }
		        	  }
		            break;
		          }
		        }
			}
		});
		tree.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {}
            // The edit button follows the selection and is enabled only when a single setting row
            // is selected.
            public void widgetSelected(SelectionEvent e) {
				if (e.item != null) {
					TreeItem item = (TreeItem) e.item;
		    		if (item.getData() instanceof MassCfgSetting)
		    			editButton.setEnabled(tree.getSelectionCount() == 1);
		    		else
		    			editButton.setEnabled(false);
    			}
            }
		});

        // The viewer wraps the existing tree only to receive check-state events; the event element
        // is the clicked item's data, which displayedItems maps back to the TreeItem.
        CheckboxTreeViewer viewer = new CheckboxTreeViewer(tree);
		viewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				TreeItem item = displayedItems.get(event.getElement());
				if (item != null) {
					updateItemsCheckedState(item);
					updatePageState(tree);
				} else if (advancedElement.equals(event.getElement())) {
					updateItemsCheckedState(advancedItem);
					updatePageState(tree);
				}
			}
		});
        
        registerContextMenu();

        setPageComplete(false);
        setControl(composite);
	}

	public IWizardPage getPreviousPage() {
		// Returns the page that precedes this one for the chosen action; any other action falls
		// back to the source device page.
		switch (massCfgAction.getSelection()) {
		case CREATE_CFG:
			return getWizard().getPage("massCfgSelectSrcDevicePage"); //$NON-NLS-1$
		case EDIT_CFG:
			return getWizard().getPage("massCfgSelectEditCfgPage"); //$NON-NLS-1$
		case PUSH_DEVICE_CFG:
		case PUSH_SAVED_CFG:
			return getWizard().getPage("massCfgSelectDestinationPage"); //$NON-NLS-1$
		default:
		}
		return getWizard().getPage("massCfgSelectSrcDevicePage"); //$NON-NLS-1$
	}

	public IWizardPage getNextPage() {
		// Push actions have no next page, so this page ends the wizard for them; create and edit
		// continue to the save page.
		switch (massCfgAction.getSelection()) {
		case CREATE_CFG:
		case EDIT_CFG:
			return getWizard().getPage("massCfgSaveSettingsPage"); //$NON-NLS-1$
		case PUSH_DEVICE_CFG:
		case PUSH_SAVED_CFG:
			return null;
		default:
		}
		return null;
	}

	/**
	 * Loads settings in a forked, non-cancelable progress operation, so the runnable is off the UI
	 * thread and touches no widgets itself; tree work is posted through initTree and errors
	 * through showUnableToLoadCfg. defaultKey is a saved configuration name or a source device id.
	 * Any exception from run, including a runtime exception from the runnable wrapped as
	 * InvocationTargetException, shows the load error.
	 */
	private void retrieveTreeValues(final boolean useSavedCfg, final String defaultKey, final Set<Device> destDevices) {
		final IProgressService progress = PlatformUI.getWorkbench().getProgressService();
		try {
	        progress.run(true, false, new IRunnableWithProgress() {
				
				@Override
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask(Messages.loadingDeviceSettings, IProgressMonitor.UNKNOWN);
					
					final Set<MassCfgSettingGroup> result = new LinkedHashSet<MassCfgSettingGroup>();
					// Entries from a previous load point to items of the old tree, so they are
					// dropped before the new groups are registered.
					if (!displayedItems.isEmpty())
						displayedItems.clear();
					// readConfiguration fills result and reports success; on failure nothing is
					// registered and the tree stays empty.
					if (massCfgService.readConfiguration(defaultKey, destDevices, useSavedCfg, result)) {
			            // Becomes true if any setting at any depth is intersecting; initTree uses
			            // it as the initial state of the common-only checkbox, so the filter
			            // starts off when no setting would survive it.
			            boolean doesIntersectExist = false;
			            for (MassCfgSettingGroup group : result)
			            	if (addDisplayedGroup(group))
			            		doesIntersectExist = true;
			    		initTree(doesIntersectExist);
			    	} else {
			    		showUnableToLoadCfg();
			    	}
		    		
					monitor.done();
				}
			});
		} catch (Exception e1) {
			showUnableToLoadCfg();
		}
	}
	
	/**
	 * Registers the group, then its settings, then each subgroup recursively, all with null items,
	 * and reports whether the group or any descendant holds an intersecting setting. The recursive
	 * call runs for every subgroup even after a true result, so no subgroup goes unregistered.
	 */
	private boolean addDisplayedGroup(MassCfgSettingGroup group) {
        boolean doesIntersectExist = false;

    	displayedItems.put(group, null);
    	for (MassCfgSetting setting : group.getSettings()) {
	        displayedItems.put(setting, null);
        	if (setting.isIntersect())
        		doesIntersectExist = true;
    	}
    	for (MassCfgSettingGroup subGroup : group.getSubGroups())
	        if (addDisplayedGroup(subGroup))
        		doesIntersectExist = true;
    	
    	return doesIntersectExist;
	}
	
	/**
	 * Decides whether each setting and its parent group should be added to the tree.
	 */
	private void updateTree() {
		// Redraw is suspended while many items are created or disposed and restored once the pass
		// ends.
		tree.setRedraw(false);

		// Group items placed or kept so far, newest first, which addGroupItem polls to find where
		// a recreated group belongs. lastSettingItem is the previous setting item in map order;
		// when it lies under another group, indexOf gives -1 and the next setting goes to index 0,
		// which puts a group's settings ahead of its subgroups.
		Deque<TreeItem> lastGroupItems = new LinkedList<TreeItem>();
		TreeItem lastSettingItem = null;
    	for (Map.Entry<Object, TreeItem> entry : displayedItems.entrySet()) {
    		if (entry.getKey() instanceof MassCfgSettingGroup) {
    			MassCfgSettingGroup group = (MassCfgSettingGroup) entry.getKey();
            	// A group without an item is created unless the filter is on and no descendant
            	// setting is intersecting.
            	if (entry.getValue() == null) {
	        		if (!(commonButton.getSelection() && !hasIntersectSetting(group))) {
	        			TreeItem item = addGroupItem(group, lastGroupItems);
	            		entry.setValue(item);
	            		lastGroupItems.addFirst(entry.getValue());
	            	}
            	} else if (!commonButton.getSelection()) {
	        		lastGroupItems.addFirst(entry.getValue());
            	} else if (hasIntersectSetting(group)) {	            		
	        		if (NON_INTERSECT_COLOR.equals(entry.getValue().getForeground()))
	        			entry.getValue().setForeground(NO_ERROR_COLOR);
            		else if (BLANK_VALUE_COLOR.equals(entry.getValue().getForeground()) && !hasNullIntersectSetting(group))
	        			entry.getValue().setForeground(NO_ERROR_COLOR);
	        		lastGroupItems.addFirst(entry.getValue());
            	} else {
	        		clearGroupItems(group);
            	}
    		} else if (entry.getKey() instanceof MassCfgSetting) {
            	// A setting without an item is created unless it is non-intersecting and the
            	// filter is on. addSettingItem returns null when its group has no item, so the
            	// entry stays null and lastSettingItem becomes null.
            	if (entry.getValue() == null) {
            		MassCfgSetting setting = (MassCfgSetting) entry.getKey();
	        		if (!(!setting.isIntersect() && commonButton.getSelection())) {
	        			TreeItem item = addSettingItem(setting, lastSettingItem);
		            	entry.setValue(item);
		            	lastSettingItem = entry.getValue();
	            	}
	            } else {
            		// Non-intersecting settings are disposed and their entry reset to null so a
            		// later pass with the filter off can recreate them in place; a disposed item no
            		// longer counts as checked with a blank value.
            		if (!((MassCfgSetting) entry.getKey()).isIntersect() && commonButton.getSelection() && !entry.getValue().isDisposed()) {
	        			emptyItems.remove(entry.getValue());
	        			entry.getValue().dispose();
	        			entry.setValue(null);
	        		} else {
	        			lastSettingItem = entry.getValue();
	        		}
	            }
    		}
    	}
		
    	// An advanced root with no groups left is removed; otherwise its colour is recomputed from
    	// its direct children when it shows the blank colour, or reset when it shows the
    	// non-intersect colour and the filter is on.
    	if (advancedItem != null && !advancedItem.isDisposed()) {
    		if (advancedItem.getItemCount() == 0) {
    			advancedItem.dispose();
    			advancedItem = null;
    		} else if (BLANK_VALUE_COLOR.equals(advancedItem.getForeground())) {
				Color color = NO_ERROR_COLOR;
				for (TreeItem child : advancedItem.getItems()) {
					if (BLANK_VALUE_COLOR.equals(child.getForeground())) {
						color = BLANK_VALUE_COLOR;
						break;
					} else if (NON_INTERSECT_COLOR.equals(child.getForeground())) {
						color = NON_INTERSECT_COLOR;
					}
				}
				advancedItem.setForeground(color);
    		} else if (advancedItem.getForeground().equals(NON_INTERSECT_COLOR) && commonButton.getSelection()) {
    			advancedItem.setForeground(NO_ERROR_COLOR);
    		}
    	}
    	
        // Created and disposed items change which children each group has, so checked and grayed
        // state is rebuilt bottom-up for every root.
        for(TreeItem item : tree.getItems())
        	updateChildrensCheckState(item);

		tree.getParent().layout();
    	tree.setRedraw(true);
	}
	
	private void initTree(final boolean selectCommon) {
		// Called from the loading worker, so all widget work is posted to the UI thread.
		// advancedItem belongs to the previous load; clearing the field makes addGroupItem create
		// a fresh advanced root.
		Display.getDefault().asyncExec(new Runnable() {
            public void run() {
        		commonButton.setSelection(selectCommon);
        		updateMessage();
        		
    			if (advancedItem != null) {
        			advancedItem.dispose();
        			advancedItem = null;
        		}
        		updateTree();
        		
		        if (tree.getItemCount() > 0)
		        	tree.getItem(0).setExpanded(true);
				updatePageState(tree);
		        
            }
        });
	}
	
	/**
	 * True when the group or any subgroup at any depth has an intersecting setting; a group
	 * without settings or subgroups gives false.
	 */
	private boolean hasIntersectSetting(MassCfgSettingGroup group) {
		for (MassCfgSetting setting : group.getSettings())
			if (setting.isIntersect())
				return true;
		for (MassCfgSettingGroup subGroup : group.getSubGroups())
			if (hasIntersectSetting(subGroup))
				return true;

		return false;
	}
	
	/**
	 * Like hasIntersectSetting but the intersecting setting must also have a null value, whether
	 * or not its item is checked.
	 */
	private boolean hasNullIntersectSetting(MassCfgSettingGroup group) {
		for (MassCfgSetting setting : group.getSettings())
			if (setting.getValue().isNull() && setting.isIntersect())
				return true;
		for (MassCfgSettingGroup subGroup : group.getSubGroups())
			if (hasNullIntersectSetting(subGroup))
				return true;

		return false;
	}
	
	/**
	 * Handles a user click, so the widget already holds the new checked value. A setting goes to
	 * checkItem to update its blank state; for a group or the advanced root the value is pushed to
	 * every descendant. The item is then ungrayed, its ancestors recomputed and the error
	 * synchronised. Example: checking a group with a null-valued setting adds that item to
	 * emptyItems and shows nullValuesErrorMsg.
	 */
	private void updateItemsCheckedState(TreeItem item) {
		if (item.getData() instanceof MassCfgSetting) {
			checkItem(item, item.getChecked(), true);
		} else {
			for (TreeItem child : item.getItems())
				checkItem(child, item.getChecked(), true);
		}
		item.setGrayed(false);
		updateParentCheckState(item);
		
		if (emptyItems.isEmpty() && getErrorMessage() != null) {
			setErrorMessage(null);
		} else if (!emptyItems.isEmpty() && getErrorMessage() == null)
			setErrorMessage(Messages.nullValuesErrorMsg);
	}
	
	/**
	 * Sets the checked state on an item, or on every root when item is null, optionally down its
	 * subtree, keeping emptyItems and the blank colour in step. A null-valued setting joins
	 * emptyItems only when it ends up checked; unchecking restores the normal or non-intersect
	 * colour by isIntersect. Ancestors' check state is not touched here; callers recompute it.
	 */
	private void checkItem(TreeItem item, boolean checked, boolean recurse) {
		if (item == null) {
			for (TreeItem child : tree.getItems())
				checkItem(child, checked, recurse);
		} else {
			if (item.getGrayed())
				item.setGrayed(false);
			if (item.getChecked() != checked)
				item.setChecked(checked);
			if (item.getData() instanceof MassCfgSetting) {
				MassCfgSetting setting = (MassCfgSetting) item.getData();
				// The contains checks mean an item is recoloured, and its parents updated, only
				// when its blank state actually changes, so repeated calls do nothing extra.
				if (item.getChecked() && setting.getValue().isNull() && !emptyItems.contains(item)) {
					emptyItems.add(item);
					item.setForeground(BLANK_VALUE_COLOR);
					updateParentColor(item);
				} else if (!item.getChecked() && emptyItems.contains(item)) {
					emptyItems.remove(item);
					if (setting.isIntersect())
						item.setForeground(NO_ERROR_COLOR);
					else
						item.setForeground(NON_INTERSECT_COLOR);
					updateParentColor(item);
				}
			}
			if (recurse)
				for (TreeItem child : item.getItems())
					checkItem(child, checked, recurse);
			
		}
	}

	/**
	 * Summary of the leaf states below a group, used to derive its checked and grayed flags.
	 */
	private enum CheckState {
		CHECKED, UNCHECKED, GRAYED;
	}
	
	/**
	 * Derives the item's flags from the leaves beneath it and returns their combined states; a
	 * child group contributes its own leaves, not its flags. Grayed when any leaf is grayed or
	 * checked and unchecked leaves are mixed; checked when any leaf is grayed or checked. Example:
	 * leaves checked and unchecked give {CHECKED, UNCHECKED}, so the item is grayed and checked.
	 * An item without children ends up neither.
	 */
	private EnumSet<CheckState> updateChildrensCheckState(TreeItem item) {
		EnumSet<CheckState> state = EnumSet.noneOf(CheckState.class);
		
		for (TreeItem child : item.getItems()) {
			if (child.getItemCount() > 0) {
				EnumSet<CheckState> childState = updateChildrensCheckState(child);
				state.addAll(childState);
			} else if (child.getGrayed()) {
				state.add(CheckState.GRAYED);
				// Once all three states are present no further child can change the result, so the
				// loop stops early.
				if (state.contains(CheckState.CHECKED) && state.contains(CheckState.UNCHECKED))
					break;
			} else if (child.getChecked()) {
				state.add(CheckState.CHECKED);
				if (state.contains(CheckState.GRAYED) && state.contains(CheckState.UNCHECKED))
					break;
			} else {
				state.add(CheckState.UNCHECKED);
				if (state.contains(CheckState.GRAYED) && state.contains(CheckState.CHECKED))
					break;
			}
		}

		item.setGrayed(state.contains(CheckState.GRAYED) || (state.contains(CheckState.CHECKED) && state.contains(CheckState.UNCHECKED)));
		item.setChecked(state.contains(CheckState.GRAYED) || state.contains(CheckState.CHECKED));

		return state;
	}

	/**
	 * Recomputes the parent's flags from its direct children's own flags with the same rules as
	 * updateChildrensCheckState, then repeats one level up until a root is reached.
	 */
	private void updateParentCheckState(TreeItem item) {
		if (item.getParentItem() != null) {
			EnumSet<CheckState> state = EnumSet.noneOf(CheckState.class);
			
			for (TreeItem sibling : item.getParentItem().getItems()) {
				if (sibling.getGrayed()) {
					state.add(CheckState.GRAYED);
					if (state.contains(CheckState.CHECKED) && state.contains(CheckState.UNCHECKED))
						break;
				} else if (sibling.getChecked()) {
					state.add(CheckState.CHECKED);
					if (state.contains(CheckState.GRAYED) && state.contains(CheckState.UNCHECKED))
						break;
				} else {
					state.add(CheckState.UNCHECKED);
					if (state.contains(CheckState.GRAYED) && state.contains(CheckState.CHECKED))
						break;
				}
			}
			item.getParentItem().setGrayed(state.contains(CheckState.GRAYED) || (state.contains(CheckState.CHECKED) && state.contains(CheckState.UNCHECKED)));
			item.getParentItem().setChecked(state.contains(CheckState.GRAYED) || state.contains(CheckState.CHECKED));
	
			updateParentCheckState(item.getParentItem());
		}
	}

	/**
	 * Recolours ancestors from their direct children: blank wins over non-intersect, which wins
	 * over the normal colour. Climbing stops at the first parent whose colour does not change.
	 */
	private void updateParentColor(TreeItem item) {
		if (item.getParentItem() != null) {
			TreeItem parent = item.getParentItem();
			Color color = NO_ERROR_COLOR;
			
			for (TreeItem sibling : parent.getItems()) {
				if (BLANK_VALUE_COLOR.equals(sibling.getForeground())) {
					color = BLANK_VALUE_COLOR;
					break;
				} else if (NON_INTERSECT_COLOR.equals(sibling.getForeground())) {
					color = NON_INTERSECT_COLOR;
				}
			}
			if (!color.equals(parent.getForeground())) {
				parent.setForeground(color);
		
				updateParentColor(parent);
			}
		}
	}

	/**
	 * Creates a group's item where it stood before removal, using lastItems (newest first, polled
	 * from the head) to find the group item that precedes it. Untranslated groups of any depth go
	 * directly under the lazily created advanced root, translated top-level groups under the tree,
	 * and other groups under their parent group's item.
	 */
	private TreeItem addGroupItem(MassCfgSettingGroup group, Queue<TreeItem> lastItems) {
		TreeItem groupItem;

		if (!group.isTranslated()) {
			if (advancedItem == null) {
				advancedItem = new TreeItem(tree, SWT.NONE);
				advancedItem.setData(advancedElement);
				advancedItem.setText(Messages.advancedSettings);
			}
			
    		// The head is consumed; if it is not a child of the advanced root, indexOf returns -1
    		// and the group goes to index 0, otherwise right after it.
    		int index = advancedItem.getItemCount();
    		if (!lastItems.isEmpty())
    			index = advancedItem.indexOf(lastItems.poll()) + 1;

    		groupItem = new TreeItem(advancedItem, SWT.NONE, index);
		} else if (group.getParent() == null) {
    		// Entries that are not roots give -1 and are discarded until a root is found; if none
    		// is, index ends at -1 and the increment makes it 0. Example: a head root at index 2
    		// puts the new group at index 3.
    		int index = 0;
    		if (!lastItems.isEmpty()) {
    			while (!lastItems.isEmpty()) {
	    			index = tree.indexOf(lastItems.poll());
	    			if (index >= 0)
	    				break;
    			}
				index++;
    		}
    		groupItem = new TreeItem(tree, SWT.NONE, index);
		} else {
			// A nested group whose parent has no item cannot be placed, so null is returned.
			if (null == (groupItem = displayedItems.get(group.getParent())))
				return null;

    		int index = groupItem.getItemCount();
    		// The head being the parent itself means this is its first child group, so it is
    		// appended instead of placed after it. Entries of deeper levels, where indexOf returns
    		// -1, are discarded until a sibling or the parent is found.
    		while (!lastItems.isEmpty() && !groupItem.equals(lastItems.peek())) {
    			int last = groupItem.indexOf(lastItems.poll());
    			if (last >= 0) {
    				index = last + 1;
    				break;
    			}
    		}
    		groupItem = new TreeItem(groupItem, SWT.NONE, index);
		}
		
		groupItem.setData(group);
        groupItem.setText(group.getTitle());
		
		return groupItem;
	}
	
	/**
	 * Disposes the group's item and everything under it, resetting each disposed object's entry to
	 * null and dropping setting items from emptyItems so hidden settings stop blocking completion.
	 * Subgroups are cleared before the group item is disposed so their entries are reset too. Does
	 * nothing if the group has no live item.
	 */
	private void clearGroupItems(MassCfgSettingGroup group) {
		TreeItem parentItem = displayedItems.get(group);
		if (parentItem != null && !parentItem.isDisposed()) {
			for (MassCfgSetting setting : group.getSettings()) {
				TreeItem item = displayedItems.get(setting);
				if (item != null && !item.isDisposed()) {
					displayedItems.put(setting, null);
					emptyItems.remove(item);
					item.dispose();
				}
			}
        	for (MassCfgSettingGroup subGroup : group.getSubGroups())
        		clearGroupItems(subGroup);

			
			displayedItems.put(group, null);
			parentItem.dispose();
		}
	}
	
	/**
	 * Creates a setting item right after lastItem under the group's item, or at index 0 when
	 * lastItem is null or under another group, and returns null when the group has no item. The
	 * value column stays empty for a null value; list values show their translation, falling back
	 * to the raw value, and passwords are masked.
	 */
	private TreeItem addSettingItem(MassCfgSetting setting, TreeItem lastItem) {
		TreeItem childItem = null;

		MassCfgSettingGroup group = setting.getParent();
		TreeItem parentItem = displayedItems.get(group);
		if (parentItem != null) {
    		int index = 0;
    		if (lastItem != null)
    			index = parentItem.indexOf(lastItem) + 1;

	        childItem = new TreeItem(parentItem, SWT.NONE, index);
			childItem.setData(setting);
			if (setting.getValue().isNull()) {
				childItem.setText(setting.getTitle());
			} else {
				String value;
				if (setting.getValue() instanceof MassCfgValueList) {
					MassCfgValueList valueList = (MassCfgValueList) setting.getValue();
					value = valueList.translate(valueList.get());
					if (value == null)
						value = setting.getValue().get();
					
				} else if (setting.getValue() instanceof MassCfgValuePassword && !setting.getValue().isNull()) {
					value = setting.getValue().get().replaceAll(REGEX_ALL, ECHO_CHAR);
				} else if (setting.getValue() instanceof MassCfgValueRAPXUser) {
					value = setting.getValue().get();
				} else {
					value = setting.getValue().get();
				}
				childItem.setText(new String[] { setting.getTitle(), value });
				// With a saved configuration, settings that have a value start checked; only the
				// item itself is checked and its ancestors are then recomputed.
				if (usingSavedCfg) {
					checkItem(childItem, true, false);
					updateParentCheckState(childItem);
				}
			}
			
			if (!setting.isIntersect()) {
				childItem.setForeground(NON_INTERSECT_COLOR);
					
				// A non-intersecting setting tints every ancestor unless the direct parent already
				// shows the non-intersect or blank-value colour; an ancestor showing the
				// blank-value colour keeps it.
				if (!parentItem.getForeground().equals(NON_INTERSECT_COLOR) &&
					!parentItem.getForeground().equals(BLANK_VALUE_COLOR)
				) {
					// Walks from the new item up to the root, tinting every ancestor except those
					// already showing the blank colour.
					TreeItem nextParent = childItem;
					while (null != (nextParent = (nextParent.getParentItem()))) {
						if (!nextParent.getForeground().equals(BLANK_VALUE_COLOR))
							nextParent.setForeground(NON_INTERSECT_COLOR);
					}
				}
			}
		}

		return childItem;
	}
	
	/**
	 * Opens the dialog that matches the value type and applies the result; selectedValue stays
	 * null on cancel. The DST and RAPX user dialogs receive the value object itself, and after OK
	 * the text is read back from it. An integer setting with no value starts the spinner at its
	 * minimum.
	 */
	private void openEditDlg(TreeItem item) {
		if (item.getData() instanceof MassCfgSetting) {
			final MassCfgSetting setting = (MassCfgSetting) item.getData();
			String selectedValue = null;
			
			if (setting.getValue() instanceof MassCfgValueList) {
				MassCfgValueList mcvl = (MassCfgValueList) setting.getValue();
				ComboDialog dlg = new ComboDialog(Display.getDefault().getActiveShell(), 
												  Messages.editCfgSetting, 
												  setting.getTitle(), 
												  mcvl.getAllowedText(), 
												  setting.getValue().get()
				);
				if (Window.OK ==  dlg.open())
					selectedValue = dlg.getSelectedValue();
			} else if (setting.getValue() instanceof MassCfgValueInteger) {
				MassCfgValueInteger mcvi = (MassCfgValueInteger) setting.getValue();
				int value = ((mcvi.get() == null) ? mcvi.getMin() : Integer.parseInt(mcvi.get()));
				SpinnerDialog dlg = new SpinnerDialog(Display.getDefault().getActiveShell(), 
													  Messages.editCfgSetting, 
													  setting.getTitle(), 
													  value, 
													  mcvi.getMin(), 
													  mcvi.getMax()
				);
				if (Window.OK ==  dlg.open())
					selectedValue = String.valueOf(dlg.getSelectedValue());
			} else if (setting.getValue() instanceof MassCfgValueDST) {
				DSTDialog dlg = new DSTDialog(Display.getDefault().getActiveShell(),
								              (MassCfgValueDST) setting.getValue()
				);
				if (Window.OK ==  dlg.open())
					selectedValue = setting.getValue().get();
			} else if (setting.getValue() instanceof MassCfgValuePassword) {
				PasswordDialog dlg = new PasswordDialog(Display.getDefault().getActiveShell(),
													  		  Messages.editCfgSetting,
													  		  setting.getTitle(),
													  		  setting.getValue().get(), 
													  		  new MassCfgValueValidator(setting.getValue())
				);
				if (Window.OK ==  dlg.open())
					selectedValue = dlg.getSelectedValue();
            } else if (setting.getValue() instanceof MassCfgValueRAPXUser) {
                RAPXUserDialog dlg = new RAPXUserDialog(Display.getDefault().getActiveShell(),
                                    (MassCfgValueRAPXUser) setting.getValue());
                if (Window.OK == dlg.open())
                    selectedValue = setting.getValue().get();
			} else {
				InputDialog dlg = new InputDialog(Display.getDefault().getActiveShell(), 
										  		  Messages.editCfgSetting, 
										  		  setting.getTitle(), 
										  		  setting.getValue().get(), 
										  		  new MassCfgValueValidator(setting.getValue())
				);
				if (Window.OK ==  dlg.open())
					selectedValue = dlg.getValue();
			}
			
			// A result is applied only when it differs from the text currently shown in the value
			// column.
			if (selectedValue != null && !selectedValue.equals(item.getText(1))) {
                String newValue = selectedValue;
                try {
                    // If set rejects the text with IllegalArgumentException, the display, check
                    // state and page state are left as they were.
                    setting.getValue().set(newValue);
                    if (setting.getValue() instanceof MassCfgValueList) {
                        String display = ((MassCfgValueList) setting.getValue()).translate(newValue);
                        if (display == null)
                            display = setting.getValue().get();
                        item.setText(1, display);
                    } else if (setting.getValue() instanceof MassCfgValuePassword) {
                        String display = selectedValue.replaceAll(REGEX_ALL, ECHO_CHAR);
                        item.setText(1, display);
                    } else {
                        item.setText(1, newValue);
                    }

                    // Editing a setting selects it: the item is checked and its ancestors
                    // recomputed.
                    if (!item.getChecked()) {
                        checkItem(item, true, false);
                        updateParentCheckState(item);
                    }
                    
                    // The setting now has a value, so it leaves the blank state, gets the normal
                    // colour, and its parents are recoloured.
                    if (emptyItems.contains(item)) {
                        emptyItems.remove(item);
                        item.setForeground(NO_ERROR_COLOR);
                        updateParentColor(item);
                    }
                    
                    if (emptyItems.isEmpty() && getErrorMessage() != null) {
                        setErrorMessage(null);
                    }

                    // The edited item has just been checked, so only blank values can keep the
                    // page incomplete.
                    setPageComplete(emptyItems.isEmpty());
                } catch (IllegalArgumentException e) {
                }
			}
		}
	}

	/**
	 * Loads from a single device that is also the only destination, so the common-only checkbox is
	 * shown but disabled.
	 */
	public void initializePage(Device source) {
		Set<Device> destDevices = new HashSet<Device>();
		destDevices.add(source);
		initializePage(false, null, source, destDevices);
	}
	/**
	 * Loads from a source device for the given destinations; the checkbox is enabled when there
	 * are several or the source is not among them.
	 */
	public void initializePage(Device source, Set<Device> destDevices) {
		initializePage(false, null, source, destDevices);
	}

	/**
	 * Loads a saved configuration without destinations; the empty set hides the common-only
	 * checkbox.
	 */
	public void initializePage(String cfgName) {
		Set<Device> destDevices = Collections.emptySet();
		initializePage(true, cfgName, null, destDevices);
	}
	/**
	 * Loads a saved configuration for destinations; since the source is null, any non-empty set
	 * that does not contain null enables the checkbox.
	 */
	public void initializePage(String cfgName, Set<Device> destDevices) {
		initializePage(true, cfgName, null, destDevices);
	}
	
	/**
	 * Resets the page for a new load and needs createControl to have run: old items are disposed,
	 * the error and emptyItems cleared and the load started. The source id is read only when no
	 * saved configuration is used, so srcDevice may be null in that case.
	 */
	private void initializePage(boolean useSavedCfg, String cfgName, Device srcDevice, Set<Device> destDevices) {
		isInitialized = true;
		
		selectAllButton.setSelection(false);
		for(TreeItem item : tree.getSelection()) {
			if (item.getParentItem() == null)
				item.setExpanded(false);
			else
				item.getParentItem().setExpanded(false);
		}
		tree.removeAll();		
		usingSavedCfg = useSavedCfg;
		
		hasMultipleDevices = (destDevices.size() > 1 || !destDevices.contains(srcDevice));
		if (destDevices.isEmpty())
    		commonButton.setVisible(false);
		else if (hasMultipleDevices) {
    		commonButton.setVisible(true);
    		commonButton.setEnabled(true);
    	} else {
    		commonButton.setVisible(true);
    		commonButton.setEnabled(false);
    	}
    	
		if (getErrorMessage() != null)
			setErrorMessage(null);
		if (!emptyItems.isEmpty())
			emptyItems.clear();
		
		retrieveTreeValues(useSavedCfg, (useSavedCfg ? cfgName : srcDevice.getId()), destDevices);
	}

	/**
	 * Becomes true at the first initializePage call and is never reset.
	 */
	public boolean isPageInitialized() {
		return isInitialized;
	}

	/**
	 * Collects checked settings depth-first, in tree order.
	 */
	public Set<MassCfgSetting> getSelection() {
		LinkedHashSet<MassCfgSetting> result = new LinkedHashSet<MassCfgSetting>();
		
		for (TreeItem child : tree.getItems())
			getSelected(child, result);
		
		return result;
	}
	
	private void getSelected(TreeItem item, Set<MassCfgSetting> result) {
		// A checked setting is taken; a group is descended only when it is checked or grayed, so
		// an unchecked group's subtree is skipped.
		if (item.getChecked() && item.getData() instanceof MassCfgSetting) {
			result.add((MassCfgSetting) item.getData());
		} else if (item.getChecked() || item.getGrayed()) {
			for (TreeItem child : item.getItems())
				getSelected(child, result);
		}
	}

	private void showUnableToLoadCfg() {
		// Posted to the UI thread because it is also called from the loading worker.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
            public void run() {
    	        MessageDialog.openError(Display.getDefault().getActiveShell(),
    	        						Messages.deviceSettingsCfg,
    	        						Messages.unableToLoadSettings);
            }
        });
	}
	
	/**
	 * With the common-only filter off, the not-common message is shown whatever the action;
	 * otherwise the message names saving or applying. Before commonButton exists, the action
	 * message is used.
	 */
	private void updateMessage() {
		if (commonButton != null && !commonButton.getSelection()) {
			setMessage(Messages.selectSettingsPageNotCommonMsg);
		} else {
			switch (massCfgAction.getSelection()) {
			case CREATE_CFG:
			case EDIT_CFG:
				setMessage(MessageFormat.format(Messages.selectSettingsPageMsg, Messages.cfgSave));
				return;
			case PUSH_DEVICE_CFG:
			case PUSH_SAVED_CFG:
				setMessage(MessageFormat.format(Messages.selectSettingsPageMsg, Messages.cfgApply));
				return;
			default:
			}
		}
	}
	
	/**
	 * Looks only at the direct children of each root. oneChecked becomes true for any checked
	 * child, grayed groups included since they are also checked; allChecked turns false for any
	 * unchecked or grayed child. Example: children checked and grayed-checked give oneChecked true
	 * and allChecked false. With no such children, allChecked stays true and select-all shows
	 * checked.
	 */
	private void updatePageState(Tree tree) {
    	boolean oneChecked = false;
    	boolean allChecked = true;
    	for (TreeItem parent : tree.getItems()) {
    		for (TreeItem child : parent.getItems()) {
    			if (child.getChecked() && !oneChecked) {
    				oneChecked = true;
    				if (!allChecked)
    					break;
    			} else if ((!child.getChecked() || child.getGrayed()) && allChecked) {
    				allChecked = false;
    				if (oneChecked)
    					break;
    			}
    		}
    	}
    	
		// Completion needs at least one checked item and no checked setting without a value.
		setPageComplete(oneChecked && emptyItems.isEmpty());
		selectAllButton.setSelection(allChecked);
	}

	public void setInitialFocus() {
		pageArea.setFocus();
	}

	/**
	 * Adapts a value's own validity check to JFace input dialogs: null means valid, each listed
	 * result maps to a message, and any other result gives the generic error.
	 */
	private static class MassCfgValueValidator implements IInputValidator {
		private MassCfgValue cfgValue;

		public MassCfgValueValidator(MassCfgValue cfgValue) {
			this.cfgValue = cfgValue;
		}

		@Override
		public String isValid(String newText) {
			final MassCfgValue.ValidityCheckResult result = cfgValue.isValid(newText);
			switch (result) {
			case VALID_VALUE:
				return null;
			case TOO_SHORT:
				return Messages.stringTooShort;
			case TOO_LONG:
				return Messages.stringTooLong;
			case UNKNOWN_VALUE:
				return Messages.unknownValue;
			case INVALID_FORMAT:
				return Messages.invalidFormat;
			default:
			}
			return Messages.error;
		}
	}
	/**
	 * setRemoveAllWhenShown rebuilds the menu on every show from the current selection. With one
	 * selected row it offers direct editing for RAPX user settings, a subtree toggle for rows with
	 * children labelled by the row's current expansion, and expand all and collapse all.
	 */
	private void registerContextMenu() {
		MenuManager menuManager = new MenuManager();
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {

			@Override
			public void menuAboutToShow(IMenuManager manager) {
				// Placeholder where other menu contributions may be added.
				manager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
				
				if (tree.getSelectionCount() == 1) {
					final TreeItem item = tree.getSelection()[0];
					if (item.getData() instanceof MassCfgSetting) {
						if (((MassCfgSetting) item.getData()).getValue() instanceof MassCfgValueRAPXUser) {
							manager.add(new EditValueDirectlyAction());
							manager.add(new Separator());
						}
					}
					
					if (item.getItemCount() > 0)
						manager.add(new ExpandCollapseAction(item.getExpanded(), false));
					
					manager.add(new ExpandCollapseAction(false, true));
					manager.add(new ExpandCollapseAction(true, true));
				}
			}
		});
		Menu contextMenu = menuManager.createContextMenu(tree);
		tree.setMenu(contextMenu);
	}
	
	/**
	 * Edits a RAPX user value as plain text instead of through its dialog, then applies it with
	 * the same steps as openEditDlg. It takes the first selected row as a setting, which holds
	 * when the menu adds this action.
	 */
	private class EditValueDirectlyAction extends Action {

		@Override
		public String getText() {
			return Messages.editSettingDirectly;
		}
		
		@Override
		public void run() {
			final TreeItem item = tree.getSelection()[0];
			final MassCfgSetting setting = (MassCfgSetting) item.getData();
			String selectedValue = null;

			InputDialog dlg = new InputDialog(Display.getDefault().getActiveShell(),
											  Messages.editCfgSetting,
											  setting.getTitle(),
											  setting.getValue().get(),
											  new MassCfgValueValidator(setting.getValue())
			);
			if (Window.OK ==  dlg.open())
				selectedValue = dlg.getValue();

			if (selectedValue == null || selectedValue.equals(item.getText(1)))
				return;

			String newValue = selectedValue;
			try {
				setting.getValue().set(newValue);
				if (setting.getValue() instanceof MassCfgValueList) {
					String display = ((MassCfgValueList) setting.getValue()).translate(newValue);
					if (display == null)
						display = setting.getValue().get();
					item.setText(1, display);
				} else if (setting.getValue() instanceof MassCfgValuePassword) {
					String display = selectedValue.replaceAll(REGEX_ALL, ECHO_CHAR);
					item.setText(1, display);
				} else {
					item.setText(1, newValue);
				}

				if (!item.getChecked()) {
					checkItem(item, true, false);
					updateParentCheckState(item);
				}

				if (emptyItems.contains(item)) {
					emptyItems.remove(item);
					item.setForeground(NO_ERROR_COLOR);
					updateParentColor(item);
				}

				if (emptyItems.isEmpty() && getErrorMessage() != null) {
					setErrorMessage(null);
				}

				setPageComplete(emptyItems.isEmpty());
			} catch (IllegalArgumentException e) {
			}
		}
	}
	/**
	 * Expands or collapses every root with its subtree, or only the selected row's subtree.
	 */
	private class ExpandCollapseAction extends Action {
		private boolean collapse;
		private boolean allItems;

		public ExpandCollapseAction(boolean collapse, boolean allItems) {
			this.collapse = collapse;
			this.allItems = allItems;
		}
		@Override
		public String getText() {
			if (allItems) {
				if (collapse) {
					return Messages.collapseAll;
				} else {
					return Messages.expandAll;
				}
			} else {
				if (collapse) {
					return Messages.collapseSubtrees;
				} else {
					return Messages.expandSubtrees;
				}
			}
		}
		
		@Override
		public void run() {
			// The visible height limits how far expanding a subtree scrolls to reveal its rows;
			// expanding or collapsing all never scrolls.
			final Rectangle clientArea = tree.getClientArea();
			if (allItems) {
				for (TreeItem item : tree.getItems()) {
					setExpanded(item, !collapse, true, false, clientArea.height);
				}
			} else if (tree.getSelectionCount() == 1) {
				final TreeItem item = tree.getSelection()[0];
				setExpanded(item, !collapse, true, !collapse, clientArea.height);
    		}
		}
	}

	/**
	 * Sets expansion on an item and, with recurse, on its descendants, returning the height still
	 * left for revealing rows. While show holds, each item is scrolled into view and its row
	 * height plus grid line width deducted; show turns off for the remaining rows once no more
	 * than two rows fit. Example: 200 pixels, 18 pixel rows and a 1 pixel line leave 181 after the
	 * first item, and children are shown while more than 38 remain.
	 */
	private int setExpanded(TreeItem item, boolean expanded, boolean recurse, boolean show, int availableHeight) {
			item.setExpanded(expanded);
	
			final Rectangle bounds = item.getBounds();
			if (show) {
				item.getParent().showItem(item);
				availableHeight -= (bounds.height+item.getParent().getGridLineWidth());
			}
			
			if (recurse && item.getItemCount() > 0) {
				for (TreeItem child : item.getItems()) {
					show = show && availableHeight > 2*(bounds.height+item.getParent().getGridLineWidth());
					availableHeight = setExpanded(child, expanded, recurse, show, availableHeight);
				}
			}
			
			return availableHeight;
	}
}

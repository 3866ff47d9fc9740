/*
 * Wizard page that loads configuration settings, read either from devices or from a saved
 * configuration, and shows them as a two-column checkbox tree of groups and settings in which the
 * user picks and edits the values to save or apply. createControl must run first. Each
 * initializePage call then empties the tree and reads values on a worker thread, filling
 * displayedItems with every group and setting in load order, and initTree rebuilds the tree
 * afterwards on the display thread. updateTree walks displayedItems to create or dispose items, so
 * non-intersect settings can be hidden when the common-only box is checked; item foreground colors
 * double as state that later passes compare against. Check changes flow down through checkItem and
 * up through updateParentCheckState, while emptyItems records checked settings without a value,
 * which drives the error message and, together with at least one checked setting, page completion.
 */
package com.obmenix.isxc.massconfig.ui.wizards.pages;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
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
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * Page order depends on massCfgAction: the create and edit flows continue to the save page, while
 * both push flows end on this page.
 */
public class MassCfgSelectSettingsPage extends ErrorMessagingWizardPage
{
	public static final String NAME = "massCfgSelectSettingsPage";
	public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectSettingsPage_ContextId";
	
	/**
	 * Marks settings whose isIntersect is false, and the ancestors of such settings. Foregrounds
	 * are compared with equals in updateTree, updateParentColor and addSettingItem, so items must
	 * be painted with these exact constants for those checks to work.
	 */
	private static final Color NON_INTERSECT_COLOR = new Color(Display.getDefault(), 170, 125, 25);
	/**
	 * Marks checked settings whose value is null, and their ancestors; updateParentColor lets it
	 * win over NON_INTERSECT_COLOR, and addSettingItem never paints over it.
	 */
	private static final Color BLANK_VALUE_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	/**
	 * The normal foreground; painting it is how a warning color is cleared.
	 */
	private static final Color NO_ERROR_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
	
	/**
	 * Matches any single character other than a line terminator, so replaceAll with ECHO_CHAR
	 * masks a password one for one, e.g. "abc" is shown as "***".
	 */
	private static final String REGEX_ALL = "."; //$NON-NLS-1$
	private static final String ECHO_CHAR = "*"; //$NON-NLS-1$
	
	private final IMassCfgService massCfgService;
	/**
	 * Tree items that are checked while their setting has a null value. While it is non-empty the
	 * page cannot complete and nullValuesErrorMsg is shown; items leave it when unchecked, given a
	 * value, or disposed by updateTree or clearGroupItems.
	 */
	private final Set<TreeItem> emptyItems = new HashSet<TreeItem>();
	/**
	 * Set to true by initializePage and not reset anywhere in this class; read through
	 * isPageInitialized.
	 */
	private boolean isInitialized;
	
	/**
	 * Every loaded group and setting mapped to its tree item, or to null while it is not shown.
	 * The insertion order from addDisplayedGroup (a group, then its settings, then its sub groups,
	 * depth first) lets updateTree create a group's item before the items of its settings and sub
	 * groups.
	 */
	private final Map<Object, TreeItem> displayedItems = new LinkedHashMap<Object, TreeItem>();
	private final IMassCfgAction massCfgAction;
	/**
	 * Only used in initializePage to decide whether the common-only checkbox is enabled.
	 */
	private boolean hasMultipleDevices;
	/**
	 * When true, addSettingItem checks every setting that has a non-null value as it is added.
	 */
	private boolean usingSavedCfg;
	
	private Tree tree;
	/**
	 * Top-level item holding all untranslated groups; created on demand by addGroupItem and
	 * disposed by updateTree once it has no children.
	 */
	private TreeItem advancedItem;
	/**
	 * Data of advancedItem. It is not a key of displayedItems, so the check listener recognizes
	 * the advanced item by comparing with this object.
	 */
	private final Object advancedElement = new Object();
	
	private Composite pageArea;	// Required for the 'setInitialFocus'
	private Button selectAllButton;
	private Button editButton;
	/**
	 * When checked, updateTree hides settings whose isIntersect is false and groups with no
	 * intersect setting anywhere below them.
	 */
	private Button commonButton;
	
	/**
	 * Constructor
	 * @param massCfgService
	 */
	public MassCfgSelectSettingsPage( final IMassCfgService massCfgService,
	                                  final IMassCfgAction massCfgAction)
	{
		super( NAME );
		this.massCfgService = massCfgService;
		this.massCfgAction = massCfgAction;
	}

	@Override
	public void createControl( final Composite parent )
	{
		// commonButton is still null here, so updateMessage picks its text from the action alone.
		setTitle( Messages.selectSettingsPageTitle);
		updateMessage();

		pageArea = new Composite( parent, SWT.NONE );
		GridLayout paGridLayout = new GridLayout( 1, false);
		paGridLayout.marginWidth = 0;
		paGridLayout.marginHeight = 0;
		pageArea.setLayout(paGridLayout);
	    pageArea.setLayoutData(new GridData( GridData.FILL, GridData.FILL, true, true));
		
	    Composite composite = new Composite( pageArea, SWT.NONE );
	    composite.setLayoutData(new GridData( GridData.FILL, GridData.FILL, true, true));
		GridLayout ucGridLayout = new GridLayout( 2, false);
		ucGridLayout.marginWidth = 0;
		ucGridLayout.marginHeight = 0;
		composite.setLayout(ucGridLayout);

	    // SWT.CHECK gives every item, groups included, a checkbox; column 0 holds the title and
	    // column 1 the value, which the edit code reads back with getText(1).
	    tree = new Tree( composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.CENTER |
	                             SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER );
	    GridData data = new GridData( GridData.FILL, GridData.FILL, true, true);
	    data.widthHint = 600;
	    data.horizontalSpan = 2;
	    data.heightHint = 200;
	    tree.setLayoutData(data);
	    tree.setHeaderVisible( true);
	    tree.setLinesVisible( true);
	    
	    TreeColumn titleColumn = new TreeColumn( tree, SWT.NONE );
	    titleColumn.setWidth( 300);
	    titleColumn.setText(Messages.title);
	    
	    TreeColumn valueColumn = new TreeColumn( tree, SWT.NONE );
	    valueColumn.setWidth( 300);
	    valueColumn.setText(Messages.value);
	    
	    commonButton = new Button( composite, SWT.CHECK );
	    GridData commonGD = new GridData( GridData.BEGINNING, GridData.CENTER, false, false);
	    commonGD.horizontalSpan = 2;
	    commonButton.setLayoutData(commonGD);
	    commonButton.setText(Messages.commonSettingsOnly);
	    commonButton.addSelectionListener(new SelectionListener()
	    {
			@Override
			public void widgetDefaultSelected( final SelectionEvent e )
			{ // do nothing
			}
			
			@Override
			public void widgetSelected( final SelectionEvent e )
			{
				// Re-running updateTree adds or disposes the non-intersect items; disposal also
				// removes them from emptyItems, so the error can be cleared when no blank checked
				// setting remains.
				updateTree();
				updateMessage();
				if (emptyItems.isEmpty() && getErrorMessage() != null)
				{
					setErrorMessage( null);
				}
				updatePageState( tree);
				// The selected item may just have been disposed or re-added, so the edit button is
				// re-evaluated: enabled only for exactly one selected setting.
				editButton.setEnabled( 1 == tree.getSelectionCount() && 
						tree.getSelection()[0].getData() instanceof MassCfgSetting);
			}
		});
	    
	    selectAllButton = new Button( composite, SWT.CHECK | SWT.LEFT );
	    selectAllButton.setLayoutData(new GridData( GridData.BEGINNING, GridData.CENTER, false, false));
	    selectAllButton.setText( Messages.selectAll);
	    selectAllButton.addSelectionListener(new SelectionListener()
	    {
			@Override
			public void widgetDefaultSelected( final SelectionEvent e )
			{ // do nothing
			}
			
			@Override
			public void widgetSelected( final SelectionEvent e )
			{
				// A null item applies the state to every top-level item and, with recurse, to
				// every item below, recording blank checked settings in emptyItems or dropping
				// unchecked ones.
				checkItem( null, selectAllButton.getSelection(), true );
				
				// Keeps the error message in step with emptyItems: set when a checked setting has
				// no value, cleared when none does.
				if (emptyItems.isEmpty() && getErrorMessage() != null)
				{
					setErrorMessage( null );
				}
				else if (!emptyItems.isEmpty() && getErrorMessage() == null)
				{
					setErrorMessage( Messages.nullValuesErrorMsg );
				}
				
				updatePageState( tree);
			}
		});
	    
	    editButton = new Button( composite, SWT.NONE );
	    editButton.setEnabled( false);
	    GridData edtBtnGD = new GridData( GridData.BEGINNING, GridData.CENTER, false, false);
	    edtBtnGD.horizontalIndent = 5;
	    editButton.setLayoutData(edtBtnGD);
	    editButton.setText( Messages.edit);
	    editButton.addSelectionListener( new SelectionListener()
	    {
			@Override
			public void widgetDefaultSelected( final SelectionEvent e )
			{ // do nothing
			}
			
			@Override
			public void widgetSelected( final SelectionEvent e )
			{
				// Editing needs exactly one selected item; openEditDlg ignores items that are not
				// settings.
				if (1 == tree.getSelectionCount())
				{
					openEditDlg(tree.getSelection()[0]);
				}
			}
		});
	    
		// Double-clicking a setting opens its editor; on a group or the advanced item it toggles
		// expansion instead.
		tree.addListener(SWT.MouseDoubleClick, new Listener()
	    {
	    	@Override
			public void handleEvent(final Event event)
	    	{
				switch (event.type)
				{
				    case SWT.MouseDoubleClick:
				      if (event.widget instanceof Tree)
				      {
				        Tree tree = (Tree) event.widget;
				        // getItem returns null when the point is outside every item, e.g. in the
				        // empty area below the last row.
				        TreeItem item = tree.getItem(new Point(event.x, event.y));
					    if (item != null)
					    {
					    	if (item.getData() instanceof MassCfgSetting)
					    	{
					    		openEditDlg(item);
					    	}
					    	else
					    	{
					    		item.setExpanded( !item.getExpanded());
					    	}
					    }
				      }
				      break;
				}
			}
	     });
		tree.addSelectionListener( new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(final SelectionEvent e)
			{
				//do nothing
			}

			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// When the event carries no item the edit button keeps its current state.
				if (e.item != null)
				{
					TreeItem item = (TreeItem) e.item;
					if (item.getData() instanceof MassCfgSetting)
					{
						editButton.setEnabled( 1 == tree.getSelectionCount());
					}
					else
					{
						editButton.setEnabled( false);
					}
				}
			}
	    });
	    
	    // The viewer is used only for its check events; with no content provider set, each event's
	    // element is the clicked item's data, i.e. a group, a setting or advancedElement.
	    CheckboxTreeViewer viewer = new CheckboxTreeViewer( tree );
	    viewer.addCheckStateListener(new ICheckStateListener()
	    {
	    	@Override
			public void checkStateChanged( final CheckStateChangedEvent event )
	    	{
	    		// Items are looked up through displayedItems; the advanced item is not in that
	    		// map, so it is matched by its sentinel data instead.
	    		TreeItem item = displayedItems.get(event.getElement());
	    		if (item != null)
	    		{
		    		updateItemsCheckedState( item );
		    		updatePageState( tree);
	    		}
	    		else if (advancedElement.equals(event.getElement()))
	    		{
	    			updateItemsCheckedState( advancedItem );
		    		updatePageState( tree);
	    		}
			}
		});

	    registerContextMenu();
	    
	    // Initialize the page completion state.
	    setPageComplete( false);
	    
		setControl( composite );
	}
	
	@Override
	public IWizardPage getPreviousPage()
	{
		// Chooses the previous page by action; both push flows go back to the destination page,
		// and any action not listed falls back to the same page as CREATE_CFG.
		switch (massCfgAction.getSelection())
		{
			case CREATE_CFG:
				return getWizard().getPage( "massCfgSelectSrcDevicePage" );
			case EDIT_CFG:
				return getWizard().getPage( "massCfgSelectEditCfgPage" );
			case PUSH_DEVICE_CFG:
			case PUSH_SAVED_CFG:
				return getWizard().getPage( "massCfgSelectDestinationPage" );
			default:
				return getWizard().getPage( "massCfgSelectSrcDevicePage" );
		}
	}

	@Override
	public IWizardPage getNextPage()
	{
		// Returning null for the push flows makes this the last page of those flows, so Next stays
		// disabled here; create and edit continue to the save page.
		switch (massCfgAction.getSelection())
		{
			case CREATE_CFG:
			case EDIT_CFG:
				return getWizard().getPage( "massCfgSaveSettingsPage" );
			case PUSH_DEVICE_CFG: 
			case PUSH_SAVED_CFG: 
				return null;
			default:
				return null;
		}
	}
	
	/**
	 * Retrieves the values for the settings (and setting groups) to be displayed within the tree.
	 * 
	 * @param defaultKey The default CCID or the name of the loaded configuration.
	 * @param destDevices The set of devices to get values from.
	 */
	private void retrieveTreeValues( final boolean useSavedCfg, final String defaultKey,
	                                 final Set<Device> destDevices)
	{
		// progress.run with fork true and cancelable false runs the read on a worker thread under
		// the workbench progress service; widget work is therefore posted back to the display
		// thread by initTree and showUnableToLoadCfg.
		IProgressService progress = PlatformUI.getWorkbench().getProgressService();
	    try
	    {
			progress.run( true, false, new IRunnableWithProgress()
		    {
				public void run( final IProgressMonitor monitor)
				                 throws InvocationTargetException, InterruptedException
				{
				    monitor.beginTask( Messages.loadingDeviceSettings, IProgressMonitor.UNKNOWN);
				    
				    // Filled by readConfiguration; the LinkedHashSet keeps the groups in the order
				    // they were added, which becomes the order of displayedItems and of the tree.
				    Set<MassCfgSettingGroup> result = new LinkedHashSet<MassCfgSettingGroup>();

					// Reset the list.
					if ( !displayedItems.isEmpty() )
					{
						// Old entries point at items disposed by tree.removeAll in initializePage,
						// so they are dropped and every entry is re-added below with a null item.
						displayedItems.clear();
					}
					
					// readConfiguration reports success through its return value; defaultKey is
					// the saved configuration name or the source device id, as chosen in
					// initializePage.
					if (massCfgService.readConfiguration( defaultKey, destDevices, useSavedCfg, result))
					{ // Successfully retrieved the settings for the specified devices.
						// True when any loaded setting, at any depth, has isIntersect; initTree
						// uses it as the first state of the common-only box, so if no setting
						// intersects the box starts cleared and everything is shown.
						boolean doesIntersectExist = false;
						for ( MassCfgSettingGroup group : result )
						{
							// addDisplayedGroup is called for every group before the flag is
							// tested, so all groups are registered even after an intersect setting
							// has been found.
							if (addDisplayedGroup( group ))
							{
								doesIntersectExist = true;
							}
						}
						
						initTree( doesIntersectExist);
					}
					else
					{
						// On failure displayedItems stays empty and the tree stays empty; only an
						// error dialog is shown.
						showUnableToLoadCfg();
					}
			        
					monitor.done();
				}
		    });
	    }
	    catch (Exception e) {
	    	// Any exception from the progress service, e.g. an InvocationTargetException wrapping
	    	// a failure in the runnable, shows the same error dialog.
	    	showUnableToLoadCfg();
	    }
	}
	
	/**
	 * Adds the setting group and all of its nested settings to the displayed group array.
	 * 
	 * @param group A setting group.
	 */
	private boolean addDisplayedGroup(MassCfgSettingGroup group)
	{
		// Returns true if this group or any sub group holds an intersect setting. No loop stops
		// early, so every setting and sub group is registered.
		boolean doesIntersectExist = false;
		// Each entry starts with a null item; updateTree creates the items later.
		displayedItems.put( group, null);
		for ( MassCfgSetting setting : group.getSettings() )
		{
			displayedItems.put( setting, null);
			if (setting.isIntersect())
			{
				doesIntersectExist = true;
			}
		}
		
		for ( MassCfgSettingGroup subGroup : group.getSubGroups() )
		{
			if (addDisplayedGroup(subGroup))
			{
				doesIntersectExist = true;
			}
		}
		
		return doesIntersectExist;
	}

	/**
	 * Updates the display state of the tree. This includes:
	 * - Adding/removing from the tree items for groups and settings
	 * - Color of the items
	 * - Check box state of the items
	 */
	private void updateTree()
	{
		// Painting is suspended while items are added and disposed, and turned back on at the end.
		tree.setRedraw( false);
		
		// Keeps track of the TreeItem used for each group in the previous iteration.
		Deque<TreeItem> lastGroupItems = new LinkedList<TreeItem>();
		// The setting item last added or kept, which addSettingItem uses as the item to insert
		// after.
		TreeItem lastSettingItem = null;
		
		// Entries come in insertion order: a group precedes its own settings and sub groups, so
		// when those are reached their parent's item already exists or is known to be missing.
		Iterator<Entry<Object, TreeItem>> itr = displayedItems.entrySet().iterator();
		while ( itr.hasNext() )
		{
			Entry<Object, TreeItem> entry = itr.next();
			if (entry.getKey() instanceof MassCfgSettingGroup)
			{
				MassCfgSettingGroup group = (MassCfgSettingGroup) entry.getKey();
				if (entry.getValue() == null)
				{ // previously not shown
					// In common-only mode a hidden group stays hidden unless a setting somewhere
					// below it intersects.
					if (commonButton.getSelection() && !hasIntersectSetting( group))
					{
						continue; // nothing to add
					}
					// add it
					TreeItem item = addGroupItem(group, lastGroupItems);
					// The new item becomes the head of lastGroupItems, the anchor for placing the
					// next group; addGroupItem returns null when the parent group has no item, and
					// the entry then stays hidden.
					entry.setValue( item);
					lastGroupItems.addFirst( entry.getValue());
				}
				else
				{
					if (commonButton.getSelection())
					{ // show only common settings
						if (hasIntersectSetting( group))
						{
							// The group stays, so its warning color is reset: the non-intersect
							// color always, since its non-intersect settings are being removed,
							// and the blank color only when no intersect setting below it is null.
							if (NON_INTERSECT_COLOR.equals(entry.getValue().getForeground()))
							{
								entry.getValue().setForeground( NO_ERROR_COLOR);
							}
							else if (BLANK_VALUE_COLOR.equals(entry.getValue().getForeground())
									&& !hasNullIntersectSetting( group))
							{
								entry.getValue().setForeground( NO_ERROR_COLOR);
							}
							
							lastGroupItems.addFirst( entry.getValue());
						}
						else
						{
							// No intersect setting remains below this group, so its whole subtree
							// is disposed and its entries reset to null; the loop then reaches
							// those settings with null items and skips them, because none of them
							// intersect.
							clearGroupItems( group);
						}
					}
					else
					{
						// With all settings shown, existing groups are kept as they are and only
						// serve as anchors for later groups.
						lastGroupItems.addFirst( entry.getValue());
					}
				}
			}
			else if (entry.getKey() instanceof MassCfgSetting)
			{
				if (entry.getValue() == null)
				{ // previously not shown
					MassCfgSetting setting = (MassCfgSetting) entry.getKey();
					// In common-only mode a non-intersect setting is not created.
					if (!setting.isIntersect() && commonButton.getSelection())
					{
						continue; // nothing to add
					}
					// add it
					TreeItem item = addSettingItem( setting, lastSettingItem);
					// addSettingItem returns null when the parent group has no item, leaving the
					// entry hidden.
					entry.setValue( item);
					lastSettingItem = entry.getValue();
				}
				else if (!((MassCfgSetting) entry.getKey()).isIntersect()
				         && commonButton.getSelection()
				         && !entry.getValue().isDisposed())
				{ // remove it; a disposed item no longer counts as checked with a blank value
					emptyItems.remove( entry.getValue());
					entry.getValue().dispose();
					entry.setValue( null);
				}
				else
				{ // keep it
					// A kept item becomes the anchor after which the next new setting is inserted.
					lastSettingItem = entry.getValue();
				}
			}
		}
		// advancedItem may already be disposed, e.g. by tree.removeAll in initializePage before
		// initTree has reset the field, hence the isDisposed check.
		if (advancedItem != null && !advancedItem.isDisposed())
		{
			if (advancedItem.getItemCount() == 0)
			{ // dispose of the advanced settings if no entries
				advancedItem.dispose();
				advancedItem = null;
			}
			else
			{ // update the color of the advanced settings if necessary
				// Recomputed from the direct children as in updateParentColor: a blank child wins
				// at once, otherwise any non-intersect child, otherwise the normal color; e.g.
				// children colored normal and non-intersect give the non-intersect color.
				if (BLANK_VALUE_COLOR.equals(advancedItem.getForeground()))
				{
					Color color = NO_ERROR_COLOR;
					for (TreeItem child : advancedItem.getItems())
					{
						if (BLANK_VALUE_COLOR.equals(child.getForeground()))
						{
							color = BLANK_VALUE_COLOR;
							break;
						}
						if (NON_INTERSECT_COLOR.equals(child.getForeground()))
						{
							color = NON_INTERSECT_COLOR;
						}
					}
					advancedItem.setForeground( color);
				}
				else if (advancedItem.getForeground().equals( NON_INTERSECT_COLOR)
				         && commonButton.getSelection())
				{
					advancedItem.setForeground( NO_ERROR_COLOR);
				}
			}
		}
		// update the check state of the groups
		for (TreeItem item : tree.getItems())
		{
			// New items start unchecked, so each group's state is recomputed from its leaves after
			// items were added or removed.
			updateChildrensCheckState( item);
		}
		
		tree.getParent().layout();

		tree.setRedraw( true);
	}
	
	/**
	 * Initializes the tree contents asynchronously on the display thread.
	 * 
	 * @param selectCommon true  => Starts off with the common settings only checkbox selected
	 *                     false => Starts off with the common settings only checkbox deselected
	 */
	private void initTree( final boolean selectCommon)
	{
	    // asyncExec is needed because initTree is called from the progress worker thread, and SWT
	    // widgets may only be touched on the display thread.
	    Display.getDefault().asyncExec(new Runnable()
	    {
	        public void run()
	        {
	            // Set before updateTree, which reads the box to decide which items to create.
	            commonButton.setSelection( selectCommon);
				updateMessage();

				// The field may still point at the advanced item disposed by tree.removeAll;
				// nulling it makes addGroupItem create a fresh one.
				if (advancedItem != null)
				{
					advancedItem.dispose();
					advancedItem = null;
				}
				
		        updateTree();
		        
				if (tree.getItemCount() > 0)
				{
					// Only the first top-level item is expanded; the rest start collapsed.
					tree.getItem(0).setExpanded( true );
				}

				updatePageState( tree);
	        }
		});
	}
	
	/**
	 * Finds whether or not there is at least one intersect setting in the given group.
	 * This will look down the group and sub groups until the an intersect setting is found.
	 * 
	 * @param group
	 * @return
	 */
	private boolean hasIntersectSetting( MassCfgSettingGroup group )
	{
		// Depth first; returns on the first intersect setting, and false for a group with no
		// settings and no sub groups.
		for (MassCfgSetting setting : group.getSettings())
		{
			if (setting.isIntersect())
			{
				return true;
			}
		}
		for (MassCfgSettingGroup subGroup : group.getSubGroups())
		{
			if (hasIntersectSetting(subGroup))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Finds whether or not there is at least one intersect setting with a null value in the given group.
	 * This will look down the group and sub groups until the an intersect setting is found.
	 * 
	 * @param group
	 * @return
	 */
	private boolean hasNullIntersectSetting( MassCfgSettingGroup group )
	{
		// Same search as hasIntersectSetting but only counts intersect settings whose value is
		// null; updateTree uses it to decide whether a group's blank color can be cleared.
		for (MassCfgSetting setting : group.getSettings())
		{
			if (setting.getValue().isNull() && setting.isIntersect())
			{
				return true;
			}
		}
		for (MassCfgSettingGroup subGroup : group.getSubGroups())
		{
			if (hasNullIntersectSetting(subGroup))
			{
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Updates the checked state of the given item and its children.
	 * Will also update the parent's checked state recursively.
	 * 
	 * @param item
	 */
	private void updateItemsCheckedState( final TreeItem item )
	{
		// update the checked state of the other items and colors
		if (item.getData() instanceof MassCfgSetting )
		{
			// A setting has no children, so this only updates the setting itself and its place in
			// emptyItems.
			checkItem( item, item.getChecked(), true);
		}
		else
		{ // if group change all setting children state
			// For a group or the advanced item, the new check state is pushed to every descendant,
			// since checkItem recurses.
			for (TreeItem child : item.getItems())
			{
				checkItem( child, item.getChecked(), true);
			}
		}

		// A click gives a definite state, so any grayed look is cleared before the parents are
		// recomputed.
		item.setGrayed( false);
		
		// update the parent's grayed and checked state
		updateParentCheckState( item);

		// update for errors
		if (emptyItems.isEmpty() && getErrorMessage() != null)
		{
			setErrorMessage( null );
		}
		else if (!emptyItems.isEmpty() && getErrorMessage() == null)
		{
			setErrorMessage( Messages.nullValuesErrorMsg);
		}
	}
	
	/**
	 * Updates the check state and color of the given item.
	 * Also, will add/remove from the list of empty settings.
	 * 
	 * @param item The item to update, or null for all items.
	 */
	private void checkItem( final TreeItem item, final boolean check, final boolean recurse)
	{
		// Null stands for all top-level items. The emptyItems.contains checks make repeat calls
		// harmless: an item already recorded as blank is not repainted, and only an item leaving
		// emptyItems gets its color restored.
		if (item == null)
		{ // update all items
			for (TreeItem child : tree.getItems())
			{
				checkItem( child, check, recurse);
			}
		}
		else
		{ // update just this item
			if (item.getGrayed())
			{
				item.setGrayed( false);
			}
			if (item.getChecked() != check)
			{
				item.setChecked( check);
			}
			if (item.getData() instanceof MassCfgSetting )
			{
				MassCfgSetting setting = (MassCfgSetting) item.getData();
				// A checked setting without a value is recorded and painted blank, and the color
				// is pushed up to its ancestors.
				if (item.getChecked() && setting.getValue().isNull() && !emptyItems.contains( item ))
				{
					emptyItems.add( item);
					item.setForeground( BLANK_VALUE_COLOR);
					updateParentColor( item);
				}
				else if (!item.getChecked() && emptyItems.contains( item))
				{
					emptyItems.remove( item);
					// On uncheck the color returns to what addSettingItem chose: normal for
					// intersect settings, the non-intersect color otherwise.
					if (setting.isIntersect())
					{
						item.setForeground( NO_ERROR_COLOR);
					}
					else
					{
						item.setForeground( NON_INTERSECT_COLOR);
					}
					updateParentColor( item);
				}
			}
			// recurse is false when a single setting is checked directly, as in addSettingItem and
			// after an edit; the caller then updates the parents itself.
			if (recurse)
			{
				for (TreeItem child : item.getItems())
				{
					checkItem( child, check, recurse);
				}
			}
		}
	}
	
	/**
	 * Kinds of leaf state collected when deriving a group's checkbox.
	 */
	private enum CheckState
	{CHECKED, UNCHECKED, GRAYED }
	
	/**
	 * Sets the state of item from the leaves below it and returns the set of leaf states seen. An
	 * item is grayed when any leaf is grayed or both checked and unchecked leaves exist, and
	 * checked when any leaf is grayed or checked; e.g. leaves checked and unchecked give grayed
	 * and checked, while an item with no children ends up neither. A level stops early once all
	 * three states are present, since the result cannot change.
	 */
	private EnumSet<CheckState> updateChildrensCheckState(final TreeItem item )
	{
		EnumSet<CheckState> state = EnumSet.noneOf(CheckState.class);
		for(TreeItem child:item.getItems())
		{
			if(child.getItemCount()>0)
			{
				EnumSet<CheckState> childState = updateChildrensCheckState( child);
				state.addAll( childState);
			}
			else
			{
				if(child.getGrayed())
				{
					state.add(CheckState.GRAYED);
					if (state.contains(CheckState.CHECKED)
							&& state.contains(CheckState.UNCHECKED))
					{
						break;
					}
				}
				else if(child.getChecked())
				{
					state.add(CheckState.CHECKED);
					if (state.contains(CheckState.GRAYED)
							&& state.contains(CheckState.UNCHECKED))
					{
						break;
					}
				}
				else
				{
					state.add(CheckState.UNCHECKED);
					if (state.contains(CheckState.GRAYED)
							&& state.contains(CheckState.CHECKED))
					{
						break;
					}
				}
			}
			
		}
		item.setGrayed( state.contains(CheckState.GRAYED) ||
			(state.contains(CheckState.CHECKED) && state.contains(CheckState.UNCHECKED)));
		item.setChecked( state.contains(CheckState.GRAYED) ||
				state.contains(CheckState.CHECKED));
	    return state;
	}
	
	/**
	 * Recomputes the parent from its direct children only, with the same rule as
	 * updateChildrensCheckState, then repeats for each ancestor up to the top level; for a
	 * top-level item nothing changes.
	 */
	private void updateParentCheckState( final TreeItem item )
	{
		if (item.getParentItem() != null)
		{
			EnumSet<CheckState> state = EnumSet.noneOf(CheckState.class);
			for (TreeItem sibling : item.getParentItem().getItems())
			{
				if (sibling.getGrayed())
				{
					state.add(CheckState.GRAYED);
					if (state.contains(CheckState.CHECKED)
					    && state.contains(CheckState.UNCHECKED))
					{
						break;
					}
				}
				else if (sibling.getChecked())
				{
					state.add(CheckState.CHECKED);
					if (state.contains(CheckState.GRAYED)
					    && state.contains(CheckState.UNCHECKED))
					{
						break;
					}
				}
				else
				{
					state.add(CheckState.UNCHECKED);
					if (state.contains(CheckState.GRAYED)
					    && state.contains(CheckState.CHECKED))
					{
						break;
					}
				}
			}
			item.getParentItem().setGrayed( state.contains(CheckState.GRAYED) ||
				(state.contains(CheckState.CHECKED) && state.contains(CheckState.UNCHECKED)));
			item.getParentItem().setChecked( state.contains(CheckState.GRAYED) ||
					state.contains(CheckState.CHECKED));
			updateParentCheckState(item.getParentItem());
		}
	}
	
	/**
	 * A parent's color follows its direct children: blank if any child is blank, else
	 * non-intersect if any child is, else normal. Recursion goes up only when the parent's color
	 * actually changed, because otherwise the ancestors already match.
	 */
	private void updateParentColor( final TreeItem item )
	{
		if (item.getParentItem() != null)
		{
			TreeItem parent = item.getParentItem();
			Color color = NO_ERROR_COLOR;
			for (TreeItem sibling : parent.getItems())
			{
				if (BLANK_VALUE_COLOR.equals(sibling.getForeground()))
				{
					color = BLANK_VALUE_COLOR;
					break;
				}
				if (NON_INTERSECT_COLOR.equals(sibling.getForeground()))
				{
					color = NON_INTERSECT_COLOR;
				}
			}
			if (!color.equals( parent.getForeground()))
			{
				parent.setForeground( color);
				updateParentColor(parent);
			}
		}
	}
	
	/**
	 * Adds a new TreeItem for the given group based on the last items displayed.
	 * 
	 * @param group The group to add.
	 * @param lastItems The last group items displayed.
	 * @return A TreeItem for the group.
	 */
	private TreeItem addGroupItem( MassCfgSettingGroup group, Queue<TreeItem> lastItems)
	{
		TreeItem groupItem;
		if (!group.isTranslated())
		{ // Untranslated groups are moved to an 'advanced' group, created the first time
			// that one is encountered.
			if (advancedItem == null)
			{
				advancedItem = new TreeItem(tree, SWT.NONE);
				advancedItem.setData( advancedElement );
				advancedItem.setText( Messages.advancedSettings );
			}
			// Appends by default; with an anchor, poll removes the head of the deque and the new
			// group follows it, or goes to index 0 when the head is not a child of the advanced
			// item, since indexOf then returns -1.
			int index = advancedItem.getItemCount();
			if (!lastItems.isEmpty())
			{
				index = advancedItem.indexOf( lastItems.poll() ) + 1;
			}
			groupItem = new TreeItem(advancedItem, SWT.NONE, index);
		}
		else if (group.getParent() == null)
		{
			// Entries are popped until one is found among the tree's top-level items, and the
			// group goes after it. E.g. with a sub group item and then a top-level item at index 2
			// in the deque, the first gives -1 and is dropped, and the new group lands at 3; an
			// empty deque gives 0, and no match leaves -1, which also becomes 0.
			int index = 0;
			if (!lastItems.isEmpty())
			{
				while (!lastItems.isEmpty())
				{
					index = tree.indexOf( lastItems.poll() );
					if (index >= 0)
					{
						break;
					}					
				}
				index ++;
			}
			groupItem = new TreeItem(tree, SWT.NONE, index);
		}
		else
		{
			// A nested group needs its parent's item; if the parent is not shown, neither is this
			// group and null is returned.
			if (null == (groupItem = displayedItems.get( group.getParent() )))
			{
				return null;
			}
			// Without a sibling anchor the group is appended to its parent.
			int index = groupItem.getItemCount();
			// When the head of the deque is the parent itself, this is the first child, so it is
			// appended instead of placed after a sibling. Items of deeper levels, where indexOf
			// returns -1, are skipped until a sibling or the parent is found.
			while (!lastItems.isEmpty() && !groupItem.equals( lastItems.peek() ))
			{
				int last = groupItem.indexOf( lastItems.poll() );
				if (last >= 0)
				{
					index = last + 1;
					break;
				}
			}
			groupItem = new TreeItem(groupItem, SWT.NONE, index);
		}
		
		// The group is the item's data, which is how the listeners and getSelected tell groups and
		// settings apart.
		groupItem.setData( group );
		groupItem.setText( group.getTitle() );
		
		return groupItem;
	}
	
	/**
	 * Removes the tree items of the given group, its settings and its sub groups.
	 * 
	 * @param group The group of items.
	 */
	private void clearGroupItems( MassCfgSettingGroup group )
	{
		// Disposing the group item would also dispose its children, but each setting and sub group
		// is cleared one by one so displayedItems goes back to null and emptyItems drops the
		// items, which would otherwise keep blocking page completion.
		TreeItem parentItem = displayedItems.get( group );
		// Nothing to do when the group is not shown.
		if (parentItem != null && !parentItem.isDisposed())
		{
			for (MassCfgSetting setting : group.getSettings())
			{
				TreeItem item = displayedItems.get( setting );
				if (item != null && !item.isDisposed())
				{
					displayedItems.put( setting, null);
					emptyItems.remove( item);
					item.dispose();
				}
			}
			for (MassCfgSettingGroup subGroup : group.getSubGroups() )
			{
				clearGroupItems( subGroup );
			}
			
			displayedItems.put( group, null);
			parentItem.dispose();
		}
	}
	
	/**
	 * Adds a new TreeItem for the given setting based on the last item displayed.
	 * Returns null if the parent group item is not displayed.
	 * 
	 * @param setting The setting to add.
	 * @param lastItem The last setting item added.
	 * @return A TreeItem for the setting.
	 */
	private TreeItem addSettingItem( MassCfgSetting setting, TreeItem lastItem)
	{
		// Stays null, and is returned as null, when the parent group has no item.
		TreeItem childItem = null;
		
		MassCfgSettingGroup group = setting.getParent();
		TreeItem parentItem = displayedItems.get( group );
		if (parentItem != null)
		{
			int index = 0;
			if (lastItem != null)
			{
				// Inserts after lastItem; when lastItem belongs to another group, indexOf gives -1
				// and the setting goes first, at index 0.
				index = parentItem.indexOf( lastItem) + 1;
			}
			childItem = new TreeItem(parentItem, SWT.NONE, index);
			childItem.setData( setting );
			// A setting without a value shows only its title and is never pre-checked here, so it
			// cannot enter emptyItems on creation.
			if (setting.getValue().isNull())
			{
				childItem.setText( setting.getTitle() );
			}
			else
			{
				String value;
				if (setting.getValue() instanceof MassCfgValueList)
				{
					// List values show the translated text of the stored value; when translate
					// gives null the raw value is shown.
					MassCfgValueList valueList = (MassCfgValueList) setting.getValue();
					value = valueList.translate( valueList.get());
                    if (value == null)
                    {
                        value = setting.getValue().get();
                    }
				}
				else if ((setting.getValue() instanceof MassCfgValuePassword)
				         && !setting.getValue().isNull())
				{
					value = setting.getValue().get().replaceAll( REGEX_ALL, ECHO_CHAR );
				}
				else if (setting.getValue() instanceof MassCfgValueRAPXUser)
				{
					value = setting.getValue().get();
				}
				else
				{
					value = setting.getValue().get();
				}
				
				childItem.setText( new String[] {setting.getTitle(), value});
				
				// With a saved configuration each valued setting starts checked; only the item
				// itself is checked, and its ancestors are recomputed right away.
				if (usingSavedCfg)
				{
					checkItem( childItem, true, false);
					updateParentCheckState(childItem);
				}
			}
			
			// If the setting does not intersect, set the foreground to a different color so that it
			// is easy for the user to notice. Also make all parents have this coloring, but for
			// those showing the blank value color.
			if (!setting.isIntersect())
			{
				childItem.setForeground( NON_INTERSECT_COLOR);
				// The walk is skipped when the direct parent already shows the non-intersect or
				// the blank color.
				if (!parentItem.getForeground().equals( NON_INTERSECT_COLOR)
				    && !parentItem.getForeground().equals(BLANK_VALUE_COLOR))
				{
					TreeItem nextParent = childItem;
					while (null != (nextParent = nextParent.getParentItem()))
					{
					    if (!nextParent.getForeground().equals(BLANK_VALUE_COLOR))
					    {
					        nextParent.setForeground( NON_INTERSECT_COLOR);
					    }
					}
				}
			}
		}
		
		return childItem;
	}
	
	/**
	 * Opens the edit dialog for the selected tree item.
	 * 
	 * @param item
	 */
	private void openEditDlg( final TreeItem item )
	{
		// Picks an editor by value type: a combo for lists, a spinner for integers, dedicated
		// dialogs for DST and RAPX user values, a password dialog, and a text input otherwise.
		// selectedValue stays null when the dialog is cancelled, and nothing changes then.
		String selectedValue = null;
		if (item.getData() instanceof MassCfgSetting)
		{
			MassCfgSetting setting = (MassCfgSetting) item.getData();
			if (setting.getValue() instanceof MassCfgValueList)
			{
				MassCfgValueList mcvl = (MassCfgValueList) setting.getValue();
				ComboDialog dlg = new ComboDialog(Display.getDefault().getActiveShell(),
				    Messages.editCfgSetting, setting.getTitle(), mcvl.getAllowedText(),
				    setting.getValue()
				    .get());
				if (Window.OK == dlg.open())
				{
					selectedValue = dlg.getSelectedValue();
				}
			}
			else if (setting.getValue() instanceof MassCfgValueInteger)
			{
				MassCfgValueInteger mcvi = (MassCfgValueInteger) setting.getValue();
				// A value with no text starts the spinner at the minimum; otherwise the stored
				// text is parsed as the start value.
				int value = mcvi.get() == null ? mcvi.getMin() : Integer.parseInt( mcvi.get() );
				SpinnerDialog dlg = new SpinnerDialog(Display.getDefault().getActiveShell(),
				    Messages.editCfgSetting, setting.getTitle(), value, mcvi.getMin(),
				    mcvi.getMax());
				if (Window.OK == dlg.open())
				{
					selectedValue = String.valueOf(dlg.getSelectedValue());
				}
			}
			else if (setting.getValue() instanceof MassCfgValueDST )
			{
				DSTDialog dlg = new DSTDialog(Display.getDefault().getActiveShell(),
		                                  (MassCfgValueDST) setting.getValue());	
			
				if (Window.OK == dlg.open())
				{
					// These dialogs are given the value object itself, and the result is read back
					// from it after OK rather than from the dialog.
					selectedValue = setting.getValue().get();
				}
			}
			else if (setting.getValue() instanceof MassCfgValuePassword)
			{
				PasswordDialog dlg = new PasswordDialog(Display.getDefault().getActiveShell(),
				    Messages.editCfgSetting, setting.getTitle(), setting.getValue().get(),
				    new MassCfgValueValidator( setting.getValue()));
	
				if (Window.OK == dlg.open())
				{
					selectedValue = dlg.getSelectedValue();
				}
			}
			else if (setting.getValue() instanceof MassCfgValueRAPXUser)
			{
				RAPXUserDialog dlg = new RAPXUserDialog(Display.getDefault().getActiveShell(),
				                                  (MassCfgValueRAPXUser) setting.getValue());	
			
				if (Window.OK == dlg.open())
				{
					selectedValue = setting.getValue().get();
				}
			}
			else
			{
				InputDialog dlg = new InputDialog(Display.getDefault().getActiveShell(),
				    Messages.editCfgSetting, setting.getTitle(), setting.getValue().get(),
				    new MassCfgValueValidator( setting.getValue()));
				if (Window.OK == dlg.open())
				{
					selectedValue = dlg.getValue();
				}
			}
			
			// Only acts when the result differs from the text in the value column; for list and
			// password values that text is the translated or masked form, not the raw value.
			if (selectedValue != null && !selectedValue.equals( item.getText(1)))
			{
				String newValue = selectedValue;
				try
				{
					// set may reject the value with IllegalArgumentException; it runs first, so on
					// failure the item's text, check state and color stay as they were.
					setting.getValue().set( newValue);
					if (setting.getValue() instanceof MassCfgValueList)
					{
						String display = ((MassCfgValueList) setting.getValue()).translate( newValue);
						if (display == null)
						{
							display = setting.getValue().get();
						}
						item.setText( 1, display);
					}
					else if (setting.getValue() instanceof MassCfgValuePassword)
					{
						String display = selectedValue.replaceAll( REGEX_ALL, ECHO_CHAR );
						item.setText( 1, display);
					}
					else
					{
						item.setText( 1, newValue);
					}

					// An edited setting is checked on its own, without recursion, and its parents
					// are recomputed so it becomes part of getSelection.
					if (!item.getChecked())
					{
						checkItem( item, true, false);
						updateParentCheckState( item);
					}

					// The value is no longer null, so the item leaves emptyItems and its
					// ancestors' colors are recomputed.
					if (emptyItems.contains( item))
					{
						emptyItems.remove( item);
						item.setForeground( NO_ERROR_COLOR);
						updateParentColor( item);
					}
					if (emptyItems.isEmpty() && getErrorMessage() != null)
					{
						setErrorMessage( null);
					}
					// This item is checked now, so completion only depends on whether blank
					// settings remain.
					setPageComplete( emptyItems.isEmpty());
				}
				catch (IllegalArgumentException iae)
				{
					// validation failed
				}
			}
		}
	}
	
	/**
	 * Initializes the page to have the settings for the given device loaded.
	 * 
	 * @param source The source device to get settings from.
	 */
	public void initializePage( Device source)
	{
		// The source is also the only destination, so hasMultipleDevices is false and the
		// common-only box is shown but disabled.
		Set<Device> destDevices = new HashSet<Device>();
		destDevices.add( source);
		initializePage(false, null, source, destDevices);
	}
	
	/**
	 * Initializes the page to have the settings of the source device read against the list of devices.
	 * 
	 * @param source The source device to get settings from.
	 */
	public void initializePage( Device source, Set<Device> destDevices)
	{
		// The source id is the read key and destDevices the devices the settings are read against.
		initializePage(false, null, source, destDevices);
	}

	/**
	 * Initializes the page to have the settings found within the given saved configuration (XML) loaded.
	 * 
	 * @param cfgName The file name of the XML config loaded.
	 */
	public void initializePage( String cfgName)
	{
		// An empty device set hides the common-only box in initializePage.
		Set<Device> destDevices = Collections.emptySet();
		initializePage(true, cfgName, null, destDevices);
	}

	/**
	 * Initializes the page to have the settings of the saved configuration read against the list of devices.
	 * 
	 * @param cfgName The name of the saved configuration.
	 */
	public void initializePage( String cfgName, Set<Device> destDevices)
	{
		// srcDevice is null here, so for any non-empty set without a null element
		// hasMultipleDevices is true and the common-only box is enabled.
		initializePage(true, cfgName, null, destDevices);
	}
	

	/**
	 * Needs the widgets built by createControl. Resets the select-all box, the tree, the error
	 * message and emptyItems, then starts the read; the tree is rebuilt later by initTree.
	 */
	private void initializePage( final boolean useSavedCfg, final String cfgName,
	                             final Device srcDevice, final Set<Device> destDevices)
	{
		isInitialized = true;
		selectAllButton.setSelection( false);
		
		for (TreeItem item : tree.getSelection())
		{
			if (item.getParentItem() == null)
			{
				item.setExpanded( false);	
			}
			else
			{
				item.getParentItem().setExpanded( false);
			}
		}
		// removeAll disposes every item, so emptyItems is cleared below and displayedItems is
		// refilled by retrieveTreeValues.
		tree.removeAll();
		
		usingSavedCfg = useSavedCfg;
		// E.g. source A with destinations {A} gives false, while {A, B} or just {B} give true.
		hasMultipleDevices = destDevices.size() > 1 || !destDevices.contains( srcDevice);
		if (destDevices.isEmpty())
		{
			commonButton.setVisible( false);
		}
		else if (hasMultipleDevices)
		{
			commonButton.setVisible( true);
			commonButton.setEnabled( true);
		}
		else
		{
			commonButton.setVisible( true);
			commonButton.setEnabled( false);
		}
		if (getErrorMessage() != null)
		{
			setErrorMessage( null);
		}
		if (!emptyItems.isEmpty())
		{
			emptyItems.clear();
		}
		
		// The key is the configuration name for a saved configuration and the source device id
		// otherwise, so srcDevice must not be null when useSavedCfg is false.
		retrieveTreeValues( useSavedCfg, useSavedCfg ? cfgName : srcDevice.getId(),
		                    destDevices);
	}
	
	public boolean isPageInitialized()
	{
		return isInitialized;
	}
	
	/**
	 * Collects checked settings depth first in tree order; the LinkedHashSet keeps that order.
	 */
	public Set<MassCfgSetting> getSelection()
	{
		LinkedHashSet<MassCfgSetting> result = new LinkedHashSet<MassCfgSetting>();
		for (TreeItem child : tree.getItems())
		{
			getSelected(child, result);
		}
		
		return result;		
	}
	
	private void getSelected(TreeItem item, Set<MassCfgSetting> result)
	{
		// A checked setting is taken; a checked or grayed group is searched, and an unchecked
		// group is skipped whole, which relies on group states matching their children as
		// updateChildrensCheckState and updateParentCheckState keep them.
		if (item.getChecked() && item.getData() instanceof MassCfgSetting )
		{
			result.add( (MassCfgSetting) item.getData());
		}
		else if (item.getChecked() || item.getGrayed())
		{
			for (TreeItem child : item.getItems())
			{
				getSelected(child, result);
			}				
		}

	}
	
	private void showUnableToLoadCfg()
	{
	    // Posted to the display thread because retrieveTreeValues may call this from the worker
	    // thread.
	    Display.getDefault().asyncExec(new Runnable()
	    {
	        public void run()
	        {
	    		MessageDialog.openError( Display.getDefault().getActiveShell(), 
	        		Messages.deviceSettingsCfg, Messages.unableToLoadSettings);
	        }
	    });
	}
	
	private void updateMessage()
	{
		// With the common-only box present and cleared, the not-common message is shown; before
		// createControl builds the box, or when it is checked, the message depends on the action,
		// and an action not listed leaves the message unchanged.
		if (commonButton != null && !commonButton.getSelection())
		{
			setMessage( Messages.selectSettingsPageNotCommonMsg );
		}
		else
		{
			switch (massCfgAction.getSelection())
			{
				case CREATE_CFG:
				case EDIT_CFG:
					setMessage( MessageFormat.format(Messages.selectSettingsPageMsg, 
					    Messages.cfgSave));
					break;
				case PUSH_DEVICE_CFG:
				case PUSH_SAVED_CFG:
					setMessage( MessageFormat.format(Messages.selectSettingsPageMsg, 
					    Messages.cfgApply));
					break;
			}
		}
	}
	
	/**
	 * Updates this page's completion state based on the list of settings to be displayed within
	 * the tree and the settings to be used.
	 * If no settings are selected or an attempt to push a null value to a device, completion is disabled.
	 * 
	 */
	private void updatePageState( Tree tree)
	{
		// Only the direct children of top-level items are examined. oneChecked turns true at the
		// first checked one and allChecked false at the first unchecked or grayed one; the break
		// only leaves the inner loop. E.g. an empty tree leaves oneChecked false and allChecked
		// true, so the page is incomplete while the select-all box is set.
		boolean oneChecked = false;
		boolean allChecked = true;
		
		for (TreeItem parent : tree.getItems())
		{
			for (TreeItem child : parent.getItems())
			{
				if (child.getChecked() && !oneChecked)
				{
					oneChecked = true;
					if (!allChecked)
					{
						break;
					}
				}
				else if ((!child.getChecked() || child.getGrayed()) && allChecked)
				{
					allChecked = false;
					if (oneChecked)
					{
						break;
					}
				}
			}
		}
		
		// Completion needs at least one checked item and no checked setting without a value.
		setPageComplete( oneChecked && emptyItems.isEmpty());
		selectAllButton.setSelection( allChecked);
	}
	
	/**
	 * Causes this page to take focus.
	 */
	public void setInitialFocus()
	{
		pageArea.setFocus();
	}
	
	/**
	 * Adapts MassCfgValue.isValid to IInputValidator: null means valid, every other result becomes
	 * a message, and any result not listed maps to a generic error.
	 */
	private static class MassCfgValueValidator implements IInputValidator
	{
		private MassCfgValue cfgValue;
		
		/**
		 * Constructor 
		 * 
		 * @param cfgValue The value to use when validating.
		 */
		public MassCfgValueValidator( MassCfgValue cfgValue )
		{
			this.cfgValue = cfgValue;
		}
		
		@Override
		public String isValid( String newText )
		{
			MassCfgValue.ValidityCheckResult result = cfgValue.isValid( newText );
			switch ( result )
			{
				case VALID_VALUE:
					return null;
				case TOO_SHORT:
					return Messages.stringTooShort;
				case TOO_LONG:
					return Messages.stringTooLong;
				case UNKNOWN_VALUE:
					return Messages.unknownValue;
				case INVALID_FORMAT:
					return  Messages.invalidFormat;
				default:
					return Messages.error;
			}
		}

    }
	
	private void registerContextMenu()
	{
		// setRemoveAllWhenShown makes the manager drop its entries each time the menu opens, so
		// menuAboutToShow rebuilds them for the current selection.
		MenuManager menuManager = new MenuManager();
		menuManager.setRemoveAllWhenShown( true);
		menuManager.addMenuListener( new IMenuListener()
		{
			@Override
			public void menuAboutToShow( IMenuManager manager )
			{
				// The standard "additions" marker where other contributions can be placed.
				manager.add(new GroupMarker("additions")); //$NON-NLS-1$
				
				// Entries are offered only for exactly one selected item; with none or several the
				// menu holds only the marker.
				if (1 == tree.getSelectionCount())
				{
					TreeItem item = tree.getSelection()[0];
					if (item.getData() instanceof MassCfgSetting
					    && ((MassCfgSetting) item.getData()).getValue() instanceof MassCfgValueRAPXUser)
					{
						// RAPX user values are otherwise edited through RAPXUserDialog; this entry
						// edits the raw text instead.
						manager.add( new EditValueDirectlyAction());
						manager.add( new Separator());
					}
					if (item.getItemCount() > 0)
					{
						// Toggles the selected item's subtree: it collapses when the item is
						// expanded and expands otherwise.
						manager.add( new ExpandCollapseAction(item.getExpanded(), false));
					}
					// Expand all and collapse all act on the whole tree.
					manager.add( new ExpandCollapseAction( false, true));
					manager.add( new ExpandCollapseAction( true, true));
				}
			}
		});
		Menu contextMenu = menuManager.createContextMenu( tree);
		tree.setMenu( contextMenu);
	}
	
	/**
	 * Edits the selected setting's value as plain text; the menu only offers it when exactly one
	 * setting is selected, which run relies on for its cast. After a valid change the item is
	 * updated the same way as in openEditDlg.
	 */
	private class EditValueDirectlyAction extends Action
	{
		public String getText()
		{
			return Messages.editSettingDirectly;
		}

		public void run()
		{
			TreeItem item = tree.getSelection()[0];
			MassCfgSetting setting = (MassCfgSetting) item.getData();
			String selectedValue = null;
			InputDialog dlg = new InputDialog(Display.getDefault().getActiveShell(),
			    Messages.editCfgSetting, setting.getTitle(), setting.getValue().get(),
			    new MassCfgValueValidator( setting.getValue()));
			if (Window.OK == dlg.open())
			{
				selectedValue = dlg.getValue();
			}

			if (selectedValue != null && !selectedValue.equals( item.getText(1)))
			{
				String newValue = selectedValue;
				try
				{
					setting.getValue().set( newValue);
					if (setting.getValue() instanceof MassCfgValueList)
					{
						String display = ((MassCfgValueList) setting.getValue()).translate( newValue);
						if (display == null)
						{
							display = setting.getValue().get();
						}
						item.setText( 1, display);
					}
					else if (setting.getValue() instanceof MassCfgValuePassword)
					{
						String display = selectedValue.replaceAll( REGEX_ALL, ECHO_CHAR );
						item.setText( 1, display);
					}
					else
					{
						item.setText( 1, newValue);
					}

					if (!item.getChecked())
					{
						checkItem( item, true, false);
						updateParentCheckState( item);
					}

					if (emptyItems.contains( item))
					{
						emptyItems.remove( item);
						item.setForeground( NO_ERROR_COLOR);
						updateParentColor( item);
					}
					if (emptyItems.isEmpty() && getErrorMessage() != null)
					{
						setErrorMessage( null);
					}
					setPageComplete( emptyItems.isEmpty());
				}
				catch (IllegalArgumentException iae)
				{
					// validation failed
				}
			}
		}
		
	}
	/**
	 * collapse picks the direction and allItems the scope: every top-level item, or only the
	 * selected item's subtree.
	 */
	private class ExpandCollapseAction extends Action
	{
		private boolean collapse;
		private boolean allItems;
		
		public ExpandCollapseAction(boolean collapse, boolean allItems)
		{
			this.collapse = collapse;
			this.allItems = allItems;
		}
		
		public String getText()
		{
			if (allItems)
			{
				if (collapse)
				{
					return Messages.collapseAll;
				}
				return Messages.expandAll;
			}
			if (collapse)
			{
				return Messages.collapseSubtrees;
			}
			return Messages.expandSubtrees;
		}
		
		public void run()
		{
			// The visible height limits how many items are scrolled into view.
			Rectangle clientArea = tree.getClientArea();
			if (allItems)
			{
				for (TreeItem item : tree.getItems())
				{
					// For the whole tree nothing is scrolled into view.
					setExpanded( item, !collapse, true, false, clientArea.height);
				}
			}
			else if (1 == tree.getSelectionCount())
			{
				TreeItem item = tree.getSelection()[0];
				// Only when expanding a single subtree are the item and its first children
				// scrolled into view.
				setExpanded( item, !collapse, true, !collapse, clientArea.height);				
			}
		}
	}
	
	/**
	 * Expands or collapses item and, with recurse, its whole subtree, returning the height still
	 * left. When show is set, each item is scrolled into view and its row height plus grid line
	 * width is taken from availableHeight; e.g. with 20-pixel rows, 1-pixel lines and 100 pixels,
	 * the item leaves 79, two childless children leave 58 and 37, and from the third child on 37
	 * is not above 42, so nothing more is shown.
	 */
	private int setExpanded( TreeItem item, boolean expanded, boolean recurse,
	                                   boolean show, int availableHeight)
	{
		item.setExpanded( expanded);
		Rectangle bounds = item.getBounds();
		if (show)
		{
			item.getParent().showItem( item);			
			availableHeight -= bounds.height + item.getParent().getGridLineWidth();
		}
		
		if (recurse && item.getItemCount() > 0)
		{
			for (TreeItem child : item.getItems())
			{
				// Children keep being shown only while more than two rows of space remain; once
				// show turns false it stays false for the remaining siblings at this level.
				show = show && availableHeight > 2 *(bounds.height + item.getParent().getGridLineWidth());
				availableHeight = setExpanded( child, expanded, recurse, show, availableHeight);
			}
		}
		
		return availableHeight;
	}
}

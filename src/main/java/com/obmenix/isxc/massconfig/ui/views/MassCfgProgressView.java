/*
 * Shows per-device mass-configuration results in a flat tree with a filter bar, next to a side
 * panel with counters, a progress bar and a details button. After building the controls the view
 * registers itself as an observer of IMassCfgService; each massCfgUpdate is handed to the UI
 * thread with asyncExec, where it updates the shared massCfgResults map that serves as the viewer
 * input. initView reloads that map from the service, keeping only devices the user may configure.
 * A single selected row, which is a Map.Entry of device and result, drives the details button,
 * double-click and context menu, and each of them opens MassCfgDisplarityDialog for that device.
 * The export actions read the filtered entries through getData.
 */
package com.obmenix.isxc.massconfig.ui.views;

import com.obmenix.isxc.device.model.device.IDeviceService;
import com.obmenix.isxc.massconfig.MassCfgObserver;
import com.obmenix.isxc.massconfig.MassCfgProgress;
import com.obmenix.isxc.massconfig.MassCfgResult;
import com.obmenix.isxc.massconfig.model.IMassCfgService;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.massconfig.ui.dialogs.MassCfgDisplarityDialog;
import com.obmenix.isxc.massconfig.ui.internal.MassCfgColumnsInfo;
import com.obmenix.isxc.widgetutils.export.ExportMenuAction;
import com.obmenix.isxc.widgetutils.export.ExportTreeCSVAction;
import com.obmenix.isxc.widgetutils.export.ExportTreeTxtAction;
import com.obmenix.isxc.widgetutils.export.IViewerExportProvider;
import com.obmenix.isxc.widgetutils.views.ColumnViewerFilter;
import com.obmenix.isxc.widgetutils.views.CustomViewerFilterBar;
import com.obmenix.isxc.widgetutils.views.IChangeListener;
import com.obmenix.isxc.widgetutils.views.ICountableContentProvider;
import com.obmenix.isxc.widgetutils.views.columns.ColumnInfo;
import com.obmenix.varlib.model.devices.Device;
import com.obmenix.varlib.model.security.Permission;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.ViewPart;

public class MassCfgProgressView extends ViewPart implements MassCfgObserver, IViewerExportProvider {

	/**
	 * Returns the content provider's filtered entry set, so an export contains only the rows that
	 * currently pass the filter bar.
	 */
	public Collection getData() {
		return contentProvider.getFilteredData();
	}
	
	public static final String ID = "com.obmenix.isxc.massconfig.ui.views.massCfgProgressView"; //$NON-NLS-1$
	public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgProgressViewContextId"; //$NON-NLS-1$
	/**
	 * Ratio of the two sash children in creation order: the tree side first, then the status
	 * section, giving the tree about 79 percent (400 of 506).
	 */
	public static final int[] SASH_FORM_WEIGHTS = {400, 106};
	/**
	 * Short date and short time pattern of the default locale, built once for the class.
	 */
	public static final DateFormat TIME_FORMAT;
	
	static {
		TIME_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}

	/**
	 * Viewer input map. The content provider keeps this map's entrySet view, so entries put here
	 * show up after a refresh. Every write in the shown code happens inside asyncExec runnables on
	 * the UI thread.
	 */
	private final Map<Device, MassCfgResult> massCfgResults = new HashMap<Device, MassCfgResult>();
	/**
	 * The service is looked up at construction. Observer registration happens in createPartControl
	 * and removal happens in dispose.
	 */
	private final IMassCfgService massCfgService = PlatformUI.getWorkbench().getService(IMassCfgService.class);
	
	private MassCfgColumnsInfo columnsInfo;
	private TreeViewer viewer;
	private SashForm sashForm;
	private Label progressLabel;
	private Label successLabel;
	private Label completedLabel;
	private ProgressBar progressBar;
	private Composite statusComposite;
	private Button detailsButton;
	private MassCfgContentProvider contentProvider;

	public MassCfgProgressView() {
		super();
	}

	/**
	 * Unregistering first stops new updates from being queued; runnables that are already queued
	 * still run, and they check isDisposed before they touch any widget.
	 */
	public void dispose() {
		massCfgService.removeMassCfgObserver(this);
		super.dispose();
	}

	/**
	 * The content provider has to exist before the filter bar receives it. The status section is
	 * created as the second sash child so the weights line up. initView and later updates both run
	 * through asyncExec, so rows appear only after this method returns.
	 */
	public void createPartControl(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, HELP_ID);
		
		sashForm = new SashForm(parent, SWT.HORIZONTAL|SWT.SMOOTH);
		sashForm.setLayout(new GridLayout(2, false));
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		final Composite upperComposite = new Composite(sashForm, SWT.NONE);
		upperComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		final GridLayout ucGridLayout = new GridLayout(1, true);
		upperComposite.setLayout(ucGridLayout);
		
		// filter bar
		final Composite filterComposite = new Composite(upperComposite, SWT.NONE);
		filterComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		filterComposite.setLayout(new GridLayout(2, false));
		final CustomViewerFilterBar filterBar = new CustomViewerFilterBar(filterComposite, SWT.NONE);
		filterBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		
		// create viewer
		viewer = new TreeViewer(upperComposite, SWT.FULL_SELECTION);
		viewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer.getTree().setLinesVisible(false);
		viewer.getTree().setHeaderVisible(true);
		contentProvider = new MassCfgContentProvider();
		viewer.setContentProvider(contentProvider);
		// getSelectionData returns null unless exactly one row is selected, so with no rows or
		// several rows selected the button keeps its previous enabled state.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				Map.Entry<Device, MassCfgResult> result = getSelectionData();
				if (result != null && detailsButton != null && !detailsButton.isDisposed()) {
					detailsButton.setEnabled(result.getValue().getDiffCount() > 0);
				}
			}
		});
		// A double-click opens the dialog only for a single selected row whose result has at least
		// one difference.
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				Map.Entry<Device, MassCfgResult> result = getSelectionData();
				if(result != null && result.getValue().getDiffCount() > 0) {
					final MassCfgDisplarityDialog dlg = new MassCfgDisplarityDialog(Display.getDefault().getActiveShell(), result.getKey());
					dlg.open();
				}
			}
		});
		
		filterBar.setContentProvider(contentProvider);
		filterBar.setFilter(new ColumnViewerFilter(viewer));
		filterBar.setViewer(viewer);
		filterBar.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));		
		
		// Columns are created after the content provider is set and before initView supplies the
		// input.
		columnsInfo = MassCfgColumnsInfo.createViewColumns(viewer);
		
		addProgressCounterPanel(sashForm);
		
		// SWT requires as many weights as the sash has children; here there are two, the upper
		// composite and the section.
		sashForm.setWeights(SASH_FORM_WEIGHTS);
		initView();
		massCfgService.addMassCfgObserver(this);
		registerContextMenu();
		addToToolbar(getViewSite().getActionBars().getToolBarManager());
	}
	
	private void addToToolbar(IToolBarManager toolBarManager) {
		getViewSite().getActionBars().updateActionBars();
		
		// A toolbar drop-down with CSV and text exports. Both actions use this view as the export
		// provider, so they export getData rather than every row.
		ExportMenuAction exportMenuAction = new ExportMenuAction(Messages.exportLabel, Messages.exportLabel);
		toolBarManager.add(exportMenuAction);
		exportMenuAction.getMenuManager().add(new ExportTreeCSVAction(viewer, this));
		exportMenuAction.getMenuManager().add(new ExportTreeTxtAction(viewer, this));
		
		// A separate CSV instance is the default, so clicking the button itself exports CSV.
		exportMenuAction.setDefaultAction(new ExportTreeCSVAction(viewer, this));
	}

	/**
	 * Builds the nesting Section, parentComp, ScrolledComposite, content and statusComposite. The
	 * last holds three labels, the progress bar and the details button, and updateProgress fills
	 * them in.
	 */
	private void addProgressCounterPanel(SashForm sashForm) {
		// Create form toolkit.
		final FormToolkit toolkit = new FormToolkit(sashForm.getDisplay());
		final Section section = toolkit.createSection(sashForm, Section.TITLE_BAR);
		// The toolkit owns resources, so it is disposed together with the section.
		section.addDisposeListener(e -> toolkit.dispose());
		section.setText(Messages.cfgProgress);
		section.setLayoutData(new GridData(GridData.FILL_BOTH));
		section.setLayout(new GridLayout(1, false));
		
		final Composite parentComp = new Composite(section, SWT.NONE);
		parentComp.setBackground(section.getBackground());
		parentComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		parentComp.setLayout(new GridLayout(1, false));
		
		final ScrolledComposite scrolledComposite = new ScrolledComposite(parentComp, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setBackground(section.getBackground());
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		GridData gridData2 = new GridData(GridData.FILL_BOTH);
		gridData2.verticalIndent = 0;
		gridData2.horizontalIndent = 0;
		scrolledComposite.setLayoutData(gridData2);
		scrolledComposite.setLayout(new GridLayout(1, false));
		
		final Composite content = new Composite(scrolledComposite, SWT.NONE);
		scrolledComposite.setContent(content);
		content.setBackground(section.getBackground());
		content.setLayout(new GridLayout(1, false));

		content.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// On each resize the minimum size is recomputed at the current client width, so content
		// wraps to that width and only its height can trigger scrolling.
		scrolledComposite.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle r = scrolledComposite.getClientArea();
				scrolledComposite.setMinSize(content.computeSize(r.width, SWT.DEFAULT));
			}
		});
		
		statusComposite = new Composite(content, SWT.SINGLE);
		statusComposite.setBackground(content.getBackground());
		GridData gridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		gridData.horizontalIndent = 0;
		gridData.verticalIndent = 0;
		statusComposite.setLayoutData(gridData);
		statusComposite.setLayout(new GridLayout(1, false));

		GridData labelGD = new GridData();
		labelGD.verticalIndent = 1;
		
		progressLabel = new Label(statusComposite, SWT.NONE);
		progressLabel.setBackground(content.getBackground());
		progressLabel.setLayoutData(labelGD);
		
		completedLabel = new Label(statusComposite, SWT.NONE);
		completedLabel.setBackground(content.getBackground());
		// Each control gets its own GridData copy, because SWT layout data must not be shared
		// between controls.
		completedLabel.setLayoutData(GridDataFactory.copyData(labelGD));
		
		successLabel = new Label(statusComposite, SWT.NONE);
		successLabel.setBackground(content.getBackground());
		successLabel.setLayoutData(GridDataFactory.copyData(labelGD));
		
		progressBar = new ProgressBar(statusComposite, SWT.NONE);
		progressBar.setBackground(content.getBackground());
		progressBar.setLayoutData(GridDataFactory.copyData(labelGD));
		
		GridData detailsGD = new GridData(SWT.CENTER, SWT.BOTTOM, false, false);
		detailsGD.verticalIndent = 20;
		detailsButton = new Button(statusComposite, SWT.NONE);
		detailsButton.setBackground(content.getBackground());
		detailsButton.setLayoutData(detailsGD);
		detailsButton.setText(Messages.cfgDetails);
		// The button stays disabled until a single selected row with differences enables it.
		detailsButton.setEnabled(false);
		detailsButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {	
			}
			public void widgetSelected(SelectionEvent e) {
				// The button does not recheck the diff count itself; it relies on being enabled
				// only for a row with differences.
				final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				Map.Entry<Device, MassCfgResult> result = getSelectionData();
				if (result != null) {
					final MassCfgDisplarityDialog dlg = new MassCfgDisplarityDialog(shell, result.getKey());
					dlg.open();
				}
			}
		});
		
		section.setClient(parentComp);
	}

	
	/**
	 * Asking the viewer to set the focus.
	 */
	public void setFocus() {
		viewer.getTree().setFocus();
	}

	/**
	 * Each tree item holds the Map.Entry element supplied by the content provider, which is what
	 * makes this cast valid. The method returns null for zero or several selected rows.
	 */
	private Map.Entry<Device, MassCfgResult> getSelectionData() {
		TreeItem[] selection = viewer.getTree().getSelection();
		if(selection.length == 1) {
			return (Map.Entry<Device, MassCfgResult>)selection[0].getData();
		}
		return null;
	}
	
	/**
	 * The result is stored in the map first. If the run reports fewer devices than the tree shows
	 * (for example 4 against 10 rows left from an earlier run), the whole view is reloaded.
	 * Otherwise the rows refresh, the details button follows the selected row, and the counters
	 * update.
	 */
	public void massCfgUpdate(final Device device, final MassCfgResult result, final MassCfgProgress progress) {
		// need to synch with the UI thread to perform MassCfgResult replacement to avoid ConcurrentModificationException
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				massCfgResults.put(device, result);
				
				if (viewer != null && !viewer.getControl().isDisposed()
						&& progress.getTotalCount() < viewer.getTree().getItemCount()) {
					// the view shows more entries than the current run holds,
					// full view reinitialization is required
					initView();
				} else {
					if (viewer != null && !viewer.getControl().isDisposed()) {
						viewer.refresh();
						Map.Entry<Device, MassCfgResult> selectedRow = getSelectionData();
						if (selectedRow != null) {
							detailsButton.setEnabled(selectedRow.getValue().getDiffCount() > 0);
						}
					}
					
					if (sashForm != null && !sashForm.isDisposed()) {
						updateProgress(progress);
					}
				}
			}
		});
	}

	/**
	 * The work is queued even when called on the UI thread, so it runs after the current event.
	 * Progress is updated even when getResults returns false.
	 */
	private void initView() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				final Map<Device, MassCfgResult> results = new HashMap<Device, MassCfgResult>();
				// getResults fills a new map; the shown map is only replaced when that call returns
				// true, otherwise it and the previous input keep their rows.
				if (viewer != null && !viewer.getControl().isDisposed() && massCfgService.getResults(results)) {
					massCfgResults.clear();
					massCfgResults.putAll(results);
					final IDeviceService deviceService = PlatformUI.getWorkbench().getService(IDeviceService.class);
					// remove from results all devices that could not be configured by current user
					massCfgResults.keySet().retainAll(deviceService.getAllDevicesWithPerm(new Permission[]{Permission.PERM_BOT_CONFIG}));
					
					// setInput calls inputChanged, which takes the new entrySet and refilters it
					// before the refresh.
					viewer.setInput(massCfgResults);
					viewer.refresh();
					Map.Entry<Device, MassCfgResult> result = getSelectionData();
					if (result != null) {
						detailsButton.setEnabled(result.getValue().getDiffCount() > 0);
					}
				}
				if (sashForm != null && !sashForm.isDisposed()) {
					MassCfgProgress progress = massCfgService.getProgress();
					// A null progress means the service has nothing to report, so the counters
					// keep their current text.
					if (progress != null) {  
						updateProgress(progress);
					}
				}
			}
		});
	}

	private void updateProgress(final MassCfgProgress progress) {
		// Example: total 10, completed 6, cancelled 1 gives 3 in progress. The clamp keeps the
		// value from going negative if the counts overshoot the total.
		int inProgress = progress.getTotalCount() - progress.getCompletedCount() - progress.getCancelledCount(); 
		inProgress = Math.max(0, inProgress);
		
		if ((progressLabel != null) && (!progressLabel.isDisposed())) {
			progressLabel.setText(MessageFormat.format(Messages.inProgress, inProgress));
		}
		if ((completedLabel != null) && (!completedLabel.isDisposed())) {
			completedLabel.setText(MessageFormat.format(Messages.completed, progress.getCompletedCount()));
		}
		if ((successLabel != null) && (!successLabel.isDisposed())) {
			successLabel.setText(MessageFormat.format(Messages.successful, progress.getSuccessfulCount()));
		}
		if ((progressBar != null) && (!progressBar.isDisposed())) {
			progressBar.setMaximum(progress.getTotalCount());
			progressBar.setMinimum(0);
			// Cancelled devices count toward the bar, so the example above shows 7 of 10.
			progressBar.setSelection(progress.getCompletedCount() + progress.getCancelledCount());
			// The bar is hidden once the run is complete, while the labels remain visible.
			progressBar.setVisible(!progress.isComplete());
		}
		if ((statusComposite != null) && (!statusComposite.isDisposed())) {
			// Relayout is needed because new label texts can be longer than the sizes set at the
			// last layout.
			statusComposite.layout();
		}
	}

	private void registerContextMenu() {
		final MenuManager menuManager = new MenuManager();
		// The menu is rebuilt on every show, so it is empty unless exactly one row with
		// differences is selected.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(final IMenuManager manager) {
				if (viewer.getTree().getSelectionCount() == 1) {
					Map.Entry<Device, MassCfgResult> result = getSelectionData();
					if (result != null && result.getValue().getDiffCount() > 0) {
						manager.add(new GroupMarker("additions")); //$NON-NLS-1$
						manager.add(new ShowResultsAction());
					}
				}
			}
		});
		final Menu contextMenu = menuManager.createContextMenu(viewer.getTree());
		viewer.getTree().setMenu(contextMenu);
	}

	/**
	 * The diff count is checked again at run time, because the selected row's result may have
	 * changed since the menu was built.
	 */
	private class ShowResultsAction extends Action {
		public String getText() {
			return Messages.showCfgDetails;
		}
		public void run() {
			final Map.Entry<Device, MassCfgResult> result = getSelectionData();
			if(result != null && result.getValue().getDiffCount() > 0) {
				final MassCfgDisplarityDialog dlg = new MassCfgDisplarityDialog(Display.getDefault().getActiveShell(), result.getKey());
				dlg.open();
			}
		}
	}

	/**
	 * Supplies the map's entries as a flat list. Without a filter, filteredInput is the live
	 * entrySet. With a filter, it is a LinkedHashSet copy that reflects map changes only after the
	 * next refilter.
	 */
	@SuppressWarnings("unchecked")
	private static class MassCfgContentProvider implements ITreeContentProvider, ICountableContentProvider {

		private Set<Map.Entry> filteredInput;
		private Set<Map.Entry> input;
		private IFilter filter;
		
		public Object[] getElements(Object inputElement) {
			return filteredInput.toArray();
		}

		public void dispose() {
		}

		/**
		 * Any input that is not a Map is ignored, and the previous entries stay in place.
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			if(newInput instanceof Map) {
				input = ((Map)newInput).entrySet(); 
				refilter();
			}
		}

		/**
		 * Rows have no children, so the tree shows a single level.
		 */
		public Object[] getChildren(Object parentElement) {
			return null;
		}

		public Object getParent(Object element) {
			return null;
		}

		public boolean hasChildren(Object element) {
			return false;
		}

		/**
		 * Change listeners and comparators are accepted but not used, so this provider does no
		 * sorting and sends no notifications.
		 */
		public void addChangeListener(IChangeListener listener) {
		}

		public void setComparator(Comparator<?> comparator) {
		}

		/**
		 * The filter bar passes its filter here. Setting it to null shows every entry again.
		 */
		public void setTextFilter(IFilter filter) {
			this.filter = filter;
			refilter();
		}

		private void refilter() {
			if(filter == null) {
				filteredInput = input;
			} else {
				// The copy keeps the input's iteration order for the rows that pass the filter.
				filteredInput = new LinkedHashSet<Map.Entry>();
				for(Map.Entry entry: input) {
					if(filter.select(entry)) {
						filteredInput.add(entry);
					}
				}
			}
		}

		public Collection<Map.Entry> getFilteredData() {
			return filteredInput;
		}

	}

	/**
	 * Exposes the tree viewer and the column definitions to callers that ask for these adapter
	 * types; every other type goes to the superclass.
	 */
	public Object getAdapter(@SuppressWarnings("rawtypes") Class clazz) {
		if (TreeViewer.class.equals(clazz)) {
			return viewer;
		}
		if (ColumnInfo.class.equals(clazz)) {
			return columnsInfo.getColumns();
		}
		return super.getAdapter(clazz);
	}

	/**
	 * The export actions use this name as the default file name.
	 */
	public String getDefaultFileName() {
		return Messages.massConfigDefaultFilename;
	}
}

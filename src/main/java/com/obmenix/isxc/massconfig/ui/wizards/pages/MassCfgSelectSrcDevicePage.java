/*
 * Lets the user pick one source device from a flat list, fetch its settings with a retrieval
 * worker under a progress dialog, and then go on to the page that fits the chosen action. The list
 * and its columns read a map from device to a pair whose first value is the last retrieval time.
 * After a successful retrieval that map is emptied and refilled in place, so every holder of the
 * same map object sees the new contents. updatePageStatus is the one routine that turns the
 * current selection, that map and the id saved by storeSelection into button state, error message
 * and page completion. It runs after each tree selection, after each retrieval and on refresh.
 */
package com.obmenix.isxc.massconfig.ui.wizards.pages;

import com.obmenix.isxc.fileTransferClient.FileTransferStatus;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.massconfig.ui.internal.MassCfgColumnsInfo;
import com.obmenix.isxc.widgetutils.ErrorMessagingWizardPage;
import com.obmenix.isxc.widgetutils.HelpContextProvider;
import com.obmenix.isxc.widgetutils.WidgetUtils;
import com.obmenix.isxc.widgetutils.dialogs.TreeColumnChooserDialog;
import com.obmenix.isxc.widgetutils.sorters.AbstractInvertableViewerSorter;
import com.obmenix.isxc.widgetutils.views.ColumnViewerFilter;
import com.obmenix.isxc.widgetutils.views.CustomViewerFilterBar;
import com.obmenix.isxc.widgetutils.views.IChangeListener;
import com.obmenix.isxc.widgetutils.views.ICountableContentProvider;
import com.obmenix.varlib.model.devices.Device;
import com.netbotz.util.Pair;

import java.text.MessageFormat;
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
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

public class MassCfgSelectSrcDevicePage extends ErrorMessagingWizardPage {
    public static final String NAME = "massCfgSelectSrcDevicePage";

    public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectSrcDevicePage_ContextId";

    public static final String EMPTY_STRING = "";

    private static final String FTS_COMMAND = "com.obmenix.isxc.settings.ftpclientsettingscommand";



    /**
     * Device to pair of last retrieval time (first, null when never retrieved) and a Boolean that
     * this file never reads. The same map object goes to the column info, may go to
     * RetrievalTimeSorter, and is refilled in place by startCfgRetrieval, so it must not be
     * replaced by another map.
     */
    private final Map<Device, Pair<Long, Boolean>> availableDevices;
    /**
     * Optional devices to list ahead of the others; when non-empty, the row of its first element
     * is scrolled into view.
     */
    private final List<Device> initDevices;

    private final IMassCfgAction massCfgAction;
    /**
     * Null until storeSelection runs; set to the empty string when the user confirms a new
     * retrieval from the stored source device.
     */
    private String selectedDeviceId;

    private MassCfgColumnsInfo columnsInfo;

    private TreeViewer treeViewer;
    private Button runRetrievalButton, fileTransferButton;

    private Composite composite;

    // the following are the help context for the ftc settings dialog and it's key
    private static final String FTC_SETTINGS_DIALOG_KEY = "FtcSettingsDialog";
    private static final String FTC_SETTINGS_DIALOG_CONTEXT_ID = "com.obmenix.isxc.settings.FtpClientSettingsDialog_Context_MassCfgSelectSrcDevicePage_ContextId";

    private static final String CREATE_FTC_SETTINGS_DIALOG_KEY = "CreateFtcSettingsDialog";
    private static final String CREATE_FTC_SETTINGS_DIALOG_CONTEXT_ID = "com.obmenix.isxc.settings.CreateFtpClientSettingsDialog_Context_MassCfgSelectSrcDevicePage_ContextId";

    private final HelpContextProvider contextProvider;
    private static final String HELP_CONTEXTS_PARAM_ID = "helpcontexts";


    /**
     * Both help contexts are registered up front because contextProvider is later passed whole as
     * a parameter of the file transfer settings command.
     */
    public MassCfgSelectSrcDevicePage(IMassCfgAction massCfgAction, Map<Device, Pair<Long, Boolean>> availableDevices, List<Device> initDevices) {
        super(NAME);
        this.availableDevices = availableDevices;
        this.initDevices = initDevices;
        this.massCfgAction = massCfgAction;
        this.contextProvider= new HelpContextProvider(this);
        this.contextProvider.putContext(CREATE_FTC_SETTINGS_DIALOG_KEY, CREATE_FTC_SETTINGS_DIALOG_CONTEXT_ID);
        this.contextProvider.putContext(FTC_SETTINGS_DIALOG_KEY, FTC_SETTINGS_DIALOG_CONTEXT_ID);
    }


    /**
     * Builds the filter bar and column chooser, the device tree, and the two buttons, then calls
     * updatePageStatus once so the page starts incomplete and the retrieval button matches the
     * selection.
     */
    @Override
    public void createControl(Composite parent) {
        setTitle(Messages.retrieveSettingsPageTitle);
        setMessage(Messages.retrieveSettingsPageMsg);
        setPageComplete(false);

        composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // center section
        Composite centerComp = new Composite(composite, SWT.NONE);
        centerComp.setLayout(new GridLayout(1, false));
        centerComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // filter bar
        Composite filterComposite = new Composite(centerComp, SWT.NONE);
        filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        filterComposite.setLayout(new GridLayout(2, false));

        CustomViewerFilterBar filterBar = new CustomViewerFilterBar(filterComposite, SWT.NONE);
        filterBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        ToolBar toolbar = new ToolBar(filterComposite, SWT.FLAT);
        toolbar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        toolbar.setLayout(new GridLayout());
        ToolItem configureColumnsItem = new ToolItem(toolbar, SWT.PUSH);
        configureColumnsItem.setToolTipText(WidgetUtils.getColumnChooserItemText());
        configureColumnsItem.setImage(WidgetUtils.getColumnChooserImageDescriptor().createImage());
        // The image is created for this item alone, so it is disposed with the item to release the
        // native resource.
        configureColumnsItem.addDisposeListener(e -> configureColumnsItem.getImage().dispose());
        configureColumnsItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // columnsInfo is only assigned further down, but this runs only on a click, after
                // createControl has finished.
                TreeColumnChooserDialog ccd = new TreeColumnChooserDialog(getShell(), treeViewer, columnsInfo.getColumns(), null);
                ccd.open();
            }
        });


        treeViewer = createTree(centerComp, filterBar, false);
        treeViewer.getTree().addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // for compliance
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                updatePageStatus();
            }
        });

        // Needs the tree viewer to exist already, since the columns are built on it.
        columnsInfo = MassCfgColumnsInfo.createSrcPageColumns(treeViewer, availableDevices);

        // Insertion order puts the initial devices first and drops duplicates: with initial [B]
        // and map keys A, B, C in that order, the rows are B, A, C.
        Set<Device> input = new LinkedHashSet<Device>();
        if (null != initDevices && !initDevices.isEmpty()) {
            input.addAll(initDevices);
            input.addAll(availableDevices.keySet());
        } else {
            // Uses the key set view itself, so the input reflects the map at the time setInput
            // reads it.
            input = availableDevices.keySet();
        }
        treeViewer.setInput(input);
        if (null != initDevices && !initDevices.isEmpty()) {
            // Only top-level items are checked, which covers every row because the content
            // provider is flat.
            for (TreeItem item : treeViewer.getTree().getItems()) {
                if (initDevices.get(0).equals(item.getData())) {
                    treeViewer.getTree().showItem(item);
                }
            }
        }

        // bottom section of the screen
        Composite btnComp = new Composite(composite, SWT.NONE);
        GridData btnCompGD = new GridData(SWT.END, SWT.TOP, true, false);
        btnCompGD.verticalIndent = 10;
        btnComp.setLayoutData(btnCompGD);
        btnComp.setLayout(new GridLayout(2, false));

        GridData btnGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // destination settings button
        fileTransferButton = new Button(btnComp, SWT.PUSH);
        fileTransferButton.setText(Messages.fileTransferSettings);
        fileTransferButton.setLayoutData(btnGD);
        fileTransferButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Opens the file transfer settings through the workbench command, passing
                // contextProvider under the help contexts parameter so the dialogs it opens can
                // find their help ids.
                ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
               Command command = commandService.getCommand(FTS_COMMAND);
               Map<String, Object> parameters= new HashMap<String, Object>(1);
               parameters.put(HELP_CONTEXTS_PARAM_ID, contextProvider);
               ExecutionEvent executionEvent = new ExecutionEvent(command, parameters, null, null);
               try {
                   command.executeWithChecks(executionEvent);
               } catch (Exception e1) {
                   // failures of the settings command are ignored
               }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // for compliance
            }
        });

        runRetrievalButton = new Button(btnComp, SWT.PUSH);
        runRetrievalButton.setText(Messages.retrieveDeviceSettings);
        // This is overridden by the updatePageStatus call at the end of createControl, which
        // enables the button only for a single selection.
        runRetrievalButton.setEnabled(!input.isEmpty());
        runRetrievalButton.setLayoutData(btnGD);
        runRetrievalButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // for compliance
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Retrieval needs exactly one selected row. Selecting the device already stored as
                // the source asks for confirmation, and confirming resets selectedDeviceId to the
                // empty string, so isPageChanged then reports a change and the following pages
                // treat the source as new.
                if (treeViewer.getTree().getSelectionCount() == 1) {
                    boolean run = true;
                    Device selected = getSelection();
                    if (selected != null && selected.getId().equals(selectedDeviceId)) {
                        run = MessageDialog.openConfirm(Display.getDefault().getActiveShell(),
                                Messages.deviceSettingsCfg, Messages.dontChangeSource);
                        if (run) {
                            selectedDeviceId = EMPTY_STRING;
                        }
                    }
                    if (run) {
                        if (null != selected) {
                            startCfgRetrieval(selected);
                        }
                        // Skipped before any source was stored; startCfgRetrieval also updates the
                        // status in its completion callback and on failure.
                        if (selectedDeviceId != null) {
                            updatePageStatus();
                        }
                    }
                }
            }
        });

        treeViewer.getTree().pack();

        updatePageStatus();
        setControl(composite);
    }


    @Override
    public IWizardPage getPreviousPage() {
        // The previous page is always the action page, whatever the wizard's page order is.
        return getWizard().getPage("massCfgSelectActionPage");
    }

    @Override
    public IWizardPage getNextPage() {
        // Only the push and create actions have a following page; any other value yields null,
        // which leaves the page with no next page.
        switch (massCfgAction.getSelection()) {
            case PUSH_DEVICE_CFG:
                return getWizard().getPage("massCfgSelectDestinationPage");
            case CREATE_CFG:
                return getWizard().getPage("massCfgSelectSettingsPage");
        }
        return null;
    }

    /**
     * Null for zero or several selected rows, so callers must handle null.
     */
    public Device getSelection() {
        if (treeViewer.getTree().getSelectionCount() == 1) {
            return (Device)treeViewer.getTree().getSelection()[0].getData();
        }
        return null;
    }

    /**
     * Null when there is no single selection, when the device is missing from the map, or when its
     * pair holds no time; updatePageStatus reads null as not retrieved.
     */
    private Long getLastSelectionRetrieval() {
        Long time = null;
        Device selection = getSelection();
        if (selection != null) {
            Pair<Long, Boolean> pair = availableDevices.get(selection);
            time = (pair == null) ? null : pair.first;
        }
        return time;
    }


    /**
     * Expects exactly one selected row, since getSelection returns null otherwise and getId would
     * then fail. It also clears any error left by updatePageStatus.
     */
    public void storeSelection() {
        selectedDeviceId = getSelection().getId();
        setErrorMessage(null);
        setMessage(Messages.retrieveSettingsPageMsg);
    }

    /**
     * True when no source was stored yet, or when one row is selected whose id differs from the
     * stored id. With no single selection and an id stored it returns false.
     */
    public boolean isPageChanged() {
        Device newSelection = getSelection();
        return null == selectedDeviceId ||
               (newSelection != null && !selectedDeviceId.equals(newSelection.getId()));
    }


    public void refresh() {
        updatePageStatus();
    }

    /**
     * The worker runs forked and cancelable inside a progress dialog. The callback it is given
     * swaps the map contents for the worker's configurable devices and refreshes the destination
     * page, but only on a successful transfer; the status is updated in both cases. Any exception
     * from the dialog run shows one generic failure message.
     */
    private void startCfgRetrieval(Device device) {
        try {
            final MassCfgRetrievalWorker worker = new MassCfgRetrievalWorker(device);
            Runnable onComplete = new Runnable() {
                @Override
                public void run() {
                    if (FileTransferStatus.SUCCESS_TRANSFER.equals(worker.getTransferResult())) {
                        availableDevices.clear();
                        availableDevices.putAll(worker.getConfigableDevices());
                        ((MassCfgSelectDestinationPage)getWizard().getPage("massCfgSelectDestinationPage")).refresh();
                    }
                    updatePageStatus();
                }
            };
            worker.setOnComplete(onComplete);
            final ProgressMonitorDialog dialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
            dialog.run(true, true, worker);
        } catch (Exception e) {
            MessageDialog.openError(getShell(), Messages.deviceSettingsCfg, MessageFormat.format(Messages.failedToRetrieveCfg, Messages.generalRetrieveFailure));
            updatePageStatus();
        }

    }


    /**
     * The first matching case wins. With no selection the page is incomplete and has no error.
     * With one or more rows but no retrieval time (several rows also land here, because
     * getSelection is null) it shows the not-retrieved warning and is incomplete. When a stored
     * source differs from the selection it shows the don't-change-source error but still lets the
     * user go on. Otherwise a lingering error is cleared, and the page becomes complete.
     */
    private void updatePageStatus() {
        runRetrievalButton.setEnabled(treeViewer.getTree().getSelectionCount() == 1);
        if (treeViewer.getTree().getSelection().length == 0) {
            setErrorMessage(null);
            setPageComplete(false);
        } else if (null == getLastSelectionRetrieval()) {
            setErrorMessage(Messages.notRetrievedWarning);
            setPageComplete(false);
        } else if (selectedDeviceId != null && getSelection() != null && !selectedDeviceId.equals(getSelection().getId())) {
            setErrorMessage(Messages.dontChangeSource);
            // Always true here, since the first branch already handled an empty selection.
            setPageComplete(treeViewer.getTree().getSelection().length > 0);
        } else if (getErrorMessage() != null) {
            setErrorMessage(null);
            setPageComplete(treeViewer.getTree().getSelection().length > 0);
        } else {
            setPageComplete(true);
        }
        // show updated retrieval time
        treeViewer.refresh();
    }

    public void setInitialFocus() {
        treeViewer.getControl().setFocus();
    }


    /**
     * Flat list provider. allInput holds the whole input, and filteredInput holds what getElements
     * returns after the text filter has been applied.
     */
    private static class MassCfgDeviceContentProvider implements ITreeContentProvider, ICountableContentProvider {

        private List<Device> allInput = new ArrayList<Device>();
        private List<Device> filteredInput = new ArrayList<Device>();
        private IFilter filter;

        @Override
        public void dispose() {
            // for compliance
        }

        @Override
        public Object[] getElements(Object inputElement) {
            return filteredInput.toArray();
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // Input that is not a Collection is ignored and both lists keep their previous
            // contents; a new input also resets the filtered list to everything, whatever filter
            // is set.
            if (newInput instanceof Collection) {
                allInput.clear();
                allInput.addAll((Collection) newInput);
                filteredInput.clear();
                filteredInput.addAll(allInput);
            }
        }

        /**
         * No element has children, so the tree behaves as a single-level table.
         */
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
        public void addChangeListener(IChangeListener listener) {
            // this content provider does not change the number of showing elements
            // so it will not use a change listener
        }

        @Override
        public void setComparator(Comparator<?> comparator) {
            // do nothing
        }

        /**
         * Rebuilds filteredInput at once; the viewer shows the change only after it refreshes.
         */
        @Override
        public void setTextFilter(IFilter filter) {
            this.filter = filter;
            refilter();
        }

        /**
         * A null filter shows every device; otherwise the input order is kept and only devices the
         * filter selects remain.
         */
        private void refilter() {
            filteredInput.clear();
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
     * The check flag only adds SWT.CHECK to the tree style, but the viewer is a CheckboxTreeViewer
     * either way. The content provider is handed to the filter bar too, so text typed there
     * reaches setTextFilter.
     */
    public static TreeViewer createTree(Composite owner, CustomViewerFilterBar filterBar, boolean check) {
        Tree tree;
        if (check) {
            tree = new Tree(owner, SWT.CENTER | SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
        } else {
            tree = new Tree(owner, SWT.CENTER | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
        }

        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        TreeViewer treeViewer = new CheckboxTreeViewer(tree);
        MassCfgDeviceContentProvider contentProvider = new MassCfgDeviceContentProvider();
        treeViewer.setContentProvider(contentProvider);

        filterBar.setContentProvider(contentProvider);
        filterBar.setFilter(new ColumnViewerFilter(treeViewer));
        filterBar.setViewer(treeViewer);

        return treeViewer;
    }

    /**
     * Orders devices by the first value of their pair in the map, ascending: times 5, none and 3
     * sort as none, 3, 5.
     */
    public static class RetrievalTimeSorter extends AbstractInvertableViewerSorter {
        private Map<Device, Pair<Long, Boolean>> availableDevices;

        public RetrievalTimeSorter(Map<Device, Pair<Long, Boolean>> availableDevices) {
            this.availableDevices = availableDevices;
        }

        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {

            // Looks up by the element itself, so the rows must be the same device keys that the
            // map uses.
            Pair<Long, Boolean> pair1 = availableDevices.get(e1);
            Pair<Long, Boolean> pair2 = availableDevices.get(e2);
            // A device missing from the map has no retrieval time, like one never retrieved; those
            // compare equal among themselves and come first.
            Long first1 = (pair1 == null) ? null : pair1.first;
            Long first2 = (pair2 == null) ? null : pair2.first;
            if (first1 == null) {
                return (first2 == null) ? 0 : -1;
            } else if (first2 == null) {
                return 1;
            } else {
                // Both times exist here, so the two Long values are compared numerically.
                return first1.compareTo(first2);
            }

        }
    }
}

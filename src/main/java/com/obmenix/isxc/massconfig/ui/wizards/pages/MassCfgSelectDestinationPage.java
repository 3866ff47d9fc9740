/*
 * Wizard page that lists devices in a checkable tree so the user can choose destinations for a
 * mass configuration push, and decides whether the wizard may advance. The tree input joins the
 * devices passed in as checked with the keys of the availableDevices map, whose Boolean flag
 * decides whether a checked device counts as having a configuration. Filtering, tree selection,
 * the select-all box and a finished settings retrieval all lead to updatePageStatus, which
 * recomputes check states, the error message, page completion, the retrieval button and the count
 * label. storeSelection snapshots the checked set, and later status updates and isPageChanged
 * compare the live selection against it. Retrieval for exactly one checked device runs in a
 * progress dialog and, on success, replaces the contents of availableDevices in place.
 */
package com.obmenix.isxc.massconfig.ui.wizards.pages;

import com.obmenix.isxc.fileTransferClient.FileTransferStatus;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.massconfig.ui.internal.MassCfgColumnsInfo;
import com.obmenix.isxc.widgetutils.ErrorMessagingWizardPage;
import com.obmenix.isxc.widgetutils.HelpContextProvider;
import com.obmenix.isxc.widgetutils.WidgetUtils;
import com.obmenix.isxc.widgetutils.dialogs.TreeColumnChooserDialog;
import com.obmenix.isxc.widgetutils.views.CustomViewerFilterBar;
import com.obmenix.isxc.widgetutils.views.IFilterBarListener;
import com.obmenix.varlib.model.devices.Device;
import com.netbotz.util.Pair;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

public class MassCfgSelectDestinationPage extends ErrorMessagingWizardPage {
    public static final String NAME = "massCfgSelectDestinationPage"; //$NON-NLS-1$
    public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectDestinationPage_ContextId"; //$NON-NLS-1$
    /**
     * Id of the workbench command that the file transfer settings button looks up and executes.
     */
    private static final String FTS_COMMAND = "com.obmenix.isxc.settings.ftpclientsettingscommand"; //$NON-NLS-1$
    
    protected String initialText = ""; //$NON-NLS-1$
    /**
     * Copy of the constructor's collection, used only to build the tree input and set the first
     * check marks.
     */
    private final Set<Device> checkedDevices;
    /**
     * Snapshot taken by storeSelection; typed Object so the retrieval handler can add a
     * placeholder that no Device set can equal.
     */
    private final Set<Object> storedDevices = new LinkedHashSet<Object>();
    /**
     * Held by reference, not copied, so a successful retrieval that clears and refills it is seen
     * by whoever passed the map in.
     */
    private final Map<Device, Pair<Long, Boolean>> availableDevices;
    private final IMassCfgAction massCfgAction;
    private MassCfgColumnsInfo columnsInfo;
    private TreeViewer treeViewer;
    private Button selectAllButton;
    private Button runRetrievalButton;
    private Button fileTransferButton;
    private Label countText;
    
    private static final String FTC_SETTINGS_DIALOG_KEY = "FtcSettingsDialog"; //$NON-NLS-1$
    private static final String FTC_SETTINGS_DIALOG_CONTEXT_ID =
        "com.obmenix.isxc.settings.FtpClientSettingsDialog_Context_MassCfgSelectDestinationPage_ContextId"; //$NON-NLS-1$
    private static final String CREATE_FTC_SETTINGS_DIALOG_KEY = "CreateFtcSettingsDialog"; //$NON-NLS-1$
    private static final String CREATE_FTC_SETTINGS_DIALOG_CONTEXT_ID =
        "com.obmenix.isxc.settings.CreateFtpClientSettingsDialog_Context_MassCfgSelectDestinationPage_ContextId"; //$NON-NLS-1$
    /**
     * Maps the two settings dialog keys to their help context ids and is passed to the file
     * transfer command under HELP_CONTEXTS_PARAM_ID.
     */
    private final HelpContextProvider contextProvider;
    private static final String HELP_CONTEXTS_PARAM_ID = "helpcontexts"; //$NON-NLS-1$
    
    public MassCfgSelectDestinationPage(IMassCfgAction massCfgAction, Collection<Device> checkedDevices,
            Map<Device, Pair<Long, Boolean>> availableDevices) {
        super(NAME);
        this.massCfgAction = massCfgAction;
        this.checkedDevices = new LinkedHashSet<Device>(checkedDevices);
        this.availableDevices = availableDevices;
        this.contextProvider = new HelpContextProvider(this);
        this.contextProvider.putContext(CREATE_FTC_SETTINGS_DIALOG_KEY, CREATE_FTC_SETTINGS_DIALOG_CONTEXT_ID);
        this.contextProvider.putContext(FTC_SETTINGS_DIALOG_KEY, FTC_SETTINGS_DIALOG_CONTEXT_ID);
    }
    
    public void createControl(Composite parent) {
        setTitle(Messages.selectDevicesPageTitle);
        setMessage(Messages.selectDevicesPageMsg);
        // Starts incomplete; the updatePageStatus call near the end of this method sets the real
        // state once the initial checks are applied.
        setPageComplete(false);

        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        GridData data = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(data);
        
        // Filter and column chooser composite
        Composite centerComp = new Composite(composite, SWT.NONE);
        centerComp.setLayout(new GridLayout(1, false));
        centerComp.setLayoutData(new GridData(GridData.FILL_BOTH));
        Composite filterComposite = new Composite(centerComp, SWT.NONE);
        filterComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        filterComposite.setLayout(new GridLayout(2, false));
        final CustomViewerFilterBar filterBar = new CustomViewerFilterBar(filterComposite, SWT.NONE);
        filterBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        filterBar.addFilterBarListener(new IFilterBarListener() {
            public void filterRun() {
                updatePageStatus(null);
            }
        });
        final ToolBar toolbar = new ToolBar(filterComposite, SWT.FLAT);
        toolbar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        toolbar.setLayout(new GridLayout());
        final ToolItem configureColumnsItem = new ToolItem(toolbar, SWT.PUSH);
        configureColumnsItem.setToolTipText(WidgetUtils.getColumnChooserItemText());
        // The image is created here, so the dispose listener below frees it together with the tool
        // item.
        configureColumnsItem.setImage(WidgetUtils.getColumnChooserImageDescriptor().createImage());
        configureColumnsItem.addDisposeListener(e -> configureColumnsItem.getImage().dispose());
        configureColumnsItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // columnsInfo is assigned further down in this method, before the page is shown,
                // so it is set by the time the item can be clicked.
                TreeColumnChooserDialog ccd = new TreeColumnChooserDialog(getShell(), treeViewer,
                        columnsInfo.getColumns(), null);
                ccd.open();
            }
        });
        treeViewer = MassCfgSelectSrcDevicePage.createTree(centerComp, filterBar, true);
        treeViewer.getTree().addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {}
            
            public void widgetSelected(SelectionEvent e) {
                updatePageStatus(null);
            }
        });
        // A LinkedHashSet keeps checked devices first and merges a device that is both checked and
        // available into one row.
        columnsInfo = MassCfgColumnsInfo.createDestPageColumns(treeViewer, availableDevices);
        Set<Device> input = new LinkedHashSet<Device>();
        input.addAll(checkedDevices);
        input.addAll(availableDevices.keySet());
        treeViewer.setInput(input);
        
        Composite btnComp = new Composite(composite, SWT.NONE);
        GridData btnCompGD = new GridData(SWT.FILL, SWT.TOP, true, false);
        btnCompGD.verticalIndent = 10;
        btnComp.setLayoutData(btnCompGD);
        btnComp.setLayout(new GridLayout(3, false));
        selectAllButton = new Button(btnComp, SWT.CHECK);
        selectAllButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        selectAllButton.setText(Messages.selectAll);
        selectAllButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {}

            public void widgetSelected(SelectionEvent e) {
                // Passing the box's value, not null, makes updatePageStatus check or uncheck every
                // top-level item.
                updatePageStatus(selectAllButton.getSelection());
            }
        });
        fileTransferButton = new Button(btnComp, SWT.PUSH);
        fileTransferButton.setText(Messages.fileTransferSettings);
        fileTransferButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
        fileTransferButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {}

            public void widgetSelected(SelectionEvent e) {
                // run the file transfer settings command
                Command command = PlatformUI.getWorkbench().getService(
                        ICommandService.class).getCommand(FTS_COMMAND);
                // The map carries the help context provider as the single command parameter.
                Map<String, Object> parameters = new HashMap<String, Object>(1);
                parameters.put(HELP_CONTEXTS_PARAM_ID, contextProvider);
                ExecutionEvent executionEvent = new ExecutionEvent(command, parameters, null, null);
                try {
                    command.executeWithChecks(executionEvent);
                } catch (Exception ex) {}
            }
        });
        runRetrievalButton = new Button(btnComp, SWT.PUSH);
        runRetrievalButton.setText(Messages.retrieveDeviceSettings);
        // Items are not yet checked here, so this normally disables the button; updatePageStatus
        // re-enables it when exactly one device is checked.
        runRetrievalButton.setEnabled(getSelection().size() == 1);
        runRetrievalButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        runRetrievalButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {}

            public void widgetSelected(SelectionEvent e) {
                // Like the button's enablement, this tests the checked devices retrieved below.
                if (getSelection().size() == 1) {
                    Set<Device> selected = getSelection();
                    boolean run = true;
                    // If the device being retrieved is already in the stored snapshot, the user
                    // must confirm. Confirming drops it from the snapshot and adds a placeholder
                    // Object, so storedDevices stays non-empty and can no longer equal the
                    // selection; isPageChanged then returns true and updatePageStatus shows
                    // dontChangeList.
                    if (storedDevices.containsAll(selected)) {
                        run = MessageDialog.openConfirm(Display.getDefault().getActiveShell(),
                                Messages.deviceSettingsCfg, Messages.dontChangeList);
                        if (run) {
                            storedDevices.removeAll(selected);
                            storedDevices.add(new Object());
                        }
                    }
                    if (run) {
                        // start retrieving the settings from device
                        for (Device device : selected) {
                            startCfgRetrieval(device);
                        }
                        updatePageStatus(null);
                    }
                }
            }
        });
        countText = new Label(composite, SWT.NONE);
        GridData cd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        cd.horizontalIndent = 5;
        countText.setLayoutData(cd);
        
        // Only top-level items are matched, the same level that getSelection reads.
        for (TreeItem item : treeViewer.getTree().getItems()) {
            if (checkedDevices.contains(item.getData())) {
                item.setChecked(true);
            }
        }
        updatePageStatus(null);

        setControl(composite);
    }
    
    /**
     * Returns the page for the chosen push source; any other value of the action's selection gives
     * null.
     */
    public IWizardPage getPreviousPage() {
        switch (massCfgAction.getSelection()) {
        case PUSH_DEVICE_CFG:
            return getWizard().getPage("massCfgSelectSrcDevicePage"); //$NON-NLS-1$
        case PUSH_SAVED_CFG:
            return getWizard().getPage("massCfgSelectSrcCfgPage"); //$NON-NLS-1$
        }
        return null;
    }
    
    @Override
    public IWizardPage getNextPage() {
        return getWizard().getPage("massCfgSelectSettingsPage"); //$NON-NLS-1$
    }
    
    /**
     * Builds a fresh ordered set from checked top-level items, so callers may change it without
     * affecting the tree. Rows that are filtered out are not among the tree's items at that
     * moment.
     */
    public Set<Device> getSelection() {
        Set<Device> devices = new LinkedHashSet<Device>();
        for (TreeItem item : treeViewer.getTree().getItems()) {
            if (item.getChecked()) {
                devices.add((Device) item.getData());
            }
        }
        return devices;
    }
    
    /**
     * Calling this makes the current checks the baseline for isPageChanged and for the
     * dontChangeList message, and clears any error shown.
     */
    public void storeSelection() {
        storedDevices.clear();
        storedDevices.addAll(getSelection());
        setErrorMessage(null);
    }
    
    /**
     * True when no snapshot exists or the checked set differs from it; for example, stored {A, B}
     * and checked {A} gives true.
     */
    public boolean isPageChanged() {
        return storedDevices.isEmpty() || !storedDevices.equals(getSelection());
    }
    
    /**
     * A null argument only re-evaluates the current checks. TRUE or FALSE first forces every
     * top-level item to that state.
     */
    private void updatePageStatus(Boolean selectAll) {
        // Returns early when the tree or the select-all box has not been created yet or is
        // disposed, as can happen for calls from listeners or a retrieval callback.
        if (treeViewer == null || treeViewer.getTree() == null || treeViewer.getTree().isDisposed()) {
            return;
        }
        if (selectAllButton == null || selectAllButton.isDisposed()) {
            return;
        }
        // allSelected starts true only when items exist, or takes the forced value, and any
        // unchecked item clears it. For example, three items with two checked end with allSelected
        // false and anySelected true.
        boolean allSelected = selectAll != null ? selectAll.booleanValue() : treeViewer.getTree().getItemCount() != 0;
        boolean anySelected = false;
        boolean isCfgMissing = false;
        for (TreeItem item : treeViewer.getTree().getItems()) {
            if (selectAll != null) {
                item.setChecked(selectAll);
            }
            if (item.getChecked()) {
                Pair<Long, Boolean> cfgData = availableDevices.get(item.getData());
                // A checked device counts as lacking a configuration if it has no entry in
                // availableDevices or its Boolean flag is false. One such device is enough.
                if (!isCfgMissing && (cfgData == null || !cfgData.second)) {
                    isCfgMissing = true;
                }
                if (!anySelected) {
                    anySelected = true;
                }
            } else {
                if (allSelected) {
                    allSelected = Boolean.FALSE;
                }
            }
        }
        // Refresh so the viewer redraws rows after check states or availableDevices have changed.
        treeViewer.refresh();
        selectAllButton.setSelection(Boolean.TRUE.equals(allSelected));
        // A missing configuration takes precedence and blocks completion whatever else is checked.
        if (isCfgMissing) {
            setErrorMessage(Messages.missingCfgError);
            setPageComplete(false);
        } else {
            // A selection that differs from the stored snapshot only shows a message; the page can
            // still complete if anything is checked.
            if (!storedDevices.isEmpty() && !storedDevices.equals(getSelection())) {
                setErrorMessage(Messages.dontChangeList);
                setPageComplete(anySelected);
            } else {
                if (getErrorMessage() != null) {
                    setErrorMessage(null);
                    setPageComplete(anySelected);
                } else {
                    setPageComplete(anySelected);
                }
            }
        }
        // Same rule as at creation: retrieval is offered only for exactly one checked device.
        if (runRetrievalButton != null && !runRetrievalButton.isDisposed()) {
            runRetrievalButton.setEnabled(getSelection().size() == 1);
        }
        countText.setText(NLS.bind(Messages.selectedDevicesCount, getSelection().size()));
    }
    
    /**
     * The worker runs forked and cancellable under a progress dialog. An exception from creating
     * or running it shows a generic failure dialog and re-evaluates the page, so the
     * missing-configuration state is shown again.
     */
    private void startCfgRetrieval(Device device) {
        try {
            final MassCfgRetrievalWorker worker = new MassCfgRetrievalWorker(device);
            Runnable onComplete = new Runnable() {
                @Override
                public void run() {
                    // Only a successful transfer replaces availableDevices with the worker's
                    // configurable devices and refreshes the source device page. The page status
                    // is updated afterwards in either case.
                    if (FileTransferStatus.SUCCESS_TRANSFER.equals(worker.getTransferResult())) {
                        availableDevices.clear();
                        availableDevices.putAll(worker.getConfigableDevices());
                        ((MassCfgSelectSrcDevicePage) getWizard().getPage("massCfgSelectSrcDevicePage")).refresh(); //$NON-NLS-1$
                    }
                    updatePageStatus(null);
                }
            };
            worker.setOnComplete(onComplete);
            ProgressMonitorDialog dialog= new ProgressMonitorDialog(Display.getDefault().getActiveShell());
            dialog.run(true, true, worker);
        } catch (Exception e) {
            MessageDialog.openError(getShell(), Messages.deviceSettingsCfg, MessageFormat.format(Messages.failedToRetrieveCfg, Messages.generalRetrieveFailure));
            updatePageStatus(null);
        }
    }
    
    /**
     * Lets other pages or the wizard trigger a re-evaluation without forcing any check states.
     */
    public void refresh() {
        updatePageStatus(null);
    }
    
    /**
     * Expects createControl to have run, since treeViewer is assigned there.
     */
    public void setInitialFocus() {
        treeViewer.getControl().setFocus();
    }
}

/*
 * Provides the wizard page where the user checks the destination devices a mass configuration is
 * pushed to. createControl builds a check-box tree whose rows are the initially checked devices
 * plus every key of the available-devices map. Check changes, filter runs, select-all clicks and
 * retrieval completions all end in updatePageStatus, which recomputes the select-all box, error
 * message, page completeness, retrieval button and count label. storeSelection snapshots the
 * checked devices, and later status checks and isPageChanged compare the live selection with that
 * snapshot. Retrieving settings for one checked device runs a worker under a progress dialog and,
 * on success, replaces the contents of the available-devices map.
 */
package com.obmenix.isxc.massconfig.ui.wizards.pages.configini;

import com.obmenix.isxc.fileTransferClient.FileTransferStatus;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.massconfig.ui.internal.MassCfgColumnsInfo;
import com.obmenix.isxc.massconfig.ui.wizards.pages.IMassCfgAction;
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
    public static final String NAME = "massCfgSelectDestinationPage";
    public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectDestinationPage_ContextId";
    /**
     * Command id looked up in the workbench command service and executed when the file transfer
     * settings button is pressed.
     */
    private static final String FTS_COMMAND = "com.obmenix.isxc.settings.ftpclientsettingscommand";

    protected String initialText = "";

    /**
     * Devices to check when the tree is first built; a copy of the constructor argument that keeps
     * its iteration order.
     */
    private final Set<Device> checkedDevices;
    /**
     * Snapshot written by storeSelection, where an empty set means no snapshot yet; it is typed
     * Object so a plain Object can be added that no set of devices will ever equal.
     */
    private final Set<Object> storedDevices = new LinkedHashSet<>();
    /**
     * Configuration data per device, where updatePageStatus treats a missing entry or a false
     * second value as a missing configuration; the map passed in is held, not copied, so the clear
     * and putAll after a retrieval also change the caller's map.
     */
    private final Map<Device, Pair<Long, Boolean>> availableDevices;
    private final IMassCfgAction massCfgAction;
    private MassCfgColumnsInfo columnsInfo;
    private TreeViewer treeViewer;
    private Button selectAllButton;
    private Button runRetrievalButton;
    private Button fileTransferButton;
    private Label countText;

    // ============== Help context keys and ids for the file transfer settings dialogs ==============//
    private static final String FTC_SETTINGS_DIALOG_KEY = "FtcSettingsDialog";
    private static final String FTC_SETTINGS_DIALOG_CONTEXT_ID = "com.obmenix.isxc.settings.FtpClientSettingsDialog_Context_MassCfgSelectDestinationPage_ContextId";
    private static final String CREATE_FTC_SETTINGS_DIALOG_KEY = "CreateFtcSettingsDialog";
    private static final String CREATE_FTC_SETTINGS_DIALOG_CONTEXT_ID = "com.obmenix.isxc.settings.CreateFtpClientSettingsDialog_Context_MassCfgSelectDestinationPage_ContextId";
    /**
     * Carries the two key-to-context-id pairs registered in the constructor and is handed to the
     * file transfer command as the helpcontexts parameter.
     */
    private final HelpContextProvider contextProvider;
    /**
     * The constant for the help contexts parameter.
     */
    private static final String HELP_CONTEXTS_PARAM_ID = "helpcontexts"; //$NON-NLS-1$

    public MassCfgSelectDestinationPage(IMassCfgAction massCfgAction, Collection<Device> checkedDevices,
            Map<Device, Pair<Long, Boolean>> availableDevices) {

        super(NAME);
        this.massCfgAction = massCfgAction;

        this.checkedDevices = new LinkedHashSet<>(checkedDevices);
        this.availableDevices = availableDevices;

        contextProvider = new HelpContextProvider(this);
        contextProvider.putContext(CREATE_FTC_SETTINGS_DIALOG_KEY, CREATE_FTC_SETTINGS_DIALOG_CONTEXT_ID);
        contextProvider.putContext(FTC_SETTINGS_DIALOG_KEY, FTC_SETTINGS_DIALOG_CONTEXT_ID);

    }

    @Override
    public void createControl(Composite parent) {
        setTitle(Messages.selectDevicesPageTitle);
        setMessage(Messages.selectDevicesPageMsg);

        // The page starts incomplete; the updatePageStatus call at the end of this method decides
        // the real state once the tree is filled and checked.
        setPageComplete(false);

        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        GridData data = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(data);

        Composite centerComp = new Composite(composite, SWT.NONE);
        centerComp.setLayout(new GridLayout(1, false));
        centerComp.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite filterComposite = new Composite(centerComp, SWT.NONE);
        filterComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        filterComposite.setLayout(new GridLayout(2, false));
        CustomViewerFilterBar filterBar = new CustomViewerFilterBar(filterComposite, SWT.NONE);
        filterBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        filterBar.addFilterBarListener(new IFilterBarListener() {

            @Override
            public void filterRun() {
                // Filtering changes which rows exist in the tree, so the counts, select-all state
                // and completeness are recomputed.
                updatePageStatus(null);
            }
        });

        ToolBar toolbar = new ToolBar(filterComposite, SWT.FLAT);
        toolbar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        toolbar.setLayout(new GridLayout());

        ToolItem configureColumnsItem = new ToolItem(toolbar, SWT.PUSH);
        configureColumnsItem.setToolTipText(WidgetUtils.getColumnChooserItemText());
        configureColumnsItem.setImage(WidgetUtils.getColumnChooserImageDescriptor().createImage());
        // createImage allocates an image the tool item does not own, so it is disposed together
        // with the item.
        configureColumnsItem.addDisposeListener(e -> configureColumnsItem.getImage().dispose());
        configureColumnsItem.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Opens the column chooser on the destination page's column set; columnsInfo is
                // assigned later in this method, before the user can press the item.
                TreeColumnChooserDialog ccd = new TreeColumnChooserDialog(getShell(), treeViewer, columnsInfo.getColumns(), null);
                ccd.open();
            }
        });

        treeViewer = MassCfgSelectSrcDevicePage.createTree(centerComp, filterBar, true);
        treeViewer.getTree().addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // SWT reports check-box toggles as selection events on the tree, so this reruns
                // the status after every check change as well as after plain selection.
                updatePageStatus(null);

            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });

        columnsInfo = MassCfgColumnsInfo.createDestPageColumns(treeViewer, availableDevices);

        // Tree input is the union of checked and available devices, with checked ones first; a
        // device in both sets appears only once.
        Set<Device> input = new LinkedHashSet<>();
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

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Passing the button state makes updatePageStatus check or uncheck every row
                // rather than just read the checks.
                updatePageStatus(selectAllButton.getSelection());
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });

        fileTransferButton = new Button(btnComp, SWT.PUSH);
        fileTransferButton.setText(Messages.fileTransferSettings);
        fileTransferButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
        fileTransferButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
                org.eclipse.core.commands.Command command = commandService.getCommand(FTS_COMMAND);
                Map<String, Object> parameters = new HashMap<>(1);
                // The map gets an initial capacity of one because it only ever holds this single
                // parameter.
                parameters.put(HELP_CONTEXTS_PARAM_ID, contextProvider);
                @SuppressWarnings("restriction")
                org.eclipse.core.commands.ExecutionEvent executionEvent = new org.eclipse.core.commands.ExecutionEvent(command, parameters, null, null);
                try {
                    command.executeWithChecks(executionEvent);
                } catch (Exception e1) {
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });

        runRetrievalButton = new Button(btnComp, SWT.PUSH);
        runRetrievalButton.setText(Messages.retrieveDeviceSettings);
        // No row is checked yet at this point, so the button starts disabled; the updatePageStatus
        // call at the end of createControl sets its real state.
        runRetrievalButton.setEnabled(getSelection().size() == 1);
        runRetrievalButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        runRetrievalButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Like the button's enablement, this counts the checked devices that are acted on
                // below.
                if (getSelection().size() == 1) {
                    Set<Device> selected = getSelection();

                    boolean run = true;
                    // An empty snapshot contains no non-empty selection, so confirmation is asked
                    // only when a snapshot exists and already includes the device.
                    if (storedDevices.containsAll(selected)) {
                        run = MessageDialog.openConfirm(Display.getDefault().getActiveShell(), Messages.deviceSettingsCfg, Messages.dontChangeList);
                        if (run) {
                            // After confirming, the device leaves the snapshot and a fresh Object
                            // is added; that Object matches no device, so isPageChanged then
                            // returns true and updatePageStatus shows the changed-list message.
                            storedDevices.removeAll(selected);
                            storedDevices.add(new Object());
                        }
                    }
                    if (run) {
                        for (Device device : selected) {
                            startCfgRetrieval(device);
                        }
                        updatePageStatus(null);
                    }
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });

        countText = new Label(composite, SWT.NONE);
        GridData cd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        cd.horizontalIndent = 5;
        countText.setLayoutData(cd);

        // Restores the initial checks by matching each top-level item's data against
        // checkedDevices.
        for (TreeItem item : treeViewer.getTree().getItems()) {
            if (checkedDevices.contains(item.getData())) {
                item.setChecked(true);
            }
        }

        updatePageStatus(null);

        setControl(composite);
    }

    @Override
    public IWizardPage getPreviousPage() {
        // Only the two push actions have a previous page; any other selection yields null.
        switch (massCfgAction.getSelection()) {
        case PUSH_DEVICE_CFG:
            return getWizard().getPage("massCfgSelectSrcDevicePage");
        case PUSH_SAVED_CFG:
            return getWizard().getPage("massCfgSelectSrcCfgPage");
        }

        return null;
    }

    @Override
    public IWizardPage getNextPage() {
        return getWizard().getPage("massCfgSelectSettingsPage");
    }

    public Set<Device> getSelection() {
        Set<Device> devices = new LinkedHashSet<>();
        // Reads the checks from top-level items only, casting their data to Device; the result
        // keeps tree order.
        for (TreeItem item : treeViewer.getTree().getItems()) {
            if (item.getChecked()) {
                devices.add((Device) item.getData());
            }
        }
        return devices;
    }

    public void storeSelection() {
        // Replaces the previous snapshot rather than merging, then clears any error message shown
        // for a changed list.
        storedDevices.clear();
        storedDevices.addAll(getSelection());
        setErrorMessage(null);
    }

    public boolean isPageChanged() {
        // True when no snapshot was stored or the checked devices differ from it; for example, a
        // stored {A, B} against checked {B, A} counts as unchanged because set equality ignores
        // order.
        return (storedDevices.isEmpty() || !storedDevices.equals(getSelection()));
    }

    private void updatePageStatus(Boolean selectAll) {

        if ((treeViewer != null) && (treeViewer.getTree() != null) && (!treeViewer.getTree().isDisposed()) && (selectAllButton != null) && (!selectAllButton.isDisposed())) {
            // Starts true when an explicit value is given or the tree has rows, then drops to
            // false at the first unchecked row; with 3 rows and 2 checked, the result is
            // allSelected false and anySelected true.
            boolean allSelected = selectAll != null ? selectAll : treeViewer.getTree().getItemCount() != 0;
            boolean anySelected = false;
            boolean isCfgMissing = false;
            for (TreeItem item : treeViewer.getTree().getItems()) {
                if (selectAll != null) {
                    item.setChecked(selectAll);
                }
                if (item.getChecked()) {
                    // One checked device without a configuration is enough to block the page; the
                    // flag is not reset by later rows.
                    Pair<Long, Boolean> cfgData = availableDevices.get(item.getData());
                    if ((!isCfgMissing) && ((cfgData == null) || (!cfgData.second))) {
                        isCfgMissing = true;
                    }
                    if (!anySelected) {
                        anySelected = true;
                    }
                } else if (allSelected) {
                    allSelected = Boolean.FALSE;
                }
            }

            // Refresh lets the label providers redraw rows from the possibly replaced
            // availableDevices data.
            treeViewer.refresh();

            selectAllButton.setSelection(Boolean.TRUE.equals(allSelected));

            // Precedence: a missing configuration blocks completion, then a selection that differs
            // from a stored snapshot shows a warning but still allows completion, and otherwise a
            // stale error is cleared.
            if (isCfgMissing) {
                setErrorMessage(Messages.missingCfgError);
                setPageComplete(false);
            } else if (!storedDevices.isEmpty()
                    && !storedDevices.equals(getSelection())) {
                setErrorMessage(Messages.dontChangeList);
                setPageComplete(anySelected);
            } else if (getErrorMessage() != null) {
                setErrorMessage(null);
                setPageComplete(anySelected);
            } else {
                setPageComplete(anySelected);
            }

            if ((runRetrievalButton != null) && (!runRetrievalButton.isDisposed())) {
                // Retrieval works on exactly one checked device, so zero or several checked
                // devices disable the button.
                runRetrievalButton.setEnabled(getSelection().size() == 1);
            }

            countText.setText(NLS.bind(Messages.selectedDevicesCount, getSelection().size()));
        }
    }

    private void startCfgRetrieval(final Device device) {
        try {
            // One worker per device; its onComplete callback reloads availableDevices only when
            // the transfer result equals SUCCESS_TRANSFER, and reruns the status either way.
            final MassCfgRetrievalWorker worker = new MassCfgRetrievalWorker(device);

            Runnable onComplete = new Runnable() {

                @Override
                public void run() {
                    if (FileTransferStatus.SUCCESS_TRANSFER.equals(worker.getTransferResult())) {
                        availableDevices.clear();
                        availableDevices.putAll(worker.getConfigableDevices());

                        ((MassCfgSelectSrcDevicePage) getWizard().getPage("massCfgSelectSrcDevicePage")).refresh();
                    }
                    updatePageStatus(null);
                }
            };

            worker.setOnComplete(onComplete);

            ProgressMonitorDialog dialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
            // Runs the worker forked and cancelable; onComplete is attached beforehand so the
            // worker holds it for the whole run.
            dialog.run(true, true, worker);
        } catch (Exception e) {
            // Any exception from building or running the worker ends in a general failure dialog,
            // and the status is still recomputed so the page reflects the current checks.
            MessageDialog.openError(getShell(), Messages.deviceSettingsCfg, MessageFormat.format(Messages.failedToRetrieveCfg, Messages.generalRetrieveFailure));
            updatePageStatus(null);
        }
    }

    /**
     * Public entry for other pages to recompute this page's status after shared device data
     * changes.
     */
    public void refresh() {
        updatePageStatus(null);
    }

    public void setInitialFocus() {
        treeViewer.getControl().setFocus();
    }
}

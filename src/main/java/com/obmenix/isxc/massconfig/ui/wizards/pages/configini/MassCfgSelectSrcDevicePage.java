/*
 * Lets the user pick one source device from a filterable tree with a column chooser, retrieve that
 * device's configuration, and then continue the wizard. The tree's rows come from the
 * availableDevices map, with any initDevices placed first. The tree selection listener, the
 * retrieval path and refresh all funnel into updatePageStatus, which sets the retrieval button,
 * the message area and page completion. selectedDeviceId holds the source recorded by
 * storeSelection, and isPageChanged and updatePageStatus compare the current selection with it. A
 * successful retrieval refills the shared map in place and refreshes the destination page; the
 * next page depends on the chosen mass-config action.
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

public class MassCfgSelectSrcDevicePage extends ErrorMessagingWizardPage
{
    public static final String NAME = "massCfgSelectSrcDevicePage"; //$NON-NLS-1$
    public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SelectSrcDevicePage_ContextId";
    public static final String EMPTY_STRING = "";

    /**
     * Maps each device to a pair whose first element is read as its last retrieval time, where
     * null means never retrieved. The map object is never reassigned, only cleared and refilled,
     * so every holder of this reference sees the new contents.
     */
    private final Map<Device, Pair<Long, Boolean>> availableDevices;
    /**
     * Optional. When non-empty, these devices come first in the tree input and the first one is
     * scrolled into view.
     */
    private final List<Device> initDevices;
    private final IMassCfgAction massCfgAction;
    /**
     * Null until storeSelection runs with a device selected. The retrieval button sets it to the
     * empty string after the user confirms re-retrieving the stored source.
     */
    private String               selectedDeviceId;
    private MassCfgColumnsInfo columnsInfo;
    private TreeViewer treeViewer;
    private Button runRetrievalButton;
    private Button fileTransferButton;
    private Composite composite;

    // FTC Settings dialog's keys and context IDs
    // These are used to open the dialog with the correct context.
    private static final String FTC_SETTINGS_DIALOG_KEY = "FtcSettingsDialog"; //$NON-NLS-1$
    private static final String FTC_SETTINGS_DIALOG_CONTEXT_ID = "com.obmenix.isxc.settings.FtpClientSettingsDialog_Context_MassCfgSelectSrcDevicePage_ContextId"; //$NON-NLS-1$
    private static final String CREATE_FTC_SETTINGS_DIALOG_KEY = "CreateFtcSettingsDialog"; //$NON-NLS-1$
    private static final String CREATE_FTC_SETTINGS_DIALOG_CONTEXT_ID = "com.obmenix.isxc.settings.CreateFtpClientSettingsDialog_Context_MassCfgSelectSrcDevicePage_ContextId"; //$NON-NLS-1$

    /**
     * Built in the constructor with the two settings-dialog help contexts and passed as the
     * help-contexts parameter when the file transfer settings command runs.
     */
    private final HelpContextProvider contextProvider;
    private static final String FTS_COMMAND = "com.obmenix.isxc.settings.ftpclientsettingscommand";
    private static final String HELP_CONTEXTS_PARAM_ID =  "helpcontexts"; //$NON-NLS-1$


    /**
     * Stores the caller's map and list as given. A successful retrieval later clears and refills
     * availableDevices, so the caller's map changes with it.
     */
    public MassCfgSelectSrcDevicePage(IMassCfgAction massCfgAction,
                                      Map<Device, Pair<Long, Boolean>> availableDevices, List<Device> initDevices)
    {
        super(NAME);
        this.availableDevices = availableDevices;
        this.initDevices = initDevices;
        this.massCfgAction = massCfgAction;
        this.contextProvider = new HelpContextProvider(this);

        this.contextProvider.putContext(CREATE_FTC_SETTINGS_DIALOG_KEY,
                CREATE_FTC_SETTINGS_DIALOG_CONTEXT_ID);
        this.contextProvider.putContext(FTC_SETTINGS_DIALOG_KEY, FTC_SETTINGS_DIALOG_CONTEXT_ID);
    }


    @Override
    public void createControl(Composite parent)
    {
        setTitle(Messages.retrieveSettingsPageTitle);
        setMessage(Messages.retrieveSettingsPageMsg);
        // The page starts incomplete. updatePageStatus at the end of this method sets the real
        // state once the tree exists.
        setPageComplete(false);


        composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        final Composite centerComp = new Composite(composite, SWT.NONE);
        centerComp.setLayout(new GridLayout(1, false));
        centerComp.setLayoutData(new GridData(GridData.FILL_BOTH));

        //################ FILTER AND COLUMN-CHOOSER #################
        final Composite filterComposite = new Composite(centerComp, SWT.NONE);
        filterComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        filterComposite.setLayout(new GridLayout(2, false));
        
        //################ FILTER BAR #################
        final CustomViewerFilterBar filterBar = new CustomViewerFilterBar(filterComposite, SWT.NONE);
        filterBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        //################ COLUMN CHOOSER #################
        final ToolBar toolbar = new ToolBar(filterComposite, SWT.FLAT);
        toolbar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        toolbar.setLayout(new GridLayout());

        final ToolItem configureColumnsItem = new ToolItem(toolbar, SWT.PUSH);
        configureColumnsItem.setToolTipText(WidgetUtils.getColumnChooserItemText());
        // The image is created here and belongs to this item. The dispose listener frees it,
        // because an SWT image holds an OS resource until it is disposed explicitly.
        configureColumnsItem.setImage(WidgetUtils.getColumnChooserImageDescriptor().createImage());
        configureColumnsItem.addDisposeListener(e -> configureColumnsItem.getImage().dispose());

        configureColumnsItem.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // columnsInfo is assigned further down, but this listener only runs on a user
                // click after createControl has returned, so it is set by then.
                TreeColumnChooserDialog ccd = new TreeColumnChooserDialog(
                    getShell(), treeViewer, columnsInfo.getColumns(), null);

                ccd.open();
            }
        });

        // Passing false gives a tree without check boxes, although createTree still wraps it in a
        // CheckboxTreeViewer.
        this.treeViewer = createTree(centerComp, filterBar, false);

        treeViewer.getTree().addSelectionListener(new SelectionListener()
        {

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {

            }

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                                // Every selection change re-evaluates the retrieval button, the
                                // message and page completion.
                                updatePageStatus();
            }


        });
        
        // Columns are built only once the viewer exists, because they attach to it.
        columnsInfo = MassCfgColumnsInfo.createSrcPageColumns(this.treeViewer, this.availableDevices);
        
        // The LinkedHashSet keeps insertion order and drops duplicates. For example, with
        // initDevices [B] and map keys A, B, C in that order, the input is B, A, C, and B appears
        // only once.
        Set<Device> input = new LinkedHashSet<>();
        if((this.initDevices != null) && !this.initDevices.isEmpty())
        {
            input.addAll(this.initDevices);
            input.addAll(this.availableDevices.keySet());
        }
        else
        {
            // Uses the map's live keySet view. inputChanged copies it into the provider's own
            // lists, so later changes to the map do not reach the tree until the input is set
            // again.
            input = this.availableDevices.keySet();
        }
        this.treeViewer.setInput(input);

        if((this.initDevices != null) && !this.initDevices.isEmpty())
        {
            // Only top-level items are scanned, which covers every row because the content
            // provider returns no children.
            for(TreeItem item : this.treeViewer.getTree().getItems())
            {
                if(this.initDevices.get(0).equals(item.getData()))
                {
                    this.treeViewer.getTree().showItem(item);
                }
            }
        }

        final Composite btnComp = new Composite(composite, SWT.NONE);
        GridData btnCompGD = new GridData(SWT.END, SWT.TOP, true, false);
        btnCompGD.verticalIndent = 10;
        btnComp.setLayoutData(btnCompGD);
        btnComp.setLayout(new GridLayout(2, false));

        final GridData btnGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
        fileTransferButton = new Button(btnComp, SWT.PUSH);
        fileTransferButton.setText(Messages.fileTransferSettings);
        fileTransferButton.setLayoutData(btnGD);
        fileTransferButton.addSelectionListener(new SelectionListener()
        {
            
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Runs the workbench command by id and passes contextProvider under the
                // help-contexts parameter. Any exception from executeWithChecks is caught here,
                // and the page stays as it is.
                ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);    
    
                Command command = service.getCommand(FTS_COMMAND);
                Map<String, Object> parameters = new HashMap<String, Object>(1);
                parameters.put(HELP_CONTEXTS_PARAM_ID, contextProvider);
                ExecutionEvent executionEvent = new ExecutionEvent(command, parameters, null, null);
                
                try
                {
                    command.executeWithChecks(executionEvent);
                }
                catch (Exception ex)
                {

                }
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });
        
        runRetrievalButton = new Button(btnComp, SWT.PUSH);
        runRetrievalButton.setText(Messages.retrieveDeviceSettings);
        // This initial state is replaced by updatePageStatus below, which enables the button only
        // for exactly one selected row.
        runRetrievalButton.setEnabled(!input.isEmpty());
        runRetrievalButton.setLayoutData(btnGD);
        runRetrievalButton.addSelectionListener(new SelectionListener()
        {

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // The retrieval acts only on a single selected row; zero or several selected rows
                // do nothing.
                if (treeViewer.getTree().getSelectionCount() != 1)
                {
                    return;
                }
                boolean run = true;
                Device selected = getSelection();
                // Retrieving again for the device already stored as the source needs confirmation.
                // Once the user confirms, the stored id is cleared to the empty string. After that
                // it matches no device id, so isPageChanged and updatePageStatus treat the source
                // as changed.
                if ((null != selected) && selected.getId().equals(selectedDeviceId))
                {
                    run = MessageDialog.openConfirm(
                                               Display.getDefault().getActiveShell(),
                                               Messages.deviceSettingsCfg,
                                               Messages.dontChangeSource);
                    if (run)
                    {
                        selectedDeviceId = EMPTY_STRING;
                    }
                }

                if (run)
                {
                    if (null != selected)
                    {
                        startCfgRetrieval(selected);
                    }

                    // When no source has been stored yet, this call is skipped. The error branch
                    // of startCfgRetrieval still calls updatePageStatus itself.
                    if (null != selectedDeviceId)
                    {
                        updatePageStatus();
                    }
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {


            }


        });

        // Sizes the tree to its current contents after the input has been set.
        this.treeViewer.getTree().pack();

        updatePageStatus();

        setControl(composite);
    }


    @Override
    public IWizardPage getPreviousPage()
    {
        // getPage looks pages up by name and returns null when the wizard has no page with that
        // name.
        return getWizard().getPage("massCfgSelectActionPage");
    }


    @Override
    public IWizardPage getNextPage()
    {
        // CREATE_CFG goes to the settings page and PUSH_DEVICE_CFG goes to the destination page.
        // Any other action returns null, which JFace treats as having no next page.
        switch(this.massCfgAction.getSelection())
        {
            case CREATE_CFG:
            {
                return getWizard().getPage("massCfgSelectSettingsPage");
            }

            case PUSH_DEVICE_CFG:
            {
                return getWizard().getPage("massCfgSelectDestinationPage");
            }

            default:
            {
                return null;
            }
        }
    }


    public Device getSelection()
    {
        // Returns a device only when exactly one row is selected; with none or several selected,
        // the result is null.
        if (this.treeViewer.getTree().getSelectionCount() == 1)
        {
            return (Device)this.treeViewer.getTree().getSelection()[0].getData();
        }

        return null;
    }

    /**
     * Returns the last retrieval time of the single selected device. A null result means nothing
     * is selected, or the device is not in availableDevices or has no recorded retrieval.
     */
    private Long getLastSelectionRetrieval()
    {
        Device selection = getSelection();

        if (null != selection)
        {
            Pair<Long, Boolean> pair = this.availableDevices.get(selection);
            return (pair == null) ? null : pair.first;
        }

        return null;
    }

    /**
     * Records the current single selection as the source and resets the message area. With nothing
     * selected, the previously stored id is kept.
     */
    public void storeSelection()
    {
        Device dev = getSelection();
        if (null != dev)
        {
            this.selectedDeviceId = getSelection().getId();
        }
        setErrorMessage(null);
        setMessage(Messages.retrieveSettingsPageMsg);
    }


    /**
     * True when no source has been stored, or when one device is selected and its id differs from
     * the stored one. For example, with "X" stored: selecting Y gives true, and selecting nothing
     * gives false.
     */
    public boolean isPageChanged()
    {
        Device newSelection = getSelection();
        return (this.selectedDeviceId == null) ||
               ((newSelection != null) && !this.selectedDeviceId.equals(newSelection.getId()));
    }

    public void refresh()
    {
        updatePageStatus();
    }

    /**
     * Runs the worker under a progress dialog. When the transfer reports success, onComplete
     * replaces the map contents with the worker's configurable devices and refreshes the
     * destination page.
     */
    private void startCfgRetrieval(Device device)
    {
        try
        {
            final MassCfgRetrievalWorker worker = new MassCfgRetrievalWorker(device);
            final Runnable onComplete = new Runnable()
            {
                @Override
                public void run()
                {
                    if (FileTransferStatus.SUCCESS_TRANSFER.equals(worker.getTransferResult()))
                    {
                        availableDevices.clear();
                        availableDevices.putAll(worker.getConfigableDevices());
                        ((MassCfgSelectDestinationPage)getWizard().getPage("massCfgSelectDestinationPage")).refresh();
                    }
                    updatePageStatus();
                }
            };

            worker.setOnComplete(onComplete);

            ProgressMonitorDialog dialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
            // fork=true runs the worker off the UI thread, and cancelable=true shows a cancel
            // button; the worker must therefore implement IRunnableWithProgress.
            dialog.run(true, true, worker);
        }
        catch (Exception e)
        {
            // Any exception from building or running the worker, including the checked exceptions
            // ProgressMonitorDialog.run declares, shows the same generic failure message.
            MessageDialog.openError(getShell(), Messages.deviceSettingsCfg, MessageFormat.format(Messages.failedToRetrieveCfg, Messages.generalRetrieveFailure));
            updatePageStatus();
        }
    }

    /**
     * Checks the cases in order, and the first that matches wins. With one device selected that
     * has retrieval time 1000 and the same stored id, the last two branches apply and the page
     * becomes complete. A different stored id shows dontChangeSource but still completes the page.
     * A device with no retrieval time shows a warning and leaves the page incomplete.
     */
    private void updatePageStatus()
    {
        this.runRetrievalButton.setEnabled(this.treeViewer.getTree().getSelectionCount() == 1);
        if (0 == this.treeViewer.getTree().getSelection().length)
        {
            setErrorMessage(null);
            setPageComplete(false);
        }
        else if (null == getLastSelectionRetrieval())
        {
            // This is also reached when several rows are selected: getSelection then returns null,
            // so getLastSelectionRetrieval returns null as well.
            setErrorMessage(Messages.notRetrievedWarning);
            setPageComplete(false);
        }
        else if ((null != this.selectedDeviceId) && (null != getSelection()) && !this.selectedDeviceId.equals(getSelection().getId()))
        {
            setErrorMessage(Messages.dontChangeSource);
            setPageComplete(this.treeViewer.getTree().getSelection().length > 0);
        }
        else if (null != getErrorMessage())
        {
            // Clears a message left by an earlier branch once the selection is valid again.
            setErrorMessage(null);
            setPageComplete(this.treeViewer.getTree().getSelection().length > 0);
        }
        else
        {
            setPageComplete(true);
        }

        // Makes the viewer re-read the provider's filtered list and redraw the labels, so any
        // changed retrieval times show up.
        this.treeViewer.refresh();
    }


    public void setInitialFocus()
    {
        this.treeViewer.getControl().setFocus();
    }

    /**
     * Flat content provider. allInput holds every device from the last input, and filteredInput
     * holds the subset that getElements returns to the viewer. createTree hands this provider to
     * the filter bar as well.
     */
    private static class MassCfgDeviceContentProvider implements ITreeContentProvider, ICountableContentProvider
    {
        private List<Device> allInput = new ArrayList<Device>();
        private List<Device> filteredInput = new ArrayList<Device>();

        private IFilter filter;

        @Override
        public Object[] getElements(Object inputElement)
        {
            return this.filteredInput.toArray();
        }


        @Override
        public void dispose()
        {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
            // Only a Collection replaces the lists; other input, including null, leaves the
            // current contents as they are. filteredInput is reset to the full list, and the
            // stored filter is not reapplied here.
            if(newInput instanceof Collection<?>)
            {
                this.allInput.clear();
                // The cast is unchecked, and the elements are expected to be Device instances.
                this.allInput.addAll((Collection<Device>)newInput);

                this.filteredInput.clear();
                this.filteredInput.addAll(this.allInput);
            }
        }

        @Override
        public Object[] getChildren(Object parentElement)
        {
            // No element has children, so the tree shows a single level of rows.
            return null;
        }

        @Override
        public Object getParent(Object element)
        {
            return null;
        }

        @Override
        public boolean hasChildren(Object element)
        {
            return false;
        }

        @Override
        public void addChangeListener(IChangeListener listener)
        {
        }

        @Override
        public void setComparator(Comparator<?> comparator)
        {
        }

        @Override
        public void setTextFilter(IFilter filter)
        {
            this.filter = filter;
            refilter();
        }

        /**
         * With no filter, every device is shown. Otherwise only the devices the filter selects are
         * kept, in their original order.
         */
        private void refilter()
        {
            this.filteredInput.clear();
            if (null == this.filter)
            {
                this.filteredInput.addAll(this.allInput);
                return;
            }

            for(Device device: this.allInput)
            {
                if(this.filter.select(device))
                {
                    this.filteredInput.add(device);
                }
            }
        }
    }


    /**
     * Builds the device tree and its viewer. The check flag adds SWT.CHECK. The same content
     * provider is registered with both the viewer and the filter bar, and the bar filters through
     * a ColumnViewerFilter on this viewer.
     */
    public static TreeViewer createTree(Composite owner, CustomViewerFilterBar filterBar, boolean check)
    {
        Tree tree;
        if (check)
        {
            tree = new Tree(owner, SWT.CENTER | SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
        }
        else
        {
            tree = new Tree(owner, SWT.CENTER | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
        }

        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // A CheckboxTreeViewer is used for both styles, including trees created without SWT.CHECK.
        TreeViewer treeViewer = new CheckboxTreeViewer(tree);

        MassCfgDeviceContentProvider contentProvider = new MassCfgDeviceContentProvider();
        treeViewer.setContentProvider(contentProvider);

        filterBar.setContentProvider(contentProvider);
        filterBar.setFilter(new ColumnViewerFilter(treeViewer));
        filterBar.setViewer(treeViewer);

        return treeViewer;
    }
    
    /**
     * Orders devices by last retrieval time, oldest first. For example, times A=null, B=500 and
     * C=200 sort as A, C, B.
     */
    public static class RetrievalTimeSorter extends AbstractInvertableViewerSorter
    {
        private Map<Device, Pair<Long,Boolean>> availableDevices;
        
        public RetrievalTimeSorter(Map<Device, Pair<Long,Boolean>> availableDevices)
        {
            this.availableDevices = availableDevices; 
        }                   
        
        @Override
        public int compare(Viewer viewer, Object e1, Object e2)
        {
            // Elements are used directly as keys, so an element that is not in the map gives null
            // and is treated as having no time.
            Pair<Long,Boolean> pair1 = availableDevices.get(e1);
            Pair<Long,Boolean> pair2 = availableDevices.get(e2);
            // A device missing from the map has no retrieval time, like one never retrieved; those
            // compare equal among themselves and come first.
            Long first1 = (pair1 == null) ? null : pair1.first;
            Long first2 = (pair2 == null) ? null : pair2.first;
            if((first1 == null) && (first2 == null))
            {
                return 0;
            }
            else if(first1 == null)
            {
                return -1;
            }
            else if(first2 == null)
            {
                return 1;
            }
            return first1.compareTo(first2);
            
        }
    }
}

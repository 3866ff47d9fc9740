package com.obmenix.isxc.massconfig.ui.wizards.pages.configini;

import com.obmenix.isxc.massconfig.settings.MassCfgSetting;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.widgetutils.ErrorMessagingWizardPage;
import com.obmenix.isxc.widgetutils.filters.TreeViewerPatternFilter;
import com.obmenix.isxc.widgetutils.sorters.GenericTextSorter;
import com.obmenix.isxc.widgetutils.sorters.TreeSortSelectionListener;
import com.obmenix.isxc.widgetutils.views.FilteredTreeWithFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

public class MassCfgSaveSettingsPage extends ErrorMessagingWizardPage {

    /**
     * Name of this {@link WizardPage}.
     */
    public static final String NAME = "massCfgSaveSettingsPage"; //$NON-NLS-1$
    /**
     * Help constant for this wizard page.
     */
    public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgWizard_SaveSettingsPage_ContextId"; //$NON-NLS-1$
    /**
     * Empty String constant.
     */
    public static final String EMPTY_STRING = ""; //$NON-NLS-1$
    /**
     * A regular expression pattern used to filter allowable filename characters.
     */
    public static final String ALLOWED_FILENAMES = "[a-zA-Z0-9-_\\.]+"; //$NON-NLS-1$
    /**
     * Format of a control title, appending a colon.
     */
    private static final String CTRL_TITLE = "%s:"; //$NON-NLS-1$
    /**
     * Saved {@link MassCfgSetting}s on this {@link MassCfgSaveSettingsPage}.
     */
    private final Set<MassCfgSetting> savedSettings = new HashSet<>();
    /**
     * A {@link List} containing the names of all saved Mass CFG settings.
     */
    private final List<String> savedCfgs;
    /**
     * {@link MassCfgSetting}s for this {@link MassCfgSaveSettingsPage}.
     */
    private Set<MassCfgSetting> settings;
    /**
     * The {@link Composite} parent of this {@link MassCfgSaveSettingsPage}.
     */
    private Composite pageArea;
    /**
     * The {@link TreeViewer} listing the saved cfgs.
     */
    private TreeViewer treeViewer;
    /**
     * The {@link Text} contained on this {@link MassCfgSaveSettingsPage}.
     */
    private Text text;
    /**
     * The initial name of the {@link Text}.
     */
    private String initialName;
    /**
     * Constructor.
     */
    public MassCfgSaveSettingsPage(final List<String> savedCfgs) {
        super(NAME);
        this.savedCfgs = savedCfgs;
    }
    /**
     * Initializes the naming page. 
     * In particular causes the list of previously saved settings to 
     * be refreshed.
     */
    public void initializePage() {
        this.treeViewer.refresh();
    }
    @Override
    public void createControl(final Composite parent) {
        setTitle(Messages.saveSettingsPageTitle);
        setMessage(Messages.saveSettingsPageMsg);

        this.pageArea = new Composite(parent, SWT.NONE);
        this.pageArea.setLayout(new GridLayout(1, false));
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        this.pageArea.setLayoutData(data);

        GridData centerCompGD = new GridData(SWT.CENTER, SWT.FILL, true, true);
        centerCompGD.widthHint = 400;
        final Composite centerComp = new Composite(this.pageArea, SWT.NONE);
        centerComp.setLayout(new GridLayout(2, false));
        centerComp.setLayoutData(centerCompGD);
        Label label = new Label(centerComp, SWT.NONE);
        label.setText(String.format(CTRL_TITLE, Messages.cfgName));
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        this.text = new Text(centerComp, SWT.BORDER);
        this.text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        this.text.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(final ModifyEvent e) {
                if (e.getSource() instanceof Text) {
                    final Text text = (Text) e.getSource();
                    // The whole name must match the pattern, so an empty name or one with spaces
                    // or other characters is rejected and blocks the page.
                    if (Pattern.matches(ALLOWED_FILENAMES, text.getText())) {
                        if (getErrorMessage() != null) {
                            setErrorMessage(null);
                        }
                        setPageComplete(true);
                    } else {
                        setErrorMessage(Messages.enterValidName);
                        setPageComplete(false);
                    }
                }
            }
        });

        GridData tableGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        tableGD.verticalIndent = 30;
        tableGD.horizontalSpan = 2;

        FilteredTreeWithFilter tree = new FilteredTreeWithFilter(centerComp,
                SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL, new TreeViewerPatternFilter());
        tree.setLayoutData(tableGD);
        this.treeViewer = tree.getViewer();
        this.treeViewer.getTree().setHeaderVisible(true);
        this.treeViewer.getTree().addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Only a single selected row is copied into the name field.
                if (treeViewer.getTree().getSelectionCount() == 1) {
                    // A name the user typed is kept unless it equals an existing saved name; only
                    // then is it swapped for the selected one.
                    if (!text.getText().isEmpty()) {
                        // not empty so if it matches a saved cfg name, 
                        // replace with name from selected settings
                        for (TreeItem item : treeViewer.getTree().getItems()) {
                            if (text.getText().equals(item.getText())) {
                                text.setText(treeViewer.getTree().getSelection()[0].getText());
                                break;
                            }
                        }
                    } else {
                        // empty so set to selected settings
                        text.setText(treeViewer.getTree().getSelection()[0].getText());
                    }
                }
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
            }
        });

        this.treeViewer.setContentProvider(new MassCfgSelectSrcCfgPage.SavedCfgNameContentProvider());

        final TreeViewerColumn column = new TreeViewerColumn(this.treeViewer, SWT.NONE);
        final ColumnLabelProvider labelProvider = new MassCfgSelectSrcCfgPage.SavedCfgNameLabelProvider();
        column.setLabelProvider(labelProvider);
        column.getColumn().setWidth(200);
        column.getColumn().setText(Messages.savedCfgs);
        final TreeSortSelectionListener tssl = new TreeSortSelectionListener(this.treeViewer, column.getColumn(),
                new GenericTextSorter(labelProvider), SWT.DOWN, false);
        // Sorts the single column on creation so the saved names appear in order at once.
        tssl.chooseColumnForSorting();

        this.treeViewer.setInput(this.savedCfgs);

        setControl(this.pageArea);
        // The page starts incomplete until a name is present; text typed later is validated by the
        // modify listener.
        setPageComplete(!this.text.getText().isEmpty());
        this.text.setFocus();
    }
    /**
     * Creates a {@link Button} in the parent, adding a column to its layout.
     *
     * @param parent
     *            the parent <code>Composite</code>
     * @param style
     *            the style of the button
     * @param text
     *            the button text
     * @return the new button
     */
    public Button createButton(final Composite parent, final int style, final String text) {
        // Increment the number of columns in the button bar
        final GridLayout layout = (GridLayout) parent.getLayout();
        // Each new button adds a column so buttons sit in one row.
        layout.numColumns++;
        final Button button = new Button(parent, style);
        button.setText(text);
        final GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        Point minSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        // The button is at least the standard dialog width, wider if its own text needs more.
        data.widthHint = Math.max(minSize.x, getButtonWidth(parent));
        button.setLayoutData(data);
        return button;
    }
    /**
     * Returns the button width value 
     * calculated from the average character width of the dialog font.
     * 
     * @param parent 
     *            the parent <code>Control</code>
     * @return button width value 
     */
    public static int getButtonWidth(final Control parent) {
        GC gc = new GC(parent);
        gc.setFont(JFaceResources.getDialogFont());
        FontMetrics fontMetrics = gc.getFontMetrics();
        // The GC is disposed right after reading the metrics because it holds a native resource.
        gc.dispose();
        // convert the default button width from horizontal dialog units to pixels
        return (fontMetrics.getAverageCharWidth() * IDialogConstants.BUTTON_WIDTH + 2) / 4;
    }

    /**
     * Returns the entered cfg name.
     * 
     * @return the <code>Text</code> content
     */
    public String getSelection() {
        return this.text.getText();
    }
    /**
     * Returns the initial name.
     * 
     * @return initialName
     */
    public String getInitialName() {
        return this.initialName;
    }
    /**
     * Sets the cfg name in the &quot;Name&quot; {@link Text}.
     * 
     * @param cfgName
     *        the cfg name  
     * @return {@code true} if the &quot;Name&quot; {@link Text} is not disposed 
     *        and the cfg name is set, {@code false} otherwise
     */
    public boolean setSelection(final String cfgName) {
        // Before createControl or after disposal nothing is set and initialName is left unchanged.
        if (this.text != null && !this.text.isDisposed()) {
            this.initialName = cfgName;
            this.text.setText(cfgName);
            return true;
        }
        return false;
    }
    
    /**
     * Returns whether the saved cfg selection is one of the names in the saved cfgs
     * 
     * @return {@code true} if name matches an entry in the save configurations, {@code false} otherwise
     */
    public boolean isSelectionOverwrite() {
        // Compares with all saved names, not the tree items, which the tree's filter may hide.
        for (String name : this.savedCfgs) {
            if (name.equals(this.text.getText())) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public IWizardPage getPreviousPage() {
        return getWizard().getPage("massCfgSelectSettingsPage"); //$NON-NLS-1$
    }
    @Override
    public IWizardPage getNextPage() {
        return null;
    }
    /**
     * Set the {@link MassCfgSetting}s for this {@link MassCfgSaveSettingsPage}.
     *
     * @param selectedSettings selected {@link MassCfgSetting}s
     */
    public void setSettings(final Set<MassCfgSetting> selectedSettings) {
        this.settings = selectedSettings;

        // The saved settings are discarded once the selection differs from them; an empty saved
        // set is left alone.
        if (!this.savedSettings.isEmpty() && !this.savedSettings.equals(this.settings)) {
            this.savedSettings.clear();
        }
    }
    /**
     * Set the initial focus of this {@link MassCfgSaveSettingsPage}.
     */
    public void setInitialFocus() {
        this.text.setFocus();
    }
}

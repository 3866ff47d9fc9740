/*
 * Shows a read-only table, for one device, of configuration settings whose actual value differs
 * from the expected one. createDialogArea sets the help and title text, builds a Tree inside a
 * TreeViewer and adds four columns. It then fills the disparities map through the mass-config
 * service and hands that map to the viewer as input. The content provider turns each map entry
 * into one top-level row, and a GenericLabelProvider for each column reads the section, key,
 * expected or actual text from the entry.
 */
package com.obmenix.isxc.massconfig.ui.dialogs;

import com.obmenix.isxc.massconfig.MassCfgDisparity;
import com.obmenix.isxc.massconfig.model.IMassCfgService;
import com.obmenix.isxc.massconfig.settings.MassCfgId;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.widgetutils.sorters.AbstractInvertableViewerSorter;
import com.obmenix.isxc.widgetutils.sorters.GenericTextSorter;
import com.obmenix.isxc.widgetutils.sorters.TreeSortSelectionListener;
import com.obmenix.varlib.model.devices.Device;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class MassCfgDisplarityDialog extends TitleAreaDialog {

	/**
	 * A system color owned by the display, taken from the default display when the class loads. It
	 * is shared and is not disposed here.
	 */
	private static final Color ERROR_ITEM_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_RED);

	/**
	 * Keyed by setting id, so each setting appears at most once. loadDifferences fills it, and the
	 * viewer uses it directly as input.
	 */
	private final Map<MassCfgId, MassCfgDisparity> disparities = new HashMap<MassCfgId, MassCfgDisparity>();
	private final Device device;

	/**
	 * Context-help id attached to the dialog area, so the help button opens the matching topic.
	 */
	public static final String HELP_ID = "com.obmenix.isxc.massconfig.ui.MassCfgDisplarityDialogContextId"; //$NON-NLS-1$

	public MassCfgDisplarityDialog(Shell parentShell, Device device) {
		super(parentShell);
		this.device = device;
		// Copies the parent's style bits and adds application modality.
		setShellStyle(parentShell.getStyle() | SWT.APPLICATION_MODAL);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.cfgDetails);
		// Fixed starting size in pixels.
		newShell.setSize(640, 350);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		IWorkbench workbench = PlatformUI.getWorkbench();
		workbench.getHelpSystem().setHelp(parent, HELP_ID);
		setHelpAvailable(true);

		setTitle(Messages.someSettingsFailed);
		setMessage(Messages.settingsNotAccepted);

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Tree tree = new Tree(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		tree.setLayoutData(data);
		tree.setHeaderVisible(true);

		TreeViewer viewer = new TreeViewer(tree);
		viewer.setContentProvider(
				new ITreeContentProvider() {

					@Override
					public void dispose() {
					}

					@Override
					public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
					}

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

					// Flat list: the input map is turned into an array of its Map.Entry objects,
					// and the child methods report none, so every row is top level.
					@Override
					public Object[] getElements(Object inputElement) {
						if (inputElement instanceof Map) {
							return ((Map<?, ?>) inputElement).entrySet().toArray();
						}
						return null;
					}

				}
		);

		setupInfoColumns(viewer);
		// Must run before setInput so the viewer sees the filled map; the viewer is not refreshed
		// later.
		loadDifferences();

		viewer.setInput(disparities);

		return composite;
	}

	private void loadDifferences() {
		// syncExec runs the lookup on the UI thread and waits for it to finish, so the map is
		// complete when loadDifferences returns.
		Display.getDefault().syncExec(
				new Runnable() {
					@Override
					public void run() {
						IMassCfgService massCfgService = PlatformUI.getWorkbench().getService(IMassCfgService.class);
						// The service gets the device id and the map; whatever the map holds after
						// this call becomes the table rows.
						massCfgService.getDifferences(device.getId(), disparities);
					}
				}
		);
	}

	private void setupInfoColumns(TreeViewer viewer) {
		// Only the section column's sort listener is kept, so that column can be made the starting
		// sort column.
		TreeSortSelectionListener sectionSorter = createColumn(
				viewer,
				Messages.sectionName,
				new GenericLabelProvider(ColumnType.SECTION),
				140,
				null
		);
		// Sort by the section column by default
		sectionSorter.chooseColumnForSorting();
		createColumn(
				viewer,
				Messages.keyName,
				new GenericLabelProvider(ColumnType.KEY),
				140,
				null
		);
		createColumn(
				viewer,
				Messages.expectedValue,
				new GenericLabelProvider(ColumnType.EXPECTED),
				140,
				null
		);
		createColumn(
				viewer,
				Messages.actualValue,
				new GenericLabelProvider(ColumnType.ACTUAL),
				140,
				null
		);
	}

	@SuppressWarnings("rawtypes")
	private TreeSortSelectionListener createColumn(TreeViewer viewer, String title, ILabelProvider label, int width, AbstractInvertableViewerSorter sorter) {
		TreeViewerColumn tvc = new TreeViewerColumn(viewer, SWT.LEFT);
		tvc.setLabelProvider((CellLabelProvider) label);
		tvc.getColumn().setText(title);
		tvc.getColumn().setWidth(width);

		// Every caller here passes null, so each column sorts by its own label text through
		// GenericTextSorter.
		if (sorter == null) {
			sorter = new GenericTextSorter(label);
		}

		// Label providers that also implement ISelectionChangedListener are told about selection
		// changes in the viewer.
		if (label instanceof ISelectionChangedListener) {
			viewer.addSelectionChangedListener((ISelectionChangedListener) label);
		}

		return new TreeSortSelectionListener(viewer, tvc.getColumn(), sorter, SWT.DOWN, false);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button: it reuses the OK id but carries a close label, and its listener closes
		// the dialog.
		Button closeButton = createButton(parent, IDialogConstants.OK_ID, Messages.close, true);
		closeButton.addSelectionListener(
				new SelectionListener() {

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
					}

					@Override
					public void widgetSelected(SelectionEvent e) {
						close();
					}

				}
		);
	}

	private static class GenericLabelProvider extends ColumnLabelProvider {

		/**
		 * Chooses which field of the entry this provider shows.
		 */
		ColumnType columnType;

		public GenericLabelProvider(ColumnType columnType) {
			this.columnType = columnType;
		}

		@Override
		public String getText(Object element) {
			if (element instanceof Map.Entry) {
				@SuppressWarnings("unchecked")
                Map.Entry<MassCfgId, MassCfgDisparity> entry = (Map.Entry<MassCfgId, MassCfgDisparity>) element;
				switch (columnType) {
					case SECTION: return entry.getKey().getSection();
					case KEY: return entry.getKey().getKey();
					case EXPECTED: return entry.getValue().getExpected();
					case ACTUAL: {
						// A missing actual value is shown as a not-supported message instead of a
						// blank cell.
						if (null == entry.getValue().getActual()) {
							return Messages.notSupported;
						}
						return entry.getValue().getActual();
					}
				}
			}
			// Elements that are not entries, and column types without a case, get no text.
			return null;
		}

		@Override
		public Color getForeground(Object element) {
			// Casts without a type check, relying on the content provider producing only Map.Entry
			// rows.
			@SuppressWarnings("unchecked")
            Map.Entry<MassCfgId, MassCfgDisparity> entry = (Map.Entry<MassCfgId, MassCfgDisparity>) element;
			switch (columnType) {
				case ACTUAL: {
					// Same null test as getText, so the not-supported text in the actual column is
					// drawn in red; other columns keep the default colour.
					if (null == entry.getValue().getActual()) {
						return ERROR_ITEM_COLOR;
					}
					break;
				}
			}
			return super.getForeground(element);
		}

	}


	private enum ColumnType {
		SECTION, KEY, EXPECTED, ACTUAL
	}

}

/*
 * Each check builds a TreeFixture (a shell holding a TreeViewer whose three columns are set up by
 * a ColumnsInfo), acts on it by clicking headers, typing in a filter bar or exporting, then reads
 * back the shown rows and passes the result to check. The fixture is opened in try-with-resources,
 * so the shell is disposed even when a check throws. The error list checks use an
 * ObservableErrorList alone, with no fixture. All checks are public, static and take no arguments,
 * so WorkbenchTest runs each one as its own test on the UI thread.
 */
package com.obmenix.isxc.massconfig.ui.tests;

import static com.obmenix.isxc.massconfig.ui.tests.Checks.check;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

import com.obmenix.isxc.widgetutils.ObservableErrorList;
import com.obmenix.isxc.widgetutils.export.ExportTreeCSVAction;
import com.obmenix.isxc.widgetutils.export.ExportTreeTxtAction;
import com.obmenix.isxc.widgetutils.export.IViewerExportProvider;
import com.obmenix.isxc.widgetutils.sorters.GenericHostnameSorter;
import com.obmenix.isxc.widgetutils.sorters.GenericTextSorter;
import com.obmenix.isxc.widgetutils.views.ColumnViewerFilter;
import com.obmenix.isxc.widgetutils.views.CustomViewerFilterBar;
import com.obmenix.isxc.widgetutils.views.IChangeListener;
import com.obmenix.isxc.widgetutils.views.ICountableContentProvider;
import com.obmenix.isxc.widgetutils.views.columns.ColumnInfo;
import com.obmenix.isxc.widgetutils.views.columns.ColumnsInfo;

/**
 * The rules of the widget utilities the plug-in's pages and view rest on, through real trees in the
 * workbench: column sorting and its inversion, the filter bar, the error list and the exports.
 * Each row is a String[] of the texts of the columns Name, Host and the hidden column Note.
 */
public class WidgetUtilsChecks {

	// --- sorting and inversion ---

	public static void sortFirstColumnOnCreationByTextIgnoringCaseWithNullFirst() {
		// No header is clicked, so the expected order must come from the first column being sorted
		// as soon as ColumnsInfo creates the columns: the null name first, then alpha, Bravo and
		// charlie with case ignored.
		try (TreeFixture t = new TreeFixture(row("charlie", "h"), row(null, "h"), row("Bravo", "h"), row("alpha", "h"))) {
			check(t.column(0).equals(Arrays.asList(null, "alpha", "Bravo", "charlie")), "rows " + t.column(0));
		}
	}

	public static void sortHostColumnByIpOctetsAndHostNumbersWithNullFirst() {
		try (TreeFixture t = new TreeFixture(row("a", "host10"), row("b", "10.0.0.10"), row("c", "Host2"), row("d", "9.200.0.1"),
				row("e", null), row("f", "10.0.0.9"), row("g", "host1b"))) {
			// Column 1 was built with hostname true, so this click selects its
			// GenericHostnameSorter.
			t.clickHeader(1);
			check(t.column(1).equals(Arrays.asList(null, "9.200.0.1", "10.0.0.9", "10.0.0.10", "host1b", "Host2", "host10")),
					"rows " + t.column(1));
		}
	}

	public static void sortHeaderClickAgainInvertsAndAnotherColumnStartsAscending() {
		try (TreeFixture t = new TreeFixture(row("b", "host2"), row("c", "host3"), row("a", "host1"))) {
			t.clickHeader(1);
			check(t.column(1).equals(Arrays.asList("host1", "host2", "host3")), "first click: " + t.column(1));
			t.clickHeader(1);
			check(t.column(1).equals(Arrays.asList("host3", "host2", "host1")), "second click: " + t.column(1));
			t.clickHeader(0);
			check(t.column(0).equals(Arrays.asList("a", "b", "c")), "other column: " + t.column(0));
		}
	}

	// --- the filter bar ---

	public static void filterBarNarrowsRowsToShownColumnsTellsListenersAndClearShowsAll() {
		// "Alp" matches alpha in Name and "host-ALP" in Host with case ignored. charlie matches
		// only in its Note, which is hidden, so it is expected to drop out.
		try (TreeFixture t = new TreeFixture(row("alpha", "10.0.0.1", "x"), row("bravo", "host-ALP", "x"), row("charlie", "h", "alpha note"))) {
			CustomViewerFilterBar bar = new CustomViewerFilterBar(t.shell, SWT.NONE);
			bar.setContentProvider(t.content);
			// RowProvider applies whatever filter setTextFilter hands it in getElements, so the
			// narrowing shows up as fewer tree items.
			bar.setFilter(new ColumnViewerFilter(t.viewer));
			bar.setViewer(t.viewer);
			// A one-element array, because the lambda can only capture an effectively final local.
			int[] runs = {0};
			bar.addFilterBarListener(() -> runs[0]++);
			// Takes the bar's first child to be its text field.
			Text text = (Text) bar.getChildren()[0];

			// The check follows setText at once, so the bar must refilter and notify its listeners
			// within this call.
			text.setText("Alp");
			check(t.column(0).equals(Arrays.asList("alpha", "bravo")), "filtered rows " + t.column(0));
			check(runs[0] == 1, "listener runs after typing: " + runs[0]);
			text.setText("");
			check(t.column(0).equals(Arrays.asList("alpha", "bravo", "charlie")), "cleared rows " + t.column(0));
			check(runs[0] == 2, "listener runs after clearing: " + runs[0]);
		}
	}

	// --- the error list ---

	public static void errorListShowsTheLastAddedMessageAndNullWhenEmpty() {
		ObservableErrorList errors = new ObservableErrorList();
		check(errors.getErrorMessage() == null, "empty list shows " + errors.getErrorMessage());
		errors.addError("a", "A");
		errors.addError("b", "B");
		// Re-adding id "a" has to make "A again" the latest message, even though "b" was added
		// after the first "a".
		errors.addError("a", "A again");
		check("A again".equals(errors.getErrorMessage()), "re-added error not the latest: " + errors.getErrorMessage());
		errors.remove("a");
		check("B".equals(errors.getErrorMessage()), "after removing the latest: " + errors.getErrorMessage());
		errors.remove("b");
		check(errors.getErrorMessage() == null, "emptied list shows " + errors.getErrorMessage());
	}

	public static void errorListRemoveOfAMissingIdChangesNothing() {
		ObservableErrorList errors = new ObservableErrorList();
		errors.addError("a", "A");
		// remove reports whether the list changed, so false is expected here.
		check(!errors.remove("missing"), "removing a missing id reported a change");
		check("A".equals(errors.getErrorMessage()) && errors.getErrors().size() == 1, "list changed: " + errors.getErrors());
	}

	// --- the exports ---

	public static void exportCsvWritesShownColumnsAndQuotesFieldsWithCommaQuoteOrNewline() throws Exception {
		// The null Host of the first row is written as an empty field, which gives "plain,". The
		// hidden Note column is not written.
		try (TreeFixture t = new TreeFixture(row("plain", null, "hidden"), row("a,b", "say \"hi\"", "x"), row("two\nlines", "h", "x"))) {
			String csv = t.export(true);
			// The rows are joined by the platform separator, while the newline inside a quoted
			// cell stays a bare "\n".
			String nl = System.lineSeparator();
			// The second row shows both quoting rules: the comma forces quotes, and each inner
			// quote is doubled, so say "hi" becomes "say ""hi""".
			check(csv.equals("Name,Host" + nl + "plain," + nl + "\"a,b\",\"say \"\"hi\"\"\"" + nl + "\"two\nlines\",h" + nl), "csv:\n" + csv);
		}
	}

	public static void exportTxtWritesShownColumnsTabSeparatedOneLinePerRow() throws Exception {
		try (TreeFixture t = new TreeFixture(row("a,b", "say \"hi\"", "hidden"), row("two\nlines", "tab\there", "x"))) {
			String txt = t.export(false);
			String nl = System.lineSeparator();
			// A newline or tab inside a cell turns into a space, so the tab stays the only column
			// separator. Commas and quotes pass through unchanged.
			check(txt.equals("Name\tHost" + nl + "a,b\tsay \"hi\"" + nl + "two lines\ttab here" + nl), "txt:\n" + txt);
		}
	}

	// --- fixture ---

	private static String[] row(String... cells) {
		// Called with two or three cells; two cells get a null Note.
		return cells.length == 3 ? cells : new String[] {cells[0], cells[1], null};
	}

	/** A shell with a tree viewer whose columns Name, Host and the hidden Note are built by a ColumnsInfo. */
	private static class TreeFixture implements AutoCloseable {
		/**
		 * A Shell with no parent uses the default display, so the fixture must be built on the UI
		 * thread.
		 */
		final Shell shell = new Shell();
		final TreeViewer viewer;
		final RowProvider content = new RowProvider();
		final List<String[]> rows;

		TreeFixture(String[]... rows) {
			// The same list serves as the viewer's input and as the export provider's data.
			this.rows = Arrays.asList(rows);
			shell.setLayout(new FillLayout());
			viewer = new TreeViewer(shell, SWT.FULL_SELECTION);
			viewer.getTree().setHeaderVisible(true);
			viewer.setContentProvider(content);
			ColumnInfo name = column("Name", 0, false);
			ColumnInfo host = column("Host", 1, true);
			ColumnInfo note = column("Note", 2, false);
			// Disabled by default, Note is the hidden column that the filter and export checks
			// expect to be left out.
			note.setDefaultEnabled(false);
			// The anonymous subclass only runs createColumns in its initializer; the ColumnsInfo
			// is not kept. It is created before setInput, so the columns and the first column's
			// sort exist when the rows are first shown.
			new ColumnsInfo(viewer, "widgetUtilsChecks") {
				{
					createColumns(List.of(name, host, note));
				}
			};
			// setInput calls RowProvider.inputChanged, which stores this list.
			viewer.setInput(this.rows);
			shell.open();
		}

		private static ColumnInfo column(String header, int index, boolean hostname) {
			ColumnLabelProvider labels = new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					return ((String[]) element)[index];
				}
			};
			// The sorter reads the same label provider as the column, so each column sorts by the
			// text it shows, taken as element[index].
			return new ColumnInfo(header, header, 80, labels, hostname ? new GenericHostnameSorter(labels) : new GenericTextSorter(labels));
		}

		void clickHeader(int index) {
			// Sends Selection straight to the column, as a header click would, so no mouse input
			// is needed.
			viewer.getTree().getColumn(index).notifyListeners(SWT.Selection, new Event());
		}

		/** The texts of the given column in the rows shown, in their order; null for a row without. */
		List<String> column(int index) {
			List<String> texts = new ArrayList<>();
			for (TreeItem item : viewer.getTree().getItems()) {
				// Reads the row array behind each item rather than the shown label, so a null cell
				// stays null. Only top-level items are read, which is enough for a flat tree.
				texts.add(((String[]) item.getData())[index]);
			}
			return texts;
		}

		String export(boolean csv) throws Exception {
			IViewerExportProvider provider = new IViewerExportProvider() {
				@Override
				public Collection<?> getData() {
					// Returns every fixture row, not just the filtered ones.
					return rows;
				}

				@Override
				public String getDefaultFileName() {
					return "rows";
				}
			};
			// The suffix matches the format, and the finally block deletes the file even if the
			// export throws.
			File file = File.createTempFile("widgetutils", csv ? ".csv" : ".txt");
			try {
				if (csv) {
					new ExportTreeCSVAction(viewer, provider).export(file);
				} else {
					new ExportTreeTxtAction(viewer, provider).export(file);
				}
				return Files.readString(file.toPath(), StandardCharsets.UTF_8);
			} finally {
				file.delete();
			}
		}

		@Override
		public void close() {
			shell.dispose();
		}
	}

	/** A flat content provider that filters its own rows, as the plug-in's pages and view do. */
	private static class RowProvider implements ITreeContentProvider, ICountableContentProvider {
		/**
		 * Starts empty, so getElements before setInput yields no rows.
		 */
		private List<?> input = List.of();
		private IFilter filter;

		@Override
		public void inputChanged(org.eclipse.jface.viewers.Viewer viewer, Object oldInput, Object newInput) {
			// Any input that is not a List is treated as empty.
			input = newInput instanceof List<?> l ? l : List.of();
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// With no filter set, every row passes. The filter is applied again each time the
			// viewer asks for its elements.
			return input.stream().filter(e -> filter == null || filter.select(e)).toArray();
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			return new Object[0];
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
		public void setTextFilter(IFilter filter) {
			this.filter = filter;
		}

		@Override
		public void addChangeListener(IChangeListener listener) {
		}

		@Override
		public void setComparator(Comparator<?> comparator) {
		}
	}
}

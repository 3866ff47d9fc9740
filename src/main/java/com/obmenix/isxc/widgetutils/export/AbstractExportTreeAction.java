package com.obmenix.isxc.widgetutils.export;

import com.obmenix.isxc.widgetutils.WidgetUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

/**
 * Exports the provider's rows to a file, one line per row, under a line of the shown columns'
 * headers. Each cell is the text of the column's label provider, empty when there is none.
 * Subclasses choose the separator and how a field is written.
 */
abstract class AbstractExportTreeAction extends Action {

	private static final String ERROR_TITLE = "Export";
	private static final String ERROR_MESSAGE = "The file %s could not be written: %s";

	private final String extension;
	private final String separator;
	private final TreeViewer viewer;
	private final IViewerExportProvider provider;

	AbstractExportTreeAction(String text, String extension, String separator, TreeViewer viewer,
			IViewerExportProvider provider) {
		super(text);
		this.extension = extension;
		this.separator = separator;
		this.viewer = viewer;
		this.provider = provider;
	}

	/**
	 * Returns the field as it is written to the file.
	 */
	protected abstract String formatField(String text);

	/**
	 * Asks for the target file in a save dialog and exports to it; a write error is shown in an
	 * error dialog.
	 */
	@Override
	public void run() {
		Shell shell = viewer.getControl().getShell();
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		// The extension is used as is: ".csv" gives the filter "*.csv".
		dialog.setFilterExtensions(new String[] {"*" + extension});
		dialog.setFileName(getProposedFileName());
		// The user is asked to confirm before an existing file is replaced.
		dialog.setOverwrite(true);
		String path = dialog.open();
		// null when the user cancels; nothing is written.
		if (path == null) {
			return;
		}
		try {
			export(new File(path));
		} catch (IOException e) {
			// Only write errors are shown; the message names the path the user chose.
			MessageDialog.openError(shell, ERROR_TITLE, String.format(ERROR_MESSAGE, path, e.getMessage()));
		}
	}

	/**
	 * Writes the headers and rows to the file, in UTF-8, replacing its content.
	 */
	public void export(File file) throws IOException {
		Tree tree = viewer.getTree();
		// Computed once, so the header and every row use the same columns in the same order and
		// the cells line up.
		int[] columns = WidgetUtils.getVisibleColumns(tree);
		// Creates the file or truncates an existing one; the writer is closed even when a write
		// fails.
		try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			// One array serves every line: writeLine writes the cells out before the next row
			// overwrites them.
			String[] cells = new String[columns.length];
			for (int i = 0; i < columns.length; i++) {
				cells[i] = tree.getColumn(columns[i]).getText();
			}
			writeLine(out, cells);
			for (Object row : provider.getData()) {
				for (int i = 0; i < columns.length; i++) {
					cells[i] = WidgetUtils.getColumnText(viewer, columns[i], row);
				}
				writeLine(out, cells);
			}
		}
	}

	private void writeLine(Writer out, String[] cells) throws IOException {
		for (int i = 0; i < cells.length; i++) {
			if (i > 0) {
				out.write(separator);
			}
			// A null cell becomes an empty field, which formatField still formats.
			out.write(formatField(cells[i] == null ? "" : cells[i]));
		}
		// Lines end with the platform's separator.
		out.write(System.lineSeparator());
	}

	private String getProposedFileName() {
		String name = provider.getDefaultFileName();
		if (name == null) {
			return null;
		}
		// The comparison ignores case, so "Report.CSV" keeps its name with ".csv" while "report"
		// becomes "report.csv". This holds only when the extension itself is lower case.
		return name.toLowerCase(Locale.ROOT).endsWith(extension) ? name : name + extension;
	}
}

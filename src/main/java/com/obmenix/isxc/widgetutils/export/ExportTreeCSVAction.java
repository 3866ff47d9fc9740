package com.obmenix.isxc.widgetutils.export;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * Exports the rows as comma-separated values. A field that holds a comma, a quote or a line break
 * is put in quotes, with its quotes doubled.
 */
public class ExportTreeCSVAction extends AbstractExportTreeAction {

	private static final String TEXT = "Export to CSV";

	public ExportTreeCSVAction(TreeViewer viewer, IViewerExportProvider provider) {
		super(TEXT, ".csv", ",", viewer, provider);
	}

	@Override
	protected String formatField(String text) {
		// A plain field passes unchanged. Example: ab,c becomes "ab,c" and say "hi" becomes "say
		// ""hi""".
		if (text.chars().noneMatch(c -> c == ',' || c == '"' || c == '\r' || c == '\n')) {
			return text;
		}
		return '"' + text.replace("\"", "\"\"") + '"';
	}
}

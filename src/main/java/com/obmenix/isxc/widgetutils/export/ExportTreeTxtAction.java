package com.obmenix.isxc.widgetutils.export;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * Exports the rows as tab-separated text. Tabs and line breaks inside a field become spaces, so
 * that each row stays on one line.
 */
public class ExportTreeTxtAction extends AbstractExportTreeAction {

	private static final String TEXT = "Export to text";

	public ExportTreeTxtAction(TreeViewer viewer, IViewerExportProvider provider) {
		super(TEXT, ".txt", "\t", viewer, provider);
	}

	@Override
	protected String formatField(String text) {
		// Each tab, CR or LF becomes one space, so a CRLF inside a field turns into two spaces.
		return text.replaceAll("[\t\r\n]", " ");
	}
}

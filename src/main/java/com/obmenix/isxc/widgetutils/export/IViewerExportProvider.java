package com.obmenix.isxc.widgetutils.export;

import java.util.Collection;

/**
 * The source of an export of a tree viewer's rows.
 */
public interface IViewerExportProvider {

	/**
	 * Returns the rows to export, in the order they are written.
	 */
	@SuppressWarnings("rawtypes")
	Collection getData();

	/**
	 * Returns the file name the save dialog proposes, with or without extension.
	 */
	String getDefaultFileName();
}

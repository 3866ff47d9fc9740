package com.obmenix.isxc.widgetutils.views;

/**
 * Told by a CustomViewerFilterBar after each filter run.
 */
public interface IFilterBarListener {

	/**
	 * Called after the viewer, when one is set, has been refreshed with the new pattern.
	 */
	void filterRun();
}

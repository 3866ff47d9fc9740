package com.obmenix.isxc.standin;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Stand-in for the management client's perspective: the Devices view on the left.
 */
public class HostPerspective implements IPerspectiveFactory {
	public static final String ID = "com.obmenix.isxc.standin.perspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.addView(DevicesView.ID, IPageLayout.LEFT, 0.35f, layout.getEditorArea());
	}
}

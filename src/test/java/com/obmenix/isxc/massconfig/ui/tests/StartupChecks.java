/*
 * Checks at start-up that the bundle holding Messages is at least resolved and that the Devices
 * view, opened on the active page, shows a row for every simulated appliance. Each appliance needs
 * some item text that begins with its hostname fact followed by a space, searched across the
 * tree's nested items too.
 */
package com.obmenix.isxc.massconfig.ui.tests;

import static com.obmenix.isxc.massconfig.ui.tests.Checks.check;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.standin.DevicesView;
import com.obmenix.isxc.standin.SimulatedAppliances;

/**
 * The workbench starts with the plug-in resolved and the host's Devices view listing the
 * simulated appliances.
 */
public class StartupChecks {
	public static void pluginIsResolvedAndDevicesViewListsTheAppliances() throws Exception {
		Bundle plugin = FrameworkUtil.getBundle(Messages.class);
		check(plugin.getState() >= Bundle.RESOLVED, "plug-in bundle state " + plugin.getState());
		DevicesView view = (DevicesView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(DevicesView.ID);
		List<String> shown = new ArrayList<>();
		collect(view.getViewer().getTree().getItems(), shown);
		for (SimulatedAppliances.Appliance a : SimulatedAppliances.get().all()) {
			check(shown.stream().anyMatch(s -> s.startsWith(a.fact("hostname") + " ")), a.fact("hostname") + " missing from " + shown);
		}
	}

	/**
	 * Walks depth first, adding each item's text before its children's texts, so one flat list
	 * covers every level of the tree.
	 */
	private static void collect(TreeItem[] items, List<String> out) {
		for (TreeItem i : items) {
			out.add(i.getText());
			collect(i.getItems(), out);
		}
	}
}

package com.obmenix.isxc.standin;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

import com.obmenix.isxc.standin.SimulatedAppliances.Appliance;
import com.obmenix.varlib.model.devices.Device;

/**
 * Stand-in for the management client's device tree: the server, its appliances and their pods.
 * It is the window's selection provider and its context menu is open to contributions.
 */
public class DevicesView extends ViewPart {
	public static final String ID = "com.obmenix.isxc.standin.devicesView";

	private TreeViewer viewer;

	@Override
	public void createPartControl(Composite parent) {
		SimulatedAppliances sim = SimulatedAppliances.get();
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return ArrayContentProvider.getInstance().getElements(input);
			}

			@Override
			public Object[] getChildren(Object element) {
				return sim.children((Device) element).toArray();
			}

			@Override
			public Object getParent(Object element) {
				Appliance p = sim.byId(((Device) element).getParentId());
				return p == null ? null : p.device;
			}

			@Override
			public boolean hasChildren(Object element) {
				return !sim.children((Device) element).isEmpty();
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				Appliance a = sim.of((Device) element);
				return a.fact("hostname") + " (" + a.fact("model") + ", " + a.fact("ip") + ")";
			}
		});
		viewer.setInput(new Device[] { sim.server().device });
		viewer.expandAll();
		MenuManager menu = new MenuManager();
		menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		viewer.getTree().setMenu(menu.createContextMenu(viewer.getTree()));
		getSite().registerContextMenu(menu, viewer);
		getSite().setSelectionProvider(viewer);
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}
}

package com.obmenix.isxc.widgetutils.export;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * A tool bar drop-down: the button runs the default action, the arrow opens a menu of the actions
 * added to getMenuManager().
 */
public class ExportMenuAction extends Action implements IMenuCreator {

	private final MenuManager menuManager = new MenuManager();
	private IAction defaultAction;

	public ExportMenuAction(String text, String toolTipText) {
		super(text, IAction.AS_DROP_DOWN_MENU);
		setToolTipText(toolTipText);
		// Registering this object as menu creator makes the tool bar ask getMenu(Control) for the
		// arrow's menu and call dispose() below when it is done.
		setMenuCreator(this);
	}

	public MenuManager getMenuManager() {
		return menuManager;
	}

	/**
	 * Sets the action the button runs.
	 */
	public void setDefaultAction(IAction defaultAction) {
		this.defaultAction = defaultAction;
	}

	@Override
	public void run() {
		// With no default action set, a click on the button does nothing and only the arrow's menu
		// works.
		if (defaultAction != null) {
			defaultAction.run();
		}
	}

	@Override
	public Menu getMenu(Control parent) {
		return menuManager.createContextMenu(parent);
	}

	/**
	 * The action is meant for tool bars only, so it offers no sub-menu.
	 */
	@Override
	public Menu getMenu(Menu parent) {
		return null;
	}

	@Override
	public void dispose() {
		menuManager.dispose();
	}
}

package com.obmenix.isxc.widgetutils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * The help context ids a page hands to a command, by dialog key, so that the dialogs the command
 * opens show the page's help.
 */
public class HelpContextProvider {

	private final IWizardPage owner;
	/**
	 * A later putContext under the same key replaces the earlier id.
	 */
	private final Map<String, String> contexts = new HashMap<String, String>();

	public HelpContextProvider(IWizardPage owner) {
		this.owner = owner;
	}

	public void putContext(String key, String helpContextId) {
		// The owner is not consulted; any key is accepted.
		contexts.put(key, helpContextId);
	}

	/**
	 * Returns the help context id stored under the key, or null for an unknown key.
	 */
	public String getContext(String key) {
		return contexts.get(key);
	}

	/**
	 * Returns the page the contexts belong to, for example to parent a dialog on its shell.
	 */
	public IWizardPage getOwner() {
		return owner;
	}
}

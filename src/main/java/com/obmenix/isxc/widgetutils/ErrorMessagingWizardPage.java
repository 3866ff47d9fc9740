package com.obmenix.isxc.widgetutils;

import org.eclipse.jface.wizard.WizardPage;

/**
 * Base class of the mass configuration wizard pages. It adds a hook that the wizard calls to put
 * the focus on the page's main control once the page is shown.
 */
public abstract class ErrorMessagingWizardPage extends WizardPage {

	/**
	 * The name goes to WizardPage unchanged, which returns it from getName().
	 */
	protected ErrorMessagingWizardPage(String pageName) {
		super(pageName);
	}

	/**
	 * Puts the focus on the page's main control. Does nothing unless a page overrides it.
	 */
	public void setInitialFocus() {
	}
}

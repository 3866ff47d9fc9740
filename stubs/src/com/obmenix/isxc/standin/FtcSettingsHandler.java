package com.obmenix.isxc.standin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

import com.obmenix.isxc.settings.dialogs.FtcSettingsFields;
import com.obmenix.isxc.widgetutils.HelpContextProvider;

/**
 * Stand-in for the management client's file transfer settings command: opens a dialog built from
 * FtcSettingsFields, with the help context that the caller's "helpcontexts" parameter names. The
 * host sets it as the command's handler itself, so that the callers' own execution events, whose
 * parameter is an object, reach it as they are sent.
 */
public class FtcSettingsHandler extends AbstractHandler {
	public static final String COMMAND = "com.obmenix.isxc.settings.ftpclientsettingscommand";
	public static final String HELP_CONTEXTS = "helpcontexts";
	public static final String DIALOG_KEY = "FtcSettingsDialog";

	@Override
	public Object execute(ExecutionEvent event) {
		Object contexts = event.getParameters().get(HELP_CONTEXTS);
		String helpId = contexts instanceof HelpContextProvider p ? p.getContext(DIALOG_KEY) : null;
		new FtcSettingsDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), helpId).open();
		return null;
	}

	/** The file transfer settings dialog. */
	public static class FtcSettingsDialog extends TitleAreaDialog {
		private final String helpId;
		private FtcSettingsFields fields;

		FtcSettingsDialog(Shell parent, String helpId) {
			super(parent);
			this.helpId = helpId;
		}

		public String getHelpId() {
			return helpId;
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			fields = new FtcSettingsFields(getShell());
			setTitle(fields.getTitle());
			setMessage(fields.getMessage());
			Composite area = (Composite) super.createDialogArea(parent);
			Composite inner = (Composite) fields.createDialogArea(area, 250);
			Composite buttons = new Composite(inner, SWT.NONE);
			buttons.setLayout(new GridLayout(0, true));
			buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 2, 1));
			fields.createDefaultButtons(buttons);
			if (helpId != null) {
				PlatformUI.getWorkbench().getHelpSystem().setHelp(area, helpId);
			}
			return area;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
		}

		@Override
		protected void buttonPressed(int buttonId) {
			close();
		}
	}
}

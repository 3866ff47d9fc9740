package com.obmenix.isxc.settings.dialogs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The fields of the file transfer settings used to reach the devices (protocol, user name,
 * password) and their Save and Remove buttons, built into a composite the caller gives. The
 * settings, at most one per protocol, are kept in memory for the session and shared by every
 * instance.
 */
public class FtcSettingsFields {
	/**
	 * The credentials used for one file transfer protocol.
	 */
	public record FileTransferSettings(String protocol, String userName, String password) {
	}

	private static final String[] PROTOCOLS = { "FTP", "SCP" };

	/**
	 * Static, so the settings outlive each dialog and every instance sees the same ones.
	 * Copy-on-write lets findSettings iterate while a save or remove changes the list.
	 */
	private static final List<FileTransferSettings> SETTINGS = new CopyOnWriteArrayList<FileTransferSettings>();

	private final Shell shell;
	private Combo protocolCombo;
	private Text userNameText;
	private Text passwordText;

	/**
	 * @param shell the parent of the messages these fields show
	 */
	public FtcSettingsFields(Shell shell) {
		this.shell = shell;
	}

	public String getTitle() {
		return "File Transfer Settings";
	}

	public String getMessage() {
		return "Enter the user name and password used to transfer files to and from the devices.";
	}

	/**
	 * Builds the fields into a new composite under the parent, showing the saved settings of the
	 * first protocol.
	 *
	 * @param fieldWidth the width hint of the fields, in pixels
	 * @return the composite holding the fields
	 */
	public Control createDialogArea(Composite parent, int fieldWidth) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(2, false));
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		new Label(area, SWT.NONE).setText("Protocol:");
		protocolCombo = new Combo(area, SWT.DROP_DOWN | SWT.READ_ONLY);
		protocolCombo.setItems(PROTOCOLS);
		// A selection is needed so the first showSettings finds the first protocol.
		protocolCombo.select(0);
		protocolCombo.setLayoutData(createFieldData(fieldWidth));
		protocolCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showSettings();
			}
		});

		new Label(area, SWT.NONE).setText("User name:");
		userNameText = new Text(area, SWT.BORDER);
		userNameText.setLayoutData(createFieldData(fieldWidth));

		new Label(area, SWT.NONE).setText("Password:");
		passwordText = new Text(area, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(createFieldData(fieldWidth));

		// Must come after both text fields exist, since showSettings writes to them.
		showSettings();
		return area;
	}

	/**
	 * Adds the Save and Remove buttons to the parent, whose layout must be a GridLayout; each
	 * button adds a column to it.
	 */
	public void createDefaultButtons(Composite buttonsParent) {
		// The listeners read the fields, so createDialogArea must have run before any button is
		// clicked.
		createButton(buttonsParent, "Save").addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A blank user name is refused. The saved name is trimmed; the password is kept
				// exactly as typed.
				if (userNameText.getText().isBlank()) {
					MessageDialog.openError(shell, getTitle(), "Enter a user name.");
					return;
				}
				// Removing first keeps at most one entry per protocol; the new one goes to the end
				// of the list.
				removeSettings(protocolCombo.getText());
				SETTINGS.add(new FileTransferSettings(protocolCombo.getText(), userNameText.getText().trim(),
					passwordText.getText()));
			}
		});
		createButton(buttonsParent, "Remove").addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeSettings(protocolCombo.getText());
				// With the entry gone, this empties both fields.
				showSettings();
			}
		});
	}

	/** The saved settings, one per protocol at most; may be empty. */
	public List<FileTransferSettings> getFileTransferSettings() {
		// A snapshot: later saves and removes do not change the returned list, and the list itself
		// cannot be changed.
		return List.copyOf(SETTINGS);
	}

	/** Puts the focus in the user name field. */
	public boolean setFocus() {
		// false before createDialogArea has run or once the field is disposed.
		return userNameText != null && !userNameText.isDisposed() && userNameText.setFocus();
	}

	private static GridData createFieldData(int fieldWidth) {
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = fieldWidth;
		return data;
	}

	private static Button createButton(Composite parent, String text) {
		((GridLayout) parent.getLayout()).numColumns++;
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return button;
	}

	/** Fills the user name and password with the saved settings of the selected protocol. */
	private void showSettings() {
		FileTransferSettings settings = findSettings(protocolCombo.getText());
		userNameText.setText(settings == null ? "" : settings.userName());
		passwordText.setText(settings == null ? "" : settings.password());
	}

	private static FileTransferSettings findSettings(String protocol) {
		for (FileTransferSettings settings : SETTINGS) {
			if (settings.protocol().equals(protocol)) {
				return settings;
			}
		}
		return null;
	}

	private static void removeSettings(String protocol) {
		SETTINGS.removeIf(settings -> settings.protocol().equals(protocol));
	}
}

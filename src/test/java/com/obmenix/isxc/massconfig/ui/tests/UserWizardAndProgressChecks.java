/*
 * Drives the user mass configuration wizard, the progress view and its exports through their real
 * widgets in the running workbench, then checks what the simulated appliances received and
 * recorded. Each public check opens the UI, presses buttons, types into fields and answers dialogs
 * with the helpers below. Those helpers find controls by label or button text and fire the
 * Selection events that programmatic widget changes do not send. Effects that arrive
 * asynchronously are polled with waitUntil and a timeout in milliseconds. The appliances and the
 * workbench page outlive each check, so checks measure against counts taken at their start and put
 * back the column visibility and filter text they change.
 */
package com.obmenix.isxc.massconfig.ui.tests;

import static com.obmenix.isxc.massconfig.ui.tests.Checks.all;
import static com.obmenix.isxc.massconfig.ui.tests.Checks.button;
import static com.obmenix.isxc.massconfig.ui.tests.Checks.check;
import static com.obmenix.isxc.massconfig.ui.tests.Checks.press;
import static com.obmenix.isxc.massconfig.ui.tests.Checks.waitUntil;
import static com.obmenix.isxc.massconfig.ui.tests.Checks.withDialogs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

import com.obmenix.isxc.massconfig.model.IMassCfgService;
import com.obmenix.isxc.massconfig.settings.MassCfgId;
import com.obmenix.isxc.massconfig.settings.MassCfgSetting;
import com.obmenix.isxc.massconfig.settings.MassCfgValue;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.massconfig.ui.commands.MassCfgWizardHandler.MassCfgWizardDialog;
import com.obmenix.isxc.massconfig.ui.dialogs.MassCfgDisplarityDialog;
import com.obmenix.isxc.massconfig.ui.views.MassCfgProgressView;
import com.obmenix.isxc.massconfig.ui.wizards.UserMassCfgWizard;
import com.obmenix.isxc.massconfig.ui.wizards.pages.user.UserMassCfgSelectDestinationPage;
import com.obmenix.isxc.standin.ColumnChooserHandler;
import com.obmenix.isxc.standin.SignedInUser;
import com.obmenix.isxc.standin.SimulatedAppliances;
import com.obmenix.isxc.standin.SimulatedAppliances.Appliance;
import com.obmenix.isxc.widgetutils.dialogs.TreeColumnChooserDialog;
import com.obmenix.isxc.widgetutils.export.ExportMenuAction;
import com.obmenix.isxc.widgetutils.export.ExportTreeCSVAction;
import com.obmenix.isxc.widgetutils.export.ExportTreeTxtAction;
import com.obmenix.isxc.widgetutils.views.columns.ColumnInfo;
import com.obmenix.varlib.model.devices.Device;
import com.netbotz.util.Pair;

/**
 * Jobs J9, J10 and J11: the user mass configuration wizard, the progress view and its export, as
 * the workbench runs them, against the simulated appliances.
 */
public class UserWizardAndProgressChecks {

	/** J9: every kind of action, a removed one, and the dialogs' checks; Finish sends them in order. */
	public static void j09UserWizardSendsAllActionsInOrderToEveryDestination() throws Exception {
		// Here app-6 is the appliance that the wizard lists as rack-c11.
		Appliance a1 = appliance("app-1"), a2 = appliance("app-2"), c11 = appliance("app-6");
		// The appliances keep their received lists across checks, so the sizes taken here are the
		// baselines: only commands after them count, and rack-c11 must end at the same size.
		int sent1 = a1.received.size(), sent2 = a2.received.size(), sent11 = c11.received.size();
		// The wizard runs as admin, and the finally block signs the operator back in even when a
		// check fails.
		SignedInUser.signIn("admin");
		try {
			Shell wizard = openUserWizard("app-1", "app-2", "app-6");
			// destinations: all three come checked; rack-c11 is left out
			Tree destinations = find(wizard, Tree.class);
			TreeItem rackC11 = Arrays.stream(destinations.getItems()).filter(i -> i.getText(0).equals("rack-c11")).findFirst().orElseThrow();
			// setChecked does not fire an event, so the Selection event with detail SWT.CHECK is
			// sent to make the page react as it would to a click on the box.
			rackC11.setChecked(false);
			Event toggle = new Event();
			toggle.item = rackC11;
			toggle.detail = SWT.CHECK;
			destinations.notifyListeners(SWT.Selection, toggle);
			press(wizard, IDialogConstants.NEXT_LABEL);

			// The name is set and then cleared so the required-field error appears, then a
			// mismatched confirmation shows the match error; both must leave OK disabled before
			// valid values are entered.
			withDialogs(() -> press(wizard, Messages.addUserButton), w -> {
				Composite d = w.getShell();
				type(d, Messages.usernameLabel, "bob");
				type(d, Messages.usernameLabel, "");
				expectRefused(w, MessageFormat.format(Messages.requiredErrorMessage, Messages.usernameLabel));
				type(d, Messages.usernameLabel, "bob");
				type(d, Messages.passwordLabel, "s3cret");
				type(d, Messages.confirmPasswordLabel, "s3creX");
				expectRefused(w, MessageFormat.format(Messages.passwordMatchErrorMessage, Messages.passwordLabel));
				type(d, Messages.confirmPasswordLabel, "s3cret");
				tick(d, Messages.roleLabel);
				tick(d, Messages.sessionTimeoutLabel);
				Spinner timeout = find((Composite) after(d, Messages.sessionTimeoutLabel), Spinner.class);
				// The spinner clamps rather than rejects: asking for 99 must leave 60, its
				// maximum, before 15 is chosen.
				timeout.setSelection(99);
				check(timeout.getSelection() == 60, "session timeout beyond 60 kept as " + timeout.getSelection());
				timeout.setSelection(15);
				press(d, IDialogConstants.OK_LABEL);
			});
			withDialogs(() -> press(wizard, Messages.modifySuperuserButton), w -> {
				Composite d = w.getShell();
				// The super user's name field is fixed to apc and disabled; a password change
				// needs the current password twice and the new one twice.
				check(!after(d, Messages.usernameLabel).isEnabled() && ((Text) after(d, Messages.usernameLabel)).getText().equals("apc"), "super user name");
				type(d, Messages.currentPasswordLabel, "oldpw");
				type(d, Messages.confirmCurrentPasswordLabel, "oldpw");
				tick(d, Messages.newPasswordLabel);
				type(d, Messages.newPasswordLabel, "newpw");
				type(d, Messages.confirmNewPasswordLabel, "newpw");
				tick(d, Messages.descriptionLabel);
				type(d, Messages.descriptionLabel, "Super user");
				press(d, IDialogConstants.OK_LABEL);
			});
			withDialogs(() -> press(wizard, Messages.modifyDefaultUserSettingsButton), w -> {
				Composite d = w.getShell();
				tick(d, Messages.logonAttempts);
				Spinner attempts = find((Composite) after(d, Messages.logonAttempts), Spinner.class);
				// Here the clamp is 99: asking for 150 must leave 99 before 3 is chosen.
				attempts.setSelection(150);
				check(attempts.getSelection() == 99, "logon attempts beyond 99 kept as " + attempts.getSelection());
				attempts.setSelection(3);
				tick(d, Messages.unitsLabel);
				tick(d, Messages.strongPasswords);
				press(d, IDialogConstants.OK_LABEL);
			});
			withDialogs(() -> press(wizard, Messages.deleteUserButton), answer("device"));
			withDialogs(() -> press(wizard, Messages.advancedCommandButton), answer("about"));
			withDialogs(() -> press(wizard, Messages.advancedCommandButton), answer("whoami"));
			Table actions = find(wizard, Table.class);
			// Six actions exist at this point, in the order added; index 5 is the second custom
			// command, whoami, so removing it leaves five rows and five commands to send.
			actions.setSelection(5);
			actions.notifyListeners(SWT.Selection, new Event());
			press(wizard, Messages.removeActionButton);

			// Each row is the action name and its command joined by " | ", as rows() builds it;
			// passwords are masked as ******** in the table, while the lines sent further down
			// carry the real values.
			check(rows(actions).equals(List.of(
					Messages.addUser + " | user -n bob -pw ******** -pe \"Administrator\" -st 15",
					Messages.addUser + " | user -n apc -cp ******** -pw ******** -d \"Super user\"",
					Messages.modifyUserDefaults + " | userdflt -bl 3 -ts metric -sp enable",
					Messages.deleteUser + " | user -del device",
					Messages.customCommand + " | about")), "actions shown: " + rows(actions));
			press(wizard, IDialogConstants.FINISH_LABEL);
			check(wizard.isDisposed(), "the wizard stayed open");
			List<String> lines = List.of(
					"user -n bob -pw s3cret -pe \"Administrator\" -st 15",
					"user -n apc -cp oldpw -pw newpw -d \"Super user\"",
					"userdflt -bl 3 -ts metric -sp enable",
					"user -del device",
					"about");
			// Sending happens after the wizard closes, so the check polls for up to 10000 ms until
			// both destinations have exactly five new commands, then compares them in order.
			waitUntil(() -> a1.received.size() == sent1 + 5 && a2.received.size() == sent2 + 5, 10000, "the commands reach both destinations");
			check(a1.received.subList(sent1, sent1 + 5).equals(lines) && a2.received.subList(sent2, sent2 + 5).equals(lines),
					"rack-a01 got " + a1.received + ", rack-a02 got " + a2.received);
			// The destination unchecked on the first page must have received nothing.
			check(c11.received.size() == sent11, "rack-c11 was left out but got " + c11.received);
			for (Appliance a : List.of(a1, a2)) {
				check(a.users.get("bob").equals(Map.of("-pw", "s3cret", "-pe", "Administrator", "-st", "15")), "bob on " + a.fact("hostname") + ": " + a.users);
				check(a.users.get("apc").get("-pw").equals("newpw") && a.users.get("apc").get("-d").equals("Super user"), "apc on " + a.fact("hostname") + ": " + a.users);
				check(!a.users.containsKey("device"), "device still a user of " + a.fact("hostname"));
				// containsAll on the entry sets allows the appliance to hold further defaults
				// besides the three that were set.
				check(a.userDefaults.entrySet().containsAll(Map.of("-bl", "3", "-ts", "metric", "-sp", "enable").entrySet()), "defaults " + a.userDefaults);
			}
			MassCfgProgressView view = (MassCfgProgressView) page().findView(MassCfgProgressView.ID);
			check(view != null, "the progress view did not open");
			// Only the two checked destinations appear as rows, in order.
			waitUntil(() -> column(view, Messages.hostname).equals(List.of("rack-a01", "rack-a02")), 5000, "the view lists the destinations: " + column(view, Messages.hostname));
		} finally {
			SignedInUser.signIn("operator");
		}
	}

	/** J9: Next and Finish stay disabled while no destination is checked (select all cleared, or the last check). */
	public static void j09DestinationPageNeedsACheckedDevice() {
		Shell wizard = openUserWizard("app-1", "app-2");
		try {
			Button next = button(wizard, IDialogConstants.NEXT_LABEL), finish = button(wizard, IDialogConstants.FINISH_LABEL);
			// Clearing select all unchecks every destination, which must disable Next.
			untick(wizard, Messages.selectAll);
			check(!next.isEnabled(), "Next enabled after clearing select all");
			Tree destinations = find(wizard, Tree.class);
			destinations.getItem(0).setChecked(true);
			// An empty event, with no item, is enough to make the page recount the checked
			// devices.
			destinations.notifyListeners(SWT.Selection, new Event());
			check(next.isEnabled(), "Next disabled with a device checked");
			press(wizard, IDialogConstants.NEXT_LABEL);
			// An action is added so that Finish is only disabled for lack of a destination, not
			// for lack of actions.
			withDialogs(() -> press(wizard, Messages.advancedCommandButton), answer("about"));
			press(wizard, IDialogConstants.BACK_LABEL);
			destinations.getItem(0).setChecked(false);
			destinations.notifyListeners(SWT.Selection, new Event());
			check(!next.isEnabled() && !finish.isEnabled(), "Next or Finish enabled with every device unchecked");
		} finally {
			// Cancel in the finally block closes the non-blocking wizard even when a check fails.
			press(wizard, IDialogConstants.CANCEL_LABEL);
		}
	}

	/** J9: a destination that the devices map lacks or marks unavailable is shown in the error colour. */
	public static void j09DestinationPageShowsUnavailableDevicesInTheErrorColour() {
		// Three devices are shown, but the availability map covers only two: the first is marked
		// available, the second unavailable with a null value, and the third is absent.
		List<Device> shown = devices("app-1", "app-2", "app-6");
		Map<Device, Pair<Long, Boolean>> available = new LinkedHashMap<>();
		available.put(shown.get(0), new Pair<>(0L, true));
		available.put(shown.get(1), new Pair<>(null, false));
		Shell shell = new Shell();
		try {
			new UserMassCfgSelectDestinationPage(shown, available).createControl(shell);
			Color red = shell.getDisplay().getSystemColor(SWT.COLOR_RED);
			List<String> inRed = Arrays.stream(find(shell, Tree.class).getItems()).filter(i -> red.equals(i.getForeground(0))).map(i -> i.getText(0)).toList();
			// Only the unavailable device and the one missing from the map are red, so the
			// expected rows are rack-a02 and rack-c11.
			check(inRed.equals(List.of("rack-a02", "rack-c11")), "rows in the error colour: " + inRed);
		} finally {
			shell.dispose();
		}
	}

	/**
	 * J10: a push with differences followed live in the view: counts, bar, statuses and times, the
	 * filter bar, the host's column chooser, and the differences from the details button and the
	 * context menu's "show results" (only for the device that has them).
	 */
	public static void j10ProgressViewFollowsThePushAndShowsTheDifferences() throws Exception {
		MassCfgProgressView view = (MassCfgProgressView) page().showView(MassCfgProgressView.ID);
		// the values the appliances have; rack-b01 takes both, rack-b02 lacks Logging.RetentionDays,
		// rack-c10 is unreachable
		Set<MassCfgSetting> settings = new LinkedHashSet<>(List.of(setting("System", "Location", "text", "Data center"),
				setting("Logging", "RetentionDays", "int:1..365", "30")));
		// rack-b01, rack-b02 and rack-c10 are the three targets; the returned boolean only says
		// whether the push started.
		check(service().applyConfiguration(new LinkedHashSet<>(devices("app-3", "app-4", "app-5")), settings), "the push did not start");
		// The count labels, the bar and the details button share one parent, found as the parent
		// of the first progress bar near the view's tree.
		Composite panel = find(tree(view).getParent().getParent(), ProgressBar.class).getParent();
		ProgressBar bar = find(panel, ProgressBar.class);
		// With one of three done the labels read 2 in progress, 1 completed, 1 successful, and the
		// bar stands at 1 of a maximum of 3.
		waitUntil(() -> counts(panel).equals(counts(2, 1, 1)), 10000, "one device done: " + counts(panel));
		check(bar.isVisible() && bar.getSelection() == 1 && bar.getMaximum() == 3, "bar " + bar.getSelection() + "/" + bar.getMaximum());
		// A finished device has a completion time, while the unreachable one still has an empty
		// time cell.
		check(status(view, "rack-b01").equals(Messages.cfgSuccessful) && !cell(view, "rack-b01", Messages.timeCompleted).isEmpty()
				&& cell(view, "rack-c10", Messages.timeCompleted).isEmpty(), "rows while running: " + column(view, Messages.status));
		// After the run every device is completed, yet only rack-b01 succeeded, so the counts are
		// 0, 3, 1 and the bar is hidden.
		waitUntil(() -> counts(panel).equals(counts(0, 3, 1)), 10000, "all devices done: " + counts(panel));
		check(!bar.isVisible(), "the bar stays after the run");
		check(status(view, "rack-b02").equals(Messages.cfgIncomplete) && status(view, "rack-c10").equals(Messages.failedToConnect)
				&& !cell(view, "rack-c10", Messages.timeCompleted).isEmpty(), "rows after the run: " + column(view, Messages.status));
		for (Control c : panel.getChildren()) {
			// Every Label in the panel must be at least its preferred size in both directions, so
			// no count text is cut off.
			check(!(c instanceof Label l) || l.getSize().y >= l.computeSize(SWT.DEFAULT, SWT.DEFAULT).y
					&& l.getSize().x >= l.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, "count label cut to " + c.getSize());
		}

		Text filter = find(tree(view).getParent(), Text.class);
		// The filter text b0 leaves rack-b01 and rack-b02 and drops rack-c10; clearing it brings
		// back all three rows.
		filter.setText("b0");
		check(column(view, Messages.hostname).equals(List.of("rack-b01", "rack-b02")), "filtered rows " + column(view, Messages.hostname));
		filter.setText("");
		check(column(view, Messages.hostname).size() == 3, "rows after clearing the filter " + column(view, Messages.hostname));

		List<ColumnInfo> columns = columns(view);
		// The visibility of each column is saved here and restored at the end of the check.
		List<Boolean> before = columns.stream().map(ColumnInfo::isVisible).toList();
		// Activating the view first makes it the active part when the column chooser command runs.
		page().activate(view);
		withDialogs(() -> execute(ColumnChooserHandler.ID), w -> {
			check(w instanceof TreeColumnChooserDialog, "not the column chooser: " + w);
			untick(w.getShell(), Messages.model);
			tickBox(w.getShell(), Messages.ipAddress);
			press(w.getShell(), IDialogConstants.OK_LABEL);
		});
		// A hidden column shows as width 0, so the model column must be 0 wide and the IP address
		// column wider than 0.
		check(treeColumn(view, Messages.model).getWidth() == 0 && treeColumn(view, Messages.ipAddress).getWidth() > 0, "model/IP columns not switched");
		check(cell(view, "rack-b02", Messages.ipAddress).equals("127.0.1.14"), "IP column " + column(view, Messages.ipAddress));

		Button details = button(panel, Messages.cfgDetails);
		select(view, "rack-b01");
		// rack-b01 applied every setting, so it has no differences: the details button is disabled
		// and the context menu is empty.
		check(!details.isEnabled() && contextMenu(view).length == 0, "details offered for a device without differences");
		select(view, "rack-b02");
		check(details.isEnabled(), "details disabled for the device with differences");
		List<List<String>> shown = new ArrayList<>();
		// Reads all four columns of each row in the differences dialog into the shared list, then
		// closes it; it is used once for the button and once for the menu entry.
		Consumer<Window> readDifferences = w -> {
			check(w instanceof MassCfgDisplarityDialog, "not the differences dialog: " + w);
			Tree t = find(w.getShell(), Tree.class);
			Arrays.stream(t.getItems()).forEach(i -> shown.add(List.of(i.getText(0), i.getText(1), i.getText(2), i.getText(3))));
			press(w.getShell(), Messages.close);
		};
		withDialogs(() -> press(panel, Messages.cfgDetails), readDifferences);
		// the action parents its dialog on the active shell, the workbench window's as after a click
		Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		window.forceActive();
		waitUntil(() -> window.getDisplay().getActiveShell() == window, 5000, "the workbench window is not active");
		// The ampersands that mark mnemonics are stripped from both texts so the entry matches
		// whatever accelerator letter it shows.
		MenuItem showResults = Arrays.stream(contextMenu(view)).filter(i -> i.getText().replace("&", "").equals(Messages.showCfgDetails.replace("&", "")))
				.findFirst().orElseThrow(() -> new AssertionError("no show results in the context menu"));
		withDialogs(() -> showResults.notifyListeners(SWT.Selection, new Event()), readDifferences);
		List<String> difference = List.of("Logging", "RetentionDays", "30", Messages.notSupported);
		// Both routes must show the same single difference: Logging.RetentionDays at 30, marked
		// not supported.
		check(shown.equals(List.of(difference, difference)), "differences shown " + shown);
		for (int i = 0; i < columns.size(); i++) {
			columns.get(i).setVisible(before.get(i));
		}
	}

	/** J11: both exports write the shown columns, in order, of the rows the filter bar leaves. */
	public static void j11ExportsWriteTheShownColumnsOfTheFilteredRows() throws Exception {
		MassCfgProgressView view = (MassCfgProgressView) page().showView(MassCfgProgressView.ID);
		// The run sends the one command about to rack-a01 and rack-a02.
		check(service().applyUserConfiguration(new LinkedHashSet<>(devices("app-1", "app-2")), List.of("about")), "the run did not start");
		Composite panel = find(tree(view).getParent().getParent(), ProgressBar.class).getParent();
		// The check waits for the service to report completion, for 2 of 2 completed and
		// successful, and for both rows to be listed.
		waitUntil(() -> service().getProgress().isComplete() && counts(panel).equals(counts(0, 2, 2))
				&& column(view, Messages.hostname).equals(List.of("rack-a01", "rack-a02")), 10000, "run done: " + counts(panel));
		List<ColumnInfo> columns = columns(view);
		List<Boolean> before = columns.stream().map(ColumnInfo::isVisible).toList();
		List<String> shownColumns = List.of(Messages.hostname, Messages.status, Messages.ipAddress, Messages.groups);
		// Exactly these four columns are made visible, in the view's own column order, so the
		// exports must hold those four headers in that order.
		columns.forEach(c -> c.setVisible(shownColumns.contains(c.getName())));
		Text filter = find(tree(view).getParent(), Text.class);
		// The filter text lab is expected to leave only rack-a01, whose groups value is Lab, Row
		// A.
		filter.setText("lab");
		try {
			// The groups value contains a comma, so the CSV export wraps it in quotes while the
			// tab-separated text export leaves it unquoted.
			check(export(view, ExportTreeCSVAction.class).equals(List.of("Hostname,Status,IP Address,Groups",
					"rack-a01,Configuration succeeded.,127.0.1.11,\"Lab, Row A\"")), "CSV " + export(view, ExportTreeCSVAction.class));
			check(export(view, ExportTreeTxtAction.class).equals(List.of("Hostname\tStatus\tIP Address\tGroups",
					"rack-a01\tConfiguration succeeded.\t127.0.1.11\tLab, Row A")), "text " + export(view, ExportTreeTxtAction.class));
		} finally {
			// The filter and the saved column visibility are restored even when an export check
			// fails.
			filter.setText("");
			for (int i = 0; i < columns.size(); i++) {
				columns.get(i).setVisible(before.get(i));
			}
		}
	}

	/**
	 * The checks these jobs rest on: a too long name or description refuses OK, an empty name to
	 * delete refuses OK, the defaults dialog needs a setting, Cancel adds no action, Finish needs
	 * an action, nothing is sent when the wizard is cancelled, and an export that cannot be
	 * written fails.
	 */
	public static void refusedInputAddsNoActionAndSendsNothing() throws Exception {
		Appliance a1 = appliance("app-1");
		// The baseline size lets the last check prove that a cancelled wizard sent nothing.
		int sent = a1.received.size();
		Shell wizard = openUserWizard("app-1");
		press(wizard, IDialogConstants.NEXT_LABEL);
		Table actions = find(wizard, Table.class);
		withDialogs(() -> press(wizard, Messages.addUserButton), w -> {
			Composite d = w.getShell();
			// A 64-character name with matching passwords is refused as too long; Cancel then
			// closes the dialog without adding an action.
			type(d, Messages.usernameLabel, "u".repeat(64));
			type(d, Messages.passwordLabel, "pw");
			type(d, Messages.confirmPasswordLabel, "pw");
			expectRefused(w, Messages.usernameTooLongError);
			press(d, IDialogConstants.CANCEL_LABEL);
		});
		withDialogs(() -> press(wizard, Messages.modifyDefaultUserSettingsButton), w -> {
			Composite d = w.getShell();
			// With no setting ticked the defaults dialog keeps OK disabled from the start.
			check(!button(d, IDialogConstants.OK_LABEL).isEnabled(), "defaults OK without any setting");
			tick(d, Messages.descriptionLabel);
			type(d, Messages.descriptionLabel, "d".repeat(64));
			expectRefused(w, Messages.descriptionTooLongError);
			press(d, IDialogConstants.CANCEL_LABEL);
		});
		withDialogs(() -> press(wizard, Messages.deleteUserButton), w -> {
			// The delete dialog must be an InputDialog whose OK stays disabled while the name is
			// empty.
			check(w instanceof InputDialog && !button(w.getShell(), IDialogConstants.OK_LABEL).isEnabled(), "delete OK with no name");
			press(w.getShell(), IDialogConstants.CANCEL_LABEL);
		});
		// All three dialogs were cancelled, so the table is empty and Finish stays disabled.
		check(actions.getItemCount() == 0 && !button(wizard, IDialogConstants.FINISH_LABEL).isEnabled(), "actions after cancelling: " + rows(actions));
		withDialogs(() -> press(wizard, Messages.advancedCommandButton), answer("about"));
		check(button(wizard, IDialogConstants.FINISH_LABEL).isEnabled(), "Finish disabled with an action");
		actions.setSelection(0);
		actions.notifyListeners(SWT.Selection, new Event());
		// Removing the only action must disable Finish again.
		press(wizard, Messages.removeActionButton);
		check(actions.getItemCount() == 0 && !button(wizard, IDialogConstants.FINISH_LABEL).isEnabled(), "Finish enabled without actions");
		press(wizard, IDialogConstants.CANCEL_LABEL);
		check(wizard.isDisposed() && a1.received.size() == sent, "cancelled wizard sent " + a1.received);

		MassCfgProgressView view = (MassCfgProgressView) page().showView(MassCfgProgressView.ID);
		// A directory cannot be written as a file, so exporting into it must throw IOException; an
		// export that returns normally ends in the AssertionError instead.
		File folder = Files.createTempDirectory("export").toFile();
		try {
			exportAction(view, ExportTreeCSVAction.class).export(folder);
			throw new AssertionError("exported into a folder");
		} catch (IOException expected) {
			// the action's run() shows this in an error dialog
		} finally {
			// Deleting removes the empty temporary directory afterwards.
			folder.delete();
		}
	}

	// --- the wizard and its dialogs ---

	/** Opens the user wizard as MassCfgWizardHandler does, without blocking, over the devices. */
	static Shell openUserWizard(String... ids) {
		// The wizard dialog is parented on the active workbench window's shell.
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		UserMassCfgWizard wizard = new UserMassCfgWizard(new ArrayList<>(devices(ids)));
		MassCfgWizardDialog dialog = new MassCfgWizardDialog(shell, wizard);
		dialog.setPageSize(700, 400);
		// create() must come before the page listener and the cancel button lookup, because the
		// dialog's buttons exist only once it is created.
		dialog.create();
		dialog.addPageChangedListener(wizard);
		wizard.setCancelButton(dialog.getCancelButton());
		// Without blocking, open() returns at once so the check can drive the dialog's shell
		// directly.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog.getShell();
	}

	/** Types the text into an input dialog and presses OK. */
	static Consumer<Window> answer(String text) {
		// The callback fails unless it gets an InputDialog, sets the first Text found in its shell
		// and presses OK.
		return w -> {
			check(w instanceof InputDialog, "not an input dialog: " + w);
			find(w.getShell(), Text.class).setText(text);
			press(w.getShell(), IDialogConstants.OK_LABEL);
		};
	}

	/** The dialog shows the error and keeps OK disabled. */
	static void expectRefused(Window w, String error) {
		// The dialog is cast to TitleAreaDialog, so any other dialog type fails with a
		// ClassCastException; the error must match the given text exactly.
		check(error.equals(((TitleAreaDialog) w).getErrorMessage()), "error shown: " + ((TitleAreaDialog) w).getErrorMessage());
		check(!button(w.getShell(), IDialogConstants.OK_LABEL).isEnabled(), "OK enabled despite: " + error);
	}

	/** The control after the label with this text: the field of that form row. */
	static Control after(Composite root, String labelText) {
		// The first Label with exactly this text is used; a label with no sibling after it makes
		// the indexed get below throw.
		Label label = all(root, Label.class).stream().filter(l -> labelText.equals(l.getText())).findFirst()
				.orElseThrow(() -> new AssertionError("no label " + labelText));
		List<Control> siblings = Arrays.asList(label.getParent().getChildren());
		return siblings.get(siblings.indexOf(label) + 1);
	}

	/**
	 * Precondition: the control after the label must be a Text, or the cast fails.
	 */
	static void type(Composite root, String labelText, String text) {
		((Text) after(root, labelText)).setText(text);
	}

	/** Checks the check box in front of the label with this text. */
	static void tick(Composite root, String labelText) {
		// The box is the sibling just before the label; a label that is its parent's first child
		// makes the index -1 and the get throws.
		Label label = all(root, Label.class).stream().filter(l -> labelText.equals(l.getText())).findFirst()
				.orElseThrow(() -> new AssertionError("no label " + labelText));
		List<Control> siblings = Arrays.asList(label.getParent().getChildren());
		setBox((Button) siblings.get(siblings.indexOf(label) - 1), true);
	}

	/** Checks the check box with this text. */
	static void tickBox(Composite root, String text) {
		setBox(button(root, text), true);
	}

	static void untick(Composite root, String text) {
		setBox(button(root, text), false);
	}

	static void setBox(Button box, boolean selected) {
		// A null or non-check button fails the check before anything is changed.
		check(box != null && (box.getStyle() & SWT.CHECK) != 0, "no check box " + box);
		box.setSelection(selected);
		// setSelection alone sends no event, so the Selection event is fired to make the dialog or
		// page react as to a click.
		box.notifyListeners(SWT.Selection, new Event());
	}

	static List<String> rows(Table table) {
		// Joins the first two columns of each row with " | ", the form the expected action rows
		// use.
		return Arrays.stream(table.getItems()).map((TableItem i) -> i.getText(0) + " | " + i.getText(1)).toList();
	}

	// --- the view ---

	static Tree tree(MassCfgProgressView view) {
		// The tree is reached through the view's adapter for its TreeViewer.
		return ((TreeViewer) view.getAdapter(TreeViewer.class)).getTree();
	}

	@SuppressWarnings("unchecked")
	static List<ColumnInfo> columns(MassCfgProgressView view) {
		// The view hands out its column descriptions through getAdapter; the cast to a list is
		// unchecked.
		return (List<ColumnInfo>) view.getAdapter(ColumnInfo.class);
	}

	static TreeColumn treeColumn(MassCfgProgressView view, String header) {
		// Finds the first column whose header equals the text exactly and fails if none does.
		return Arrays.stream(tree(view).getColumns()).filter(c -> c.getText().equals(header)).findFirst()
				.orElseThrow(() -> new AssertionError("no column " + header));
	}

	static List<String> column(MassCfgProgressView view, String header) {
		Tree tree = tree(view);
		int index = Arrays.asList(tree.getColumns()).indexOf(treeColumn(view, header));
		// Only top-level items are read, so rows hidden by the filter bar are left out of the
		// result.
		return Arrays.stream(tree.getItems()).map(i -> i.getText(index)).toList();
	}

	static TreeItem row(MassCfgProgressView view, String hostname) {
		Tree tree = tree(view);
		int index = Arrays.asList(tree.getColumns()).indexOf(treeColumn(view, Messages.hostname));
		// Rows are matched on the hostname column, whatever its position, and the first match
		// wins.
		return Arrays.stream(tree.getItems()).filter(i -> i.getText(index).equals(hostname)).findFirst()
				.orElseThrow(() -> new AssertionError("no row " + hostname));
	}

	static String cell(MassCfgProgressView view, String hostname, String header) {
		Tree tree = tree(view);
		// The column index is looked up by header each time, so cells still resolve after columns
		// are shown or hidden.
		return row(view, hostname).getText(Arrays.asList(tree.getColumns()).indexOf(treeColumn(view, header)));
	}

	static String status(MassCfgProgressView view, String hostname) {
		return cell(view, hostname, Messages.status);
	}

	/** Selects the device's row as a click does. */
	static void select(MassCfgProgressView view, String hostname) {
		Tree tree = tree(view);
		TreeItem item = row(view, hostname);
		// The selection is set and then announced with an event carrying the item, since
		// setSelection notifies no listeners.
		tree.setSelection(item);
		Event e = new Event();
		e.item = item;
		tree.notifyListeners(SWT.Selection, e);
	}

	/** The items of the tree's context menu, as it shows them for the selection. */
	static MenuItem[] contextMenu(MassCfgProgressView view) {
		Menu menu = tree(view).getMenu();
		// The Show event lets whatever fills the menu on display build its items for the current
		// selection before they are read.
		menu.notifyListeners(SWT.Show, new Event());
		return menu.getItems();
	}

	/** The in progress, completed and successful labels of the progress panel. */
	static List<String> counts(Composite panel) {
		// The first three labels that all() returns are taken and any later labels are ignored.
		return all(panel, Label.class).stream().map(Label::getText).limit(3).toList();
	}

	/**
	 * Builds the expected texts from the same message patterns; for example counts(0, 3, 1) gives
	 * the in progress text with 0, completed with 3 and successful with 1.
	 */
	static List<String> counts(int inProgress, int completed, int successful) {
		return List.of(MessageFormat.format(Messages.inProgress, inProgress), MessageFormat.format(Messages.completed, completed),
				MessageFormat.format(Messages.successful, successful));
	}

	/** The export action of the view's export drop-down. */
	static <T> T exportAction(MassCfgProgressView view, Class<T> type) {
		// Searches the view's tool bar for the export drop-down and returns the first entry in its
		// menu whose action is of the requested type.
		for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
			if (item instanceof ActionContributionItem a && a.getAction() instanceof ExportMenuAction menu) {
				for (IContributionItem entry : menu.getMenuManager().getItems()) {
					if (entry instanceof ActionContributionItem e && type.isInstance(e.getAction())) {
						return type.cast(e.getAction());
					}
				}
			}
		}
		// Reached only when no drop-down entry matched the type.
		throw new AssertionError("no " + type.getSimpleName() + " in the view's tool bar");
	}

	/** Runs the view's export action into a file and returns the file's lines. */
	static List<String> export(MassCfgProgressView view, Class<?> type) throws IOException {
		// The export goes into a fresh temporary file, read back line by line and deleted in the
		// finally block.
		File file = File.createTempFile("export", ".out");
		try {
			Object action = exportAction(view, type);
			// Any type other than the CSV action is cast to the text export action.
			if (action instanceof ExportTreeCSVAction csv) {
				csv.export(file);
			} else {
				((ExportTreeTxtAction) action).export(file);
			}
			return Files.readAllLines(file.toPath());
		} finally {
			file.delete();
		}
	}

	// --- the workbench and the appliances ---

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static IMassCfgService service() {
		return PlatformUI.getWorkbench().getService(IMassCfgService.class);
	}

	static void execute(String commandId) {
		try {
			// A null parameter is passed for the event; any exception from the command is rethrown
			// as AssertionError so it fails the check.
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Appliance appliance(String id) {
		// Appliances are looked up by id in the shared simulated set, so state they record carries
		// over between checks.
		return SimulatedAppliances.get().byId(id);
	}

	static List<Device> devices(String... ids) {
		// Keeps the order of the ids, which the wizards and pushes receive as their device order.
		return Arrays.stream(ids).map(id -> appliance(id).device).toList();
	}

	static MassCfgSetting setting(String section, String key, String kind, String value) {
		// The value is created from its kind text and then given the string value, so the value
		// must suit that kind.
		MassCfgValue v = MassCfgValue.create(kind, null);
		v.set(value);
		// The section and key form the id, and the key also serves as the name.
		return new MassCfgSetting(new MassCfgId(section, key), key, v, false);
	}

	static <T extends Control> T find(Composite root, Class<T> type) {
		// The first control of the type that all() returns is used; finding none fails the check.
		List<T> all = all(root, type);
		check(!all.isEmpty(), "no " + type.getSimpleName() + " in " + root);
		return all.get(0);
	}
}

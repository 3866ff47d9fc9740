/*
 * Drives the config.ini mass configuration wizard through its real widgets, faking clicks by
 * setting widget state and firing SWT events, and reads the outcome from saved files in
 * MassCfgService.savedDir(), from the SimulatedAppliances INI maps and from the IMassCfgService
 * results. Every check runs on the UI thread, opens the dialog with Wizard.open without blocking,
 * and steps through pages with Wizard.press so a disabled button fails at once with the page's
 * error. Modal dialogs are handled by answering, whose timer poll runs inside the dialog's own
 * event loop. Checks share the saved directory and appliance state, so each one first writes or
 * deletes the files and retrieval records it depends on.
 */
package com.obmenix.isxc.massconfig.ui.tests;

import static com.obmenix.isxc.massconfig.ui.tests.Checks.all;
import static com.obmenix.isxc.massconfig.ui.tests.Checks.button;
import static com.obmenix.isxc.massconfig.ui.tests.Checks.check;
import static com.obmenix.isxc.massconfig.ui.tests.Checks.press;
import static com.obmenix.isxc.massconfig.ui.tests.Checks.says;
import static com.obmenix.isxc.massconfig.ui.tests.Checks.waitUntil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;

import com.obmenix.isxc.device.model.device.IDeviceService;
import com.obmenix.isxc.massconfig.MassCfgResult;
import com.obmenix.isxc.massconfig.MassCfgResult.Status;
import com.obmenix.isxc.massconfig.model.IMassCfgService;
import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.massconfig.ui.commands.MassCfgWizardHandler.MassCfgWizardDialog;
import com.obmenix.isxc.massconfig.ui.dialogs.DSTDialog;
import com.obmenix.isxc.massconfig.ui.dialogs.RAPXUserDialog;
import com.obmenix.isxc.massconfig.ui.wizards.MassCfgWizard;
import com.obmenix.isxc.massconfig.ui.wizards.pages.configini.MassCfgSaveSettingsPage;
import com.obmenix.isxc.massconfig.ui.wizards.pages.configini.MassCfgSelectActionPage;
import com.obmenix.isxc.massconfig.ui.wizards.pages.configini.MassCfgSelectDestinationPage;
import com.obmenix.isxc.massconfig.ui.wizards.pages.configini.MassCfgSelectEditCfgPage;
import com.obmenix.isxc.massconfig.ui.wizards.pages.configini.MassCfgSelectSettingsPage;
import com.obmenix.isxc.massconfig.ui.wizards.pages.configini.MassCfgSelectSrcCfgPage;
import com.obmenix.isxc.massconfig.ui.wizards.pages.configini.MassCfgSelectSrcDevicePage;
import com.obmenix.isxc.standin.SimulatedAppliances;
import com.obmenix.isxc.standin.services.MassCfgService;
import com.obmenix.isxc.widgetutils.dialogs.ComboDialog;
import com.obmenix.isxc.widgetutils.dialogs.PasswordDialog;
import com.obmenix.isxc.widgetutils.dialogs.SpinnerDialog;
import com.obmenix.varlib.model.devices.Device;
import com.obmenix.varlib.model.security.Permission;

/**
 * Jobs J4 to J8: the config.ini wizard, opened as the mass configuration command opens it and
 * driven through its pages' own widgets; the results are read from the stand-in's saved
 * configurations and appliances.
 */
public class ConfigIniWizardChecks {
	/**
	 * View id of the progress view; J6 hides it first so that finding it afterwards proves the
	 * push opened it.
	 */
	static final String PROGRESS_VIEW = "com.obmenix.isxc.massconfig.ui.views.massCfgProgressView";

	/** J4: a never retrieved device is retrieved, then its checked and changed settings are saved; a taken name asks first, filtered out or not. */
	public static void createSavesTheCheckedSettingsOfANewlyRetrievedDevice() throws Exception {
		// Clears the retrieval record so pod-11 counts as never retrieved and the source page
		// warns.
		forgetRetrieval("pod-11");
		// Gives the taken name some content, so a declined overwrite can be seen leaving it
		// unchanged.
		save("j4-existing", "[System]\nName = old\n");
		// Removes any file left from an earlier run, so the save at the end is a fresh one.
		delete("j4-new");
		Wizard w = Wizard.open(Messages.createNewCfg);
		try {
			w.next();
			Tree devices = tree(w.page(MassCfgSelectSrcDevicePage.NAME));
			TreeItem pod = row(devices, "pod-11");
			select(pod);
			// A never retrieved source shows the warning and keeps Next disabled until its
			// settings are fetched.
			check(Messages.notRetrievedWarning.equals(w.error()) && !w.enabled(IDialogConstants.NEXT_ID), "a never retrieved source is taken");
			// The single step only waits for the progress dialog to appear and leaves it to finish
			// on its own.
			answering(() -> press(w.page(MassCfgSelectSrcDevicePage.NAME), Messages.retrieveDeviceSettings), on(ProgressMonitorDialog.class, d -> {}));
			// The retrieval runs on after the progress dialog shows, so this waits up to 10 s for
			// Next to come back.
			waitUntil(() -> w.enabled(IDialogConstants.NEXT_ID), 10000, "the retrieval ends");
			String age = row(devices, "pod-11").getText(column(devices, Messages.lastRetrieved));
			// The age column reads either the just-retrieved text or a count of seconds, depending
			// on how long the retrieval took.
			check(age.equals(Messages.cfgJustRetrieved) || age.endsWith(Messages.seconds + " ago"), "age after the retrieval: " + age);

			Tree settings = w.nextToSettings();
			// Ticking DNS servers saves both DNS.Primary and DNS.Secondary, as the final check
			// shows; the two edited settings end up saved without a tick.
			tick(item(settings, "Location"), true);
			tick(item(settings, "DNS servers"), true);
			edit(w, "Appliance name", on(InputDialog.class, d -> answer(d, "pod-j4")));
			edit(w, "Log level", on(ComboDialog.class, d -> pick(d, "debug")));
			w.next();
			Text name = text(w.page(MassCfgSaveSettingsPage.NAME));
			// With the filter "j4-new" the existing name is hidden, so the overwrite question
			// below proves taken names are found even when filtered out.
			filter(w.page(MassCfgSaveSettingsPage.NAME), "j4-new", "j4-existing", false);
			name.setText("j4-existing");
			answering(() -> w.press(IDialogConstants.FINISH_ID), on(MessageDialog.class, d -> {
				check(says(d.getShell(), Messages.overwriteExisting), "not the overwrite question");
				press(d.getShell(), IDialogConstants.CANCEL_LABEL);
			}));
			// Cancelling the overwrite question must keep the wizard open and leave the old file's
			// single value in place.
			check(!w.getShell().isDisposed() && saved("j4-existing").equals(Map.of("System.Name", "old")), "declined overwrite went on");
			name.setText("j4-new");
			answering(() -> w.press(IDialogConstants.FINISH_ID), on(MessageDialog.class, ok()));
			// A free name saves, the confirmation is answered with OK, and the dialog closes.
			check(w.getShell() == null || w.getShell().isDisposed(), "the wizard stays open");
		} finally {
			// Closing in finally keeps a failed check from leaving the wizard open for the next
			// check.
			w.close();
		}
		check(saved("j4-new").equals(Map.of("System.Name", "pod-j4", "System.Location", "Data center", "DNS.Primary", "dns1.example.lan",
				"DNS.Secondary", "dns2.example.lan", "Logging.Level", "debug")), "saved " + saved("j4-new"));
	}

	/** J5: saved configurations are renamed (a bad name refused, a taken one, filtered out, asked first) and deleted, then one is opened, changed and saved again. */
	public static void editRenamesDeletesAndResavesSavedCfgs() throws Exception {
		// Three saved configurations: j5-a is renamed, j5-b is the taken name and is later
		// deleted, and j5-c is opened and saved again.
		save("j5-a", "[System]\nName = a\n");
		save("j5-b", "[System]\nName = b\n");
		save("j5-c", "[System]\nName = lab\nLocation = Hall\n[Network]\nMTU = 1400\n");
		delete("j5-renamed");
		Wizard w = Wizard.open(Messages.editSavedCfg);
		try {
			w.next();
			Composite page = w.page(MassCfgSelectEditCfgPage.NAME);
			Tree cfgs = tree(page);
			// Hides j5-b so the rename to that name can only be found as taken through the saved
			// files, not the tree.
			filter(page, "j5-a", "j5-b", false);
			select(item(cfgs, "j5-a"));
			answering(() -> press(page, Messages.rename), on(InputDialog.class, d -> answer(d, "j5-b")), on(MessageDialog.class, d -> {
				check(says(d.getShell(), Messages.overwriteExisting), "not the overwrite question");
				press(d.getShell(), IDialogConstants.CANCEL_LABEL);
			}));
			// Clearing the filter shows j5-b again for the next selection.
			filter(page, "", "j5-b", true);
			check(exists("j5-a") && saved("j5-b").equals(Map.of("System.Name", "b")), "a declined overwrite renamed");
			// A name with a space disables OK and shows the valid-name message; the same dialog is
			// then answered with a valid name.
			answering(() -> press(page, Messages.rename), on(InputDialog.class, d -> {
				text(d.getShell()).setText("j5 renamed");
				check(!button(d.getShell(), IDialogConstants.OK_LABEL).isEnabled() && says(d.getShell(), Messages.enterValidName),
						"a name with a space is taken");
				answer(d, "j5-renamed");
			}));
			// Waits until both the file and the tree reflect the rename.
			waitUntil(() -> exists("j5-renamed") && !exists("j5-a") && item(cfgs, "j5-renamed") != null, 5000, "the rename");
			select(item(cfgs, "j5-b"));
			answering(() -> press(page, Messages.delete), on(MessageDialog.class, ok()));
			waitUntil(() -> !exists("j5-b") && item(cfgs, "j5-b") == null, 5000, "the deletion");

			select(item(cfgs, "j5-c"));
			Tree settings = w.nextToSettings();
			// Unticking MTU drops Network.MTU from the saved file, so the result holds only the
			// two System values.
			tick(item(settings, "MTU"), false);
			edit(w, "Location", on(InputDialog.class, d -> answer(d, "Hall-5")));
			w.next();
			// The save page is expected to offer the name of the configuration that was opened.
			check("j5-c".equals(text(w.page(MassCfgSaveSettingsPage.NAME)).getText()), "the save page does not offer the opened name");
			answering(() -> w.press(IDialogConstants.FINISH_ID), on(MessageDialog.class, ok()));
		} finally {
			w.close();
		}
		check(saved("j5-c").equals(Map.of("System.Name", "lab", "System.Location", "Hall-5")), "saved " + saved("j5-c"));
	}

	/**
	 * J6: a device's settings go to destinations, one lacking some; "common settings only" hides
	 * those; retrieving a device of the pages' stored choices again asks first; the progress view follows.
	 */
	public static void pushDeviceCfgReachesTheDestinations() throws Exception {
		forgetRetrieval("pod-11");
		IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Hiding the view first means the check after the push can only pass if the push opened
		// it.
		if (workbenchPage.findView(PROGRESS_VIEW) != null) {
			workbenchPage.hideView(workbenchPage.findView(PROGRESS_VIEW));
		}
		Wizard w = Wizard.open(Messages.pushDeviceCfg);
		try {
			w.next();
			Composite source = w.page(MassCfgSelectSrcDevicePage.NAME);
			select(row(tree(source), "app-1"));
			w.next();
			Composite page = w.page(MassCfgSelectDestinationPage.NAME);
			Tree devices = tree(page);
			// Clears the default select-all so only the ticked rows are destinations.
			toggle(page, Messages.selectAll, false);
			tick(row(devices, "pod-11"), true);
			// Clears the row selection, so the retrieval below works only on the ticked pod-11.
			devices.deselectAll();
			press(page, Messages.retrieveDeviceSettings);
			// The destination's retrieval runs in the background; Next returns once it ends.
			waitUntil(() -> w.enabled(IDialogConstants.NEXT_ID), 10000, "the destination's retrieval");
			tick(row(devices, "app-2"), true);
			tick(row(devices, "app-3"), true);

			Tree settings = w.nextToSettings();
			// Common settings only is on at first: app-1's name is shared by every destination,
			// but pod-11 has no SMTP server.
			check(item(settings, "Appliance name") != null && item(settings, "SMTP server") == null, "common settings only shows what pod-11 lacks");
			w.press(IDialogConstants.BACK_ID);
			tick(row(devices, "app-2"), false);
			tick(row(devices, "app-3"), false);
			// Retrieving again after the destination list changed asks first; cancelling keeps the
			// earlier settings.
			answering(() -> press(page, Messages.retrieveDeviceSettings), on(MessageDialog.class, d -> {
				check(says(d.getShell(), Messages.dontChangeList), "not the changed list question");
				press(d.getShell(), IDialogConstants.CANCEL_LABEL);
			}));
			w.press(IDialogConstants.BACK_ID);
			// Retrieving the source again also asks first; after a cancel the source must stay
			// valid with no error.
			answering(() -> press(source, Messages.retrieveDeviceSettings), on(MessageDialog.class, d -> press(d.getShell(), IDialogConstants.CANCEL_LABEL)));
			select(row(tree(source), "app-1"));
			check(w.error() == null, "a declined retrieval changed the source: " + w.error());
			w.next();
			tick(row(devices, "app-2"), true);
			tick(row(devices, "app-3"), true);
			w.nextToSettings();
			// Turning common settings off shows every setting of the source, including those
			// pod-11 lacks.
			toggle(w.page(MassCfgSelectSettingsPage.NAME), Messages.commonSettingsOnly, false);
			for (String title : List.of("Appliance name", "MTU", "Time zone", "SMTP server")) {
				tick(item(settings, title), true);
			}
			w.press(IDialogConstants.FINISH_ID);
		} finally {
			w.close();
		}
		check(workbenchPage.findView(PROGRESS_VIEW) != null, "no progress view");
		// pod-11 reports CFG_DIFFS_EXIST because it lacks SMTP server, while app-2 and app-3 take
		// every setting.
		check(pushed(3).equals(Map.of("app-2", Status.CFG_SUCCESS, "app-3", Status.CFG_SUCCESS, "pod-11", Status.CFG_DIFFS_EXIST)), "results " + pushed(3));
		// pod-11 gets the shared name but no Email.Server, matching its CFG_DIFFS_EXIST status.
		check(ini("app-2", "System.Name").equals("rack-a01") && ini("app-2", "Network.MTU").equals("1500") && ini("app-3", "DateTime.TimeZone").equals("UTC")
				&& ini("app-3", "Email.Server").equals("smtp.example.lan") && ini("pod-11", "System.Name").equals("rack-a01") && ini("pod-11", "Email.Server") == null,
				"appliances after the push");
	}

	/** J7: a saved configuration goes to destinations, one lacking some of its settings; one without a value blocks only while shown. */
	public static void pushSavedCfgReachesTheDestinations() throws Exception {
		// RetentionDays has an empty value, so ticking it leaves a setting without a value; DST is
		// a setting app-4 lacks.
		save("j7-cfg", "[System]\nLocation = Row-7\n[Network]\nMTU = 1300\n[DateTime]\nDST = disabled\n[Logging]\nLevel = info\nRetentionDays =\n");
		Wizard w = Wizard.open(Messages.pushSavedCfg);
		try {
			w.next();
			select(item(tree(w.page(MassCfgSelectSrcCfgPage.NAME)), "j7-cfg"));
			w.next();
			Composite page = w.page(MassCfgSelectDestinationPage.NAME);
			// Only app-3 and app-4 are destinations.
			toggle(page, Messages.selectAll, false);
			tick(row(tree(page), "app-3"), true);
			tick(row(tree(page), "app-4"), true);
			Tree settings = w.nextToSettings();
			Composite settingsPage = w.page(MassCfgSelectSettingsPage.NAME);
			toggle(settingsPage, Messages.commonSettingsOnly, false);
			tick(item(settings, "Retention days"), true);
			// A ticked setting with no value keeps Finish disabled.
			check(!w.enabled(IDialogConstants.FINISH_ID), "a setting without a value is taken");
			toggle(settingsPage, Messages.commonSettingsOnly, true);
			// With common settings only on, the empty setting is hidden and no longer blocks
			// Finish.
			check(w.enabled(IDialogConstants.FINISH_ID) && w.error() == null, "the hidden setting without a value still blocks the page");
			toggle(settingsPage, Messages.commonSettingsOnly, false);
			// The saved DST setting stays ticked even though app-4 has no such setting.
			check(item(settings, "Daylight saving time").getChecked(), "the saved setting that app-4 lacks is not checked");
			w.press(IDialogConstants.FINISH_ID);
		} finally {
			w.close();
		}
		// app-4 reports CFG_DIFFS_EXIST because of the missing DST setting, and the check below
		// finds no DST value on it.
		check(pushed(2).equals(Map.of("app-3", Status.CFG_SUCCESS, "app-4", Status.CFG_DIFFS_EXIST)), "results " + pushed(2));
		for (String id : List.of("app-3", "app-4")) {
			check(ini(id, "System.Location").equals("Row-7") && ini(id, "Network.MTU").equals("1300"), id + " after the push");
		}
		check(ini("app-3", "DateTime.DST").equals("disabled") && ini("app-4", "DateTime.DST") == null, "DST after the push");
	}

	/** J8: each kind of value opens its editor; invalid entries are refused with their message and the value stays. */
	public static void eachValueKindOpensItsEditor() throws Exception {
		// Removes a leftover from an earlier run so the final read holds only this run's values.
		delete("j8-values");
		Wizard w = Wizard.open(Messages.createNewCfg);
		try {
			w.next();
			select(row(tree(w.page(MassCfgSelectSrcDevicePage.NAME)), "app-1"));
			Tree settings = w.nextToSettings();
			edit(w, "SMTP server", on(InputDialog.class, d -> {
				// The exact class is compared, so a plain text setting must open InputDialog
				// itself and not a subclass.
				check(d.getClass() == InputDialog.class, "plain text opens " + d);
				answer(d, "mail.j8.lan");
			}));
			edit(w, "SMTP port", on(SpinnerDialog.class, d -> {
				// The spinner is set directly; OK then takes the value, which saves as "2525".
				all(d.getShell(), Spinner.class).get(0).setSelection(2525);
				press(d.getShell(), IDialogConstants.OK_LABEL);
			}));
			edit(w, "SMTP password", on(PasswordDialog.class, d -> {
				text(d.getShell()).setText("ab");
				// A two-character password disables OK and shows the too-short message until a
				// longer one is typed.
				check(!button(d.getShell(), IDialogConstants.OK_LABEL).isEnabled() && says(d.getShell(), Messages.stringTooShort), "a short password is taken");
				answer(d, "s3cret");
			}));
			// The combo shows a readable name, but the saved value is "EST", as the final check
			// expects.
			edit(w, "Time zone", on(ComboDialog.class, d -> pick(d, "Eastern Standard Time")));
			edit(w, "Daylight saving time", on(DSTDialog.class, d -> {
				Shell s = d.getShell();
				// Choosing custom DST with no dates picked disables OK.
				radio(s, Messages.customDST);
				check(!button(s, IDialogConstants.OK_LABEL).isEnabled(), "custom DST without dates is taken");
				List<Combo> combos = all(s, Combo.class);
				// Six combos in order: week, day and month for the start, then for the end; they
				// give "Second,Sunday,March" and "First,Sunday,November" in the saved value.
				String[] picks = { Messages.second, Messages.sunday, Messages.march, Messages.first, Messages.sunday, Messages.november };
				for (int i = 0; i < picks.length; i++) {
					combos.get(i).select(Arrays.asList(combos.get(i).getItems()).indexOf(picks[i]));
					// Combo.select fires no listeners, so the Selection event is sent by hand for
					// the dialog to see each pick.
					combos.get(i).notifyListeners(SWT.Selection, new Event());
				}
				// The first time widget is the start time and the second the end, saved as 02:00
				// and 03:00.
				all(s, DateTime.class).get(0).setTime(2, 0, 0);
				all(s, DateTime.class).get(1).setTime(3, 0, 0);
				press(s, IDialogConstants.OK_LABEL);
			}));
			edit(w, "Rack access user 1", on(RAPXUserDialog.class, d -> {
				// sunday.get(0) is the start and get(1) the end: end 08:00 then start 10:00 makes
				// an inverted range, and end 18:00 later gives the saved "sunday=10:00-18:00".
				List<DateTime> sunday = all(d.getShell(), DateTime.class);
				time(sunday.get(1), 8, 0);
				time(sunday.get(0), 10, 0);
				Text name = text(d.getShell());
				name.setText("Car=ol");
				// A name containing '=' disables OK and shows the invalid-format message in the
				// title area.
				check(!button(d.getShell(), IDialogConstants.OK_LABEL).isEnabled() && Messages.invalidFormat.equals(((TitleAreaDialog) d).getErrorMessage()),
						"a name with '=' is taken");
				name.setText("Carol");
				check(!button(d.getShell(), IDialogConstants.OK_LABEL).isEnabled(), "an inverted time range is taken");
				time(sunday.get(1), 18, 0);
				radio(d.getShell(), Messages.reardoor);
				press(d.getShell(), IDialogConstants.OK_LABEL);
			}));
			TreeItem user2 = item(settings, "Rack access user 2");
			String before = user2.getText(1);
			select(user2);
			// The context menu's items are only known after its Show event, so it is sent before
			// the items are looked up.
			Menu menu = settings.getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			// Mnemonic '&' marks are removed from both texts, and startsWith allows extra text
			// after the label.
			MenuItem direct = Arrays.stream(menu.getItems()).filter(i -> i.getText().replace("&", "").startsWith(Messages.editSettingDirectly.replace("&", "")))
					.findFirst().orElseThrow(() -> new AssertionError("no " + Messages.editSettingDirectly));
			answering(() -> direct.notifyListeners(SWT.Selection, new Event()), on(InputDialog.class, d -> {
				text(d.getShell()).setText("name=Bob,door=sidedoor");
				// An unknown door value is refused: OK stays disabled and the invalid-format
				// message shows.
				check(!button(d.getShell(), IDialogConstants.OK_LABEL).isEnabled() && says(d.getShell(), Messages.invalidFormat), "an unknown door is taken");
				press(d.getShell(), IDialogConstants.CANCEL_LABEL);
			}));
			// After cancelling, the setting keeps its earlier value and stays unticked.
			check(user2.getText(1).equals(before) && !user2.getChecked(), "the refused value changed the setting");
			// Ticking user 2 saves its unchanged value, "name=Bob,status=disabled,door=frontdoor".
			tick(user2, true);
			w.next();
			text(w.page(MassCfgSaveSettingsPage.NAME)).setText("j8-values");
			answering(() -> w.press(IDialogConstants.FINISH_ID), on(MessageDialog.class, ok()));
		} finally {
			w.close();
		}
		Map<String, String> saved = saved("j8-values");
		// User 1's value also holds the other days, so it is checked part by part and removed
		// before the exact map compare.
		String user1 = saved.remove("RackAccess.User1");
		check(user1 != null && user1.startsWith("name=Carol,") && user1.contains(",door=reardoor") && user1.contains(",sunday=10:00-18:00"), "user 1 saved as " + user1);
		check(saved.equals(Map.of("Email.Server", "mail.j8.lan", "Email.Port", "2525", "Email.Password", "s3cret", "DateTime.TimeZone", "EST",
				"DateTime.DST", "custom:Second,Sunday,March,02:00;First,Sunday,November,03:00", "RackAccess.User2", "name=Bob,status=disabled,door=frontdoor")),
				"saved " + saved);
	}

	/**
	 * The mistakes the pages check, each blocking the wizard until mended: a source never retrieved
	 * (and whose retrieval fails), a destination without settings, no destination, no setting,
	 * no or a bad configuration name.
	 */
	public static void pagesBlockTheWizardUntilMistakesAreMended() throws Exception {
		Wizard w = Wizard.open(Messages.pushDeviceCfg);
		try {
			w.next();
			Composite source = w.page(MassCfgSelectSrcDevicePage.NAME);
			// app-5 cannot be reached, so its retrieval fails with the connect error built by
			// MessageFormat.
			select(row(tree(source), "app-5"));
			answering(() -> press(source, Messages.retrieveDeviceSettings), on(MessageDialog.class, d -> {
				check(says(d.getShell(), MessageFormat.format(Messages.failedToRetrieveCfg, Messages.failedToConnect)), "not the retrieval error");
				press(d.getShell(), IDialogConstants.OK_LABEL);
			}));
			// After the failed retrieval the source still counts as never retrieved and Next stays
			// disabled.
			check(Messages.notRetrievedWarning.equals(w.error()) && !w.enabled(IDialogConstants.NEXT_ID), "an unreachable source is taken");
			select(row(tree(source), "app-1"));
			w.next();

			Composite page = w.page(MassCfgSelectDestinationPage.NAME);
			// All destinations are ticked at first, including rack-c10, never retrieved, so the
			// page shows missingCfgError.
			check(Messages.missingCfgError.equals(w.error()) && !w.enabled(IDialogConstants.NEXT_ID), "rack-c10, never retrieved, is taken");
			toggle(page, Messages.selectAll, false);
			check(!w.enabled(IDialogConstants.NEXT_ID), "no destination is taken");
			tick(row(tree(page), "app-2"), true);
			Tree settings = w.nextToSettings();
			check(!w.enabled(IDialogConstants.FINISH_ID), "no setting is taken");
			tick(item(settings, "Location"), true);
			check(w.enabled(IDialogConstants.FINISH_ID), "a checked setting is not taken");

			// Three Backs step from settings through destinations and source to the action page.
			w.press(IDialogConstants.BACK_ID);
			w.press(IDialogConstants.BACK_ID);
			w.press(IDialogConstants.BACK_ID);
			radio(w.page(MassCfgSelectActionPage.NAME), Messages.createNewCfg);
			w.next();
			// The create action skips the destination page, so Next from the source leads straight
			// to settings.
			tick(item(w.nextToSettings(), "Location"), true);
			w.next();
			check(!w.enabled(IDialogConstants.FINISH_ID), "no name is taken");
			text(w.page(MassCfgSaveSettingsPage.NAME)).setText("bad name!");
			// The name "bad name!" shows the valid-name error and keeps Finish disabled.
			check(Messages.enterValidName.equals(w.error()) && !w.enabled(IDialogConstants.FINISH_ID), "a bad name is taken");
		} finally {
			w.close();
		}
	}

	/** With no saved configuration, editing or pushing one blocks the action page only while chosen, whichever radio event comes last. */
	public static void actionPageRefusesSavedCfgActionsWithoutSavedCfgs() {
		// The page is built on a bare shell with no wizard, so only its own completion state and
		// error are checked.
		Shell shell = new Shell(Display.getCurrent());
		try {
			MassCfgSelectActionPage page = new MassCfgSelectActionPage(false);
			page.createControl(shell);
			// Choosing edit with no saved configuration makes the page incomplete and sets an
			// error.
			radio(shell, Messages.editSavedCfg);
			check(!page.isPageComplete() && page.getErrorMessage() != null, "editing is taken without saved configurations");
			radio(shell, Messages.createNewCfg);
			// The deselected edit radio also receives a Selection event, as a real click sends one
			// to both radios; the page must still end up complete with no error.
			button(shell, Messages.editSavedCfg).notifyListeners(SWT.Selection, new Event());
			check(page.isPageComplete() && page.getErrorMessage() == null, "the deselected edit choice blocks the page");
		} finally {
			shell.dispose();
		}
	}

	/** The wizard dialog as the mass configuration command builds it, with its buttons at hand. */
	static class Wizard extends MassCfgWizardDialog {
		/**
		 * The wizard the dialog was built over, kept to look up pages by name.
		 */
		final MassCfgWizard wizard;

		Wizard(MassCfgWizard wizard) {
			super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			this.wizard = wizard;
		}

		/** Opens it as the handler does, over the devices the user may configure, without blocking, and picks the action. */
		static Wizard open(String action) {
			// Only devices the user holds PERM_BOT_CONFIG on are passed to the wizard, as the
			// handler does.
			List<Device> devices = new ArrayList<>(PlatformUI.getWorkbench().getService(IDeviceService.class)
					.getAllDevicesWithPerm(new Permission[] { Permission.PERM_BOT_CONFIG }));
			MassCfgWizard wizard = new MassCfgWizard(devices);
			Wizard w = new Wizard(wizard);
			w.setPageSize(700, 400);
			// create() must run before the listeners are added and before the cancel button exists
			// to be passed to the wizard.
			w.create();
			w.addPageChangingListener(wizard);
			w.addPageChangedListener(wizard);
			wizard.setCancelButton(w.getCancelButton());
			// Non-blocking open returns at once, so the check keeps running on the UI thread while
			// the dialog is shown.
			w.setBlockOnOpen(false);
			w.open();
			// The action page is the first page, so choosing its radio here sets what the
			// following Next opens.
			radio(w.page(MassCfgSelectActionPage.NAME), action);
			return w;
		}

		Composite page(String name) {
			// Page controls exist only once the page was shown, so this is called only for pages
			// already reached.
			return (Composite) wizard.getPage(name).getControl();
		}

		boolean enabled(int id) {
			return getButton(id).isEnabled();
		}

		String error() {
			return getCurrentPage().getErrorMessage();
		}

		void press(int id) {
			// Failing here names the current page and its error, which says why the button is
			// disabled.
			check(enabled(id), "button " + id + " disabled on " + getCurrentPage().getName() + ": " + error());
			// Firing Selection runs the dialog's button handler as a click would.
			getButton(id).notifyListeners(SWT.Selection, new Event());
		}

		void next() {
			press(IDialogConstants.NEXT_ID);
		}

		/** Next to the settings page; its tree once the settings are read. */
		Tree nextToSettings() {
			next();
			Tree t = tree(page(MassCfgSelectSettingsPage.NAME));
			// Settings are read in the background after the page shows, so this waits up to 10 s
			// for the tree to fill.
			waitUntil(() -> t.getItemCount() > 0, 10000, "the settings are read");
			return t;
		}
	}

	/**
	 * One expected dialog: its type and the code that answers it.
	 */
	record Step(Class<?> type, Consumer<Window> answer) {
	}

	static Step on(Class<?> type, Consumer<Window> answer) {
		return new Step(type, answer);
	}

	/**
	 * Runs an action that opens dialogs, answering each step's dialog in turn; others, such as
	 * progress dialogs, are left alone. A failed step closes its dialog and fails the check.
	 */
	static void answering(Runnable action, Step... steps) {
		// Shells open before the action are recorded so that no earlier dialog is mistaken for an
		// answer.
		Display d = Display.getCurrent();
		List<Shell> before = List.of(d.getShells());
		List<Window> seen = new ArrayList<>();
		Throwable[] failure = new Throwable[1];
		boolean[] done = new boolean[1];
		Runnable[] poll = new Runnable[1];
		// The poll looks only for the next step's type; a new visible shell whose data is such a
		// window and not yet seen is answered, so steps are met in order.
		poll[0] = () -> {
			for (Shell sh : d.getShells()) {
				if (!done[0] && seen.size() < steps.length && failure[0] == null && !before.contains(sh) && sh.isVisible()
						&& steps[seen.size()].type().isInstance(sh.getData()) && !seen.contains(sh.getData())) {
					Window w = (Window) sh.getData();
					seen.add(w);
					try {
						// seen was already grown, so size minus one is the step for this window.
						steps[seen.size() - 1].answer().accept(w);
					} catch (Throwable t) {
						failure[0] = t;
						// Closing the failed dialog lets its modal loop return and the action
						// finish, so the failure can be reported.
						w.close();
					}
				}
			}
			// The poll reschedules itself every 50 ms until all steps are met, one fails, or the
			// check is over.
			if (!done[0] && seen.size() < steps.length && failure[0] == null) {
				d.timerExec(50, poll[0]);
			}
		};
		// Scheduled before the action runs, because a modal dialog opened by the action blocks
		// action.run and only the timer runs inside its loop.
		d.timerExec(50, poll[0]);
		try {
			action.run();
			// Dialogs may also open after the action returns, so this waits up to 15 s for every
			// step or a failure.
			waitUntil(() -> seen.size() == steps.length || failure[0] != null, 15000, "dialogs answered: " + seen);
		} finally {
			// Set in finally so a poll left pending stops rescheduling after a timeout too.
			done[0] = true;
		}
		// Errors such as the AssertionError thrown by check pass through as they are; other
		// throwables are wrapped.
		if (failure[0] instanceof Error e) {
			throw e;
		} else if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	static Consumer<Window> ok() {
		return d -> press(d.getShell(), IDialogConstants.OK_LABEL);
	}

	/** Types the text into an input dialog and presses OK. */
	static void answer(Window d, String value) {
		text(d.getShell()).setText(value);
		press(d.getShell(), IDialogConstants.OK_LABEL);
	}

	/** Picks the item of a combo dialog and presses OK. */
	static void pick(Window d, String value) {
		Combo c = all(d.getShell(), Combo.class).get(0);
		// The value must be one of the combo's items; indexOf gives -1 otherwise.
		c.select(Arrays.asList(c.getItems()).indexOf(value));
		press(d.getShell(), IDialogConstants.OK_LABEL);
	}

	/** Opens the editor of a setting with the page's Edit button, answering it with the step. */
	static void edit(Wizard w, String title, Step step) {
		Composite page = w.page(MassCfgSelectSettingsPage.NAME);
		select(item(tree(page), title));
		answering(() -> press(page, Messages.edit), step);
	}

	/** Chooses a radio button, unselecting the others of its group as a click does. */
	static void radio(Composite c, String text) {
		// Radio buttons are grouped by parent, so only siblings are changed.
		Button b = button(c, text);
		check(b != null, "no radio " + text);
		for (Control sibling : b.getParent().getChildren()) {
			if (sibling instanceof Button other && (other.getStyle() & SWT.RADIO) != 0) {
				// A fired Selection event does not change radio state, so the group is set by hand
				// to match a click.
				other.setSelection(other == b);
			}
		}
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** Sets a check box as a click does. */
	static void toggle(Composite c, String text, boolean on) {
		Button b = button(c, text);
		// Setting a check box to the state it already has would be no click, so that fails at
		// once.
		check(b != null && b.getSelection() != on, "check box " + text + " missing or already " + on);
		b.setSelection(on);
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** Types a filter into the page's filtered tree; runs the UI until it shows the item of the text, or hides it. */
	static void filter(Composite page, String filter, String text, boolean shown) {
		// Drains pending runnables first so the FilteredTree's initial text cannot overwrite the
		// filter typed next.
		while (Display.getCurrent().readAndDispatch()) {
			// the filtered tree first sets its initial text in an async runnable
		}
		all(page, FilteredTree.class).get(0).getFilterControl().setText(filter);
		// Filtering applies with a delay, so this waits up to 5 s for the item to appear or
		// vanish.
		waitUntil(() -> (item(tree(page), text) != null) == shown, 5000, "the filter " + filter);
	}

	/** Sets a time widget as the user does. */
	static void time(DateTime t, int hours, int minutes) {
		t.setTime(hours, minutes, 0);
		t.notifyListeners(SWT.Selection, new Event());
	}

	/** Sets an item's check box as a click does. */
	static void tick(TreeItem item, boolean on) {
		check(item != null, "no such item");
		item.setChecked(on);
		Event e = new Event();
		e.item = item;
		// SWT.CHECK in the detail marks the event as a check box change and not a plain selection.
		e.detail = SWT.CHECK;
		item.getParent().notifyListeners(SWT.Selection, e);
	}

	/** Selects an item as a click does. */
	static void select(TreeItem item) {
		check(item != null, "no such item");
		// setSelection fires no event, so the Selection event with the item follows by hand.
		item.getParent().setSelection(item);
		Event e = new Event();
		e.item = item;
		item.getParent().notifyListeners(SWT.Selection, e);
	}

	static Tree tree(Composite c) {
		// The first tree found under the composite; the pages used here each hold one tree.
		return all(c, Tree.class).get(0);
	}

	/** The first editable text field. */
	static Text text(Composite c) {
		// Read-only text fields are skipped; with no editable one, orElseThrow fails the check.
		return all(c, Text.class).stream().filter(t -> t.getEditable()).findFirst().orElseThrow();
	}

	/** The item (at any depth) whose first column shows the text, or null. */
	static TreeItem item(Tree t, String text) {
		return find(t.getItems(), text);
	}

	private static TreeItem find(TreeItem[] items, String text) {
		for (TreeItem i : items) {
			// Depth-first, parents before children, so the first matching item in tree order wins;
			// getText reads the first column.
			TreeItem found = text.equals(i.getText()) ? i : find(i.getItems(), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The row of a device page showing the device of the id. */
	static TreeItem row(Tree t, String id) {
		// Only top-level rows are searched, matched by the id of the Device in their data, not by
		// their text.
		return Arrays.stream(t.getItems()).filter(i -> i.getData() instanceof Device dev && dev.getId().equals(id)).findFirst()
				.orElseThrow(() -> new AssertionError("no row for " + id));
	}

	static int column(Tree t, String header) {
		TreeColumn[] columns = t.getColumns();
		for (int i = 0; i < columns.length; i++) {
			if (header.equals(columns[i].getText())) {
				return i;
			}
		}
		// A missing header fails the check instead of giving an index.
		throw new AssertionError("no column " + header);
	}

	/** Once the run over n destinations has ended: each device id's final status. */
	static Map<String, Status> pushed(int n) {
		IMassCfgService service = PlatformUI.getWorkbench().getService(IMassCfgService.class);
		Map<Device, MassCfgResult> results = new HashMap<>();
		waitUntil(() -> {
			// getResults fills the given map, so it is cleared on each poll to avoid stale
			// entries.
			results.clear();
			service.getResults(results);
			// Finished only when exactly n devices have results and each has a completed time; J6
			// waits for 3 and J7 for 2.
			return results.size() == n && results.values().stream().allMatch(r -> r.getCompletedTime() != null);
		}, 20000, "the push ends");
		Map<String, Status> out = new HashMap<>();
		results.forEach((dev, r) -> out.put(dev.getId(), r.getStatus()));
		return out;
	}

	/** A value of an appliance's config.ini, "SECTION.KEY", or null. */
	static String ini(String id, String key) {
		// Splits at the first dot only: "DateTime.TimeZone" gives section "DateTime" and key
		// "TimeZone"; the key must contain a dot.
		String[] sk = key.split("\\.", 2);
		// A missing section falls back to an empty map, so both a missing section and a missing
		// key give null.
		return SimulatedAppliances.get().byId(id).ini.getOrDefault(sk[0], Map.of()).get(sk[1]);
	}

	/** Makes the stand-in forget that the device's configuration was ever retrieved. */
	@SuppressWarnings("unchecked")
	static void forgetRetrieval(String id) throws Exception {
		// Reads MassCfgService's private retrievedAt map through reflection; without the device's
		// entry it counts as never retrieved.
		Field f = MassCfgService.class.getDeclaredField("retrievedAt");
		f.setAccessible(true);
		((Map<Device, Long>) f.get(PlatformUI.getWorkbench().getService(IMassCfgService.class))).remove(SimulatedAppliances.get().byId(id).device);
	}

	static void save(String name, String text) throws IOException {
		// The configuration's name is the file name in the saved directory, so writing a file is
		// saving a configuration.
		Files.writeString(MassCfgService.savedDir().resolve(name), text);
	}

	static void delete(String name) throws IOException {
		Files.deleteIfExists(MassCfgService.savedDir().resolve(name));
	}

	/**
	 * savedDir can throw IOException, which is turned into a failed check here.
	 */
	static boolean exists(String name) {
		try {
			return Files.exists(MassCfgService.savedDir().resolve(name));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** A saved configuration as "SECTION.KEY" to value. */
	static Map<String, String> saved(String name) throws IOException {
		// Each section's keys are flattened into "SECTION.KEY" entries in reading order; compares
		// with Map.of ignore that order.
		Map<String, String> out = new LinkedHashMap<>();
		try (InputStream in = Files.newInputStream(MassCfgService.savedDir().resolve(name))) {
			SimulatedAppliances.readIni(in).forEach((section, values) -> values.forEach((k, v) -> out.put(section + "." + k, v)));
		}
		return out;
	}
}

package com.obmenix.isxc.massconfig.ui.tests;

import static com.obmenix.isxc.massconfig.ui.tests.Checks.check;
import static com.obmenix.isxc.massconfig.ui.tests.Checks.press;
import static com.obmenix.isxc.massconfig.ui.tests.Checks.says;
import static com.obmenix.isxc.massconfig.ui.tests.Checks.waitUntil;
import static com.obmenix.isxc.massconfig.ui.tests.Checks.withDialogs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

import com.obmenix.isxc.massconfig.ui.Messages;
import com.obmenix.isxc.massconfig.ui.commands.RClickMassCfgWizardHandler;
import com.obmenix.isxc.massconfig.ui.dialogs.SelectMassConfigType;
import com.obmenix.isxc.massconfig.ui.wizards.MassCfgWizard;
import com.obmenix.isxc.massconfig.ui.wizards.UserMassCfgWizard;
import com.obmenix.isxc.standin.DevicesView;
import com.obmenix.isxc.standin.FtcSettingsHandler.FtcSettingsDialog;
import com.obmenix.isxc.standin.SignedInUser;
import com.obmenix.isxc.standin.SimulatedAppliances;
import com.obmenix.varlib.model.devices.Device;

/**
 * Jobs J1, J2, J3 and J12: the plug-in's commands as the workbench runs them.
 */
public class CommandChecks {
	/**
	 * These must match the command ids the plug-in declares; the checks run them by id as the
	 * workbench does.
	 */
	static final String MASS_CFG = "com.obmenix.isxc.massconfig.ui.commands.massCfgWizard";
	static final String RCLICK = "com.obmenix.isxc.massconfig.ui.commands.rClickMassCfgWizard";

	/** J1: the type choice (a device supports CLI user configuration) then the chosen wizard. */
	public static void massCfgCommandAsksTheTypeThenOpensTheChosenWizard() {
		List<IWizard> opened = new ArrayList<>();
		// The answers go in the order the dialogs appear: the type choice first, then the wizard
		// dialog.
		withDialogs(() -> execute(MASS_CFG), choose(Messages.configTypeIni), closeWizard(opened));
		withDialogs(() -> execute(MASS_CFG), choose(Messages.configTypeUser), closeWizard(opened));
		// Both runs add to the same list, so index 0 is the config.ini run and index 1 the user
		// run.
		check(opened.get(0) instanceof MassCfgWizard && opened.get(1) instanceof UserMassCfgWizard, "opened " + opened);
		List<Window> shown = withDialogs(() -> execute(MASS_CFG), w -> press(w.getShell(), "Cancel"));
		check(shown.get(0) instanceof SelectMassConfigType, "first dialog " + shown);
		// A JFace window stores itself as its shell's data, so this finds any wizard still showing
		// after Cancel ended the command.
		check(Arrays.stream(Display.getCurrent().getShells()).noneMatch(s -> s.isVisible() && s.getData() instanceof WizardDialog),
				"a wizard opened after Cancel");
	}

	/** J1: a user with the config permission on no device gets the error. */
	public static void massCfgCommandWithoutPermittedDevicesShowsTheError() {
		// The finally block signs "operator" back in, so later checks run as that user even when
		// this one fails.
		SignedInUser.signIn("viewer");
		try {
			// This is a one-element array because the lambda may only capture effectively final
			// locals.
			boolean[] error = new boolean[1];
			withDialogs(() -> execute(MASS_CFG), w -> {
				error[0] = says(w.getShell(), Messages.noDevicesToCfg);
				w.close();
			});
			check(error[0], "no error about the missing devices");
		} finally {
			SignedInUser.signIn("operator");
		}
	}

	/** J2: the wizard gets the selected devices that are configurable and, unless admin, permitted. */
	public static void rightClickCommandOpensTheWizardOverTheConfigurableSelection() throws Exception {
		List<IWizard> opened = new ArrayList<>();
		// rack-b01 stays; the camera (no cfg type) and rack-c11 (not permitted) go: no CLI device left
		withDialogs(() -> rightClick("app-3", "cam-1", "app-6"), closeWizard(opened));
		// With no CLI device left there is no type choice, so the wizard is the first and only
		// dialog. List equality is order-sensitive, and the wizard keeps the selection order.
		check(devicesOf(opened.get(0)).equals(devices("app-3")), "wizard over " + devicesOf(opened.get(0)));
		// an administrator keeps rack-c11, which supports CLI user configuration: the type choice
		SignedInUser.signIn("admin");
		try {
			// With rack-c11 kept, the type choice comes before the wizard, so it is answered
			// first.
			withDialogs(() -> rightClick("app-3", "cam-1", "app-6"), choose(Messages.configTypeIni), closeWizard(opened));
		} finally {
			SignedInUser.signIn("operator");
		}
		check(devicesOf(opened.get(1)).equals(devices("app-3", "app-6")), "admin's wizard over " + devicesOf(opened.get(1)));
		// nothing configurable and permitted: nothing opens
		int shells = Display.getCurrent().getShells().length;
		// No dialog is expected, so the handler runs without answers; a changed shell count means
		// something opened.
		rightClick("cam-1", "app-6");
		check(Display.getCurrent().getShells().length == shells, "something opened");
	}

	/** J3: the right click command is enabled only for a configurable pod of the server that the user may configure. */
	public static void rightClickCommandIsEnabledForPermittedConfigurablePods() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		DevicesView view = (DevicesView) page.showView(DevicesView.ID);
		// Activating the view makes its viewer's selection the workbench selection that the
		// command's enablement is evaluated against.
		page.activate(view);
		Command command = PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(RCLICK);
		// The iteration order of Map.of is unspecified. Each case stands alone, because the
		// selection is replaced every time.
		Map<List<String>, Boolean> cases = Map.of(
				List.of("app-1"), true,
				List.of("cam-1", "app-2"), true,
				List.of("pod-11"), false,
				List.of("cam-1"), false,
				List.of("app-6"), false);
		cases.forEach((ids, enabled) -> {
			view.getViewer().setSelection(new StructuredSelection(devices(ids.toArray(String[]::new))));
			// Enablement may lag the selection change, so each case waits up to 5 s.
			waitUntil(() -> command.isEnabled() == enabled, 5000, ids + " enabled should be " + enabled);
		});
	}

	/** J12: the page's file transfer settings button runs the host's command with its help contexts. */
	public static void fileTransferSettingsButtonRunsTheHostCommand() {
		String[] helpId = new String[1];
		withDialogs(() -> execute(MASS_CFG), choose(Messages.configTypeIni), w -> {
			// Next leads from the action page to the source device page, which holds the file
			// transfer settings button.
			press(w.getShell(), IDialogConstants.NEXT_LABEL);
			press(w.getShell(), Messages.fileTransferSettings);
			w.close();
		}, w -> {
			helpId[0] = ((FtcSettingsDialog) w).getHelpId();
			w.close();
		});
		check(helpId[0] != null && helpId[0].endsWith("MassCfgSelectSrcDevicePage_ContextId"), "help context " + helpId[0]);
	}

	static void execute(String commandId) {
		try {
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
		} catch (Exception e) {
			// Wrapping checked exceptions lets callers use this inside lambdas; any failure
			// surfaces as a failed check.
			throw new AssertionError(e);
		}
	}

	/** Runs the right click handler as the workbench does, with the given devices selected. */
	static void rightClick(String... ids) {
		// The handler reads the selection from this context variable, as it would under the
		// workbench.
		EvaluationContext context = new EvaluationContext(null, new Object());
		context.addVariable("selection", new StructuredSelection(devices(ids)));
		try {
			// Only the application context matters here: there is no command, no parameter and no
			// trigger.
			new RClickMassCfgWizardHandler().execute(new ExecutionEvent(null, Map.of(), null, context));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static List<Device> devices(String... ids) {
		return Arrays.stream(ids).map(id -> SimulatedAppliances.get().byId(id).device).toList();
	}

	static Consumer<Window> choose(String type) {
		return w -> {
			check(w instanceof SelectMassConfigType, "not the type choice: " + w);
			press(w.getShell(), type);
			press(w.getShell(), "OK");
		};
	}

	static Consumer<Window> closeWizard(List<IWizard> opened) {
		return w -> {
			// The dialog is answered once it shows its first page, so the wizard is taken from
			// that page.
			opened.add(((WizardDialog) w).getCurrentPage().getWizard());
			w.close();
		};
	}

	@SuppressWarnings("unchecked")
	static List<Device> devicesOf(IWizard wizard) throws Exception {
		// getDeclaredField looks only at the wizard's own class. Each wizard must declare
		// "selectedDevices" itself, and renaming the field breaks this.
		Field f = wizard.getClass().getDeclaredField("selectedDevices");
		f.setAccessible(true);
		return (List<Device>) f.get(wizard);
	}
}

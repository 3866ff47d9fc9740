package com.obmenix.isxc.massconfig.ui.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Helpers of the checks that run inside the workbench, on its UI thread.
 */
public class Checks {
	public static void awaitWorkbench(long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			if (PlatformUI.isWorkbenchRunning()) {
				IWorkbench wb = PlatformUI.getWorkbench();
				boolean[] ready = new boolean[1];
				// The workbench state is read on the UI thread; the array carries the answer out
				// of the lambda.
				wb.getDisplay().syncExec(() -> ready[0] = !wb.isStarting() && wb.getActiveWorkbenchWindow() != null);
				if (ready[0]) {
					return;
				}
			}
			// Polls every 100 ms until the deadline.
			Thread.sleep(100);
		}
		throw new AssertionError("workbench did not come up in " + timeoutMs + " ms");
	}

	static void check(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}

	/** Runs the UI's event loop until the condition holds; fails after timeoutMs. */
	static void waitUntil(BooleanSupplier condition, long timeoutMs, String message) {
		// Must run on the UI thread; on any other thread getCurrent returns null.
		Display d = Display.getCurrent();
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			// The deadline is checked only between events, so one long event can overrun it.
			check(System.currentTimeMillis() < end, "timed out: " + message);
			if (!d.readAndDispatch()) {
				// A 20 ms timer wakes sleep(), so the condition is checked at least that often
				// even when no events come.
				d.timerExec(20, () -> {});
				d.sleep();
			}
		}
	}

	/**
	 * Runs an action that opens dialogs (blocking or not), answering them in turn: each step gets
	 * the next dialog that opens. Returns the dialogs answered; fails when a step found none.
	 */
	@SafeVarargs
	static List<Window> withDialogs(Runnable action, Consumer<Window>... steps) {
		Display d = Display.getCurrent();
		List<Window> seen = new ArrayList<>();
		// Shells open before the action never count as its dialogs.
		List<Shell> before = List.of(d.getShells());
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			// The poll re-arms itself every 50 ms until every step has had a dialog.
			if (seen.size() < steps.length) {
				d.timerExec(50, poll[0]);
			}
			for (Shell sh : d.getShells()) {
				// Only visible new shells whose data is a Window count, and each is answered once,
				// in the order found.
				if (seen.size() < steps.length && !before.contains(sh) && sh.isVisible() && sh.getData() instanceof Window w && !seen.contains(w)) {
					seen.add(w);
					steps[seen.size() - 1].accept(w);
				}
			}
		};
		// Armed before the action because a blocking dialog keeps action.run() from returning
		// until a step closes it; the timer still fires inside that dialog's event loop.
		d.timerExec(50, poll[0]);
		action.run();
		// For dialogs that do not block, the event loop runs here until all are answered, for at
		// most 10 s.
		waitUntil(() -> seen.size() == steps.length, 10000, "dialogs answered: " + seen);
		return seen;
	}

	/** The controls of the type in the composite and its children, depth first, in creation order. */
	static <T extends Control> List<T> all(Composite c, Class<T> type) {
		List<T> out = new ArrayList<>();
		for (Control child : c.getChildren()) {
			if (type.isInstance(child)) {
				out.add(type.cast(child));
			}
			if (child instanceof Composite cc) {
				out.addAll(all(cc, type));
			}
		}
		return out;
	}

	/** The first button of the composite (or its children) whose text, without '&', is the given one. */
	static Button button(Composite c, String text) {
		// Mnemonic ampersands are dropped on both sides, so &OK and OK match.
		return all(c, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(text.replace("&", ""))).findFirst().orElse(null);
	}

	/** Whether the composite shows the text in a label or a text field. */
	static boolean says(Composite c, String text) {
		return all(c, Label.class).stream().anyMatch(l -> text.equals(l.getText())) || all(c, Text.class).stream().anyMatch(t -> text.equals(t.getText()));
	}

	/** Clicks the button with the given text. */
	static void press(Composite c, String text) {
		Button b = button(c, text);
		check(b != null, "no button " + text);
		if ((b.getStyle() & SWT.RADIO) != 0) {
			// The event alone changes no selection, so a radio button is selected first; other
			// buttons only get the event.
			b.setSelection(true);
		}
		b.notifyListeners(SWT.Selection, null);
	}
}

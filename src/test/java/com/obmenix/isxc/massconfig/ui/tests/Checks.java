package com.obmenix.isxc.massconfig.ui.tests;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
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
				wb.getDisplay().syncExec(() -> ready[0] = !wb.isStarting() && wb.getActiveWorkbenchWindow() != null);
				if (ready[0]) {
					return;
				}
			}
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
		Display d = Display.getCurrent();
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			check(System.currentTimeMillis() < end, "timed out: " + message);
			if (!d.readAndDispatch()) {
				d.timerExec(20, () -> {});
				d.sleep();
			}
		}
	}
}

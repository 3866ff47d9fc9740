/*
 * Each JUnit test factory names one check class, and checks turns its methods into dynamic tests.
 * Each test runs its method through onUiThread, which rethrows the method's failure on the test
 * thread. boot runs before all of them and starts the framework only the first time.
 */
package com.obmenix.isxc.massconfig.ui.tests;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.obmenix.isxc.standin.launch.Launcher;

/**
 * Runs in surefire's plain class loader: boots Equinox and the workbench once per JVM on its own
 * thread (the UI thread), then runs each public static method of the check classes, loaded through
 * the plug-in's bundle (test-classes is its fragment), on the UI thread, one test each.
 */
public class WorkbenchTest {
	/**
	 * Stays null until boot succeeds and serves as its run-once guard. It is static, so every test
	 * in the JVM shares the booted framework.
	 */
	static Bundle host;

	@BeforeAll
	static synchronized void boot() throws Throwable {
		if (host != null) {
			return;
		}
		EclipseStarter.setInitialProperties(Launcher.config(System.getProperty("java.class.path"), Paths.get("target/osgi-test-run")));
		// EclipseStarter.run blocks until the framework stops, so it gets its own thread. That
		// thread is a daemon, so it does not keep the JVM alive after the tests.
		Thread ui = new Thread(() -> {
			try {
				EclipseStarter.run(new String[0], null);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}, "workbench-ui");
		ui.setDaemon(true);
		ui.start();
		BundleContext ctx;
		// Polls every 50 ms, with no timeout, until the system bundle context exists and the
		// framework reports it is running.
		while ((ctx = EclipseStarter.getSystemBundleContext()) == null || !EclipseStarter.isRunning()) {
			Thread.sleep(50);
		}
		// orElseThrow fails boot if no bundle has the plug-in's symbolic name.
		host = Arrays.stream(ctx.getBundles()).filter(b -> "com.obmenix.isxc.massconfig.ui".equals(b.getSymbolicName())).findFirst().orElseThrow();
		invoke(host.loadClass(WorkbenchTest.class.getPackageName() + ".Checks").getMethod("awaitWorkbench", long.class), 60000L);
	}

	/** One test for each public static no-argument method of the named check class, in name order. */
	static Stream<DynamicTest> checks(String simpleName) throws Exception {
		Class<?> c = host.loadClass(WorkbenchTest.class.getPackageName() + "." + simpleName);
		// getMethods also returns inherited public methods such as those of Object, and the
		// declaring-class filter drops them. Sorting by name keeps the test order stable.
		return Arrays.stream(c.getMethods())
				.filter(m -> Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0 && m.getDeclaringClass() == c)
				.sorted(Comparator.comparing(Method::getName))
				.map(m -> DynamicTest.dynamicTest(m.getName(), () -> onUiThread(m)));
	}

	static void onUiThread(Method m) throws Throwable {
		// Display is loaded through the bundle so that it is the same class the checks use, not a
		// copy from surefire's loader.
		Class<?> displayClass = host.loadClass("org.eclipse.swt.widgets.Display");
		Object display = displayClass.getMethod("getDefault").invoke(null);
		// A Runnable cannot throw checked exceptions, so the failure is stored here and rethrown
		// after syncExec returns, and JUnit reports it.
		Throwable[] err = new Throwable[1];
		Runnable r = () -> {
			try {
				invoke(m);
			} catch (Throwable t) {
				err[0] = t;
			}
		};
		displayClass.getMethod("syncExec", Runnable.class).invoke(display, r);
		if (err[0] != null) {
			throw err[0];
		}
	}

	static void invoke(Method m, Object... args) throws Throwable {
		try {
			m.invoke(null, args);
		} catch (InvocationTargetException e) {
			// Unwrapping makes the reported failure the check's own exception rather than the
			// reflection wrapper.
			throw e.getCause();
		}
	}

	@TestFactory
	Stream<DynamicTest> startup() throws Exception {
		return checks("StartupChecks");
	}

	@TestFactory
	Stream<DynamicTest> widgetUtils() throws Exception {
		return checks("WidgetUtilsChecks");
	}

	@TestFactory
	Stream<DynamicTest> commands() throws Exception {
		return checks("CommandChecks");
	}

	@TestFactory
	Stream<DynamicTest> userWizardAndProgress() throws Exception {
		return checks("UserWizardAndProgressChecks");
	}

	@TestFactory
	Stream<DynamicTest> configIniWizard() throws Exception {
		return checks("ConfigIniWizardChecks");
	}
}

package com.obmenix.isxc.standin;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.commands.ICommandService;

/**
 * Stand-in for the management client's application: runs the real Eclipse workbench with one
 * window (menu bar, tool bar, status line) showing the host's perspective.
 */
public class HostApplication implements IApplication {
	@Override
	public Object start(IApplicationContext context) throws Exception {
		SignedInUser.signInFromSettings();
		Display display = PlatformUI.createDisplay();
		try {
			int rc = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return HostPerspective.ID;
				}

				@Override
				public void postStartup() {
					PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(FtcSettingsHandler.COMMAND)
						.setHandler(new FtcSettingsHandler());
				}

				@Override
				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer c) {
					return new WorkbenchWindowAdvisor(c) {
						@Override
						public void preWindowOpen() {
							c.setInitialSize(new Point(1200, 800));
							c.setShowMenuBar(true);
							c.setShowCoolBar(true);
							c.setShowStatusLine(true);
							c.setTitle("Management client (stand-in)");
						}
					};
				}
			});
			return rc == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {
		IWorkbench wb = PlatformUI.getWorkbench();
		Display d = wb.getDisplay();
		d.syncExec(() -> {
			if (!d.isDisposed()) {
				wb.close();
			}
		});
	}
}

package com.obmenix.isxc.standin;

import java.util.List;
import java.util.Map;

import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.varlib.model.devices.Device;

/**
 * Stand-in for the management client's sign-in: the user named by the system property
 * standin.user (default "operator"), as described in the data file's [user NAME] sections.
 */
public final class SignedInUser {
	private static List<String> denied = List.of();

	private SignedInUser() {}

	/** Signs the named user in: the administrator flag of the session and the denied devices. */
	public static synchronized void signIn(String name) {
		Map<String, String> user = SimulatedAppliances.get().section("user " + name);
		if (user.isEmpty()) {
			throw new IllegalArgumentException("no such user in the data file: " + name);
		}
		ServerConnectionData.getInstance().setAdministrator(Boolean.parseBoolean(user.get("administrator")));
		denied = SimulatedAppliances.list(user.get("denied"));
	}

	public static void signInFromSettings() {
		signIn(System.getProperty("standin.user", "operator"));
	}

	/** Whether the user holds the config permission on the device. */
	public static synchronized boolean mayConfigure(Device device) {
		return ServerConnectionData.getInstance().isAdministrator()
				|| !denied.contains("*") && !denied.contains(device.getId());
	}
}

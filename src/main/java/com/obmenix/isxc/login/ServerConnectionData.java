package com.obmenix.isxc.login;

/**
 * The signed-in session with the server.
 */
public class ServerConnectionData {
	/**
	 * One shared instance holds the signed-in session for the whole client.
	 */
	private static final ServerConnectionData INSTANCE = new ServerConnectionData();

	/**
	 * Volatile so a reader on any thread sees the latest value set at sign-in.
	 */
	private volatile boolean administrator;

	public static ServerConnectionData getInstance() {
		return INSTANCE;
	}

	public boolean isAdministrator() {
		return administrator;
	}

	/** Set by the client when the user signs in. */
	public void setAdministrator(boolean administrator) {
		this.administrator = administrator;
	}
}

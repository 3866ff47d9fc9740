package com.obmenix.isxc.massconfig.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One CLI action of a user mass configuration: the beginning of a command, such as
 * "user -n bob -pw secret" or "userdflt", followed by option strings such as "-st 5".
 */
public class UserAction {
	/**
	 * What the action does to the users of a device.
	 */
	public enum Action {
		ADD,
		DELETE,
		DEFAULTS,
		CUSTOM
	}

	/**
	 * A quoted string, which is left as it is, or an option that carries a password ("-pw" new
	 * password, "-cp" current password) and its value. The value runs up to the next option or
	 * the end, so a password with spaces is masked whole.
	 */
	private static final Pattern PASSWORD_OPTION =
		Pattern.compile("\"[^\"]*\"|(?<=^|\\s)(-pw|-cp)(\\s+)(.+?)(?=\\s+-[A-Za-z]+(?:\\s|$)|$)");

	/**
	 * A fixed length, so the display never shows how long the password is.
	 */
	private static final String MASK = "********";

	private final Action action;
	private final String commandBeginning;
	private final List<String> parameters;
	/**
	 * Set through setSuperUser; getFullCommand does not read it.
	 */
	private boolean superUser;

	public UserAction(Action action, String commandBeginning, List<String> parameters) {
		this.action = action;
		this.commandBeginning = commandBeginning;
		// Copied, so later changes to the caller's list do not change the command.
		this.parameters = new ArrayList<String>(parameters);
	}

	public Action getAction() {
		return action;
	}

	/** Marks an ADD action that changes the super user rather than adding a user. */
	public void setSuperUser(boolean superUser) {
		this.superUser = superUser;
	}

	/**
	 * The command line to send to the devices: the beginning and the options, separated by
	 * spaces; blank options are left out.
	 */
	public List<String> getCommandsList() {
		// One action is one command line, so the list always has exactly one element.
		return List.of(getFullCommand());
	}

	/** The full command with the password values replaced by asterisks, for display. */
	public String getSecureFullCommand() {
		// Group 1 is null for a quoted string, which goes back unchanged; quoteReplacement stops a
		// $ or \ in it from being read as a group reference. E.g. "user -n bob -pw my pass -st 5"
		// shows as "user -n bob -pw ******** -st 5".
		return PASSWORD_OPTION.matcher(getFullCommand()).replaceAll(match -> match.group(1) == null
			? Matcher.quoteReplacement(match.group())
			: match.group(1) + match.group(2) + MASK);
	}

	private String getFullCommand() {
		StringBuilder command = new StringBuilder(commandBeginning);
		for (String parameter : parameters) {
			// Blank options are skipped so no doubled spaces reach the device.
			if (!parameter.isBlank()) {
				command.append(' ').append(parameter);
			}
		}
		return command.toString();
	}
}

package com.obmenix.isxc.massconfig.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** UserActions built as AddUserDialog.okPressed builds them. */
class UserActionTest {
	private static UserAction addUser(String commandBeginning, String... parameters) {
		// Every action built here is an ADD; the parameters are the options that follow the
		// command beginning.
		return new UserAction(UserAction.Action.ADD, commandBeginning, List.of(parameters));
	}

	/** The one command sent: the beginning and the non-blank options, passwords in clear. */
	@Test
	void commandsListIsTheFullCommandWithoutBlankOptions() {
		// The empty last option must leave no trailing space in the command.
		UserAction action = addUser("user -n bob -pw s3cret", "-pe \"Administrator\"", "-d \"Rack A\"", "-st 5", "");
		assertEquals(List.of("user -n bob -pw s3cret -pe \"Administrator\" -d \"Rack A\" -st 5"),
			action.getCommandsList());
	}

	/** The shown command masks the whole value of -pw and -cp, spaces included, but not quoted text. */
	@Test
	void secureFullCommandMasksPasswordValues() {
		// The values of -cp and -pw contain spaces, so masking runs up to the next option, and the
		// -pw inside the quoted -d text stays as written.
		UserAction superUser = addUser("user -n apc -cp old secret -pw new pass word", "-d \"reset -pw later\"", "-lg enUS");
		superUser.setSuperUser(true);
		assertEquals("user -n apc -cp ******** -pw ******** -d \"reset -pw later\" -lg enUS",
			superUser.getSecureFullCommand());

		// A user without the super-user flag gets -pw masked too.
		assertEquals("user -n bob -pw ********", addUser("user -n bob -pw my pass").getSecureFullCommand());
	}
}

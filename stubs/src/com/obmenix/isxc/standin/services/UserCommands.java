package com.obmenix.isxc.standin.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obmenix.isxc.standin.SimulatedAppliances.Appliance;

/**
 * Stand-in for an appliance's CLI: applies one user command line to the appliance's users.
 * "user -n NAME [-cp CURRENT] [-pw PASSWORD] [-OPTION VALUE]..." adds or changes a user,
 * "user -del NAME" deletes one, "userdflt [-OPTION VALUE]..." changes the user defaults; any
 * other line is only received.
 */
final class UserCommands {
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	private UserCommands() {}

	static synchronized void apply(Appliance a, String line) {
		a.received.add(line);
		List<String> tokens = new ArrayList<>();
		Matcher m = TOKEN.matcher(line);
		while (m.find()) {
			tokens.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		Map<String, String> options = new LinkedHashMap<>();
		for (int i = 1; i < tokens.size(); i++) {
			String option = tokens.get(i);
			boolean hasValue = i + 1 < tokens.size() && !tokens.get(i + 1).startsWith("-");
			options.put(option, hasValue ? tokens.get(++i) : "");
		}
		String command = tokens.isEmpty() ? "" : tokens.get(0);
		if (command.equals("userdflt")) {
			a.userDefaults.putAll(options);
		} else if (command.equals("user") && options.containsKey("-del")) {
			a.users.remove(options.get("-del"));
		} else if (command.equals("user") && options.containsKey("-n")) {
			String name = options.remove("-n");
			options.remove("-cp");
			a.users.computeIfAbsent(name, n -> new LinkedHashMap<>()).putAll(options);
		}
	}
}

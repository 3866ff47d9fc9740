package com.obmenix.isxc.widgetutils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The errors a dialog currently shows, as error id to message, in the order they were added. The
 * dialog shows the most recent message and reads the list back after each change.
 */
public class ObservableErrorList {

	private final Map<String, String> errors = new LinkedHashMap<String, String>();

	/**
	 * Adds the error, or replaces the message of an id already present; either way it becomes the
	 * most recent error.
	 */
	public void addError(String id, String message) {
		// Needed: put alone keeps an existing key in its old place in a LinkedHashMap, so the
		// error would not become the most recent.
		errors.remove(id);
		errors.put(id, message);
	}

	/**
	 * Removes the error with this id. Returns false, and changes nothing, when there is none.
	 */
	public boolean remove(String id) {
		// Removing through the key set drops the message too.
		return errors.keySet().remove(id);
	}

	/**
	 * Returns the message of the most recently added error, or null when there is no error.
	 */
	public String getErrorMessage() {
		String last = null;
		// A LinkedHashMap gives no direct access to its last entry, so this walks to it.
		for (String message : errors.values()) {
			last = message;
		}
		return last;
	}

	/**
	 * Returns the current messages, oldest first, as a read-only view.
	 */
	public Collection<String> getErrors() {
		return Collections.unmodifiableCollection(errors.values());
	}
}

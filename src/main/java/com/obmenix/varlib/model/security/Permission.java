package com.obmenix.varlib.model.security;

/**
 * Permissions a user may hold on a device.
 */
public enum Permission {
	/**
	 * The only constant, so values() returns a one-element array.
	 */
	PERM_BOT_CONFIG
}

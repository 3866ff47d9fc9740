package com.obmenix.isxc.widgetutils.views;

/**
 * A listener handed to a countable content provider. No provider reports changes yet, so it
 * declares no callback.
 */
public interface IChangeListener {
}

package com.melvirex.net;

public interface PluginStateListener {
	/**
	 * The tests expect one call when set after a load, and one more for each later init.
	 */
	void onPluginLoaded();
}

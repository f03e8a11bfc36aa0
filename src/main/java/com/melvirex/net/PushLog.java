/*
 * Debug logging that stays silent until logEnabled is set to true.
 */
package com.melvirex.net;

import android.util.Log;

class PushLog {
	static boolean logEnabled = false;

	static void log(String tag, String message) {
		if (logEnabled) {
			Log.d(tag, message);
		}
	}
}

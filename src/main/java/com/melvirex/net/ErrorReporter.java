/*
 * Writes a throwable and its stack trace to the error log, whatever PushLog's flag is.
 */
package com.melvirex.net;

import android.util.Log;

class ErrorReporter {
	static void report(Throwable e) {
		Log.e("push sdk", "error: " + e, e);
	}
}

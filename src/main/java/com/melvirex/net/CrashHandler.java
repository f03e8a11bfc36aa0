/*
 * Logs each uncaught exception, then hands it on to whichever default handler was set when the
 * single instance was first made.
 */
package com.melvirex.net;

import android.content.Context;

/*未捕获异常处理：先上报，再交给原来的处理者*/
class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;
	private final Thread.UncaughtExceptionHandler previous;

	private CrashHandler(Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	static synchronized CrashHandler getInstance(Context context) {
		if (instance == null) {
			// The previous handler is captured only on the first call; later calls return the same
			// instance and keep that first handler.
			instance = new CrashHandler(Thread.getDefaultUncaughtExceptionHandler());
		}
		return instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ErrorReporter.report(ex);
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}

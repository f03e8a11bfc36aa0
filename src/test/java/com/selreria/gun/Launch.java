package com.selreria.gun;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: plays the host's part. Android starts the app at the manifest's launcher; here
 * Robolectric does, and the app's log goes to stdout. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		startService(start());
	}

	/** Marks the network connected, starts the launcher and then the Activity it starts. */
	static MainActivity start() throws Exception {
		// Sends Log output to stdout so a run can be watched.
		ShadowLog.stream = System.out;
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a connected network the launcher stops at a dialog, as noNetworkShowsDialog
		// shows.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Starts whatever the manifest marks as launcher, as the device would.
		Activity launcher = build(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// The launcher starts the next Activity only after its background checks finish.
		idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		// The cast holds only while the launcher's next Activity is MainActivity.
		return (MainActivity) build(shadowOf(launcher).getNextStartedActivity());
	}

	static Activity build(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Creates and starts the service that the Activity asked for. */
	static Service startService(Activity activity) throws Exception {
		Intent intent = shadowOf(activity).getNextStartedService();
		Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		// Flags 0 and startId 1, as for a first start.
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
	}

	/** Runs the main looper while background work goes on, until the condition holds (30 s at most). */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Robolectric runs posted main-thread work, including AsyncTask results, only when the
			// looper is idled.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			// The condition is checked before the timeout, so one last check always runs.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// 20 ms gives background threads time between idles.
			Thread.sleep(20);
		}
	}

	/** What Unity was sent, as the UnityPlayer stand-in logs it: "object.method(message)". */
	static boolean unityGot(String gameObject, String method, String message) {
		return ShadowLog.getLogsForTag("UnityPlayer").stream()
				.anyMatch(l -> l.msg.equals(gameObject + "." + method + "(" + message + ")"));
	}

	public static boolean logged(String tag, String msg) {
		// A substring match, so callers can check part of a line.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(msg));
	}
}

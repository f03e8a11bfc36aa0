// Stand-in for the Unity engine's player (not rebuilt): it shows a plain view and logs every
// message sent to the game under the tag "UnityPlayer", so that runs and tests see what the game was sent.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class UnityPlayer {
	public static final String TAG = "UnityPlayer";
	public static Activity currentActivity;

	private final Bundle settings = new Bundle();
	private final View view;

	public UnityPlayer(Activity activity) {
		currentActivity = activity;
		view = new View(activity);
		view.setBackgroundColor(0xFF203040);
		view.setFocusable(true);
	}

	/**
	 * Only logs; Unity instead delivers the message to the named game object.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}

	public Bundle getSettings() {
		return settings;
	}

	public void init(int glesMode, boolean trueColor8888) {
		Log.i(TAG, "init gles_mode=" + glesMode);
	}

	public View getView() {
		return view;
	}

	public void resume() {
	}

	public void pause() {
	}

	public void quit() {
		currentActivity = null;
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
}

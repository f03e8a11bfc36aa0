// Stand-in for the downloaded push plug-in (a push-service client, not rebuilt): it keeps the
// tags set and logs what it was asked. The build packs it as the app's base push.zip asset.
package com.ssjj.push.manager;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class PushManager {
	private static final String TAG = "PushManager";
	public String VERSION = "3.0.1";
	private final HashMap<String, String> tags = new HashMap<String, String>();

	public PushManager() {
	}

	public void startPushService(Context context, String token, String appId, String osVersion,
			String installChannel, String callbackServer) {
		Log.i(TAG, "startPushService " + token + " " + appId + " " + osVersion + " " + installChannel + " " + callbackServer);
	}

	public void stopPushService(Context context) {
		Log.i(TAG, "stopPushService");
	}

	public Boolean SetTag(String key, String value) {
		tags.put(key, value);
		return Boolean.TRUE;
	}

	public HashMap getTag() {
		return tags;
	}

	public String GetVersion() {
		return VERSION;
	}

	public String GetAppUid(Context context) {
		return context.getPackageName();
	}

	public void initFLog(Context context, boolean flag) {
		Log.i(TAG, "initFLog " + flag);
	}

	public void unBindService(Context context) {
		Log.i(TAG, "unBindService");
	}
}

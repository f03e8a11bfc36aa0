// Stand-in for the FN SDK (a sign-in, billing and analytics service, not rebuilt).
package com.ssjj.fnsdk.core;

import android.app.Activity;
import android.util.Log;

public class SsjjFNSpecial {
	private static final SsjjFNSpecial instance = new SsjjFNSpecial();

	public static SsjjFNSpecial getInstance() {
		return instance;
	}

	public void invoke(Activity activity, String func, SsjjFNParams params, SsjjFNListener listener) {
		Log.i(SsjjFNSDK.TAG, "special " + func + " " + params);
	}
}

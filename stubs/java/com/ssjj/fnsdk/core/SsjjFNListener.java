// Stand-in for the FN SDK (a sign-in, billing and analytics service, not rebuilt).
package com.ssjj.fnsdk.core;

public interface SsjjFNListener {
	void onCallback(int code, String msg, SsjjFNParams data);
}

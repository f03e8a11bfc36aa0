// Stand-in for the FN SDK (a sign-in, billing and analytics service, not rebuilt).
package com.ssjj.fnsdk.platform;

public class FNConfig {
	public static String fn_platformId = "4";
	public static String fn_platformTag = "local";
	public static String fn_gameId = "100";
}

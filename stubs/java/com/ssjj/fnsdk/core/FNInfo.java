// Stand-in for the FN SDK (a sign-in, billing and analytics service, not rebuilt).
package com.ssjj.fnsdk.core;

import com.ssjj.fnsdk.platform.FNConfig;

public class FNInfo {
	public static String getRawFNPid() {
		return FNConfig.fn_platformId;
	}
}

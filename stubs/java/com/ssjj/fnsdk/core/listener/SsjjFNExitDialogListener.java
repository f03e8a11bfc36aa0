// Stand-in for the FN SDK (a sign-in, billing and analytics service, not rebuilt).
package com.ssjj.fnsdk.core.listener;

public interface SsjjFNExitDialogListener {
	void onCancel();

	void onExit();
}

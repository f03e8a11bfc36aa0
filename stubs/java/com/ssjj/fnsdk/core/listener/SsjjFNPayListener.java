// Stand-in for the FN SDK (a sign-in, billing and analytics service, not rebuilt).
package com.ssjj.fnsdk.core.listener;

public interface SsjjFNPayListener {
	void onFailed(String msg);

	void onSucceed();

	void onCancel();
}

// Stand-in for the FN SDK (a sign-in, billing and analytics service, not rebuilt): sign-in gives a
// local user, billing answers unpaid unless a test's own call sets it paid, voice is kept in a local
// store, the location is the fix a test's own call gives, and everything else is logged.
package com.ssjj.fnsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ssjj.fnsdk.core.entity.SsjjFNProduct;
import com.ssjj.fnsdk.core.entity.SsjjFNTag;
import com.ssjj.fnsdk.core.entity.SsjjFNUser;
import com.ssjj.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.ssjj.fnsdk.core.listener.SsjjFNExitListener;
import com.ssjj.fnsdk.core.listener.SsjjFNInitListener;
import com.ssjj.fnsdk.core.listener.SsjjFNPayListener;
import com.ssjj.fnsdk.core.listener.SsjjFNUpdateListener;
import com.ssjj.fnsdk.core.listener.SsjjFNUserListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class SsjjFNSDK {
	public static final String TAG = "SsjjFNSDK";
	private static final SsjjFNSDK instance = new SsjjFNSDK();
	private static final List<String> SUPPORTED = Arrays.asList(SsjjFNTag.FUNC_logout,
			SsjjFNTag.FUNC_switchUser, SsjjFNTag.FUNC_showUserCenter, SsjjFNTag.FUNC_showBBS,
			SsjjFNTag.FUNC_showGameCenter, SsjjFNTag.FUNC_showFloatBar, SsjjFNTag.FUNC_hideFloatBar,
			"uploadVoice", "downloadVoice", "tenloc_registerLocationListener",
			"chushoutv_getOnlineRoomListWithUI", "chushoutv_startOnlineRecord");

	private static boolean paid = false;
	private static SsjjFNParams location = null;
	private SsjjFNUserListener userListener;
	private SsjjFNListener locationListener;

	public static SsjjFNSDK getInstance() {
		return instance;
	}

	/** Only a test's own call sets billing to paid. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** Only a test's own call gives the device's location fix. */
	public static void setLocation(SsjjFNParams fix) {
		location = fix;
	}

	private static void log(String msg) {
		Log.i(TAG, msg);
	}

	public void init(Activity activity, SsjjFNInitListener listener) {
		log("init");
		listener.onSucceed();
	}

	public boolean isSurportFunc(String func) {
		return SUPPORTED.contains(func);
	}

	public void setUserListener(SsjjFNUserListener listener) {
		userListener = listener;
	}

	private SsjjFNUser localUser() {
		SsjjFNUser user = new SsjjFNUser();
		user.uid = "10001";
		user.name = "local";
		user.ext = "{\"uid\":\"10001\"}";
		return user;
	}

	public void login(Activity activity) {
		log("login");
		userListener.onLoginSucceed(localUser());
	}

	public void logout(Activity activity) {
		log("logout");
		userListener.onLogout();
	}

	public void switchUser(Activity activity) {
		log("switchUser");
		userListener.onSwitchUser(localUser());
	}

	public void pay(Activity activity, SsjjFNProduct p, SsjjFNPayListener listener) {
		log("pay uid=" + p.uid + " productName=" + p.productName + " productDesc=" + p.productDesc
				+ " price=" + p.price + " productCount=" + p.productCount + " rate=" + p.rate
				+ " productId=" + p.productId + " coinName=" + p.coinName + " serverId=" + p.serverId
				+ " roleName=" + p.roleName + " roleId=" + p.roleId + " level=" + p.level
				+ " callbackInfo=" + p.callbackInfo);
		if (paid)
			listener.onSucceed();
		else
			listener.onFailed("unpaid");
	}

	public void exit(SsjjFNExitListener listener) {
		log("exit");
		listener.onCompleted();
	}

	public void showPlatformExitDialog(SsjjFNExitDialogListener listener) {
		log("showPlatformExitDialog");
		listener.onCancel();
	}

	public void checkAndUpdateVersion(Activity activity, SsjjFNUpdateListener listener) {
		log("checkAndUpdateVersion");
		listener.onNotNewVersion();
	}

	public void showUserCenter(Activity activity) {
		log("showUserCenter");
	}

	public void showBBS(Activity activity) {
		log("showBBS");
	}

	public void showGameCenter(Activity activity) {
		log("showGameCenter");
	}

	public void showFloatBar(Activity activity) {
		log("showFloatBar");
	}

	public void hideFloatBar(Activity activity) {
		log("hideFloatBar");
	}

	public void logLoginFinish(String uid) {
		log("logLoginFinish " + uid);
	}

	public void logSelectServer(String roleLevel, String userName, String serverId) {
		log("logSelectServer " + roleLevel + " " + userName + " " + serverId);
	}

	public void logCreateRole(String roleId, String roleName, String serverId, String serverName) {
		log("logCreateRole " + roleId + " " + roleName + " " + serverId + " " + serverName);
	}

	public void logEnterGame(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
		log("logEnterGame " + roleId + " " + roleName + " " + roleLevel + " " + serverId + " " + serverName);
	}

	public void logRoleLevel(String roleLevel, String serverId) {
		log("logRoleLevel " + roleLevel + " " + serverId);
	}

	public void setOauthData(Activity activity, String oauthJson) {
		log("setOauthData " + oauthJson);
	}

	public void invoke(Activity activity, String func, SsjjFNParams params, SsjjFNListener listener) {
		log("invoke " + func + " " + params);
		SsjjFNParams data = new SsjjFNParams();
		File store = new File(activity.getFilesDir(), "fnsdk_voice");
		if ("uploadVoice".equals(func)) {
			store.mkdirs();
			String vcode = "" + (store.list().length + 1);
			if (copy(params.get("voicePath"), new File(store, vcode).getPath())) {
				data.add("vcode", vcode);
				listener.onCallback(0, "", data);
			} else {
				listener.onCallback(1, "no voice file " + params.get("voicePath"), data);
			}
		} else if ("downloadVoice".equals(func)) {
			String vcode = params.get("vcode");
			if (vcode != null && copy(new File(store, vcode).getPath(), params.get("savePath"))) {
				data.add("vcode", vcode);
				data.add("savePath", params.get("savePath"));
				listener.onCallback(0, "", data);
			} else {
				listener.onCallback(1, "unknown vcode " + vcode, data);
			}
		} else if ("tenloc_registerLocationListener".equals(func)) {
			// A registered listener is called again, at once and in turn, until it is unregistered.
			locationListener = listener;
			while (locationListener == listener) {
				if (location != null)
					listener.onCallback(0, "", location);
				else
					listener.onCallback(1, "no location", data);
			}
		} else if ("tenloc_unregisterLocationListener".equals(func)) {
			locationListener = null;
			listener.onCallback(0, "", data);
		}
	}

	private static boolean copy(String from, String to) {
		try {
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void onNewIntent(Intent intent) {
		log("onNewIntent " + intent);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		log("onActivityResult " + requestCode + " " + resultCode);
	}

	public void onStart() {
		log("onStart");
	}

	public void onResume() {
		log("onResume");
	}

	public void onStop() {
		log("onStop");
	}

	public void onRestart() {
		log("onRestart");
	}

	public void onPause() {
		log("onPause");
	}

	public void onDestroy() {
		log("onDestroy");
	}
}

/*
 * Robolectric tests drive MainActivity's game-facing methods one at a time and check what reached
 * the SDK and the game. Each test gets a fresh activity, calls a method such as login, pay or
 * finishRecord with a Separator-joined message, then inspects the log. The SDK records each call
 * under SsjjFNSDK.TAG, and UnityPlayer logs every message sent to the game as
 * object.method(message) under UnityPlayer.TAG. Static SDK switches, the default time zone and the
 * HTTP proxy properties are changed inside try/finally, so later tests start from the defaults
 * again.
 */
package com.selreria.gun;

import static com.selreria.gun.Launch.idleUntil;
import static com.selreria.gun.Launch.logged;
import static com.selreria.gun.Launch.unityGot;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Environment;
import android.os.Vibrator;

import com.ssjj.fnsdk.core.SsjjFNParams;
import com.ssjj.fnsdk.core.SsjjFNSDK;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Fields are joined with the activity's own separator, so the messages match what the game
	 * sends and expects.
	 */
	private static final String S = MainActivity.Separator;
	private static final String MOBILE = "GameController/mobile";
	private MainActivity main;

	@Before
	public void start() throws Exception {
		main = Launch.start();
	}

	/**
	 * Counts exact matches, so repeated calls can be told apart; the logged helper only answers
	 * whether a message appeared.
	 */
	private static long count(String tag, String msg) {
		return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(msg)).count();
	}

	@Test
	public void loginLogoutAndSwitchUserSendTheUser() throws Exception {
		// The first three fields are the SDK's local user's name, uid and ext; "4" and "100" equal
		// FNConfig's platform and game ids.
		String user = String.join(S, "local", "10001", "{\"uid\":\"10001\"}", "4", "100", "0", "4", "4");
		main.login();
		assertTrue(unityGot(MOBILE, "LoginComplete", user));
		assertTrue(unityGot("GameController", "sdkLoginOK", user));
		main.logout();
		assertTrue(unityGot(MOBILE, "LoginOutSuccess", "注销成功"));
		assertTrue(unityGot("GameController", "returnLogin", ""));
		// Two logins: the first call, and a second one made after the logout callback.
		assertEquals(2, count(SsjjFNSDK.TAG, "login"));
		main.switchUser();
		assertEquals(1, count(SsjjFNSDK.TAG, "switchUser"));
		// Three logins in all, each sending sdkLoginOK: the first login, the one after logout, and
		// switchUser.
		assertEquals(3, count(UnityPlayer.TAG, "GameController.sdkLoginOK(" + user + ")"));
	}

	@Test
	public void debugLoginCheckFailsWithoutServer() throws Exception {
		// With debug on, login is verified over the network; nothing answers here, so the test
		// waits for the failure toast.
		main.setDebug("true");
		main.login();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().contains("登录验证失败"));
	}

	@Test
	public void payReachesSdkAndOnlyPaidSucceeds() throws Exception {
		String msg = String.join(S, "gem", "60 gems", "6", "60", "10", "p1", "gold", "s1", "hero", "r1",
				"5", "cb-1", "0", "u1", "server", "0", "o1");
		main.pay(msg);
		// The expected text starts after the uid field, so it matches part of the SDK's "pay
		// uid=..." line whatever uid MainActivity passes.
		assertTrue(logged(SsjjFNSDK.TAG, "productName=gem productDesc=60 gems price=6 productCount=60 rate=10 "
				+ "productId=p1 coinName=gold serverId=s1 roleName=hero roleId=r1 level=5 callbackInfo=cb-1"));
		// By default the SDK answers onFailed("unpaid"), so no success may reach the game.
		assertFalse(logged(UnityPlayer.TAG, "FnSdkPaySuccess"));
		SsjjFNSDK.setPaid(true);
		try {
			main.pay(msg);
		} finally {
			// paid is static, so it must be reset or later tests would see every payment succeed.
			SsjjFNSDK.setPaid(false);
		}
		// The callbackInfo field (cb-1) comes back as the success message.
		assertTrue(unityGot(MOBILE, "FnSdkPaySuccess", "cb-1"));
	}

	@Test
	public void checkUpdateAnswersOk() {
		main.checkUpdate();
		assertTrue(unityGot("GameController", "sdkUpdateCallBack", "1,ok"));
	}

	@Test
	public void exitDialogShowsAndCancelCloses() throws Exception {
		main.showExitDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> !dialog.isShowing());
	}

	@Test
	public void notificationIsPostedFromSetNotifiInfo() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Sets a default zone whose offset makes local time hour 12, e.g. UTC hour 3 gives
		// "GMT+09:00" and UTC hour 23 gives "GMT-11:00", so every run sees the same local hour.
		int utcHour = new Date().toInstant().atZone(java.time.ZoneOffset.UTC).getHour();
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
		try {
			Launch.startService(main);
			// Any receiver for the message-service action must be guarded by a signature-level
			// permission.
			for (ShadowApplication.Wrapper w : shadowOf(main.getApplication()).getRegisteredReceivers())
				if (w.intentFilter.hasAction("com.ltsj.sy4399.messageservice"))
					assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
							main.getPackageManager().getPermissionInfo(w.broadcastPermission, 0).protectionLevel);
			UnityPlayer.currentActivity = null;
			long now = System.currentTimeMillis() / 1000;
			// Format is id,title,text,epoch seconds,flag; both entries use id 7, one due in an
			// hour and one due a second ago.
			main.setNotifiInfo("7,old,text," + (now + 3600) + ",1");
			main.setNotifiInfo("7,Title,Come back," + (now - 1) + ",1");
			// A message with too few fields must add nothing.
			main.setNotifiInfo("broken");
			// Only the second id-7 entry, the one titled "Title", may remain.
			idleUntil(() -> messageservice.notifyInfos.size() == 1 && "Title".equals(messageservice.notifyInfos.get(0).title));
			NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			// Exactly one notification is posted, and its title and text come from that entry.
			idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Writes an AMR-headed file where the recorder output is read, so upload and recognition find
	 * real bytes.
	 */
	private File record() throws Exception {
		main.starRecord();
		assertTrue(unityGot(MOBILE, "recordResult", "1" + S + "请说话"));
		File file = new File(Environment.getExternalStorageDirectory(), "androidrecord.amr");
		Files.write(file.toPath(), "#!AMR\nvoice".getBytes());
		return file;
	}

	@Test
	public void recordUploadAndDownloadVoice() throws Exception {
		File file = record();
		main.finishRecord("0", "tk");
		// Result code 2 carries the recorded file's path.
		assertTrue(unityGot(MOBILE, "recordResult", "2" + S + file.getPath()));
		// vcode 1, because the SDK names each upload by the number of files already stored plus
		// one, and the store is empty.
		assertTrue(unityGot("GameController", "uploadVoice", "1"));
		File saved = new File(main.getCacheDir(), "down.amr");
		// Downloads vcode 1 to the given path; the bytes must equal the recording, because the SDK
		// copies the file in and back out.
		main.getVoice(String.join(S, "s1", "1", saved.getPath()));
		assertTrue(unityGot("GameController", "getVoice", saved.getPath()));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(saved.toPath()));
		// An empty message from the game, not the literal "", takes the cached ids and last vcode.
		main.sendVoice(new String(""));
		// Second upload: one file is stored, so the vcode is 2.
		assertTrue(unityGot("GameController", "uploadVoice", "2"));
		main.getVoice(new String(""));
		assertTrue(logged("MainActivity", "vcodeStr=2; savePath=/mnt/sdcard/voice_down.amr"));
	}

	@Test
	public void speechRecognitionResultOrError() throws Exception {
		// A local server on a free port answers with a JSON line and a trailing line; only the
		// JSON line is expected back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "{\"result\":[\"hello\"]}\nmore".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The proxy settings route MainActivity's plain HTTP request to this server, whatever host
		// it names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			File file = record();
			main.finishRecord("1", "tk");
			// Code 4, the file path, "0", then "1" for success and the recognised JSON.
			String ok = "4" + S + file.getPath() + S + "0" + S + "1" + S + "{\"result\":[\"hello\"]}";
			idleUntil(() -> unityGot(MOBILE, "recordResult", ok));
			// With the server gone, the second attempt must report "0" and the connection
			// exception text.
			server.stop(0);
			record();
			main.finishRecord("1", "tk");
			idleUntil(() -> logged(UnityPlayer.TAG, "recordResult(4" + S + file.getPath() + S + "0" + S + "0" + S
					+ "java.net.ConnectException"));
		} finally {
			server.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void locationAndCappedPoiList() {
		// No location params are set yet, so the SDK reports failure and the game gets "0".
		main.getLocation("3" + S + "0");
		assertTrue(unityGot("GameController", "getLocation", "0"));
		SsjjFNParams fix = new SsjjFNParams();
		String[] keys = { "latitude", "longitude", "altitude", "accuracy", "nation", "province", "city",
				"district", "town", "village", "street", "streetNo" };
		for (String key : keys)
			fix.add(key, key + "-v");
		List<SsjjFNParams> pois = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {
			SsjjFNParams poi = new SsjjFNParams();
			poi.add("name", "n" + i);
			poi.add("address", "a" + i);
			poi.add("latitude", "la" + i);
			poi.add("longitude", "lo" + i);
			pois.add(poi);
		}
		SsjjFNSDK.setLocation(fix);
		try {
			main.getLocation("2" + S + "1");
			// No poiList is present yet, so getPoi reports "0".
			assertTrue(unityGot("GameController", "getPoi", "0"));
			fix.addObj("poiList", pois);
			main.getLocation("2" + S + "1");
		} finally {
			SsjjFNSDK.setLocation(null);
		}
		// Expected values are each key plus "-v", in key order, e.g. "latitude-v" S "longitude-v"
		// ... "streetNo-v", after a leading "1".
		assertTrue(unityGot("GameController", "getLocation", "1" + S + String.join(S, keys).replace(S, "-v" + S) + "-v"));
		// Three POIs are given but only two are sent, led by the count 2 and then name, address,
		// latitude and longitude for each.
		assertTrue(unityGot("GameController", "getPoi", String.join(S, "2", "n1", "a1", "la1", "lo1", "n2", "a2", "la2", "lo2")));
	}

	@Test
	public void sdkCallsAreHandedOn() {
		main.showUserCenter();
		main.showBBS();
		main.showGameCenter();
		main.showFloatBar();
		main.hideFloatBar();
		main.showJMAccountSetting();
		main.showJMCustomerService();
		main.openChuShouTVPlay();
		main.openChuShouTVRecord();
		main.logLoginFinish("u1");
		main.logSelectServer("3", "name", "s1");
		main.logCreateRole("r1", "hero", "s1", "server one");
		main.logEnterGame("r1", "hero", "4", "s1", "server one");
		main.logRoleLevel("5", "s1");
		// "AccountSetFunc" and "_api_assi_funcs=2003}" match part of the params logged by the
		// account-setting and customer-service calls; the closing brace is the end of the params
		// map text.
		for (String call : new String[] { "showUserCenter", "showBBS", "showGameCenter", "showFloatBar",
				"hideFloatBar", "AccountSetFunc", "_api_assi_funcs=2003}",
				"invoke chushoutv_getOnlineRoomListWithUI", "invoke chushoutv_startOnlineRecord",
				"logLoginFinish u1", "logSelectServer 3 name s1", "logCreateRole r1 hero s1 server one",
				"logEnterGame r1 hero 4 s1 server one", "logRoleLevel 5 s1" })
			assertTrue(call, logged(SsjjFNSDK.TAG, call));
	}

	@Test
	public void shakeWebChannelAndTmpStr() {
		main.mobileShake("300");
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		// The message gives the duration in milliseconds.
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		main.mobileShake(null);
		// A null message falls back to 500 ms.
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
		main.openWeb("http://127.0.0.1/news");
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1/news", web.getDataString());
		// 4 equals FNConfig's platform id.
		assertEquals(4, main.getMyChannel());
		main.setTmpStr(String.join(S, "a", "b", "c"));
		// With only three fields, uName stays "0".
		assertEquals("0", main.userInfo.uName);
		main.setTmpStr(String.join(S, "a", "b", "hero", "d", "e", "f", "g"));
		// Seven fields are enough, and the third becomes uName.
		assertEquals("hero", main.userInfo.uName);
	}
}

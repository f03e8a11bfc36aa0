/*
 * Starts the app from its launcher with no patch server running, then checks that the game
 * activity initialises the SDK. The test expects an init-OK message in the UnityPlayer log, a
 * supported-function list of 26 fields, and user info taken from FNConfig.
 */
package com.selreria.gun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.ssjj.fnsdk.platform.FNConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherWithNoPatchServerReachesMainActivityAndSdkInit() throws Exception {
		MainActivity main = Launch.start();
		assertTrue(Launch.unityGot("GameController/mobile", "FnSdkInitOK", ""));
		String prefix = "GameController/mobile.FnSdkInitSupprotFunction(";
		String funcs = ShadowLog.getLogsForTag("UnityPlayer").stream().map(l -> l.msg)
				.filter(m -> m.startsWith(prefix)).findFirst().get();
		// A limit of -1 keeps trailing empty fields, so the count of 26 is exact. Fields come in
		// name and flag pairs, such as 10 with 11 and 24 with 25.
		String[] fields = funcs.substring(prefix.length(), funcs.length() - 1).split(MainActivity.Separator, -1);
		assertEquals(26, fields.length);
		assertEquals("showPlatformExitDialog", fields[10]);
		assertEquals("false", fields[11]);
		assertEquals("tenloc_registerLocationListener", fields[24]);
		assertEquals("true", fields[25]);
		assertEquals(FNConfig.fn_platformId, main.userInfo.channleid);
		assertEquals(FNConfig.fn_gameId, main.userInfo.gameid);
		assertEquals(FNConfig.fn_platformTag, main.userInfo.gameTag);
		// A game activity made again in the same process, after one was destroyed, shows a player.
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(1, ((ViewGroup) again.findViewById(android.R.id.content)).getChildCount());
	}
}

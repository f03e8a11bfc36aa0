package com.selreria.gun;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherWithNoPatchServerReachesMainActivityAndSdkInit() throws Exception {
		MainActivity main = Launch.start();
		assertTrue(main != null);
		assertTrue(Launch.unityGot("GameController/mobile", "FnSdkInitOK", ""));
	}
}

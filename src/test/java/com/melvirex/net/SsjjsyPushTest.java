/*
 * Exercises the push plugin host against the bundled push.zip asset under Robolectric. The cases
 * are: a first init that copies the base package and wipes files left by another SDK version;
 * recovery from a damaged extracted jar or package; updates that download only for a higher
 * version, through a local HTTP server; version comparison; the load listener; and the crash
 * handler chain.
 */
package com.melvirex.net;

import static com.selreria.gun.Launch.idleUntil;
import static com.selreria.gun.Launch.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SsjjsyPushTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SsjjsyPush push = SsjjsyPush.getInstance();

	private File extracted() {
		// The jar that the base package extracts to, inside the plugin directory for the name
		// "push".
		return new File(PluginUtils.getPluginPath(context, "push"), "push.jar");
	}

	private File archive() {
		// getPluginPath with "push.zip" gives the same file that createClassLoader uses as the
		// package, because the download directory is the plugin root.
		return new File(PluginUtils.getPluginPath(context, "push.zip"));
	}

	private byte[] baseArchive() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PluginUtils.copy(context.getAssets().open("push.zip"), out);
		return out.toByteArray();
	}

	@Test
	public void initLoadsBasePluginAndWipesOldSdkFiles() throws Exception {
		// A stored SDK version that differs from SDK_VERSION should make init delete the old
		// plugin folder and record the current version.
		context.getSharedPreferences("push_sdk_version", 0).edit().putString("push_sdk", "2.0").commit();
		File stale = new File(PluginUtils.getPluginPath(context, "push"), "stale.jar");
		stale.getParentFile().mkdirs();
		Files.write(stale.toPath(), "old".getBytes());
		push.init(context);
		assertFalse(stale.exists());
		assertEquals(SsjjsyPush.SDK_VERSION, context.getSharedPreferences("push_sdk_version", 0).getString("push_sdk", ""));
		// With no package on disk, init must copy the push.zip asset byte for byte.
		assertArrayEquals(baseArchive(), Files.readAllBytes(archive().toPath()));
		assertEquals("3.0.1", SsjjsyPush.getBaseVersion(context));
		push.startPushService(context, "tok", "app", "35", "chan", "http://127.0.0.1/cb");
		assertTrue(logged("PushManager", "startPushService tok app 35 chan http://127.0.0.1/cb"));
		assertTrue(push.setTag("level", "5"));
		assertEquals("5", push.getTag().get("level"));
		assertEquals("3.0.1", push.getPushSdkVer());
		assertEquals(context.getPackageName(), push.getAppUid());
	}

	@Test
	public void damagedPluginOrArchiveIsReplacedFromBase() throws Exception {
		push.init(context);
		byte[] jar = Files.readAllBytes(extracted().toPath());
		// Corrupts the extracted jar; the second init must restore the original bytes.
		Files.write(extracted().toPath(), "damaged".getBytes());
		push.init(context);
		assertArrayEquals(jar, Files.readAllBytes(extracted().toPath()));
		PluginUtils.deleteFile(extracted().getParentFile());
		// With the extracted folder gone and the package corrupted, init must fall back to the
		// bundled asset and extract again.
		Files.write(archive().toPath(), "damaged".getBytes());
		push.init(context);
		assertArrayEquals(baseArchive(), Files.readAllBytes(archive().toPath()));
		assertArrayEquals(jar, Files.readAllBytes(extracted().toPath()));
		assertNotNull(SsjjsyPush.mLibrary);
	}

	@Test
	public void updatePushDownloadsOnlyAHigherVersion() throws Exception {
		ByteArrayOutputStream newer = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(newer)) {
			zip.putNextEntry(new ZipEntry("push.jar"));
			zip.write("newer plugin".getBytes());
		}
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			boolean found = exchange.getRequestURI().getPath().equals("/push.zip");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? newer.size() : -1);
			if (found)
				exchange.getResponseBody().write(newer.toByteArray());
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			push.init(context);
			// A version equal to or lower than the base 3.0.1 must never reach the server.
			for (String version : new String[] { "3.0.1", "3.0" })
				push.updatePush(context, bundle(version, base + "/push.zip"));
			assertEquals(0, requests.get());

			// A higher version whose URL returns 404 fails the download, and the base package and
			// loaded library stay in place.
			push.updatePush(context, bundle("3.0.2", base + "/missing.zip"));
			idleUntil(() -> logged("push sdk", "dl plugin failed"));
			assertArrayEquals(baseArchive(), Files.readAllBytes(archive().toPath()));
			assertNotNull(SsjjsyPush.mLibrary);

			// A successful download replaces the package, and after the reload the extracted jar
			// holds the new bytes while the logged base version stays 3.0.1.
			push.updatePush(context, bundle("3.0.2", base + "/push.zip"));
			idleUntil(() -> logged("push sdk", "restart end base version:3.0.1"));
			assertArrayEquals(newer.toByteArray(), Files.readAllBytes(archive().toPath()));
			assertEquals("newer plugin", new String(Files.readAllBytes(extracted().toPath())));
		} finally {
			server.stop(0);
		}
	}

	private static Bundle bundle(String version, String url) {
		Bundle bundle = new Bundle();
		bundle.putString("version", version);
		// The JSON shape that PluginDownloadTask parses; the name "push" gives push.zip.
		bundle.putString("json", "{\"url\":\"" + url + "\",\"name\":\"push\"}");
		return bundle;
	}

	@Test
	public void cmpVersionComparesEachPart() {
		// Parts compare as numbers, so 10 beats 9, and a longer version with an equal prefix is
		// the higher one.
		assertEquals(1, SsjjsyPush.cmpVersion("1.2.1", "1.2"));
		assertEquals(-1, SsjjsyPush.cmpVersion("1.2", "1.2.1"));
		assertEquals(1, SsjjsyPush.cmpVersion("1.10", "1.9"));
		assertEquals(0, SsjjsyPush.cmpVersion("3.0.1", "3.0.1"));
		try {
			// An empty version string must be rejected with IllegalArgumentException.
			SsjjsyPush.cmpVersion("", "1.0");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void pluginListenerIsTold() {
		AtomicInteger told = new AtomicInteger();
		push.init(context);
		// Registering after a load calls the listener at once, and each later init calls it again.
		push.setPluginListener(told::incrementAndGet);
		assertEquals(1, told.get());
		push.init(context);
		assertEquals(2, told.get());
	}

	@Test
	public void uncaughtExceptionIsReportedThenHandedOn() {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		AtomicReference<Throwable> seen = new AtomicReference<>();
		// A recording default handler set before initUncaughtExceptionHandler becomes the handler
		// that the crash is passed on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.set(e));
		try {
			SsjjsyPush.initUncaughtExceptionHandler(context);
			RuntimeException crash = new RuntimeException("boom");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertTrue(logged("push sdk", "boom"));
			assertSame(crash, seen.get());
		} finally {
			// Puts the usual default handler back so that other tests are unaffected.
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}

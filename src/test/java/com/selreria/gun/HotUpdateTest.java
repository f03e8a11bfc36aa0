/*
 * Drives the hot-update launcher against a local patch server that returns whatever the test puts
 * in served and 404 for everything else. The cases are: an up-to-date version; a patch zip that
 * adds, bsdiff-patches, copies and deletes files under the files dir's Assets folder; a damaged
 * patch; no network; the enter-game button; the version name and code; and patch entries whose
 * paths climb out of the files dir.
 */
package com.selreria.gun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
	/**
	 * Maps request path to body; JUnit makes a new instance for each test, so each test starts
	 * with an empty map.
	 */
	private final Map<String, byte[]> served = new HashMap<>();
	private HttpServer server;

	/** The patch server that gameInfo.json names, serving what the test puts into served. */
	private void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
		server.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}

	/**
	 * Takes name and body pairs, where a body is a String or a byte array; for example,
	 * zip("a.txt", "x") gives one entry.
	 */
	private static byte[] zip(Object... namesAndBodies) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndBodies.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) namesAndBodies[i]));
				Object body = namesAndBodies[i + 1];
				zip.write(body instanceof String ? ((String) body).getBytes() : (byte[]) body);
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Needs the bsdiff tool on the PATH, and the test fails if it exits with a non-zero code.
	 */
	private static byte[] bsdiff(String from, String to) throws Exception {
		File dir = Files.createTempDirectory("bsdiff").toFile();
		Files.write(new File(dir, "old").toPath(), from.getBytes());
		Files.write(new File(dir, "new").toPath(), to.getBytes());
		Process p = new ProcessBuilder("bsdiff", dir + "/old", dir + "/new", dir + "/patch").inheritIO().start();
		assertEquals(0, p.waitFor());
		return Files.readAllBytes(new File(dir, "patch").toPath());
	}

	@Test
	public void upToDateEntersGameWithApkVersion() throws Exception {
		served.put("/gamefile/Version.txt", "1".getBytes());
		serve();
		Launch.start();
		// Only Version.txt is served and no patch path exists, so reaching version 1 shows that no
		// patch was fetched.
		assertTrue(Launch.logged("MYTest", "serverResVersion = 1"));
		assertEquals(1, MainActivity.localResVersion);
	}

	@Test
	public void hotUpdateAppliesPatchThenEntersGame() throws Exception {
		String gameInfo = new String(RuntimeEnvironment.getApplication().getAssets().open("gameInfo.json").readAllBytes());
		String patchedGameInfo = gameInfo.replace("}", ", \"patched\": 2 }");
		served.put("/gamefile/Version.txt", "2".getBytes());
		// The patch for 1 to 2 is named new_old.patch. AddFile entries are copied, Diff entries
		// are bsdiff patches applied to the file already there (data.txt is first added, then
		// patched), a Diff .assetbundle is copied whole, and DelFiles.txt lists paths to remove,
		// separated by CRLF.
		served.put("/gamefile/Patch/2_1.patch", zip(
				"AddFile/assets/data.txt", "old data",
				"AddFile/assets/old.txt", "to delete",
				"Diff/assets/data.txt", bsdiff("old data", "new data, patched"),
				"Diff/assets/gameInfo.json", bsdiff(gameInfo, patchedGameInfo),
				"Diff/assets/sub/x.assetbundle", "bundle bytes",
				"DelFiles.txt", "assets/old.txt\r\nassets/push.zip\r\n",
				"AddFile/assets/Version.txt", "2"));
		serve();
		Launch.start();
		File assets = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Assets");
		assertEquals(patchedGameInfo, new String(Files.readAllBytes(new File(assets, "gameInfo.json").toPath())));
		// push.zip is listed in DelFiles.txt, so it must be gone even though the APK ships it as
		// an asset.
		assertFalse(new File(assets, "push.zip").exists());
		assertEquals("new data, patched", new String(Files.readAllBytes(new File(assets, "data.txt").toPath())));
		assertEquals("bundle bytes", new String(Files.readAllBytes(new File(assets, "sub/x.assetbundle").toPath())));
		assertFalse(new File(assets, "old.txt").exists());
		// The downloaded patch must be removed from the files dir's parent once it has been
		// applied.
		assertFalse(new File(assets.getParentFile(), "2_1.patch").exists());
		assertEquals(2, MainActivity.localResVersion);
	}

	@Test
	public void damagedPatchIsNotTakenForAnUpdate() throws Exception {
		// Bytes 26 and 28 of the 30-byte local header hold the low bytes of the name and extra
		// lengths, so the index below is the first entry's first data byte.
		byte[] patch = zip("AddFile/assets/data.txt", "data", "AddFile/assets/Version.txt", "2");
		// The first entry's deflated data starts with a reserved block type, as a damaged download can.
		patch[30 + patch[26] + patch[28]] = (byte) 0xff;
		served.put("/gamefile/Version.txt", "2".getBytes());
		served.put("/gamefile/Patch/2_1.patch", patch);
		serve();
		HotUpdateActivity launcher = Robolectric.buildActivity(HotUpdateActivity.class).setup().get();
		// Waits for either outcome, so a damaged patch wrongly accepted ends the wait by starting
		// the game and fails the next assertion instead of timing out.
		Launch.idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null
				|| ShadowAlertDialog.getLatestAlertDialog() != null && "资源更新失败,请退出重试".equals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertNull(shadowOf(launcher).peekNextStartedActivity());
		// Version.txt is the patch's last entry, so its absence shows the version was not
		// advanced.
		assertFalse(new File(launcher.getFilesDir(), "Assets/Version.txt").exists());
	}

	@Test
	public void noNetworkShowsDialog() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the launcher should stop at its offline dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(HotUpdateActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络未连接,请退出设置网络", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void enterGameButtonStartsMainActivity() throws Exception {
		HotUpdateActivity launcher = Robolectric.buildActivity(HotUpdateActivity.class).setup().get();
		launcher.findViewById(R.id.button1).performClick();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void versionNameAndCodeForTheGame() throws Exception {
		Launch.start();
		assertEquals("1.0-1", HotUpdateActivity.GetVersionName());
		assertEquals(1, HotUpdateActivity.GetVersionCode());
	}

	@Test
	public void patchEntriesLeavingFilesDirWriteNothingOutside() throws Exception {
		HotUpdateActivity launcher = Robolectric.buildActivity(HotUpdateActivity.class).setup().get();
		File files = launcher.getFilesDir();
		// The patch sits beside the files dir, where an escape with '..' from it would land.
		File patch = new File(files.getParentFile(), "evil.patch");
		try (FileOutputStream out = new FileOutputStream(patch)) {
			// Two entries climb two levels above their target, and one ends in '..', so it names a
			// directory rather than a file.
			out.write(zip("AddFile/assets/../../escaped.txt", "x",
					"Diff/assets/../../escaped.assetbundle", "x",
					"AddFile/assets/..", "x"));
		}
		ZipExtractorTask task = new ZipExtractorTask(patch.getPath(), files.getPath(), launcher, false);
		task.execute();
		Launch.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		// Nothing may appear beside files, and files must still be a directory after the '..'
		// entry.
		assertFalse(new File(files.getParentFile(), "escaped.txt").exists());
		assertFalse(new File(files.getParentFile(), "escaped.assetbundle").exists());
		assertTrue(files.isDirectory());
	}
}

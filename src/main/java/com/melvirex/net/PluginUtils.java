/*
 * Lays out plugin files under the app's private "plugin" directory and turns a package into a
 * class loader. createClassLoader uses the downloaded zip, or copies the bundled asset of the same
 * name when there is none. It extracts every file entry into the plugin directory, checks each
 * file's CRC32 against the zip, and builds a DexClassLoader over them all. deleteFile clears a
 * whole tree.
 */
package com.melvirex.net;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/*插件文件：<私有目录>/plugin/<名字> 是解压后的插件，<私有目录>/plugin/<名字>.zip 是插件包*/
class PluginUtils {

	static String getPluginPath(Context context, String name) {
		return new File(context.getDir("plugin", Context.MODE_PRIVATE), name).getPath();
	}

	static String getPluginDir(Context context, String name) {
		return getPluginPath(context, name);
	}

	static String getDownloadDir(Context context, String name) {
		// The name is ignored: every package sits directly in the shared plugin directory, for
		// example push.zip next to the extracted push folder.
		return context.getDir("plugin", Context.MODE_PRIVATE).getPath();
	}

	static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/*取下载目录的插件包（没有就从assets拷贝自带的），解压到插件目录，包缺失或损坏时返回null*/
	static DexClassLoader createClassLoader(Context context, PluginConfig config) {
		File archive = new File(config.getDownloadDir(), config.getFileName());
		File pluginDir = new File(config.getPluginDir());
		try {
			if (!archive.exists()) {
				archive.getParentFile().mkdirs();
				copy(context.getAssets().open(config.getFileName()), new FileOutputStream(archive));
			}
			List<String> dexPath = new ArrayList<String>();
			ZipFile zip = new ZipFile(archive);
			try {
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
					ZipEntry entry = e.nextElement();
					File out = new File(pluginDir, entry.getName());
					if (entry.isDirectory()) {
						continue;
					}
					// A file that already exists is not rewritten; the CRC check below is what
					// catches a stale or damaged one, and one mismatch makes the whole load return
					// null.
					if (!out.exists()) {
						out.getParentFile().mkdirs();
						copy(zip.getInputStream(entry), new FileOutputStream(out));
					}
					if (crc(out) != entry.getCrc()) {
						PushLog.log("push sdk", "damaged plugin file " + out);
						return null;
					}
					dexPath.add(out.getPath());
				}
			} finally {
				zip.close();
			}
			if (dexPath.isEmpty()) {
				return null;
			}
			// Every extracted file goes on the dex path, joined by File.pathSeparator. The plugin
			// directory also serves as the optimized-output directory, and the app's own loader is
			// the parent.
			return new DexClassLoader(android.text.TextUtils.join(File.pathSeparator, dexPath),
					pluginDir.getPath(), null, context.getClassLoader());
		} catch (IOException e) {
			PushLog.log("push sdk", "plugin archive " + archive + ": " + e);
			return null;
		}
	}

	/**
	 * Copies to the end of the stream and closes both streams even on failure, so callers hand
	 * over freshly opened streams and must not reuse them.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private static long crc(File file) throws IOException {
		CRC32 crc = new CRC32();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				crc.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return crc.getValue();
	}
}

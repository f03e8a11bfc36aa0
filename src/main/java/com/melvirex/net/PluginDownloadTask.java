/*
 * Downloads a plugin package in the background. The JSON string passed to execute becomes a
 * PluginConfig, the URL is streamed into a ".part" file beside the target zip, and that file
 * replaces the zip. The old extracted files are then dropped so that the next load unpacks the new
 * package. Any failure, from bad JSON to a non-200 reply, yields null, and onPostExecute turns
 * either result into the matching callback on the main thread.
 */
package com.melvirex.net;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*下载插件包：json 给出 "url"（插件包地址）和 "name"（插件名）*/
class PluginDownloadTask extends AsyncTask<String, Integer, PluginConfig> {
	private final Context context;
	private final DownloadCallback callback;

	PluginDownloadTask(Context context, DownloadCallback callback) {
		this.context = context.getApplicationContext();
		this.callback = callback;
	}

	@Override
	protected PluginConfig doInBackground(String... params) {
		File part = null;
		try {
			JSONObject json = new JSONObject(params[0]);
			PluginConfig config = new PluginConfig();
			config.setPluginName(json.getString("name"));
			config.setUrl(json.getString("url"));
			config.setFileName(config.getPluginName() + ".zip");
			config.setPluginDir(PluginUtils.getPluginDir(context, config.getPluginName()));
			config.setDownloadDir(PluginUtils.getDownloadDir(context, config.getPluginName()));

			File archive = new File(config.getDownloadDir(), config.getFileName());
			// A side file keeps a half-written package from ever sitting under the real name, and
			// the catch deletes it on failure.
			part = new File(archive.getPath() + ".part");
			archive.getParentFile().mkdirs();
			HttpURLConnection con = (HttpURLConnection) new URL(config.getUrl()).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + con.getResponseCode());
			}
			PluginUtils.copy(con.getInputStream(), new FileOutputStream(part));
			con.disconnect();
			// The old zip is deleted first because File.renameTo may fail when the target already
			// exists on some filesystems.
			archive.delete();
			if (!part.renameTo(archive)) {
				throw new java.io.IOException("rename failed " + archive);
			}
			//旧的解压文件作废，下次加载用新包
			PluginUtils.deleteFile(new File(config.getPluginDir()));
			return config;
		} catch (Exception e) {
			PushLog.log("push sdk", "dl plugin: " + e);
			if (part != null) {
				part.delete();
			}
			return null;
		}
	}

	@Override
	protected void onPostExecute(PluginConfig config) {
		if (config == null) {
			callback.onDownloadFailed();
		} else {
			callback.onDownloadSuccess(config);
		}
	}
}

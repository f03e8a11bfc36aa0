/*
 * Runs one download on a background thread, with an optional progress dialog that cannot be
 * cancelled. onPreExecute shows the dialog, doInBackground streams into a ".part" file and
 * publishes progress, and onProgressUpdate drives the bar. onPostExecute closes the dialog and
 * reports to the hosting context, which must be a HotUpdateActivity.
 */
package com.selreria.gun;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into outDir under the URL's last path segment, then tells HotUpdateActivity,
 * on success and on failure alike. No partial file stays behind.
 */
public class DownLoaderTask extends AsyncTask<Void, Integer, Long>
{
	private final String TAG = "DownLoaderTask";
	private final String mUrl;
	private final File mFile;
	private final Context mContext;
	private final ProgressDialog mDialog;

	public DownLoaderTask(String url, String outDir, Context context, boolean isNeedProgress)
	{
		mUrl = url;
		mFile = new File(outDir, url.substring(url.lastIndexOf('/') + 1));
		mContext = context;
		if (isNeedProgress)
		{
			mDialog = new ProgressDialog(context);
			mDialog.setCancelable(false);
		}
		else mDialog = null;
	}

	@Override
	protected void onPreExecute()
	{
		if (mDialog != null)
		{
			mDialog.setTitle("下载中，请稍候...");
			mDialog.setMessage(mFile.getName());
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.show();
		}
	}

	@Override
	protected Long doInBackground(Void... params)
	{
		File part = new File(mFile.getPath() + ".part");
		long total = 0;
		try
		{
			mFile.getParentFile().mkdirs();
			HttpURLConnection con = (HttpURLConnection) new URL(mUrl).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new java.io.IOException("HTTP " + con.getResponseCode() + " " + mUrl);
			// A two-value update sets the bar's maximum; getContentLength gives -1 when the server
			// sends no length.
			publishProgress(0, con.getContentLength());
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
				total += n;
				// One-value updates carry the running byte count, for example 8192 and then 16384
				// after two full-buffer reads.
				publishProgress((int) total);
			}
			out.close();
			in.close();
			con.disconnect();
			mFile.delete();
			if (!part.renameTo(mFile))
				throw new java.io.IOException("rename failed " + mFile);
			Log.i(TAG, "downloaded " + mUrl + " " + total);
		}
		catch (Exception e)
		{
			Log.w(TAG, "download failed " + mUrl + ": " + e);
			part.delete();
			// -1 marks failure, but onPostExecute ignores the result and reports the URL either
			// way, so only the file's presence tells success apart.
			total = -1;
		}
		return total;
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		if (mDialog != null)
		{
			if (values.length > 1)
				mDialog.setMax(values[1]);
			else
				mDialog.setProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Long result)
	{
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		((HotUpdateActivity) mContext).onDownloadComplete(mUrl);
	}
}

/*
 * Polls HotUpdateActivity's static unpack counters from a background thread every 100 ms and
 * copies the files-done and files-total counts into an optional progress dialog. Once the state
 * reaches 1 or -1, it closes the dialog and calls onUnPackComplete on the hosting activity.
 */
package com.selreria.gun;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Waits until unAssets has finished unpacking the APK's assets (1), or has failed to list the top
 * folder (-1), then tells HotUpdateActivity. Other errors are recorded while the copy goes on.
 */
public class pollAssetUnpackState extends AsyncTask<Void, Integer, Long>
{
	private final String TAG = "pollAssetUnpackState";
	private final Context mContext;
	private final ProgressDialog mDialog;

	public pollAssetUnpackState(Context context, boolean isNeedProgress)
	{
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
			mDialog.setTitle("资源解压中，请稍候...");
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.show();
		}
	}

	@Override
	protected Long doInBackground(Void... params)
	{
		int state;
		// Any state other than 1 or -1, including one that never changes, keeps the loop going;
		// only an interrupt ends it early.
		while ((state = HotUpdateActivity.GetUnAssetsState()) != 1 && state != -1)
		{
			publishProgress(HotUpdateActivity.GetAssetsFileNow(), HotUpdateActivity.GetAssetsFileTotal());
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		Log.i(TAG, "unpack state " + HotUpdateActivity.GetUnAssetsState());
		// The result is the count of files done when polling stopped; onPostExecute does not use
		// it.
		return (long) HotUpdateActivity.GetAssetsFileNow();
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		if (mDialog != null)
		{
			mDialog.setMax(values[1]);
			mDialog.setProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Long result)
	{
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		((HotUpdateActivity) mContext).onUnPackComplete();
	}
}

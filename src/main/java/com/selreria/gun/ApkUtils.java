/*
 * Finds the installed APK path of a package, or null when it is not installed or the lookup fails,
 * and opens the system installer on an APK file in a new task.
 */
package com.selreria.gun;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ApkUtils
{
	public static String getSourceApkPath(Context context, String packageName)
	{
		try
		{
			return context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void installApk(Context context, String apkPath)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}

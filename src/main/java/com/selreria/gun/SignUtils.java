package com.selreria.gun;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The signing certificate of an APK, as Signature.toCharsString(), so that an uninstalled file and
 * an installed package of the same signer give the same string.
 */
public class SignUtils
{
	public static String getUnInstalledApkSignature(String apkPath)
	{
		try
		{
			JarFile jar = new JarFile(apkPath);
			try
			{
				byte[] buffer = new byte[8192];
				for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();)
				{
					JarEntry entry = entries.nextElement();
					// META-INF holds the signature files, which are not signed themselves and
					// carry no certificates.
					if (entry.isDirectory() || entry.getName().startsWith("META-INF/"))
						continue;
					// The certificates are known only once the entry has been read to its end.
					InputStream in = jar.getInputStream(entry);
					while (in.read(buffer) != -1)
						;
					in.close();
					Certificate[] certs = entry.getCertificates();
					if (certs != null && certs.length > 0)
						return new Signature(certs[0].getEncoded()).toCharsString();
				}
			}
			finally
			{
				jar.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Empty string when the file can't be read or has no signed entry.
		return "";
	}

	public static String getInstalledApkSignature(Context context, String packageName)
	{
		try
		{
			Signature[] signs = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES).signatures;
			if (signs != null && signs.length > 0)
				return signs[0].toCharsString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}
}

/*
 * Copies an asset tree into a directory on disk on a worker thread, with all settings and progress
 * held in static fields. Callers set the AssetManager, source dir and output dir, run it, then
 * poll GetState, GetFileNow and GetFileTotal. mState stays 0 while copying, becomes 1 when a call
 * of un with an empty dir finishes, and a negative value records the last error kind.
 */
package com.selreria.gun;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipFile;

class unAssets implements Runnable
{

	private static int mState = 0;
	private static AssetManager mAssetsObj;
	private static String mDir;
	private static String mOutDir;
	private static int mFileTotal;
	private static int mFileNow;

	public static void SetAssetsObj(AssetManager assets)
	{
		mAssetsObj = assets;
	}

	public static void SetDir(String dir)
	{
		mDir = dir;
	}

	public static void SetOutDir(String outDir)
	{
		mOutDir = outDir;
	}

	public static int GetFileTotal()
	{
		return mFileTotal;
	}

	public static int GetFileNow()
	{
		return mFileNow;
	}

	public static int GetState()
	{
		return mState;
	}

	@Override
	public void run()
	{
		try
		{
			// The total is the entry count of the zip at HotUpdateActivity.GetSourceDir(), taken
			// before copying begins.
			ZipFile zipfile = new ZipFile(HotUpdateActivity.GetSourceDir());
			mFileTotal = zipfile.size();
			zipfile.close();
		}
		catch (IOException e)
		{
			mState = -4;
			e.printStackTrace();
		}
		un(mDir, mOutDir);
	}

	/**
	 * Recursive; outDir must end with '/', since child output paths are appended to it directly,
	 * and names without a dot are taken as directories.
	 */
	public static void un(String dir, String outDir)
	{
		String[] files;
		try
		{
			files = mAssetsObj.list(dir);
		}
		catch (IOException e1)
		{
			mState = -1;
			return;
		}
		File outFolder = new File(outDir);
		if (!outFolder.exists())
		{
			outFolder.mkdirs();
		}
		
		for (int i=0; i < files.length; i++)
		{
			InputStream in = null;
			OutputStream out = null;
			try
			{	
				String fileName = files[i];

				if (!fileName.contains("."))
				{
					// Under bin/Data, only Resources and Managed are recursed into.
					if (dir.equals("bin/Data"))
					{
						if (fileName.equals("Resources") || fileName.equals("Managed"))
						{
							un(dir + "/" + fileName,outDir + fileName + "/");
							continue;
						}
					}else
						if (dir.equals("bin/Data/Resources"))
							{
							if (fileName.equals(""))
								un(dir + "/" + fileName,outDir + fileName + "/");
								
							}else
							{
								if (dir.length() != 0)
									un(dir + "/" + fileName,outDir + fileName + "/");
								else
									un(fileName,outDir + fileName + "/");
								continue;
							}
				}
				
				// Replaces any existing file, then copies in 1 KB chunks; mFileNow counts each
				// file completed.
				File outFile = new File(outFolder, fileName);
				if(outFile.exists())
					outFile.delete();
				if (dir.length() != 0)
					in = mAssetsObj.open(dir + "/" + fileName);
				else
					in = mAssetsObj.open(fileName);
				out = new FileOutputStream(outFile);
				
				byte[] buf = new byte[1024];
				int len;
				while((len = in.read(buf)) > 0)
				{
					out.write(buf,0,len);
				}
				in.close();
				out.close();
				mFileNow++;
			}
			catch (FileNotFoundException e)
			{
				mState = -2;
				e.printStackTrace();
			}
			catch (IOException e)
			{
				mState = -3;
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		// Only the top-level call, made with an empty dir, marks the copy finished.
		if (dir.length() == 0)
			mState = 1;
	}

}

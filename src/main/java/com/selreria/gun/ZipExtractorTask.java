/*
 * Unpacks an update zip into the app's files directory on a background thread and applies each
 * entry by where it sits in the archive. Entries under AddFile/ are copied into the Assets tree.
 * Entries under Diff/ either replace an asset bundle or go to HotUpdateActivity as a binary patch,
 * and DelFiles.txt lists files to remove. Each entry is first written flat, under its base name,
 * as a temporary file that is deleted once applied. Bytes written feed a horizontal ProgressDialog
 * through publishProgress, and the result (a byte count or -1) picks which HotUpdateActivity
 * callback runs, so the context must be a HotUpdateActivity.
 */
package com.selreria.gun;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipExtractorTask extends AsyncTask<Void, Integer, Long> 
{
	private final String TAG 				= "ZipExtractorTask";
	private final Context mContext;
	private final File mInput;
	private final File mOutput;
	private final ProgressDialog mDialog;
	private boolean mReplaceAll;
	
	public ZipExtractorTask(final String in, final String out, final Context context, boolean replaceAll)
	{
		super();
		mInput = new File(in);
		mOutput = new File(out);
		// The output directory is created here if absent, but unzipAndPatch writes under the
		// context's files directory instead.
		if (!mOutput.exists() && !mOutput.mkdirs())
			Log.e(TAG, "Failed to make directories:" + mOutput.getAbsolutePath());
		if (context != null)
		{
			mDialog = new ProgressDialog(context);
			mDialog.setCancelable(false);
		}
		else mDialog = null;

		mContext = context;
		
		mReplaceAll = replaceAll;
		
		// mFilePath caches the files directory for doDeleteWork, which builds every deletion path
		// from it.
		File file = mContext.getFilesDir();
		mFilePath = file.getAbsolutePath();
	}

	@Override
	protected Long doInBackground(Void... params) 
	{
		return unzipAndPatch();
	}

	@Override
	protected void onPostExecute(Long result) 
	{
		if (mDialog != null && mDialog.isShowing()) 
		{
			mDialog.dismiss();
		}
		
		// A failed unpack or patch returns -1 and is not taken for a finished update.
		if (result < 0)
			((HotUpdateActivity)mContext).onUnZipAndPatchFailed();
		else
			((HotUpdateActivity)mContext).onUnZipAndPatchComplete();
	}

	@Override
	protected void onPreExecute() 
	{
		if (mDialog != null)
		{
			mDialog.setTitle("资源合并中，请稍候...");
			mDialog.setMessage(mInput.getName());
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
				}
			});
			mDialog.show();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) 
	{
		if (mDialog != null)
		{
			// Two values come only from the first publishProgress(0, total) call and set the bar's
			// maximum; single values from ProgressReportingOutputStream are the running byte
			// total.
			if (values.length > 1)
			{
				mDialog.setMax(values[1]);
			} 
			else 
			{
				mDialog.setProgress(values[0]);
			}
		}
	}

	/**
	 * Returns the summed size of the entries written, or -1 when opening the zip, writing an entry
	 * or a copy throws; the first such error ends the loop, so later entries are not applied.
	 */
	private long unzipAndPatch()
	{
		ZipFile zip 		= null;
		long	uncompressedSize = 0;
		File file = mContext.getFilesDir();
		String path = file.getAbsolutePath();
		
		try 
		{	
			zip = new ZipFile(mInput);
			long originalSize = getOriginalSize(zip);
			
			// The total is cast to int for the dialog maximum, matching the int running count kept
			// in mProgress.
			publishProgress(0, (int)originalSize);
			
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) 
			{
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory())
				{
					continue;
				}
				
				String filePath = entry.getName();
				// Directory structure is dropped for the temporary copy: "Diff/assets/ui/a.png" is
				// written as <files>/a.png, so entries sharing a base name reuse one temp file in
				// turn.
				String fileName = filePath.substring( filePath.lastIndexOf('/')+1 );
				File tempFile = new File(path, fileName);
				// An entry whose base name would resolve outside the files directory is skipped
				// entirely.
				if (!isInsideDir(path, tempFile.getPath()))
				{
					continue;
				}
				InputStream entryStream = zip.getInputStream(entry);
				ProgressReportingOutputStream outStream = 
					new ProgressReportingOutputStream(tempFile);
				uncompressedSize += copy(entryStream, outStream);
				outStream.close();
				
				if (filePath.startsWith("AddFile/"))
				{
					// Maps the archive path to its destination, e.g. "AddFile/assets/ui/a.png"
					// becomes <files>/Assets/ui/a.png; a destination outside the files directory
					// is silently not copied.
					String dstFilePath = filePath.replace("AddFile/assets", "Assets");
					if (isInsideDir(path, path + "/" + dstFilePath)
							&& copyFileAndDir(path + "/" + fileName, path + "/" + dstFilePath) != 0)
						throw new IOException("copy failed " + dstFilePath);
				}
				else if (filePath.startsWith("Diff/"))
				{
					String dstFilePath = filePath.replace("Diff/assets", "Assets");
					
					// Lowercased so the .assetbundle test matches any letter case. Asset bundles
					// replace the old file whole; any other Diff entry is patched in place, with
					// the same path as source and target and the temp file as the patch.
					String name = fileName.toLowerCase();
					// As with AddFile, a Diff destination outside the files directory is extracted
					// but not applied.
					if (!isInsideDir(path, path + "/" + dstFilePath))
					{
					}
					else if (name.endsWith(".assetbundle"))
					{
						if (copyFile(path + "/" + fileName, path + "/" + dstFilePath) != 0)
							throw new IOException("copy failed " + dstFilePath);
					}
					else
						doPatchWork(path + "/" + dstFilePath, path + "/" + dstFilePath, path + "/" + fileName);
				}
				else if (filePath.startsWith("DelFiles.txt") )
				{
					// The list is read from its flattened temp copy before that copy is deleted
					// below.
					doDeleteWork(path + "/" + fileName);
				}
				tempFile.delete();
			}
		}
		catch (ZipException e)
		{
				e.printStackTrace();
				uncompressedSize = -1;
		} 
		catch (IOException e) 
		{
				e.printStackTrace();
				uncompressedSize = -1;
		} 
		finally 
		{
			if (zip != null)
			{
				try 
				{
					zip.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return uncompressedSize;
	}

	/**
	 * Sums declared uncompressed sizes; entries of unknown size report -1 and are left out, so the
	 * total can fall short of the bytes actually written.
	 */
	private long getOriginalSize(ZipFile file) 
	{
		Enumeration<? extends ZipEntry> entries = file.entries();
		long originalSize = 0;
		while (entries.hasMoreElements()) 
		{
			ZipEntry entry = entries.nextElement();
			if (entry.getSize() >= 0) 
			{
				originalSize += entry.getSize();
			}
		}
		return originalSize;
	}
	
	/**
	 * Copies one file, or a directory tree recursively; returns -1 for a missing source or a
	 * failed single-file copy, while failures inside a directory copy leave the result at 0.
	 */
	public int copyFileAndDir(String fromFile, String toFile)
	{
		int nResult = 0;
		File localFile = new File(fromFile);

		if (!localFile.isDirectory() && localFile.isFile())
		{
			nResult = copyFile(fromFile, toFile);
		}
		else
		if (!localFile.exists()) 
		{
			nResult = -1;
		} 
		else 
		{
			File[] currentFiles = localFile.listFiles();
			File targetDir = new File(toFile);

			if (!targetDir.exists())
				targetDir.mkdirs();
			for (int i = 0; i < currentFiles.length; i++) 
			{
				if (currentFiles[i].isDirectory()) 
				{
					// Child paths are built by appending names to toFile, so for a directory
					// source toFile must end with '/'; subdirectories get a trailing '/' for the
					// same reason.
					copyFileAndDir(currentFiles[i].getPath() + "/", toFile
							+ currentFiles[i].getName() + "/");
				} 
				else 
				{
					copyFile(currentFiles[i].getPath(),
							toFile + currentFiles[i].getName());
				}
			}
		}
		return nResult;
	}

	public int copyFile(String fromFile, String toFile) 
	{
		int nResult = 0;
		// Creates the destination's parent first; toFile must contain a '/', since with none the
		// substring end is -1 and throws outside the try.
		String toFilePath = toFile.substring(0, toFile.lastIndexOf('/'));
		File targetDir = new File(toFilePath);
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try 
		{
			in = new FileInputStream(fromFile);
			out = new FileOutputStream(toFile);
			byte bt[] = new byte[1024];
			int c;
			while ((c = in.read(bt)) > 0) {
				out.write(bt, 0, c);
			}
			in.close();
			out.close();
		} 
		catch (Exception e) {
			// Any failure, including a missing source, yields -1 after closing whatever was
			// opened.
			nResult = -1;
			try
			{
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
			catch (IOException e2)
			{
			}
		}
		return nResult;
	}
	
	/**
	 * Hands the patch to HotUpdateActivity.update on this background thread as {source, target,
	 * patch}; its outcome is not checked here.
	 */
	private void doPatchWork(String srcFileName, String targetFileName, String patchFileName)
	{
		((HotUpdateActivity)mContext).update(new String[] { srcFileName, targetFileName, patchFileName });
	}
	
	/**
	 * Each line names a path relative to the files directory: "assets/ui/a.png" becomes
	 * <files>/assets/ui/a.png, rewritten to <files>/Assets/ui/a.png when that directory's path
	 * ends in files. Errors are only logged.
	 */
	private void doDeleteWork(String delInfoFileName)
	{
		File file = new File(delInfoFileName);

		try 
		{
			FileInputStream inStream = new FileInputStream(file);
			int size = inStream.available();
			
			byte[] buffer = new byte[size];
			inStream.read(buffer);
			inStream.close();
			
			String text  = new String(buffer);
			
			String[] delInfoItems = text.split("\n");
			
			for (int i = 0; i < delInfoItems.length; i++)
			{
				String delFileName = mFilePath + "/" + delInfoItems[i];
				// trim also drops a trailing carriage return from CRLF lines; an empty line leaves
				// just the files directory itself, which isInsideDir rejects.
				delFileName = delFileName.trim().replace("files/assets/", "files/Assets/");
				if (isInsideDir(mFilePath, delFileName))
					deleteFileOrDir(delFileName);
			}
			
		} catch (Exception e) {

			e.printStackTrace();

		}

	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test; the target must lie
	 * strictly below baseDir, not be baseDir itself, and an IOException counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String target)
	{
		try
		{
			String basePath = new File(baseDir).getCanonicalPath();
			String targetPath = new File(target).getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private void deleteFileOrDir(String delFileName)
	{
		File file = new File(delFileName);
		delete(file);
	}

	/**
	 * Deletes depth-first, children before their directory, since File.delete fails on a non-empty
	 * directory; a path that does not exist is ignored.
	 */
	public void delete(File file)
	{
		if (file.isFile())
		{
			file.delete();
		}
		else if (file.isDirectory())
		{
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0)
			{
				file.delete();
			}
			else
			{
				for (int i = 0; i < childFiles.length; i++)
				{
					delete(childFiles[i]);
				}
			
				file.delete();
			}
		}
    }

	private String mFilePath 					= "";
	/**
	 * Cumulative across all entries of one run, matching the total set as the dialog maximum.
	 */
	private int			mProgress 				= 0;
	private final class ProgressReportingOutputStream extends FileOutputStream 
	{
		public ProgressReportingOutputStream(File file)throws FileNotFoundException 
		{
			super(file);
		}
		/**
		 * Each write to the file adds its length to mProgress and publishes it; behind the
		 * BufferedOutputStream in copy this happens about once per 8 KB buffer, not per read.
		 */
		@Override
		public void write(byte[] buffer, int byteOffset, int byteCount)	throws IOException
		{
			super.write(buffer, byteOffset, byteCount);
			mProgress += byteCount;
			publishProgress(mProgress);
		}
	}
	
	/**
	 * Copies until end of stream, closes both streams even on failure, and returns the byte count
	 * as an int.
	 */
	private int copy(InputStream input, OutputStream output) throws IOException
	{
		final int buffer_size	= 8 * 1024;
		byte[] buffer 			= new byte[buffer_size];
		BufferedInputStream in 	= new BufferedInputStream(input, buffer_size);
		BufferedOutputStream out= new BufferedOutputStream(output, buffer_size);
		int count = 0, n = 0;
		try 
		{
			while ((n = in.read(buffer, 0, buffer_size)) != -1) 
			{
				out.write(buffer, 0, n);
				count += n;
			}
			out.flush();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			throw e;
		} 
		finally 
		{
			try 
			{
				out.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			try 
			{
				in.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		return count;
	}
}

/*
 * Startup activity that decides whether the game's resources need patching before it launches
 * MainActivity. On creation it shows a splash image, reads the patch server addresses from
 * gameInfo.json (either the copy bundled in the APK assets or the extracted copy under the files
 * directory), and downloads the server's version file. onDownloadComplete compares the bundled,
 * extracted and server version numbers. When the server is newer, it downloads a patch named
 * "server_local.patch" while the APK assets are unpacked; the mState bit flags make patch
 * extraction wait until both have finished. Callbacks from the download, unpack and extraction
 * tasks move the flow forward, and it ends in enterGame or in a dialog that exits. A separate path
 * merges a binary APK diff in PatchApkTask and installs the result when the signatures match.
 */
package com.selreria.gun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.cundong.utils.PatchUtils;
import com.fnsdk.unity.AndroidCallbackUnity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static context field points at the most recently created instance. Static helpers such as
 * Restart, GetSourceDir and GetVersionName dereference it, so they need onCreate to have run
 * first.
 */
public class HotUpdateActivity extends Activity {

	static {
		// The libraries load once, when the class is initialised. If any library is missing,
		// System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
		System.loadLibrary("bz2");
		System.loadLibrary("bsdiff");
		System.loadLibrary("Update");
		System.loadLibrary("ApkPatchLibrary");
	}

	/**
	 * Declared native, so its body must come from the libraries loaded in the static block.
	 */
	public native String update(String[] args);

	/**
	 * The broadcast action that registerBoradcastReceiver listens for.
	 */
	private final String ACTION_NAME = "send";
	public static final String TAG = "HotUpdateActivity";

	/**
	 * Character code 1. callUnityRecord uses it to join state and message into one string so the
	 * receiving side can split them apart.
	 */
	public static final String Separator = Character.toString((char) 1);
	// ----------------------------------------------------------------------------------------
	private static final int WHAT_FAIL_SIGN = -1;
	private static final int WHAT_FAIL_ERROR = -2;
	private static final int WHAT_FAIL_GET_SOURCE = -3;
	private static final int WHAT_SUCCESS = 1;

	private ProgressDialog mProgressDialog;// 进度条
	private long mBeginTime;// 开始时间
	private long mEndTime;// 结束时间
	private String pkName = "";
	private String patchPath = "";// 补丁文件位置
	private String napkPath = "";// 生成的新apk文件
	/**
	 * Set in onCreate and replaced by "" when no path is found. PatchApkTask looks the path up
	 * again in a local variable with the same name.
	 */
	private static String oldApkSource = "";// 旧的apk位置
	Context mContext = null;
	// ----------------------------------------------------------------------------------------
	private static HotUpdateActivity context;
	private Boolean mIsDebug = false;
	private boolean _created = false;
	// 热更参数
	private String filesPath = "";
	/**
	 * The default is replaced by GetSvrUrlFrom...Gameinfo before getResVerFileFromWeb uses it.
	 * onDownloadComplete identifies the finished download by comparing its URL with this field and
	 * with patchFileCdnUrlStr.
	 */
	public static String resVerFileUrlStr = "http://192.168.0.51/Gun/gamefile/Version.txt";
	private String patchUrl = "http://192.168.0.51/Gun/gamefile/Patch";
	private String patchFileUrlStr = patchUrl;
	// patchCdnUrl
	private String patchCdnUrl = "http://192.168.0.51/Gun/gamefile/Patch";
	private String patchFileCdnUrlStr = patchCdnUrl;

	private String patchFileName = "";
	/**
	 * Both values are built from the initial patchUrl when the object is constructed, so they do
	 * not change when the GetSvrUrl methods reassign patchUrl.
	 */
	private String VersionFileUrl = patchUrl + "/Version.txt";
	private String patchFilesUrl = patchUrl + "/Patch";
	/**
	 * A bit set holding PATCH_FILE_DOWNLOAD_OK (1) and APK_ASSETS_UNPACK_OK (2).
	 * unZipAndPatchAssets starts extraction only when mState equals 3.
	 */
	private int mState = 0;
	private int PATCH_FILE_DOWNLOAD_OK = 0x0001;
	private int APK_ASSETS_UNPACK_OK = 0x0002;
	private PowerManager.WakeLock mWakeLock;
	private PowerManager pManager;
	// 补丁结束

	public static int localResVersion = 0;
	private ContextWrapper mContextWrapper = null;
	private View playerView = null;
	BroadcastReceiver mBroadcastReceiver;
	private ProgressDialog progressDialog;
	private boolean _hotUpdateOk = false;
	private boolean _fnInited = false;
	private boolean _isFnIniting = false;
	private boolean _isCallingLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Guards the setup against running twice on the same instance. A new instance always
		// starts with _created false.
		if (_created) {
			log("has created!");
		} else {
			_created = true;
			_fnInited = false;
			log(Environment.getDataDirectory() + "\n"
					+ Environment.getDownloadCacheDirectory() + "\n"
					+ Environment.getExternalStorageState() + "\n"
					+ Environment.getExternalStorageDirectory() + "\n");

			super.onCreate(savedInstanceState);

			// mContext is read later by PatchApkTask, from its background thread, to look up the
			// source APK and its signature.
			mContext = getApplicationContext();
			mContextWrapper = this;

			// This must be assigned before showBackgroundPng and checkExternalRes run, because
			// they reach the files directory through the static context.
			context = this;
			pkName = mContext.getPackageName();

			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("增量apk合并中");
				mProgressDialog.setCancelable(false);
			}

			oldApkSource = ApkUtils.getSourceApkPath(mContext, pkName);
			if (oldApkSource == null) {
				oldApkSource = "";
			}

			// The layout must be set before showBackgroundPng looks up its ImageView.
			// checkExternalRes must run before getResVerFileFromWeb because it sets
			// resVerFileUrlStr. checkNetwork only shows a dialog, so startup continues even
			// without a network.
			setContentView(R.layout.activity_main);
			showBackgroundPng();
			checkNetwork();
			checkExternalRes();
			getResVerFileFromWeb();
		}
	}

	/**
	 * Shows a dialog when there is no network, but nothing stops the caller. The dialog's only
	 * button ends the whole process.
	 */
	public void checkNetwork() {
		if (!APNUtil.isNetworkAvailable(this)) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage("网络未连接,请退出设置网络");
			ab.setNegativeButton("退出", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			});
			ab.show();
		}
	}

	/**
	 * Uses the APK's splash when the extracted resources are older than the bundled ones; a
	 * missing extracted Version.txt gives -1. Otherwise it uses the extracted copy. Example:
	 * bundled 5 and extracted -1 picks the asset, while bundled 5 and extracted 5 picks
	 * files/Assets.
	 */
	public void showBackgroundPng() {
		ImageView image = findViewById(R.id.imageBitmap);
		Bitmap bitmap = null;
		int apkResVersion = GetInternalResVer();
		int externalResVersion = GetExternalResVer();
		if (externalResVersion < apkResVersion) {
			String backPngPath = "bin/Data/splash.png";
			InputStream assetFile = null;
			try {
				assetFile = getAssets().open(backPngPath);
				bitmap = BitmapFactory.decodeStream(assetFile);
				assetFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			File file = context.getFilesDir();
			String path = file.getAbsolutePath();
			File splashFile = new File(path + "/Assets/bin/Data/splash.png");

			FileInputStream inStream = null;
			try {
				inStream = new FileInputStream(splashFile);
				bitmap = BitmapFactory.decodeStream(inStream);
				inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The previous bitmap is recycled before the new one replaces it, which frees its pixel
		// memory.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) image.getDrawable();
		if (bitmapDrawable != null) {
			if (bitmapDrawable.getBitmap().isRecycled() == false) {
				bitmapDrawable.getBitmap().recycle();
			}
		}

		// The 1x1 default keeps the division below away from zero when decoding fails. In that
		// case the width simply equals the screen height.
		int bwidth = 1;
		int bHeight = 1;
		if (bitmap != null) {
			bwidth = bitmap.getWidth();
			bHeight = bitmap.getHeight();
		}

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int height = metric.heightPixels;
		// Scales the width to fill the screen height while keeping the image's aspect ratio.
		// Example: a 1280x720 image on a screen 1080 pixels tall gives 1080*1280/720 = 1920 pixels
		// wide.
		int width = height * bwidth / bHeight;

		// 图片填充区域保持原始比例
		ViewGroup.LayoutParams para = image.getLayoutParams();
		para.width = width;
		image.setLayoutParams(para);

		image.setImageBitmap(bitmap);
	}

	/**
	 * enterGame calls this just before leaving, so the splash bitmap's memory is released. Any
	 * exception is caught and only printed.
	 */
	public void clearBackgroundPng() {
		ImageView image = findViewById(R.id.imageBitmap);

		BitmapDrawable bitmapDrawable = (BitmapDrawable) image.getDrawable();
		try {
			if (bitmapDrawable != null) {
				if (bitmapDrawable.getBitmap() != null) {
					if (bitmapDrawable.getBitmap().isRecycled() == false) {
						bitmapDrawable.getBitmap().recycle();
					}
				}
			}

			image.setImageBitmap(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * button1 enters the game at once, with no check of the update state.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			Toast.makeText(this, "111111111", Toast.LENGTH_SHORT).show();
			enterGame(mContextWrapper);
			break;
		default:
			break;
		}
	}

	private void enterGame(ContextWrapper contextWrapper) {
		clearBackgroundPng();

		_hotUpdateOk = true;
		MainActivity.localResVersion = localResVersion;
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Asks for confirmation and then downloads one fixed patch file. Choosing "否" only logs the
	 * choice.
	 */
	private void showDownLoadDialog() {
		new AlertDialog.Builder(this)
				.setTitle("确认")
				.setMessage("是否下载？")
				.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Log.d(TAG, "onClick 1 = " + which);
								doDownLoadWork();
							}

						})
				.setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Log.d(TAG, "onClick 2 = " + which);
							}

						}).show();
	}

	/**
	 * Passes an empty name, so the extraction input becomes the files directory path followed by
	 * "/".
	 */
	public void showUnzipDialog() {
		new AlertDialog.Builder(this)
				.setTitle("确认")
				.setMessage("是否解压？")
				.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Log.d(TAG, "onClick 1 = " + which);
								doZipExtractorWork("");
							}

						})
				.setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Log.d(TAG, "onClick 2 = " + which);
							}

						}).show();
	}

	/**
	 * The input is the named file inside the files directory. The output is filesPath, which this
	 * class leaves as the empty string.
	 */
	public void doZipExtractorWork(String patchFileName) {
		ZipExtractorTask task = new ZipExtractorTask(getFilesDir()
				.getAbsolutePath() + "/" + patchFileName, filesPath, this, true);
		task.execute();
	}

	/**
	 * Downloads a fixed patch file into the files directory; the URL does not come from
	 * gameInfo.json.
	 */
	private void doDownLoadWork() {
		DownLoaderTask task = new DownLoaderTask(
				"http://192.168.0.51/Lion/Patch/901_894.patch",
				getFilesDir().getAbsolutePath() + "/", this, true);
		task.execute();
	}

	/**
	 * When the extracted version is not newer than the bundled one (for example bundled 10 and
	 * extracted 10), the whole files directory is wiped as stale and the URLs come from the
	 * bundled gameInfo.json. After the wipe, GetExternalResVer returns -1, so onDownloadComplete
	 * will unpack the assets again.
	 */
	private void checkExternalRes() {
		int apkResVersion = GetInternalResVer();
		int externalResVersion = GetExternalResVer();
		if (externalResVersion <= apkResVersion) {
			File file = context.getFilesDir();
			String path = file.getAbsolutePath();
			deleteFileOrDir(path);

			GetSvrUrlFromInternalGameInfo();
		} else {
			GetSvrUrlFromExternalGameinfo();
		}
	}

	private void deleteFileOrDir(String delFileName) {
		File file = new File(delFileName);
		delete(file);
	}

	/**
	 * Deletes depth-first, removing children before their directory, because File.delete fails on
	 * a non-empty directory. listFiles returns null on an I/O error; in that case only the
	 * directory itself is tried. Every delete result is ignored.
	 */
	public void delete(File file) {
		if (file.isFile()) {
			file.delete();
			return;
		}
		if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}
			for (int i = 0; i < childFiles.length; i++) {
				delete(childFiles[i]);
			}
			file.delete();
		}
	}

	/**
	 * Saves into the files directory, where GetServerResVer later reads Version.txt or
	 * VersionForDev.txt. The saved name must therefore match the one GetServerResVer expects.
	 */
	private void getResVerFileFromWeb() {
		DownLoaderTask task = new DownLoaderTask(resVerFileUrlStr,
				getFilesDir().getAbsolutePath() + "/", this, false);
		task.execute();
	}

	/**
	 * DownLoaderTask reports each finished download here with its URL. The URL is matched against
	 * the two URL fields to choose the next step; any other URL is ignored.
	 */
	public void onDownloadComplete(final String url) {

		Log.i(TAG, "url = " + url);
		if (resVerFileUrlStr.equals(url)) {
			int apkResVersion = GetInternalResVer();
			Log.i("MYTest", "----------apkResVersion = " + apkResVersion);

			int externalResVersion = GetExternalResVer();
			Log.i("MYTest", "----------externalResVersion = "
					+ externalResVersion);

			int serverResVersion = GetServerResVer();
			Log.i("MYTest", "----------serverResVersion = " + serverResVersion);

			// Takes the higher of the bundled and extracted versions. Example: bundled 12,
			// extracted 15 and server 17 give localResVersion 15, and the patch name becomes
			// "17_15.patch".
			localResVersion = apkResVersion;
			if (externalResVersion > localResVersion) {
				localResVersion = externalResVersion;
			}

			if (localResVersion < serverResVersion) {
				patchFileName = serverResVersion + "_" + localResVersion
						+ ".patch";
				patchFileUrlStr = patchUrl + "/" + patchFileName;
				patchFileCdnUrlStr = patchCdnUrl + "/" + patchFileName;

				// Downloads from the CDN address. Completion is recognised by matching
				// patchFileCdnUrlStr, so patchFileUrlStr is built here but not downloaded.
				GetPatchFileFromServer(patchFileCdnUrlStr);

				// When the extracted tree is not newer, it was wiped in checkExternalRes, so the
				// assets are unpacked fresh into files/Assets/. Otherwise the existing extracted
				// tree is the base and the unpack bit is set at once.
				if (externalResVersion <= apkResVersion) {
					File file = context.getFilesDir();
					String path = file.getAbsolutePath();
					String outDir = path + "/Assets/";
					UnAssets("", outDir);
				} else {
					mState |= APK_ASSETS_UNPACK_OK;
				}
			} else {
				// The local version is already equal to or newer than the server's, so the game
				// starts on the UI thread without patching.
				context.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.i(TAG, "enterGame-----");
						enterGame(mContextWrapper);
					}
				});
			}
		} else if (patchFileCdnUrlStr.equals(url)) {
			// Whichever of this and onUnPackComplete arrives second finds both bits set and starts
			// extraction.
			mState |= PATCH_FILE_DOWNLOAD_OK;
			unZipAndPatchAssets();
		}
	}

	/**
	 * Called when the asset unpacking completes; it mirrors the patch-download branch of
	 * onDownloadComplete.
	 */
	public void onUnPackComplete() {
		mState |= APK_ASSETS_UNPACK_OK;
		unZipAndPatchAssets();
	}

	public void unZipAndPatchAssets() {

		// Requires both bits exactly. A patch that has downloaded but not yet been unpacked, or
		// the reverse, waits for the other callback.
		if (mState == (PATCH_FILE_DOWNLOAD_OK | APK_ASSETS_UNPACK_OK)) {
			doZipExtractorWork(patchFileName);
		}
	}

	/**
	 * Deletes the downloaded patch and then re-reads the extracted Version.txt, so the version
	 * passed to MainActivity matches the tree after extraction.
	 */
	public void onUnZipAndPatchComplete() {
		deletePatchFile(patchFileName);
		localResVersion = GetExternalResVer();
		enterGame(mContextWrapper);
		Log.i(TAG,
				"Now, the patch process complete, can enter the game now!-----------------------");
	}

	public void onUnZipAndPatchFailed() {
		// Without the extracted Version.txt, the next start unpacks the APK's assets and patches
		// them again.
		new File(getFilesDir(), "Assets/Version.txt").delete();
		// This dialog's only button ends the process, so the next launch repeats the update.
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage("资源更新失败,请退出重试");
		ab.setNegativeButton("退出", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});
		ab.show();
	}

	/**
	 * 重启当前 Activity
	 */
	public static void Restart() {
		Intent intent = context.getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.finish();
		context.startActivity(intent);
	}

	/**
	 * 获取 apk 路径
	 * 
	 * @return
	 */
	public static String GetSourceDir() {
		return context.getApplicationInfo().sourceDir;
	}

	/**
	 * 获得sd卡路径
	 * 
	 * @return
	 */
	public static String GetSDCardPath() {
		String s = "/";

		try {
			s = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		} catch (Exception e) {
		}

		return s;
	}

	/**
	 * 获取版本名
	 * 
	 * @return
	 */
	public static String GetVersionName() {
		String verName;
		try {
			verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "-" + localResVersion;
			Log.i(TAG, "GetVersionName-----------------------verName = "
					+ verName);
		} catch (Exception e) {
			verName = "0";
		}
		return verName;
	}

	/**
	 * 获取版本号
	 * 
	 * @return
	 */
	public static int GetVersionCode() {
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		return verCode;
	}

	/**
	 * Returns -1 when the Version.txt asset is missing or unreadable. Integer.parseInt does not
	 * trim, so the file must hold digits only: "17\n" fails to parse and also gives -1.
	 */
	public int GetInternalResVer() {
		int result = -1;
		try {
			InputStream is = getAssets().open("Version.txt");
			int size = is.available();

			// Read the entire asset into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			// Convert the buffer into a string.
			String text = new String(buffer);

			try {
				result = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads files/Assets/Version.txt. A missing file gives -1, so a valid bundled version always
	 * counts as newer after the directory has been wiped.
	 */
	public int GetExternalResVer() {
		int result = -1;

		File file = context.getFilesDir();
		String path = file.getAbsolutePath();
		File verFile = new File(path + "/Assets/Version.txt");

		try {
			FileInputStream inStream = new FileInputStream(verFile);
			int size = inStream.available();

			// Read the entire file into a local byte buffer.
			byte[] buffer = new byte[size];
			inStream.read(buffer);
			inStream.close();

			// Convert the buffer into a string.
			String text = new String(buffer);

			try {
				result = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * If pdtest.txt exists at the root of external storage, the development version file is used.
	 * When storage is not mounted, getSDPath returns "" and the path checked becomes
	 * "/pdtest.txt".
	 */
	public boolean checkPdDebugFile() {
		boolean result = false;

		String path = getSDPath() + "/pdtest.txt";
		File file = new File(path);
		if (file.exists()) {
			result = true;
		}
		return result;
	}

	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		}
		if (sdDir != null) {
			return sdDir.toString();
		} else {
			return "";
		}
	}

	/**
	 * Reads the patchUrl and patchCdnUrl keys. optString gives "" for a missing key, which makes
	 * the URL just "/Patch". On an I/O or JSON error, the fields keep their previous values. The
	 * normal version file sits at the base URL, while the development one sits under /Patch.
	 */
	public void GetSvrUrlFromInternalGameInfo() {
		try {
			InputStream is = getAssets().open("gameInfo.json");
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			String text = new String(buffer);
			try {
				JSONObject jsonObject = new JSONObject(text);
				String patchUrlString = jsonObject.optString("patchUrl");
				Log.i(TAG,
						"GetSvrUrlFromInternalGameInfo-----------------------patchUrlString = "
								+ patchUrlString);
				patchUrl = patchUrlString + "/Patch";

				String patchCdnUrlString = jsonObject.optString("patchCdnUrl");
				Log.i(TAG,
						"GetSvrUrlFromExternalGameinfo-----------------------patchCdnUrlString = "
								+ patchCdnUrlString);
				patchCdnUrl = patchCdnUrlString + "/Patch";

				if (checkPdDebugFile()) {
					resVerFileUrlStr = patchUrlString + "/Patch/VersionForDev.txt";
				} else {
					resVerFileUrlStr = patchUrlString + "/Version.txt";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same parsing as GetSvrUrlFromInternalGameInfo, but it reads the extracted
	 * files/Assets/gameInfo.json and catches every exception.
	 */
	public void GetSvrUrlFromExternalGameinfo() {
		File file = context.getFilesDir();
		String path = file.getAbsolutePath();
		File gameInfoFile = new File(path + "/Assets/gameInfo.json");

		try {
			FileInputStream inStream = new FileInputStream(gameInfoFile);
			int size = inStream.available();
			byte[] buffer = new byte[size];
			inStream.read(buffer);
			inStream.close();

			String text = new String(buffer);
			try {
				JSONObject jsonObject = new JSONObject(text);
				String patchUrlString = jsonObject.optString("patchUrl");
				Log.i(TAG,
						"GetSvrUrlFromExternalGameinfo-----------------------patchUrlString = "
								+ patchUrlString);
				patchUrl = patchUrlString + "/Patch";

				String patchCdnUrlString = jsonObject.optString("patchCdnUrl");
				Log.i(TAG,
						"GetSvrUrlFromExternalGameinfo-----------------------patchCdnUrlString = "
								+ patchCdnUrlString);
				patchCdnUrl = patchCdnUrlString + "/Patch";

				if (checkPdDebugFile()) {
					resVerFileUrlStr = patchUrlString + "/Patch/VersionForDev.txt";
				} else {
					resVerFileUrlStr = patchUrlString + "/Version.txt";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the downloaded patch from the files directory once extraction has finished.
	 */
	public void deletePatchFile(String patchFileName) {
		File file = context.getFilesDir();
		String path = file.getAbsolutePath();
		File patchFile = new File(path + "/" + patchFileName);

		try {
			patchFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file name follows the same debug switch used to build resVerFileUrlStr, so it reads the
	 * version file that getResVerFileFromWeb downloaded. It returns -1 if that file is missing or
	 * not a plain integer.
	 */
	public int GetServerResVer() {
		int result = -1;

		File file = context.getFilesDir();
		String path = file.getAbsolutePath();
		String verFileName = "/Version.txt";
		if (checkPdDebugFile())
			verFileName = "/VersionForDev.txt";

		File verFile = new File(path + verFileName);
		try {

			FileInputStream inStream = new FileInputStream(verFile);
			int size = inStream.available();
			byte[] buffer = new byte[size];
			inStream.read(buffer);
			inStream.close();

			String text = new String(buffer);
			try {
				result = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The parameter shadows the field of the same name; the caller passes the CDN URL.
	 */
	private void GetPatchFileFromServer(String patchFileUrlStr) {
		DownLoaderTask task = new DownLoaderTask(patchFileUrlStr,
				getFilesDir().getAbsolutePath() + "/", this, true);
		task.execute();
	}

	/**
	 * Starts the polling task that watches the unAssets worker's progress.
	 */
	private void startPollUnAssetState() {
		pollAssetUnpackState task = new pollAssetUnpackState(this, false);
		task.execute();
	}

	/**
	 * These static accessors expose the static progress state of unAssets to other callers.
	 */
	public static int GetUnAssetsState() {
		return unAssets.GetState();
	}

	public static int GetAssetsFileTotal() {
		return unAssets.GetFileTotal();
	}

	public static int GetAssetsFileNow() {
		return unAssets.GetFileNow();
	}

	/**
	 * Configures the static state of unAssets, starts it on its own thread, and then begins
	 * polling. The polling task's completion is what leads to onUnPackComplete.
	 */
	public void UnAssets(String dir, String outDir) {
		unAssets.SetDir(dir);
		unAssets.SetOutDir(outDir);
		unAssets.SetAssetsObj(context.getAssets());

		Thread ua = new Thread(new unAssets());
		ua.start();

		startPollUnAssetState();
	}

	/**
	 * Only "true", in any letter case, enables debug mode; any other string disables it. A null
	 * argument throws NullPointerException. Debug mode makes toast visible.
	 */
	public void setDebug(String isDebug) {
		if (isDebug.equalsIgnoreCase("true")) {
			mIsDebug = true;
		} else {
			mIsDebug = false;
		}
	}

	/**
	 * Tries the system's default handler for the URL first. If startActivity throws, it retries
	 * with the stock browser component named explicitly. A second failure is only logged.
	 */
	public void openWeb(final String urlStr) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(urlStr));
					startActivity(intent);
				} catch (Exception ep) {
					log(ep.getMessage());
					try {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						Uri content_url = Uri.parse(urlStr);
						intent.setData(content_url);
						intent.setClassName("com.android.browser",
								"com.android.browser.BrowserActivity");
						startActivity(intent);
					} catch (Exception ep2) {
						log(ep2.getMessage());
					}
				}
			}
		});

	}

	/**
	 * Passes the Unity object name on to the AndroidCallbackUnity singleton.
	 */
	public void setAndroidCallbackUnityObjectName(String gameObjectName) {
		AndroidCallbackUnity.getInstance().Init(gameObjectName);
	}

	/**
	 * Always throws a plain Exception.
	 */
	public void throwGame() throws Exception {
		throw new Exception();
	}

	private void bxdoDownload() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("准备下载。。。");
		dialog.show();
	}

	private void bxdoInstall() {

	}

	/**
	 * Hands the APK file to the system package installer through a view intent with the
	 * package-archive MIME type. NEW_TASK lets the installer run in its own task.
	 */
	private void stepApk(String filePath) {
		System.out.println("filePath : " + filePath);
		File _file = new File(filePath);
		Intent intent = new Intent();
		log("安装apk ：" + _file.getName() + " : " + _file.length() + "--"
				+ _file.getPath() + "--" + _file.canRead() + "--" + _file.exists());

		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.fromFile(_file), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * The paths are stored in fields because PatchApkTask reads them. Work moves to the UI thread,
	 * where the AsyncTask must be started. A stale output file is deleted first, and a missing
	 * patch file stops the process with a toast.
	 */
	private void stepBdApk(String filePath, String nApkp) {
		patchPath = filePath;
		napkPath = nApkp;

		runOnUiThread(new Runnable() {
			public void run() {
				File patchFile = new File(HotUpdateActivity.this.patchPath);
				File nApkFile = new File(HotUpdateActivity.this.napkPath);
				if (nApkFile.exists()) {
					nApkFile.delete();
				}
				if (!patchFile.exists()) {
					toast("增量文件不存在");
					return;
				}
				// 启动异步任务开始合成
				new PatchApkTask().execute();
			}
		});
	}

	// ------------------------------------------------------------------------------------------
	private void log(final String msg) {
		Log.w(TAG, msg);
	}

	/**
	 * Posts to the UI thread and shows the toast only when mIsDebug is set.
	 */
	private void toast(final String msg) {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				if (mIsDebug) {
					Toast.makeText(HotUpdateActivity.this, msg,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Posts to the UI thread, and toast then posts again.
	 */
	private void setMsgText(final String msg) {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				toast(msg);
			}
		});
	}

	private String getCurMsg() {
		return "";
	}

	/**
	 * Uses the same "versionName-localResVersion" format as GetVersionName, but returns "null"
	 * when the package is not found.
	 */
	private String getVersionName() {
		PackageManager packageManager = super.getPackageManager();
		String version = "null";
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(super.getPackageName(), 0);
			version = packInfo.versionName + "-" + localResVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	// ------------------------------------------------------------------------------------------
	private class PatchApkTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			log("patch pre");
			mProgressDialog.show();

			mBeginTime = System.currentTimeMillis();
		}

		@Override
		protected Integer doInBackground(String... params) {

			// 取出当前已安装的源apk位置
			String oldApkSource = ApkUtils.getSourceApkPath(mContext, pkName);
			if (TextUtils.isEmpty(oldApkSource)) {
				return WHAT_FAIL_GET_SOURCE;// 获得不到源apk位置
			}
			// 合成
			log("patch " + oldApkSource + "," + napkPath + "," + patchPath);
			// The merge writes napkPath from the installed APK and the patch. Only a return value
			// of 0 counts as success.
			int patchResult = PatchUtils.patch(oldApkSource, napkPath,
					patchPath);

			log("patch result " + patchResult);
			if (patchResult == 0) {
				// 合成新apk文件成功
				// 通过读取未安装的apk文件获取签名
				String signatureNew = SignUtils.getUnInstalledApkSignature(napkPath);
				// 得到已安装的应用程序的签名
				String signatureSource = SignUtils.getInstalledApkSignature(mContext, pkName);
				// Both signatures must be non-empty and equal. If either signature cannot be read,
				// the result is treated as a mismatch.
				if (TextUtils.isEmpty(signatureNew)
						|| TextUtils.isEmpty(signatureSource)) {
					return WHAT_FAIL_SIGN;// 签名不一致
				} else {
					if (signatureNew.equals(signatureSource)) {
						return WHAT_SUCCESS;// 成功
					} else {
						return WHAT_FAIL_SIGN;// 签名不一致
					}
				}
			} else {
				return WHAT_FAIL_ERROR;// 合成新apk文件失败
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			String text = "";
			mEndTime = System.currentTimeMillis();

			text = "耗时: " + (mEndTime - mBeginTime) + "ms";
			log(text);

			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			// Only WHAT_SUCCESS starts installation. Every failure code is only logged.
			switch (result) {
			case WHAT_SUCCESS:// 成功
				text = "新apk已合成成功：" + napkPath;
				log(text);
				ApkUtils.installApk(HotUpdateActivity.this, napkPath);
				break;
			case WHAT_FAIL_ERROR:
				text = "新apk已合成失败";
				log(text);
				break;
			case WHAT_FAIL_SIGN:
				text = "新apk已合成失败，签名不一致";
				log(text);
				break;
			case WHAT_FAIL_GET_SOURCE:
				text = "无法获取packageName为" + pkName + "的源apk文件，只能整包更新了！";
				log(text);
				break;

			}
		}
	}

	/**
	 * These lifecycle overrides only log and then defer to the superclass.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		log("onnewIntent()");
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		log("onActivityResult()");
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		log("onStart()");
		super.onStart();

	}

	@Override
	protected void onResume() {
		log("onResume()");
		super.onResume();
	}

	@Override
	protected void onStop() {
		log("onStop()");
		super.onStop();

	}

	@Override
	protected void onRestart() {
		log("onRestart()");
		super.onRestart();
	}

	@Override
	protected void onPause() {
		log("onPause()");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		log("game activity, onDestroy()");
		super.onDestroy();
	}

	@Override
	public void finish() {
		log("finish()");
		super.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		log("onConfigurationChanged()" + newConfig.orientation);
		super.onConfigurationChanged(newConfig);
		// Forces portrait orientation after any configuration change.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// ---------------------------------------------------------------------------------
	public void setNotifiInfo(String info) {
		// Only receivers holding messageservice.PERMISSION receive this broadcast.
		Intent intent = new Intent();
		intent.putExtra("notifyinfo", info);
		intent.setAction("com.ltsj.sy4399.messageservice");
		sendBroadcast(intent, messageservice.PERMISSION);
	}

	public void logUnityMes(final String mes) {
		// Sends a message to the Unity object at "GameController/mobile", calling its logMes
		// method.
		UnityPlayer.UnitySendMessage("GameController/mobile", "logMes", mes);
	}

	public void sendUnity2(final String methodName, final String message) {
		UnityPlayer.UnitySendMessage("GameController", methodName, message);
	}

	public void sendUnity(final String gameObjectName, final String methodName,
			final String message) {
		UnityPlayer.UnitySendMessage(gameObjectName, methodName, message);
	}

	public void callUnityRecord(final String state, final String mes) {
		// The payload is the state, then Separator, then the message. For example, state "1" and
		// message "ok" arrive as "1", character code 1, "ok".
		Log.w(TAG, "record result " + state + " " + mes);
		UnityPlayer.UnitySendMessage("GameController/mobile", "recordResult",
				state + Separator + mes);
	}

	public void showToats(final String mes) {
		Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_LONG).show();
	}

	private void initrecord() {
		Log.d(TAG, "record init");
	}

	public void registerBoradcastReceiver() {
		// Only a non-null mBroadcastReceiver actually gets registered. With null, registerReceiver
		// just returns a matching sticky broadcast, if there is one.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	private void showProgressDialog() {
		// Creates the dialog only once. closeProgressDialog clears the field after dismissing it,
		// so the next call builds a new dialog.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(HotUpdateActivity.this, null,
					"请稍候...");
			progressDialog.setCancelable(false);
		}
	}

	private void closeProgressDialog() {
		try {
			// The field is cleared only when the dialog was showing. A dialog that is no longer
			// showing stays in the field, so showProgressDialog does nothing until it is cleared.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

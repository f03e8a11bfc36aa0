/*
 * Loads a push plugin through a DexClassLoader built over the app's plugin directory and forwards
 * the public push calls to it by reflection. init deletes the extracted and downloaded plugin
 * files whenever the stored SDK version differs from SDK_VERSION; then loadPlugin fills the shared
 * statics mClaszz and mLibrary that the wrappers read. While mLibrary is null, each wrapper does
 * nothing and returns its default. updatePush compares a pushed version with the loaded one and,
 * when the pushed one is newer, starts a download whose handler calls loadPlugin again. init must
 * run first, since getAppUid, initFLog and onDestroy pass the appContext it stores.
 */
package com.melvirex.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.HashMap;

public class SsjjsyPush{
	public static final String SDK_VERSION = "3.0.1.2";
	private static SsjjsyPush instance = null;
    public static String mAppId;

	public static Class mClaszz;
	public static Object mLibrary;
	public static final String MIN_VERSION_BASE = "";
	private static DexClassLoader pluginLoader = null;

	/**
	 * Returns true when the version saved under push_sdk differs case-insensitively from
	 * SDK_VERSION. On a first run the key is absent and its empty default cannot equal
	 * SDK_VERSION, so the result is true.
	 */
	protected boolean needsSdkUpdate(Context context){
		String plugin_sdk = context.getSharedPreferences("push_sdk_version", Context.MODE_PRIVATE).getString("push_sdk", "");
		return !SsjjsyPush.SDK_VERSION.equalsIgnoreCase(plugin_sdk);
	}
	
	/**
	 * commit writes synchronously, so the new version is stored before init goes on to load the
	 * plugin.
	 */
	protected static void saveSdkVersion(Context context){
		SharedPreferences.Editor ed = context.getSharedPreferences("push_sdk_version", Context.MODE_PRIVATE).edit();
		ed.putString("push_sdk", SsjjsyPush.SDK_VERSION);
		ed.commit();
	}
	private PluginStateListener pluginListener ;
	private boolean pluginLoaded = false;
	private SsjjsyPush(){
	}
	/**
	 * Parses the digits from start up to the next '.' or the end of s, and returns {value, index
	 * of that '.' or s.length()}. For "3.10.2" with start 2 it reads "10" and returns {10, 4}. An
	 * empty or non-numeric part makes parseInt throw NumberFormatException.
	 */
	public static int[] getValue(String s, int start) {
		int[] ret = new int[2];
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '.') {
				break;
			} 
			
			sb.append(c);
		}
		//根据起始位置，获得"." 左边的数值
		int value = Integer.parseInt(sb.toString());
		//取出本次比较value 的下一个start位置
		int end = start + sb.length();

		ret[0] = value;
		//记录新的start
		ret[1] = end;
		return ret;
	}
	/**
	 * Compares dotted numeric versions part by part and returns -1, 0 or 1; null or empty input
	 * throws. For "1.2" against "1.10", the first parts are both 1, the indexes step past the dots
	 * to 2 and 2, and 2 < 10 gives -1.
	 */
	public static int cmpVersion(String v1, String v2){
		if (v1 == null || v1.length() == 0 || v2 == null || v2.length() == 0) {
			throw new IllegalArgumentException("Invalid parameter!");
		}

		int index1 = 0;
		int index2 = 0;

		while (index1 < v1.length() && index2 < v2.length()) {
			int[] a = getValue(v1, index1);
			int[] b = getValue(v2, index2);

			if (a[0] < b[0]) return -1;
			else if (a[0] > b[0]) return 1;
			else {
				//调整下一次比较的index
				index1 = a[1] + 1;
				index2 = b[1] + 1;
			}
		}

		// After the last round each index sits one past the end (4 for "1.2"), so one is taken
		// off. For "1.2.3" against "1.2", the first string is left at 3 < 5, meaning it has parts
		// left over; it counts as newer and the result is 1.
		index1--;
		index2--;

		if (index1 == v1.length() && index2 == v2.length()) return 0;
		else if (index1 < v1.length()) return 1;

		return -1;        
	}
	/**
	 * 获取插件的sdk版本
	 * @param context
	 * @return String
	 */
	public static String getBaseVersion(Context context){
		String version= "";
		// When loadPlugin has already filled the shared class and instance, VERSION is read from
		// them. Otherwise a separate loader is built just for this lookup and the statics stay
		// untouched. Any exception in either branch leaves the result as the empty string.
		if(mClaszz != null && mLibrary != null){
			try {
				version = (String) mClaszz.getField("VERSION").get(mLibrary);
			} catch (Exception e) {
				e.printStackTrace();
				ErrorReporter.report(e);
			}
		}else{
			DexClassLoader pluginloader = SsjjsyPush.getInstance().newDexClassLoader(context);
			try {
		        Class<?> ssjjsdkClazz = pluginloader.loadClass("com.ssjj.push.manager.PushManager");
		        Object library = ssjjsdkClazz.newInstance();
		        version = (String) ssjjsdkClazz.getField("VERSION").get(library);
		    } catch (Exception e) {
		        e.printStackTrace();
		    } 
		}
		return version;
	}
	public static synchronized SsjjsyPush getInstance(){
		if(instance == null){
			instance = new SsjjsyPush();
		}
		return instance;
	}
	public static void initUncaughtExceptionHandler(Context context) {
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(context));
	}
	public void init(Context context){
		appContext = context;
		
		// Deleting the old extracted plugin and downloaded zip before loading keeps files left by
		// a different SDK version from being reused.
		if (needsSdkUpdate(context)) {
			//进来这里说明需要更新插件
			PluginUtils.deleteFile(new File(PluginUtils.getPluginPath(context, "push")));//删除旧解压文件
			PluginUtils.deleteFile(new File(PluginUtils.getPluginPath(context, "push.zip")));//删除旧下载的文件
			saveSdkVersion(context);
			
		}
		
		loadPlugin(context);
	}
	
	private static Context appContext;
	/**
	 * This and the other wrappers look the target method up by name and parameter types on every
	 * call. When the plugin is not loaded, or the lookup or call throws, nothing is invoked and
	 * only the stack trace is printed.
	 */
	public void startPushService(Context context,String token,String appId,String osVersion,String installChannel ,String callbackServer){
		this.mAppId = appId;
		try {
			if(mLibrary != null){
				mClaszz.getMethod("startPushService", Context.class,String.class,String.class,String.class,String.class,String.class).invoke(mLibrary,context,token,appId,osVersion,installChannel,callbackServer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public void stopPushService(Context context){
		try {
			if(mLibrary != null){
				mClaszz.getMethod("stopPushService", Context.class).invoke(mLibrary,context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public boolean setTag(String key,String value){
		try {
			if(mLibrary != null){
				// false also stands for an absent plugin or a failed call.
				return (Boolean) mClaszz.getMethod("SetTag",String.class,String.class).invoke(mLibrary,key,value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	public String getPushSdkVer(){
		try {
			if(mLibrary != null){
				return (String) mClaszz.getMethod("GetVersion").invoke(mLibrary);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public String getAppUid(){
		try {
			if(mLibrary != null){
				return (String) mClaszz.getMethod("GetAppUid",Context.class).invoke(mLibrary,appContext);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	public HashMap getTag(){
		try {
			if(mLibrary != null){
				return (HashMap) mClaszz.getMethod("getTag").invoke(mLibrary);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public void initFLog(boolean flag){
		try {
			if(mLibrary != null){
				mClaszz.getMethod("initFLog",Context.class,boolean.class).invoke(mLibrary,appContext,flag);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void onDestroy(){
		try {
			if(mLibrary != null){
				mClaszz.getMethod("unBindService",Context.class).invoke(mLibrary,appContext);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void updatePush(Context context,Bundle bundle){
		String ver = bundle.getString("version");
		Log.d("push sdk","当前push版本："+this.getBaseVersion(context)+" 推送过来的push版本："+ver);
		// A download starts only when a base version can be read and the pushed version is
		// strictly newer. A pushed "3.0.2" against a base "3.0.1" gives 1 and downloadPlugin runs;
		// an equal, older or unreadable base skips it. A null or empty pushed version makes
		// cmpVersion throw.
		if(!this.getBaseVersion(context).equals("") && SsjjsyPush.cmpVersion(ver, SsjjsyPush.getBaseVersion(context)) == 1){
			downloadPlugin(context,bundle);
		}else{
			Log.d("push sdk","当前base版本大于或等于推送过来的push版本，不需要更新");
		}
	}
	/**
	 * Builds a loader with the same push plugin settings as loadPlugin but leaves the shared
	 * statics alone; getBaseVersion uses it when no plugin is loaded yet.
	 */
	public DexClassLoader newDexClassLoader(Context context){
		PluginConfig config = new PluginConfig();
		config.setPluginDir(PluginUtils
				.getPluginDir(context, "push"));
		config.setDownloadDir(PluginUtils
				.getDownloadDir(context, "push"));
		config.setFileName("push.zip");
		config.setClassName("com.ssjj.push.manager.PushManager");
		config.setLogFlag("1");
		config.setPluginName("push");
		
		return PluginUtils.createClassLoader(context, config);
	}
	@SuppressLint("NewApi")
	final void loadPlugin(Context context) {
		PluginConfig config = new PluginConfig();
		config.setPluginDir(PluginUtils
				.getPluginDir(context, "push"));
		config.setDownloadDir(PluginUtils
				.getDownloadDir(context, "push"));
		config.setFileName("push.zip");
		config.setClassName("com.ssjj.push.manager.PushManager");
		config.setLogFlag("1");
		config.setPluginName("push");
	
		// Clearing the statics first means a failed load leaves the wrappers as no-ops instead of
		// calling into the previous plugin.
		pluginLoader = null;

		mClaszz = null;
		mLibrary = null;

		DexClassLoader loader = PluginUtils.createClassLoader(context, config);
		
		// A null loader means the extracted files are missing or damaged, so both the directory
		// and the zip are deleted and creation is tried once more. If that also yields null, the
		// loadClass call below throws and is caught.
		if (loader == null)
	    {
	       	Log.i("sdk", "loader 1st null");
			//这里表示解压目录没有相应缓存文件或文件已经被破坏，删除全部文件
			PluginUtils.deleteFile(
					new File(PluginUtils.getPluginPath(
							context, "push")));//删除旧解压文件
			PluginUtils.deleteFile(
					new File(PluginUtils.getPluginPath(
							context, "push.zip")));//删除旧下载文件

			//删除后再次初始化classloader
			loader = PluginUtils.createClassLoader(context, config);
   
	    }//if loader is null
				
		try {
			pluginLoader = loader;

			mClaszz = pluginLoader.loadClass(config.getClassName());
			mLibrary = mClaszz.newInstance();

		    setLogEnabled(config.isLogEnabled());
		    pluginLoaded = true;
		    // A listener registered before loading is told here; one registered later is told by
		    // setPluginListener, which checks pluginLoaded.
		    if (pluginListener != null) {
		    	pluginListener.onPluginLoaded();
		    }

		    if (mLibrary == null)
		    {
		    	loadPlugin(context);
		    }
		    
			//判断push版本号是否跟当前sdk插件版本号匹配
			String basever = this.getBaseVersion(context);
			
			if(basever != null && basever.trim().length() != 0){
				int index = basever.indexOf(".");
				int nextIndex = basever.indexOf(".", index+1);
				int end = nextIndex>0?nextIndex:basever.length();
				
				String baseMajorMinor = basever.substring(0, end);

				
				index = SDK_VERSION.indexOf(".");
				
				nextIndex = SDK_VERSION.indexOf(".", index+1);

				end = nextIndex>0?nextIndex:SDK_VERSION.length();
				
				String sdkMajorMinor = SDK_VERSION.substring(0, end);

				
				int result = cmpVersion(baseMajorMinor, sdkMajorMinor);
				// A mismatch is only logged; the loaded plugin stays in use.
				if(result != 0){
					Log.e("sdk", "注意：push.zip 的版本号与 SDK的版本号不匹配！请检查是否已使用匹配的push，否则可能导致SDK不能正常工作！");		
					Log.e("sdk", "SDK 的版本号为："+SDK_VERSION);
					Log.e("sdk", "push.zip 的版本号为："+basever);
					Log.e("sdk", "如有疑问请联系SDK相关人员");
				}
				
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.report(e);
		}
		
	    // These checks only log which of loader, class or instance is still null after the
	    // attempt.
	    if (pluginLoader == null)
	    {
	       	Log.i("sdk", "init error 3");
	    }
	  
	    if (mClaszz == null)
	    {
	       	Log.i("sdk", "init error 5");
	    }
	  
	    if (mLibrary == null)
	    {
	       	Log.i("sdk", "init error 7");
	    }
     
	}
	static void setLogEnabled(boolean enabled){
		PushLog.logEnabled = enabled;
	}
	/**
	 * A listener set after the plugin has loaded is called at once, so it is notified whichever
	 * happens first.
	 */
	public void setPluginListener(PluginStateListener pluginListener) {
		this.pluginListener = pluginListener;
		if (this.pluginLoaded) {
			this.pluginListener.onPluginLoaded();
		}
	}
	private void downloadPlugin(Context context,Bundle bundle) {
		PushLog.log("", "start check plugin");
		Log.i("push sdk","下载base");
		// The bundle's json string goes to the task, and the handler built with this instance
		// reloads the push plugin once the download succeeds.
		PluginDownloadTask downloadTask = new PluginDownloadTask(context, new PluginDownloadHandler(this,context));
		String d = bundle.getString("json");
		PushLog.log("",""+d);
		downloadTask.execute(d);
	}
}

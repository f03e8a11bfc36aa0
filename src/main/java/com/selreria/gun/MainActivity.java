/*
 * Hosts the Unity player and carries calls between Unity scripts and the SsjjFNSDK platform SDK.
 * Unity calls public methods such as login, pay, logEnterGame or getVoice, often with fields
 * joined by Separator. Each method moves onto the UI thread and, when _curSdk is SdkFn, calls the
 * SDK; SDK listeners send results back through AndroidCallbackUnity.Callback or UnitySendMessage.
 * Startup order matters: onCreate builds the player and calls initFNSDK, whose success callback
 * runs onInitSuccess to install the user listener, fill userInfo and report which functions are
 * supported. Fields such as userInfo, mUid, tmpStr and the saved role and server ids carry state
 * between these calls. The class also merges APK patches in an AsyncTask, records from the
 * microphone and requests locations through SDK functions.
 */
package com.selreria.gun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.cundong.utils.PatchUtils;
import com.fnsdk.unity.AndroidCallbackUnity;
import com.ssjj.fnsdk.core.FNInfo;
import com.ssjj.fnsdk.core.SsjjFNListener;
import com.ssjj.fnsdk.core.SsjjFNParams;
import com.ssjj.fnsdk.core.SsjjFNSDK;
import com.ssjj.fnsdk.core.SsjjFNSpecial;
import com.ssjj.fnsdk.core.entity.SsjjFNProduct;
import com.ssjj.fnsdk.core.entity.SsjjFNTag;
import com.ssjj.fnsdk.core.entity.SsjjFNUser;
import com.ssjj.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.ssjj.fnsdk.core.listener.SsjjFNExitListener;
import com.ssjj.fnsdk.core.listener.SsjjFNInitListener;
import com.ssjj.fnsdk.core.listener.SsjjFNPayListener;
import com.ssjj.fnsdk.core.listener.SsjjFNUpdateListener;
import com.ssjj.fnsdk.core.listener.SsjjFNUserListener;
import com.ssjj.fnsdk.platform.FNConfig;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity
{

   /**
    * Tag used by log() and by the wake lock created in onResume.
    */
   public static final String TAG = "MainActivity";
	/**
	 * Values compared with _curSdk. In most methods the SdkFu branch is empty, so only the SdkFn
	 * path does any work.
	 */
	public static final int SdkFn = 1;
	public static final int SdkFu = 3;

	/**
	 * Last Separator-joined player info string that Unity passed to setTmpStr. submitSelf splits
	 * it again after asking Unity to refresh it.
	 */
	public static String tmpStr = "";

	/**
	 * Starts as SdkFn, and no code in this class assigns it again, so the SdkFn branches are the
	 * ones that run.
	 */
	public static int _curSdk = SdkFn;
	/**
	 * Static, so it outlives a single activity instance. A null value tells onCreate to build a
	 * new player, and onDestroy sets it back to null after quitting it.
	 */
	private static UnityPlayer mUnityPlayer = null;
	private boolean _settedSvrID = false;
	private int roleLevel = 1;
	Context mContext = null;

	/**
	 * Field delimiter for every message exchanged with Unity. String.split treats its argument as
	 * a regex, and character 1 has no special meaning there, so it splits literally.
	 */
	public static final String Separator = Character.toString((char)1);
	private final String ACTION_NAME = "send";
	/**
	 * Set by setDebug. It decides whether toast() shows anything and whether login results are
	 * checked with testVerifyLogin.
	 */
	private Boolean mIsDebug = false;
	private boolean logMeth = true; //是否输出信息

	/**
	 * Account and channel data for the current user. The user listener and initChannelInfo fill
	 * it, and the login message sent to Unity is built from it.
	 */
	public SdkUserInfo userInfo = new SdkUserInfo();


	static{
		// The static initializer runs once per process, when the class is first loaded, so the
		// native library is in memory before any instance exists.
		System.loadLibrary("ApkPatchLibrary");
	}

	/**
	 * Result codes returned by PatchApkTask.doInBackground and switched on in onPostExecute. Only
	 * WHAT_SUCCESS leads to installing the merged APK.
	 */
	private static final int WHAT_SUCCESS = 1; // 合成成功
	private static final int WHAT_FAIL_SIGN = -1; // 签名错误
	private static final int WHAT_FAIL_ERROR = -2; // 合成失败
	private static final int WHAT_FAIL_GET_SOURCE = -3; // 没有旧的Apk文件

	/**
	 * Path of the installed APK, looked up in onCreate. A null result is stored as an empty string
	 * so later string use does not hit null.
	 */
	private static String oldApkSource = "";
	/**
	 * Appended to versionName by getVersionName. For example, versionName 1.0 with this at 0 gives
	 * "1.0-0".
	 */
	public static int localResVersion = 0;

	private SharedPreferences mSp;
	private String momoOtherUid;


	/**
	 * Starts the activity in this order: guard against a repeat call, set up the patch progress
	 * dialog, look up the installed APK path, log version and device info, create the Unity player
	 * if none exists, then start SDK initialisation and messageservice.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// _created is an instance field that starts false, so this guard only blocks a second
		// onCreate on the same object. A newly created activity instance passes it.
		if(_created)
		{
			log("has created!");
			return;
		}
		_created = true;
		// Cleared here so that SDK lifecycle forwarding in onStop, onPause and onDestroy waits
		// until this instance's init succeeds.
		_fnInited = false;
		log(Environment.getDataDirectory()
				+"\n"+Environment.getDownloadCacheDirectory()
				+"\n"+Environment.getExternalStorageState()
				+"\n"+Environment.getExternalStorageDirectory()
				+"\n");
		super.onCreate(savedInstanceState);
		super.getIntent();
		mContext = getApplicationContext();
	
		// Package name that PatchApkTask and the signature checks use to find the installed APK.
		pkName = mContext.getPackageName();
		// The dialog is built once per instance. PatchApkTask shows it in onPreExecute and
		// dismisses it in onPostExecute.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("增量apk合并中");
			mProgressDialog.setCancelable(false);
		}
		// 获取旧的Apk文件
		oldApkSource = ApkUtils.getSourceApkPath(mContext, pkName);
		if (oldApkSource == null) {
			oldApkSource = "";
		}

		// The log line includes getDeviceInfo, so the window manager and telephony service are
		// read during startup.
		String txt = "activity onCreate "
				+ "版本: " + getVersionName() +
				", sdk版本：" + getSDKVersion() + ",deviceInfo:"
				+ getDeviceInfo();
		log(txt);
		if (this == null)
		{
			Log.w("", "MainActivity is null");
			return;
		}
		// Names the Unity object that AndroidCallbackUnity.Callback sends to. It must be set
		// before any SDK callback reports back.
		setAndroidCallbackUnityObjectName("GameController/mobile");
		// The Unity player is static. onDestroy quits and clears it, so a recreated activity
		// creates a new one and shows it.
		if(mUnityPlayer == null)
		{
			mUnityPlayer = new UnityPlayer(this);
			// Reads the gles_mode setting from the player's settings and uses 1 when it is absent.
			int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
			boolean trueColor8888 = false;
			// Gives the new player session a fresh user record with every field back at its "0"
			// default.
			userInfo = new SdkUserInfo();
			try{
				// Keeps the screen on while the window is visible. Any failure is only logged, and
				// player setup continues.
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}catch(Exception e){log(e.getMessage());}
			mUnityPlayer.init(glesMode, trueColor8888);
			View playerView = mUnityPlayer.getView();
			// The Unity view becomes the whole content of the activity and takes focus so that key
			// input reaches it.
			setContentView(playerView);
			playerView.requestFocus();
			log("uinty player creat");
		}
		// Must be true before initFNSDK, because the init success callback calls onInitSuccess
		// only when this flag is set.
		_hotUpdateOk = true;
		initFNSDK();
		// Starts messageservice, the service that setNotifiInfo later broadcasts to.
		startService(new Intent(this, messageservice.class));
		
	}

    /**
     * When APNUtil reports no network, shows a dialog whose only button ends the process with
     * System.exit(0). When a network is available, it does nothing.
     */
    public void checkNetwork()
    {
		if(!APNUtil.isNetworkAvailable(this))
		{
			AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
			ab.setMessage("网络未连接,请退出设置网络");
			ab.setNegativeButton("退出",new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			});
			ab.show();
			return;
		}
    }
   
   /**
    * Parses FNConfig.fn_platformId as an int and returns it. Both branches of the inner if give
    * the same value, so pid "27" returns 27. A non-numeric id throws NumberFormatException, and
    * any sdk other than SdkFn returns 0.
    */
   public int getMyChannel()
   {
   	int result = 0;
   	if(_curSdk == SdkFn )
   	{
   		String pid = FNConfig.fn_platformId;
   		String tag = FNConfig.fn_platformTag;
   		int t = Integer.parseInt(pid);
   		if(t == 1)
   		{
   			result = 1;
   		}else{result = t;}
   		log("fn pid:" + pid + " tag:" + tag );
   	}else if(_curSdk == SdkFu){
   	}
   	log("mychannel:"+result);
   	return result;
   }
   
   /**
    * Fills the channel, game id and tag in userInfo from the SDK config, then derives myChannel.
    * onInitSuccess calls it before any login, so the login message has these fields.
    */
   private void initChannelInfo()
   {
   	if(_curSdk == SdkFu){
   		try {
 			// For SdkFu, the game id comes from the SYSDK_GAMEID manifest meta-data. Null values
 			// fall back to "2" for the channel and "1" for the game.
 			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        	String sdk_gameid = appInfo.metaData.getString("SYSDK_GAMEID");
       		userInfo.gameid = sdk_gameid;
       		if(userInfo.channleid == null) userInfo.channleid = "2";
       		if(userInfo.gameid == null) userInfo.gameid = "1";
 		} catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
   		}
   	}else if(_curSdk == SdkFn){
   		userInfo.channleid = FNConfig.fn_platformId;
   		userInfo.gameid = FNConfig.fn_gameId;
   		userInfo.gameTag = FNConfig.fn_platformTag;
   		// The parse is only a check and its result is discarded. A game id such as "abc" fails it
   		// and is replaced by the fallback id on the next line.
   		try{
   			Integer.parseInt(userInfo.gameid);
   		}catch(Exception e){
   			userInfo.gameid = "103899";
   		}
   		log("fnConfig platform:" + FNConfig.fn_platformId + " gameid:" + FNConfig.fn_gameId + " gameTag:" + FNConfig.fn_platformTag);
   	}
   	// Stored as a string. For example, getMyChannel returning 27 stores "27".
   	userInfo.myChannel = "" + getMyChannel();
   	log("userInfo " + userInfo.toString());
  }
   
	/**
	 * Parses the argument as a long and passes it to Vibrator.vibrate, which takes milliseconds. A
	 * null argument gives 500 ms, and a non-numeric value is caught and only logged.
	 */
	public void mobileShake(final String second)
	{
		runOnUiThread(new Runnable(){
			public void run(){
				try{
					long bTime = 500;
					if(second != null)
						bTime = Long.parseLong(second);
				    mVibrator =(Vibrator)getApplication().getSystemService(Context.VIBRATOR_SERVICE);
				    mVibrator.vibrate(bTime);
				}catch(Exception e){
					Log.w(TAG, "mobile shake error:" + e.getMessage());
				}
			}
		});
	}

	/**
	 * Case-insensitive, so "TRUE" and "True" both turn debug on and any other text turns it off. A
	 * null argument throws NullPointerException.
	 */
	public void setDebug(final String isDebug)
	{
		if(isDebug.equalsIgnoreCase("true"))
			mIsDebug = true;
		else
			mIsDebug = false;
	}
	
	/**
	 * First tries an implicit ACTION_VIEW intent. If that throws, for example when no activity
	 * handles the URI, it retries with an explicit browser component. A second failure is only
	 * logged.
	 */
	public void openWeb(final String urlStr)
	{
		runOnUiThread( new Runnable(){
			@Override
			public void run() {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
					startActivity(intent);
				}catch(Exception ep){
					log(ep.getMessage());
					try{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(urlStr); 
					intent.setData(content_url);
					intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
					startActivity(intent);
					}catch(Exception ep2){
						log(ep2.getMessage());}
				}
			}
		} );
	}
	
	/**
	 * Sets the target object for every later AndroidCallbackUnity.Callback.
	 */
	public void setAndroidCallbackUnityObjectName(final String gameObjectName)
	{
		AndroidCallbackUnity.getInstance().Init(gameObjectName);
	}

	private boolean _created = false;
	/**
	 * Gates onInitSuccess inside the init success callback. onCreate sets it before calling
	 * initFNSDK.
	 */
	private boolean _hotUpdateOk = false;
	private boolean _fnInited = false;
	/**
	 * Set before the init is posted and cleared by both init callbacks, so overlapping initFNSDK
	 * calls return early while a request is pending.
	 */
	private boolean _isFnIniting = false;
	/**
	 * Set by login() and cleared by every user listener callback, so a second login request is
	 * ignored until the SDK answers the first.
	 */
	private boolean _isCallingLogin = false;
	private boolean _isShowingExit = false;
	
	/**
	 * Sets the in-progress flag on the calling thread before posting, so two quick calls cannot
	 * both post an init. The SDK reports the result asynchronously to the listener below.
	 */
	public void initFNSDK()
	{
		if(_isFnIniting)
		{
			log("is initing!");
			return;
		}
		_isFnIniting = true;

		log("initSdk");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		   		if(logMeth) log("initsdk");
				if (_curSdk == SdkFn) {
					if (!_fnInited)
					{
						// On success, sets _fnInited, which enables lifecycle forwarding, and runs
						// onInitSuccess. Toasts from either result show only in debug mode.
						SsjjFNSDK.getInstance().init(MainActivity.this, new SsjjFNInitListener() {
							@Override
							public void onSucceed() {
								_fnInited = true;
								if(_hotUpdateOk)
									onInitSuccess();
								toast("初始化成功");
								_isFnIniting = false;
							}

							@Override
							public void onFailed(String msg) {
								toast("初始化失败");
								_isFnIniting = false;
							}
						});
					}
				}else if( _curSdk == SdkFu)
				{
				}
			}});
	}


    /**
     * Order matters. The user listener goes in first so login results are handled. Channel info is
     * filled next because the login message reads it. Then Unity gets the supported-function list
     * and finally the FnSdkInitOK callback.
     */
    public void onInitSuccess()
    {
        setUserListener();
    	initChannelInfo();
    	initSupportFuncCallBackUnity();
    	log("fnConfig platform:" + FNConfig.fn_platformId + " gameid:" + FNConfig.fn_gameId + " gameTag:" + FNConfig.fn_platformTag);
    	AndroidCallbackUnity.getInstance().Callback("FnSdkInitOK", "");        	
    	
    }

	/**
	 * Stores the raw string for submitSelf. When it splits into at least seven fields, the third
	 * becomes uName; for example, seven fields whose third is Hero set uName to Hero.
	 */
	public void setTmpStr(String msg)
	{
		if(logMeth)
		Log.w("MainActivity", "setTmpStr"+msg);
		MainActivity.tmpStr = msg;

	   String [] infos = MainActivity.tmpStr.split(MainActivity.Separator);
	    if(infos.length >= 7)
	    {
	    	userInfo.uName = infos[2];
	    }
	}

	/**
	 * Both wrappers go through submitSelf, which only SdkFu paths in this class reach.
	 */
	private void submitRoleLoginData()
	{
		submitSelf(false);
	}

	private void submitExtendsData()
	{
		submitSelf(true);
	}
	
	/**
	 * Asks the Unity object for setPlayerInfo, then sleeps 100 ms on the UI thread before reading
	 * tmpStr, which setTmpStr updates. A string with fewer than seven fields ends the run.
	 */
	private void submitSelf(final Boolean isExtend)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				AndroidCallbackUnity.getInstance().Callback("setPlayerInfo", "");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				if(logMeth)
				Log.w("MainActivity", "submitd self "+MainActivity.tmpStr);
			   String [] infos = MainActivity.tmpStr.split(MainActivity.Separator);
			   if(infos.length < 7) return;
			}});
    }
    
    /**
     * Registers one listener that handles login, account switch and logout for the rest of the
     * session. Each callback clears _isCallingLogin so that login() can be called again.
     */
    public void setUserListener()
    {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(_curSdk == SdkFn )
				{
    				SsjjFNSDK.getInstance().setUserListener(new SsjjFNUserListener(){
    					// Copies the SDK user into userInfo and builds the login message for
    					// Unity. The message is reported both through AndroidCallbackUnity and to
    					// GameController.
    					@Override
    					public void onLoginSucceed(SsjjFNUser user) {
    						log("onLoginSucceed");
    						_isCallingLogin = false;
    						userInfo.uid = user.uid;
    						userInfo.uName = user.name;
    						userInfo.ext = user.ext;

							// Eight Separator-joined fields: uName, uid, ext, channleid, gameid,
							// state, myChannel and the raw platform id. With default state "0" the
							// sixth field is "0".
							String msg = "";
    						msg += userInfo.uName;
							msg += MainActivity.Separator + userInfo.uid;
							msg += MainActivity.Separator + userInfo.ext;
    						msg += MainActivity.Separator + userInfo.channleid;
    						msg += MainActivity.Separator + userInfo.gameid;
    						msg += MainActivity.Separator + userInfo.state;
    						msg += MainActivity.Separator + userInfo.myChannel;
    						msg += MainActivity.Separator + FNInfo.getRawFNPid();

    						// payParam later uses mUid as the buyer uid, so a pay call before
    						// login leaves the product uid null.
    						mUid =  userInfo.uid;

							setMsgText("登录成功");
    						AndroidCallbackUnity.getInstance().Callback("LoginComplete", msg);
    						log("userInfo:"+userInfo);
                            sendUnity2("sdkLoginOK", msg);

    						// Debug mode only: sends the user data to the server check in
    						// verifyLogin0, which may overwrite mUid with the uid it returns.
    						if(mIsDebug)
    							testVerifyLogin(userInfo); // 服务器验证
    					}
    					@Override
    					public void onLoginFailed(String errorMsg) {
    						log("onLoginFailed"+errorMsg);
    						_isCallingLogin = false;
    						// Failure goes to Unity twice, once as LoginError through
    						// AndroidCallbackUnity and once as sdkLoginFailed to GameController,
    						// both carrying the SDK error text.
    						AndroidCallbackUnity.getInstance().Callback("LoginError", errorMsg);
							setMsgText("登录失败,"+errorMsg);
                            sendUnity2("sdkLoginFailed", errorMsg);
    					}
    					@Override
    					public void onLoginCancel() {
    						log("onLoginCancel");
    						_isCallingLogin = false;
							setMsgText("登录取消");
    					}

    					// Builds the same eight-field message as a normal login. It sends
    					// returnLogin first, so Unity can reset, and then sdkLoginOK with the new
    					// account.
    					public void onSwitchUser(SsjjFNUser user){
    						log("onSwitchUser");
    						_isCallingLogin = false;
    						log("切换账号成功");
    						userInfo.uid = user.uid;
    						userInfo.uName = user.name;
    						userInfo.ext = user.ext;

							String msg = "";
    						msg += userInfo.uName;
							msg += MainActivity.Separator + userInfo.uid;
							msg += MainActivity.Separator + userInfo.ext;
    						msg += MainActivity.Separator + userInfo.channleid;
    						msg += MainActivity.Separator + userInfo.gameid;
    						msg += MainActivity.Separator + userInfo.state;
    						msg += MainActivity.Separator + userInfo.myChannel;
    						msg += MainActivity.Separator + FNInfo.getRawFNPid();

    						mUid =  userInfo.uid;
    						AndroidCallbackUnity.getInstance().Callback("LoginComplete", msg);
							setMsgText("切换账号成功");
    						log(msg);
                            sendUnity2("returnLogin", "");
                            sendUnity2("sdkLoginOK", msg);
    						if(mIsDebug)
    							testVerifyLogin(userInfo); // 服务器验证
    					}

						// After a logout, Unity is sent back to the login state and a new login
						// starts at once. The flag is cleared just above, so login() does not skip
						// it.
						@Override
						public void onLogout() {
							log("onLogout");
							_isCallingLogin = false;
							AndroidCallbackUnity.getInstance().Callback("LoginOutSuccess", "注销成功");
							setMsgText("注销成功");
                            sendUnity2("returnLogin", "");
                            login();
						}

						@Override
						public void onLogoutException(String errorMsg) {
							log("onLogoutException"+errorMsg);
							_isCallingLogin = false;
							log("注销异常");
							setMsgText("注销异常,"+errorMsg);
						}

                    });
				}
			}});
    }
    
	/**
	 * If the SDK never calls back, _isCallingLogin stays true and later calls are ignored. The
	 * result arrives through the listener installed by setUserListener.
	 */
	public void login()
	{
		if(_isCallingLogin)
		{
			log("is calling login");
			return;
		}
		_isCallingLogin = true;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		   		if(logMeth) log("login");
				if (_curSdk == SdkFn)
				{
					SsjjFNSDK.getInstance().login(MainActivity.this);
				}else if(_curSdk == SdkFu)
				{
				}
			}});
	}
	
	/**
	 * Expects at least seventeen Separator-joined fields, with the fifth field an integer rate.
	 * Fewer fields throw ArrayIndexOutOfBoundsException and a non-numeric rate throws
	 * NumberFormatException, both before anything is posted.
	 */
	public void pay(final String msg)
	{
		if(logMeth) 
			Log.w("MainActivity", "pay "+msg);
	    String [] infos = msg.split(MainActivity.Separator);
		payParam(infos[0],infos[1],infos[2],infos[3],Integer.parseInt(infos[4]),infos[5],infos[6],infos[7],infos[8],infos[9],infos[10],infos[11],infos[12],infos[13],infos[14],infos[15],infos[16]);
	}
	
	/**
	 * Builds an SsjjFNProduct on the UI thread and starts payment. Failure and cancel only toast
	 * in debug mode, while success also reports back to Unity.
	 */
	public void payParam(final String productName
			,final String productDesc
			,final String price
			,final String productCount
			,final int rate
			,final String productId
			,final String coinName
			,final String serverId
			,final String roleName
			,final String roleId
			,final String level
			,final String callbackInfo
    		,String vipLv
    		,String unionId
    		,String serverName
    		,String lastmoney
    		,final String orderID)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_curSdk == SdkFn) {

						final SsjjFNProduct info = new SsjjFNProduct();
						// uid comes from the last login or from the debug server check, not from
						// the pay message.
						info.uid = mUid;
						info.productName = productName;
						info.productDesc = productDesc;
						info.price = price;
						info.productCount = productCount;
						info.rate = rate;
						info.productId = productId;
						info.coinName = coinName;
						info.callbackInfo = callbackInfo;
						info.serverId = serverId;
						info.roleName = roleName;
						info.roleId = roleId;
						info.level = level;

						SsjjFNSDK.getInstance().pay(MainActivity.this, 
								info, new SsjjFNPayListener(){

							@Override
							public void onFailed(String msg) {
								toast("订单失败 " + msg);
							}

							@Override
							public void onSucceed() {
								// Sends Unity back the callbackInfo it passed in with the order,
								// under the FnSdkPaySuccess callback.
								AndroidCallbackUnity.getInstance().Callback("FnSdkPaySuccess", info.callbackInfo);
								toast("订单成功");
							}

							@Override
							public void onCancel() {
								toast("订单取消 ");
							}});
				}else if(_curSdk == SdkFu)
				{
				}
			}});
	}
	
	/**
	 * The user center, BBS, game center and float-bar methods below all do the same thing: post to
	 * the UI thread and, for SdkFn only, call the matching SDK method.
	 */
	public void showUserCenter()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_curSdk == SdkFn)	{
					SsjjFNSDK.getInstance().showUserCenter(MainActivity.this);
				}else if(_curSdk == SdkFu)
				{
				}
			}});
	}

	public void showJMAccountSetting()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_curSdk == SdkFn)
				{
					// Calls a special SDK function by name with no parameters and no listener, so
					// its result is not observed.
					SsjjFNSpecial.getInstance().invoke(MainActivity.this, "4399SenselessAccountSetFunc", null, null);
				}else if(_curSdk == SdkFu)
				{
				}
			}});
	}

	public void showJMCustomerService()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_curSdk == SdkFn)	{

						SsjjFNParams params = new SsjjFNParams();
						// The function code is passed as an object parameter. The listener only
						// logs when the returned code is non-zero.
						params.addObj("4399_api_assi_funcs", 2003);

						SsjjFNSpecial.getInstance().invoke(MainActivity.this, "4399AssiSupportFunc", params,
								new SsjjFNListener(){
							@Override
							public void onCallback(int code, String msg, SsjjFNParams data) {
								if(code != 0){
						            Log.e("TEST", "免注册接口调用失败：" + msg);
						        }
							}});
				}else if(_curSdk == SdkFu)
				{
				}
			}});
	}

	public void showBBS()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_curSdk == SdkFn)	{
					SsjjFNSDK.getInstance().showBBS(MainActivity.this);	
				}else if(_curSdk == SdkFu){
				}
			}});
	}
	
	public void showGameCenter()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_curSdk == SdkFn)	{
					SsjjFNSDK.getInstance().showGameCenter(MainActivity.this);	

				}else if(_curSdk == SdkFu)
				{
				}
			}});
	}

	public void showFloatBar()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				log("showFloatBar");
				if (_curSdk == SdkFn)	{
					SsjjFNSDK.getInstance().showFloatBar(MainActivity.this);
				}else if(_curSdk == SdkFu)
				{
				}
			}});
	}

	public void hideFloatBar()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_curSdk == SdkFn)	{
					SsjjFNSDK.getInstance().hideFloatBar(MainActivity.this);
				}else if(_curSdk == SdkFu)
				{
				}
			}});
	}
	
	/**
	 * Calls logout only when the SDK reports support for FUNC_logout. If it is unsupported,
	 * nothing happens; otherwise the result arrives in the listener's onLogout, which starts a new
	 * login.
	 */
	public void logout()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		   		if(logMeth) log("logout");
				if (_curSdk == SdkFn)
				{

					
					boolean result = SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_logout);
					if(result)
						SsjjFNSDK.getInstance().logout(MainActivity.this);
				}else if(_curSdk == SdkFu)
				{
				}
			}});
	}

	/**
	 * Set by initSupportFuncCallBackUnity. Until that runs, it stays false, so switchUser takes
	 * the logout-then-login path.
	 */
	boolean _isSupportSwitchUser = false;
	public void switchUser()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		   		if(logMeth) Log.w("MainActivity", "switchUser");
				if (_curSdk == SdkFn)
				{
						// When the SDK cannot switch users directly, the switch is done as a
						// logout followed by a login. login() skips it while the login that the
						// logout callback started is pending.
						if(_isSupportSwitchUser){
					SsjjFNSDK.getInstance().switchUser(MainActivity.this);
						}else{
							SsjjFNSDK.getInstance().logout(MainActivity.this);
							login();
						}
				}

			}});
	}

	/**
	 * Throws a plain checked Exception on every call.
	 */
	public void throwGame() throws Exception
	{
		throw new Exception();
	}

	/**
	 * For SdkFn, finish() and System.exit(0) run only once the SDK's exit listener completes, so
	 * the process ends after SDK cleanup. The SdkFu branch submits data and finishes without
	 * exiting the process.
	 */
	public void releaseSDKAndExitApp()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				log("release and exit");
				if (_curSdk == SdkFn)		{
					SsjjFNSDK.getInstance().exit(new SsjjFNExitListener() {
						@Override
						public void onCompleted() {
							log("SDK释放完资源，游戏可以退出");
							finish();
							System.exit(0);
						}});
				}else if(_curSdk == SdkFu)
				{
					submitExtendsData();
			        finish();
				}
			}});
	}

	/**
	 * Uses the platform's own exit dialog when the SDK supports it, or the local dialog otherwise.
	 * Choosing exit in either one leads to releaseSDKAndExitApp.
	 */
	public void showExitDialog()
	{
		_isShowingExit = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_curSdk == SdkFn)
				{
					boolean isSupport = isSurportFunc(SsjjFNTag.FUNC_showPlatformExitDialog);
					if(isSupport)
					{
						SsjjFNSDK.getInstance().showPlatformExitDialog(new SsjjFNExitDialogListener(){
							@Override
							public void onCancel() {
								_isShowingExit = false;
							}
							
							@Override
							public void onExit() {
								releaseSDKAndExitApp();
								_isShowingExit = false;
							}});
					}else{
						showNormalExitDialog();
					}
				}else if( _curSdk == SdkFu)
				{
				}
			}});
	}

	/**
	 * Builds an AlertDialog, so it must run on the UI thread. Its only caller calls it from inside
	 * a runOnUiThread runnable.
	 */
	private void showNormalExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定退出吗？");
		builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						_isShowingExit = false;
						releaseSDKAndExitApp();
					}
				});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						_isShowingExit = false;
					}
				});
		builder.show();
	}
	
	/**
	 * For SdkFn the result comes through mSsjjFNUpdateListener. For SdkFu, Unity immediately gets
	 * "0,nosupport".
	 */
	public void checkUpdate()
	{
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		   		if(logMeth) Log.w("MainActivity", "checkupdate");
				if (_curSdk == SdkFn)
				{
					SsjjFNSDK.getInstance().checkAndUpdateVersion(MainActivity.this, mSsjjFNUpdateListener);
				}else if(_curSdk == SdkFu){
					
					sendUnity2("sdkUpdateCallBack","0,nosupport");
				}
			}});
	}
	
    /**
     * Each callback sends "code,text" to GameController.sdkUpdateCallBack. The codes are 1 no new
     * version, 2 no SD card, 3 forced update cancelled, 4 normal update cancelled, 5 check failed,
     * 6 forced update loading, 7 normal update loading, 8 network error and 9 exception. Toasts
     * show only in debug.
     */
    private SsjjFNUpdateListener mSsjjFNUpdateListener = new SsjjFNUpdateListener() {

		@Override
		public void onNotSDCard() {
			String msg = "未发现SD卡";
			sendUnity2("sdkUpdateCallBack","2,没有检查到SD卡，按返回键退出");
			log(msg);
			toast(msg);
		}

		@Override
		public void onNotNewVersion() {
			String msg = "未发现新版本";
			sendUnity2("sdkUpdateCallBack","1,ok");
			log(msg);
			toast(msg);
		}

		@Override
		public void onNormalUpdateLoading() {
			String msg = "普通更新加载中...";
			sendUnity2("sdkUpdateCallBack","7,一般更新中");
			log(msg);
			toast(msg);
		}

		@Override
		public void onNetWorkError() {
			String msg = "检查更新网络错误";
			sendUnity2("sdkUpdateCallBack","8,网络异常，按返回键退出");
			log(msg);
			toast(msg);
		}

		@Override
		public void onForceUpdateLoading() {
			String msg = "强制更新加载中...";
			sendUnity2("sdkUpdateCallBack","6,强制更新中");
			log(msg);
			toast(msg);
		}

		@Override
		public void onException(String exception) {
			String msg = "更新异常";
			sendUnity2("sdkUpdateCallBack","9,更新异常，按返回键退出");
			log(msg);
			toast(msg);
		}

		@Override
		public void onCheckVersionFailure() {
			String msg = "检测版本失败";
			sendUnity2("sdkUpdateCallBack","5,检测版本失败，按返回键退出");
			log(msg);
			toast(msg);
		}

		@Override
		public void onCancelNormalUpdate() {
			String msg = "用户取消普通更新";
			sendUnity2("sdkUpdateCallBack","4,取消一般更新，按返回键退出");
			log(msg);
			toast(msg);
		}

		@Override
		public void onCancelForceUpdate() {
			String msg = "用户取消强制更新";
			sendUnity2("sdkUpdateCallBack","3,取消强制更新，按返回键退出");
			// Cancelling a forced update also starts the SDK exit, which finishes the activity and
			// ends the process once the SDK completes.
			releaseSDKAndExitApp();
			log(msg);
			toast(msg);
		}
    };

    
    
    private void bxdoDownload()
    {
    	ProgressDialog dialog = new ProgressDialog(MainActivity.this);
        dialog.setMessage("准备下载。。。");
        dialog.show();
    }
    private void  bxdoInstall()
    {
    }
    /**
     * Opens the package installer for the file through ACTION_VIEW with the APK MIME type and a
     * file Uri, then starts the SDK release and app exit.
     */
    private void stepApk(String filePath)
    {   
        System.out.println("filePath : " +filePath);
        File _file = new File(filePath);
	    Intent intent = new Intent();
	    log("安装apk ："+_file.getName()+" : "+_file.length() +"--"+_file.getPath()+"--"+_file.canRead()+"--"+_file.exists());
	    intent.setAction(Intent.ACTION_VIEW);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.setDataAndType(Uri.fromFile(_file),"application/vnd.android.package-archive");
	    startActivity(intent);
	    releaseSDKAndExitApp();
    }

    /**
     * execute() gets no arguments, so the paths travel to PatchApkTask through patchPath and
     * napkPath. Any previous output is deleted first, and the task runs only when the patch file
     * exists.
     */
    private void stepBdApk(String filePath, String nApkp)
    {
        patchPath = filePath;
        napkPath = nApkp;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                File patchFile = new File(patchPath);
                File nApkFile = new File(napkPath);
                // 删除上次合成的apk
                if (nApkFile.exists()) {
                    nApkFile.delete();
                }
                if (!patchFile.exists()) {
                    toast("增量文件不存在");
                } else {
                    new PatchApkTask().execute();
                }
            }});
    }
    
    /**
     * Merges the installed APK with a patch file into napkPath off the UI thread. Only when the
     * merged APK's signature matches the installed one is it passed to the installer.
     */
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
			// Looks the source path up again instead of reading the static field. An empty or null
			// path ends in WHAT_FAIL_GET_SOURCE.
			String oldApkSource = ApkUtils.getSourceApkPath(mContext, pkName);
			Integer integer;
			// 将软件的旧版本和新版本的差异包进行合并
			if (!TextUtils.isEmpty(oldApkSource)) {
				log("patch "+oldApkSource+","+napkPath +","+ patchPath);
				// Arguments are the old APK, the output path and the patch, in that order.
				int patchResult = PatchUtils.patch(oldApkSource, napkPath,
						patchPath);
                log("patch result "+patchResult);
				// 如果合并的返回结果为0表示成功
				if (patchResult == 0) {
					// 校验签名的一致性-防止修改的合成的新的的APK
					String signatureNew = SignUtils
							.getUnInstalledApkSignature(napkPath);
					String signatureSource = SignUtils
							.getInstalledApkSignature(mContext, pkName);
					// An empty signature on either side counts as a mismatch, so an unreadable
					// merged APK gives WHAT_FAIL_SIGN rather than success.
					if (!TextUtils.isEmpty(signatureNew)
							&& !TextUtils.isEmpty(signatureSource)
							&& signatureNew.equals(signatureSource)) {
						integer = WHAT_SUCCESS;
					} else {
						integer = WHAT_FAIL_SIGN;
					}
				} else {
					integer = WHAT_FAIL_ERROR;
				}
			} else {
				integer = WHAT_FAIL_GET_SOURCE;
			}
            return integer;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            mEndTime = System.currentTimeMillis();
            log("耗时: " + (mEndTime - mBeginTime) + "ms");

            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            switch (result) {
			case WHAT_SUCCESS:
                String text = "新apk已合成成功：" + napkPath;
                log(text);
				// 安装合成的apk文件
				ApkUtils.installApk(MainActivity.this, napkPath);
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

			default:
				break;
			}

        }
    }

    /**
     * Returns false for any sdk other than SdkFn, so the callers fall back, for example
     * showExitDialog uses the local dialog.
     */
    private boolean isSurportFunc(String funcName)
	{
		if(_curSdk == SdkFn)
		{
			return SsjjFNSDK.getInstance().isSurportFunc(funcName);
		}
		return false;
	}
    
    /**
     * Reports to Unity which SDK functions exist and caches switch-user support. The message
     * alternates name and true/false, so thirteen names give twenty-six fields.
     */
    public void initSupportFuncCallBackUnity()
    {
    	log("initSupportFuncCallBackUnity");
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
			if(_curSdk == SdkFn)
			{
				String[] funcs = {
						SsjjFNTag.FUNC_hideFloatBar
						,SsjjFNTag.FUNC_logout
						,SsjjFNTag.FUNC_showBBS
						,SsjjFNTag.FUNC_showFloatBar
						,SsjjFNTag.FUNC_showGameCenter
						,SsjjFNTag.FUNC_showPlatformExitDialog
						,SsjjFNTag.FUNC_showUserCenter
						,SsjjFNTag.FUNC_switchUser
                        ,"uploadVoice"
                        ,"downloadVoice"
                        ,"chushoutv_getOnlineRoomListWithUI"
                        ,"showPopPage"
						,"tenloc_registerLocationListener"
						};
                String msg = "";
				// The loop stops one name early so that every pair ends with a separator, while
				// the last pair, added below, has none; this keeps the field count even.
				for(int i = 0;i<funcs.length-1;i++)
				{
					 boolean result = SsjjFNSDK.getInstance().isSurportFunc(funcs[i]);
					 if(result)
					{
						 msg += funcs[i] + MainActivity.Separator + "true"+MainActivity.Separator;
					} else {
						msg += funcs[i] + MainActivity.Separator + "false"+MainActivity.Separator;
					}
				}
				
				boolean result = SsjjFNSDK.getInstance().isSurportFunc(funcs[funcs.length-1]);
				 if(result)
				{
					 msg += funcs[funcs.length-1] + MainActivity.Separator + "true";
				} else {
					msg += funcs[funcs.length-1] + MainActivity.Separator + "false";
				}
					
            	AndroidCallbackUnity.getInstance().Callback("FnSdkInitSupprotFunction", msg);
            	// Cached here because switchUser reads it. It stays false until this runnable has
            	// run.
            	_isSupportSwitchUser = SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_switchUser);
            	log(msg);
			}
		}});
    }
    
    /**
     * All messages go out at warning level under TAG.
     */
    private void log(final String msg)
    {
    	Log.w(TAG, msg);
    }
    
    /**
     * Posted to the UI thread, so it can be called from SDK or background callbacks. Nothing shows
     * unless mIsDebug is true. The Thread object is only used as a Runnable and is never started.
     */
    private void toast(final String msg)
    {
    	runOnUiThread(new Thread(){
    		public void run()
    		{
    			if(mIsDebug)
    				Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
    		}
    	});
    }

	/**
	 * Posts to the UI thread and then calls toast, which posts again. The text therefore appears
	 * only in debug mode.
	 */
	private void setMsgText(final String msg)
	{
		runOnUiThread(new Thread(){
			public void run()
			{
				toast(msg);
			}
		});
	}

	private String mUid;
	/**
	 * Always returns an empty prefix for the verification message.
	 */
	private String getCurMsg()
	{
		return "";
	}

	/**
	 * Moves to the UI thread because an AsyncTask has to be created and executed there.
	 */
	private void testVerifyLogin(final SdkUserInfo user)
    {
    	runOnUiThread(new Thread(){
    		public void run()
    		{
    			verifyLogin0(user);
    		}
    	});
    }

    /**
     * Sends the login name, uid and ext as URL-encoded query parameters in a GET to the SDK login
     * API. A non-200 status or any exception gives an empty body, which is reported as a failed
     * check.
     */
    private void verifyLogin0(final SdkUserInfo user) {

        new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				String url = "http://fnsdk.4399sy.com/sdk/api/login.php";
				url += "?";
				url += "name=" + URLEncoder.encode(user.uName);
				url += "&uid=" + URLEncoder.encode(user.uid);
				url += "&ext=" + URLEncoder.encode(user.ext);
				log("ext = " + user.ext);
				log(url);
				String ret = "";
				HttpClient httpclient = new DefaultHttpClient();
				try {
					HttpGet httpGet = new HttpGet(url);
					HttpResponse httpResponse = httpclient.execute(httpGet);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						ret = EntityUtils.toString(httpResponse.getEntity());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Shuts the client's connections down whether the request succeeded or threw.
					httpclient.getConnectionManager().shutdown();
				}
				return ret;
			}

			@Override
			protected void onPostExecute(String result) {
				log(""+result);
                boolean isLoginOk = false;
                String msg = "";
				// Empty or blank bodies skip parsing, so isLoginOk stays false and msg stays
				// empty.
				if (result != null && result.trim().length() > 0)
                {
					try {
						JSONObject json = new JSONObject(result);
						int code = json.getInt("code");
						if(code == 1)
                        {
							// The content field is read as text, which getString also produces
							// from a nested object, and parsed as its own JSON object. Its uid
							// replaces mUid.
							JSONObject content = new JSONObject(json.getString("content"));
							String uid = content.getString("uid");
                            mUid = uid;
							String name = content.getString("name");
                            msg = "\nname = " + name;
                            msg += "\nuid = " + uid;

							isLoginOk = true;

						}else{
                            // Any code other than 1 shows that code and the server's msg. A
                            // JSONException instead leaves both the flag and msg at their
                            // defaults.
                            msg = "code = " + code + "\n" + json.getString("msg");
                        }
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

                String text;
				if(isLoginOk)
                {
                    text = getCurMsg() + "\n\n登录验证成功！\n" + msg;
                }else{
                    text = getCurMsg() + "\n\n登录验证失败！\n" + msg;
                }
                setMsgText(text);

                log(msg);
			}
		}.execute();

    }

	private long mBeginTime;
	private long mEndTime;
	private ProgressDialog mProgressDialog = null;
	private String pkName = "";

	/**
	 * Written by stepBdApk and read by PatchApkTask, which takes no execute arguments.
	 */
	private String patchPath = "";
	private String napkPath = "";

    /**
     * Returns versionName joined to localResVersion by a dash, for example "2.1-0". If the package
     * cannot be found, it returns the text "null".
     */
    private String getVersionName() {
        // 获取packagemanager的实例
        PackageManager packageManager = super.getPackageManager();
        // getPackageName()是你当前类的包名，0代表是获取版本信息
        String version = "null";
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(super.getPackageName(), 0);
            version = packInfo.versionName+"-"+localResVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

	/**
	 * Joins eight values with Separator, in the order of the header comment. The screen size is
	 * height first, so a 1080-high, 1920-wide display gives "1080x1920".
	 */
	private String getDeviceInfo()
	{
		//游戏版本			设备ID			系统版本			设备型号			设备类型			屏幕分辨率			网络类型			运营商
		String deviceId = "";
		String networkType = "";
		String gameVersion = getVersionName();

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            deviceId = telephonyManager.getDeviceId();
        }

        String osVersion = Build.VERSION.SDK_INT+"";
        String deviceName = Build.MODEL;
        String deviceType = "1";
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		int W = mDisplayMetrics.widthPixels;
		int H = mDisplayMetrics.heightPixels;
		String screenSize = H+"x"+W;

		// netType
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if (manager != null)
			info = manager.getActiveNetworkInfo();
		// No active network gives noNetwork, and an unavailable one gives noNetwork2. An available
		// mobile network that is not CONNECTED leaves the field empty, and any available
		// non-mobile type counts as WI-FI.
		if (info == null){
			networkType = "noNetwork";
		} else if(info.isAvailable()) {
			if(info.getType() == ConnectivityManager.TYPE_MOBILE){
				if(info.getState() == NetworkInfo.State.CONNECTED){
					networkType = "MOBILE";
				}
			}
			else{
				networkType = "WI-FI";
			}
		}
		else{
			networkType = "noNetwork2";
		}

		String ProvidersName = "";
		String IMSI = "";
		if (telephonyManager != null) {
			IMSI = telephonyManager.getSubscriberId();
		}
        // A null subscriber id becomes empty so that startsWith cannot throw. Known prefixes map
        // to a carrier name, and any other value, including empty, is passed on unchanged.
        if (IMSI == null)
            IMSI = "";
        if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
            ProvidersName = "中国移动";
        } else if (IMSI.startsWith("46001")) {
            ProvidersName = "中国联通";
        } else if (IMSI.startsWith("46003")) {
            ProvidersName = "中国电信";
        } else {
            ProvidersName = IMSI;
        }

       return gameVersion + Separator
			+ deviceId + Separator
			+ osVersion + Separator
       		+ deviceName + Separator
			+ deviceType + Separator
       		+ screenSize + Separator
			+ networkType + Separator
			+ ProvidersName;
	}

	private int getCurSdk()
	{
		return _curSdk;
	}

    /**
     * Returns a fixed version string for SdkFn and "0" otherwise. The getInstance call does not
     * change the result.
     */
    private String getSDKVersion()
    {
    	String s = "0";
		if(_curSdk == SdkFn){
    		SsjjFNSDK.getInstance();
			s = "2.5.8";
    	}
    	
    	return s;
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	log("onnewIntent()");
        super.onNewIntent(intent);
        if(_curSdk == SdkFn){
        	SsjjFNSDK.getInstance().onNewIntent(intent);
        }
    }

    /**
     * Forwards results of activities the SDK started, such as login or payment screens, so its
     * flows can finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	log("onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);
        if(_curSdk == SdkFn){
        	SsjjFNSDK.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * onStart is forwarded even before init succeeds, while onStop, onRestart, onPause and
     * onDestroy are forwarded only once _fnInited is true.
     */
    @Override
    protected void onStart() {
    	log("onStart()");
        super.onStart();
        if(_curSdk == SdkFn){
        	SsjjFNSDK.getInstance().onStart();
        }
    }

    /**
     * Resumes the player and takes a bright-screen wake lock. Each resume creates a new lock,
     * which onPause releases.
     */
    @Override
    protected void onResume() {
    	log("onResume()");
        super.onResume();
        if(_curSdk == SdkFn){
        	SsjjFNSDK.getInstance().onResume();
        }
        if (mUnityPlayer != null)
            mUnityPlayer.resume();
        try{
			pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        mWakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG); 
	        mWakeLock.acquire(); 
       }catch(Exception e){log(e.getMessage());}
    }
    
    @Override
    protected void onStop() {
    	log("onStop()");
        super.onStop();
        if(_fnInited && _curSdk == SdkFn)	SsjjFNSDK.getInstance().onStop();
    }
    
    @Override
    protected void onRestart() {
    	log("onRestart()");
        super.onRestart();
        if(_fnInited && _curSdk == SdkFn)	SsjjFNSDK.getInstance().onRestart();
    }

    @Override
    protected void onPause() {
    	log("onPause()"); 
        super.onPause();
        if(_fnInited && _curSdk == SdkFn)	SsjjFNSDK.getInstance().onPause();
        if (mUnityPlayer != null)
            mUnityPlayer.pause();
        try{
        if(mWakeLock!=null)mWakeLock.release();
        }catch(Exception e){log(e.getMessage());}
    }
    /**
     * Quits the player and sets the static field to null so that the next onCreate builds a new
     * one. The SDK is told only if its init succeeded.
     */
    @Override
    protected void onDestroy() {
        log("game activity, onDestroy()");
        super.onDestroy();
        if (mUnityPlayer != null)
            mUnityPlayer.quit();
        mUnityPlayer = null;
        if(_fnInited && _curSdk == SdkFn)	{SsjjFNSDK.getInstance().onDestroy();}
		else if(_curSdk == SdkFu) {
		}
        
    }
    @Override
    public void finish() {
    	log("finish()");
        super.finish();
    }
    /**
     * Handles configuration changes in the running instance and asks for landscape orientation
     * again each time.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	log("onConfigurationChanged()"+newConfig.orientation); 
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mUnityPlayer != null)
            mUnityPlayer.windowFocusChanged(hasFocus);
    }
    /**
     * Key events go to the Unity player. Without a player, false marks the key as unhandled, so
     * the system default applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer != null ? mUnityPlayer.onKeyDown(keyCode, event) : false;
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer != null ? mUnityPlayer.onKeyUp(keyCode, event) : false;
    }
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
	
	
	/**
	 * The log* methods below pass role and server events to the SDK on the UI thread. For SdkFu,
	 * role creation and game entry call submitRoleLoginData instead.
	 */
	public void logLoginFinish(final String uid)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_curSdk == SdkFn)		{
					SsjjFNSDK.getInstance().logLoginFinish(uid);
				}
			}});
	}

	private String _tmpSID;
	public void logSelectServer(final String roleLevel, final String userName, final String serverId)
	{
		_tmpSID = serverId;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_curSdk == SdkFn)			{
					SsjjFNSDK.getInstance().logSelectServer(roleLevel, userName, serverId);
				}
			}});
	}

	public void logCreateRole(final String roleId, final String roleName, final String serverId, final String serverName)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_curSdk == SdkFn)			{
					SsjjFNSDK.getInstance().logCreateRole(roleId, roleName, serverId, serverName);
				}

				if(_curSdk == SdkFu)
				{
					submitRoleLoginData();
				}
			}});
	}

	/**
	 * Saved by logEnterGame. sendVoice and getVoice use them when Unity passes an empty server id.
	 */
	String roleIdTemp = "";
	String serverIdTemp = "";
	public void logEnterGame(final String roleId, final String roleName, final String roleLevel, final String serverId, final String serverName)
	{

		roleIdTemp = roleId;
		serverIdTemp = serverId;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		   		if(logMeth) Log.w("MainActivity", "logEnterGame ");
				if (_curSdk == SdkFn)			{
					SsjjFNSDK.getInstance().logEnterGame(roleId, roleName, roleLevel, serverId, serverName);
				}else if(_curSdk == SdkFu){

					submitRoleLoginData();
				}
			}});
	}
    
	public void logRoleLevel(final String roleLevel, final String serverId)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_curSdk == SdkFn)			{
					SsjjFNSDK.getInstance().logRoleLevel(roleLevel, serverId);
				}
			}});
	}
	
	/**
	 * Broadcasts the notification text under messageservice.PERMISSION, so only receivers that
	 * hold that permission get it.
	 */
	public void setNotifiInfo(String info)
	{
		 Intent intent = new Intent();  
         intent.putExtra("notifyinfo", info);  
         intent.setAction("com.ltsj.sy4399.messageservice");  
         sendBroadcast(intent, messageservice.PERMISSION);  
	}
	
	/**
	 * Unity messages go to two objects: GameController/mobile for logs and recording results, and
	 * GameController for sendUnity2.
	 */
	public void logUnityMes(String mes)
	{
		UnityPlayer.UnitySendMessage("GameController/mobile", "logMes", mes);
	}

	public void sendUnity2(String methodName,String message)
	{
	   UnityPlayer.UnitySendMessage("GameController", methodName, message);
	}

	public void sendUnity(String gameObject,String methodName,String message)
	{
		UnityPlayer.UnitySendMessage(gameObject, methodName, message);
	}

	/**
	 * The state code comes first, then Separator, then the text. startSelfRecord and
	 * stopSelfRecord use 1 for started, 2 for a finished file path and 3 for a failed start.
	 */
	public void callUnityRecord(String state,String mes)
	{
		Log.w("MainActivity", "record result "+state+" "+mes);
		UnityPlayer.UnitySendMessage("GameController/mobile", "recordResult", state + Separator + mes);
    }
   
   /**
    * Unlike toast(), this always shows and is not posted to the UI thread, so the caller must be
    * on a thread with a Looper.
    */
   public void showToats(String mes){
   	Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_LONG).show();
   }
	
	/**
	 * Inner class, so each instance belongs to this activity. Every field starts as the string
	 * "0", never null, until login or initChannelInfo fills it.
	 */
	public class SdkUserInfo
	{
		public String uid = "0";
		public String uName = "0";
		public String ext = "0";
		public String gameid = "0";
		public String channleid = "0";
		public String state = "0";
		public String myChannel = "0";
		public  String gameTag = "0";
		public String toString()
		{
			return "uid:" + uid + " uName:" + uName +" ext:" + ext + " gameid:" + gameid + " channelid:" + channleid + " state:" + state + " myChannel:" + myChannel + " gameTab:"+gameTag;
		}
	}
	
	/**
	 * Gives the SDK the login ext data before each voice upload or download.
	 */
	private void setOauthJson()
	{

		String oauthJson = userInfo.ext;
		Log.w("MainActivity", "oauthJson:"+oauthJson);
		SsjjFNSDK.getInstance().setOauthData(this, oauthJson);
	}
	
	/**
	 * vcode returned by the last successful upload. getVoice falls back to it when Unity sends no
	 * server id.
	 */
	String lastVcode = "";
	
	/**
	 * Uploads the last recording, or a fixed sdcard path when none exists. Unity's uploadVoice
	 * receives the returned vcode on success and an empty string on failure.
	 */
	private void sendVoiceDate(String serverId, String roleId)
	{
		boolean isSupport = SsjjFNSDK.getInstance().isSurportFunc("uploadVoice");
		Log.w("MainActivity", "sendVoiceDate: serverId="+serverId+"; roleId="+roleId);
		if(!isSupport)
		{
			Log.w("MainActivity", "uploadVoice not support");
		}else{
			String voicePath = recordFileName;
			if(voicePath==null||voicePath.equals(""))
			{
				voicePath = "/mnt/sdcard/test.amr";
			}

			SsjjFNParams params = new SsjjFNParams();
			params.add("roleId", roleId);
			params.add("serverId", serverId);
			params.add("voicePath", voicePath);
			SsjjFNSDK.getInstance().invoke(this, "uploadVoice", params, new SsjjFNListener(){

				@Override
				public void onCallback(int code, String msg, SsjjFNParams data) {
					if(code == 0){
						String vcode = data.get("vcode");
						lastVcode = vcode;
						Log.w("MainActivity", "上传成功, [vcode]: " + vcode);
                        sendUnity2("uploadVoice", lastVcode);
					}else{
						Log.w("MainActivity", "上传失败, msg:" + msg);
                        sendUnity2("uploadVoice", "");
					}
				}
			});
		}
	}

	
	/**
	 * "".split gives one empty field, so sendVoice("") from stopSelfRecord uses the role and
	 * server saved by logEnterGame. A non-empty server id requires a second field holding the role
	 * id.
	 */
	public void sendVoice(final String msg){
		if(logMeth)
		Log.w("MainActivity", "sendVoice "+msg);
	    String [] infos = msg.split(MainActivity.Separator);
	    String serverId = infos[0];
	    String roleId;
	    if(serverId != null && !serverId.equals(""))
		{
			roleId = infos[1];
		}else{
			serverId = serverIdTemp;
			roleId = roleIdTemp;
		}
		sendVoiceParam( serverId,  roleId );
	}
	
	public void sendVoiceParam(final String serverId, final String roleId){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_curSdk == SdkFn)		{
					setOauthJson();
					sendVoiceDate(serverId, roleId);
				}else if(_curSdk == SdkFu){
				}
			}});
	}
	
	/**
	 * An empty savePath becomes the default sdcard file. On success Unity's getVoice receives the
	 * path that the SDK reports; failures are only logged.
	 */
	private void getVoiceData(String serverId, String vcodeStr, String savePath)
	{
		Log.w("MainActivity", "getVoiceData: serverId="+serverId+"; vcodeStr="+vcodeStr + "; savePath="+savePath);
		boolean isSupport = SsjjFNSDK.getInstance().isSurportFunc("downloadVoice");
		if(!isSupport)
		{
			Log.w("MainActivity", "downloadVoice not support");
		}else{
			String s = savePath;
			if (s.equals("")) {
				s = "/mnt/sdcard/voice_down.amr";
			}

			SsjjFNParams params = new SsjjFNParams();
			params.add("serverId", serverId);
			params.add("vcode", vcodeStr);
			params.add("savePath", s);

			SsjjFNSDK.getInstance().invoke(this, "downloadVoice", params, new SsjjFNListener(){

				@Override
				public void onCallback(int code, String msg, SsjjFNParams data) {
					if(code == 0){
						String vcode = data.get("vcode");
						String savePath = data.get("savePath");
						Log.w("MainActivity", "下载成功, [vcode]: " + vcode + "\n[savePath]: " + savePath);
						sendUnity2("getVoice", savePath);
					}else{
						Log.w("MainActivity", "下载失败, msg=" + msg);
					}
				}
			});
		}
	}
	
	/**
	 * An empty first field uses the saved server id, lastVcode and the default path. Otherwise the
	 * message needs three fields: server id, vcode and save path.
	 */
	public void getVoice(final String msg){
		if(logMeth)
		Log.w("MainActivity", "getVoice "+msg);
		String [] infos = msg.split(MainActivity.Separator);
	    String serverId = infos[0];
	    
		String vCode = "";
		String savePath ="";
		if(serverId == null || serverId.equals(""))
		{
			serverId = serverIdTemp;
			vCode = lastVcode;
			savePath = "/mnt/sdcard/voice_down.amr";
		}else{
			vCode = infos[1];
			savePath = infos[2];
		}


		getVoiceParam(serverId, vCode, savePath);
	}
	
	
	public void getVoiceParam(final String serverId, final String vCode, final String savePath){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_curSdk == SdkFn)		{
					setOauthJson();
					getVoiceData(serverId, vCode, savePath);
				}else if(_curSdk == SdkFu){
				}
			}});
	}

	// GPS
	static int maxPoiNum = 10;
	/**
	 * Set by getLocation. regTxLocationListener reads both when it formats the POI message.
	 */
	static boolean includeGps = false;
	
	/**
	 * Registers for location updates with a 15000 interval, level 4 and caching allowed. The first
	 * usable result is sent to Unity as getLocation and getPoi, after which the listener is
	 * removed.
	 */
	private void regTxLocationListener()
	{
		
		Log.w("MainActivity", "enter regTxLocationListener,maxPoiNum="+maxPoiNum+",includeGps="+includeGps);
		boolean isSupport = SsjjFNSDK.getInstance().isSurportFunc("tenloc_registerLocationListener");
		if(!isSupport)
		{
			Log.w("MainActivity", "tenloc_registerLocationListener not support");
		}else{
			Log.w("MainActivity", "tenloc_registerLocationListener support!!!");

			final SsjjFNParams params = new SsjjFNParams();
			// 定位间隔
			params.add("interval", "15000");
			// 定位等级
			params.add("level", "4");
			// 是否使用定位缓存
			params.add("allowCache", "true");

			SsjjFNSDK.getInstance().invoke(MainActivity.this, "tenloc_registerLocationListener", params, new SsjjFNListener(){

				// cnt is shared by both outcomes. A first success makes it 2, which is more than
				// waitTimes, so it is used at once. A first failure makes it 2, which is ignored;
				// a second failure makes it 3 and reports "0".
				int cnt = 1; // 接口执行次数统计
				int waitTimes = 1;
				@Override
				public void onCallback(int code, String msg, SsjjFNParams data) {
					String latitude ;
					String longitude ;
					String altitude ;
					String accuracy ;
					String nation ;
					String province ;
					String city ;
					String district ;
					String town ;
					String village ;
					String street ;
					String streetNo ;
					if(code == 0){
						cnt++;
						if(cnt > waitTimes)
						{
							// 获取到定位数据后，取消注册定位监听
							unRegTxLocationListener();
							//纬度
							latitude = data.get("latitude");
							//经度
							longitude = data.get("longitude");
							//海拔
							altitude = data.get("altitude");
							//精度
							accuracy = data.get("accuracy");
							//国家
							nation = data.get("nation");
							//省份
							province = data.get("province");
							//城市
							city = data.get("city");
							//区县
							district = data.get("district");
							//乡镇
							town = data.get("town");
							//村庄
							village = data.get("village");
							//街道
							street = data.get("street");
							//门牌号
							streetNo = data.get("streetNo");

							// "1" followed by twelve Separator-joined fields, from latitude
							// through streetNo, in the order read above.
							String locationStr = "";
							locationStr += "1"; // 是否成功获取定位信息

							locationStr += Separator +latitude;
							locationStr += Separator +longitude;
							locationStr += Separator +altitude;
							locationStr += Separator +accuracy;
							locationStr += Separator +nation;
							locationStr += Separator +province;
							locationStr += Separator +city;
							locationStr += Separator +district;
							locationStr += Separator +town;
							locationStr += Separator +village;
							locationStr += Separator +street;
							locationStr += Separator +streetNo;

							log("resStr:" + locationStr);
							sendUnity2("getLocation", locationStr);

							//获取兴趣点信息
							List<SsjjFNParams> poiList = (List<SsjjFNParams>)data.getObj("poiList");

							String poiStr = "";
							// Without a POI list the count is 0.
							int poiCount = poiList == null ? 0 : poiList.size();
							if(poiCount > maxPoiNum)
							{
								poiCount = maxPoiNum;
							}
							// The POI message starts with the capped count. For example, 15 POIs
							// with maxPoiNum 10 and includeGps false give "10" followed by 20 name
							// and address fields.
							poiStr += poiCount;

							if(poiList != null && poiList.size() > 0)
							{
								int poiIndex = 1;
								for(SsjjFNParams poi : poiList )
								{
									Log.w("MainActivity", "兴趣点 " + poiIndex+",poi="+poi);
									// Every entry is logged, but only the first poiCount are
									// appended, so the field count matches the number at the
									// start.
									if(poiIndex <= poiCount)
									{
										String poi_name = poi.get("name"); //兴趣点名称
										String poi_address = poi.get("address"); //兴趣点地址
										poiStr += Separator + poi_name;
										poiStr += Separator + poi_address;


										if(includeGps){ // 返回兴趣地点经纬度

											String poi_latitude = poi.get("latitude"); //兴趣点纬度
											String poi_longitude = poi.get("longitude"); //兴趣点经度
											poiStr += Separator + poi_latitude;
											poiStr += Separator + poi_longitude;

										}
									}
									poiIndex++;
								}
							}

							log("poiStr:"+poiStr);
							sendUnity2("getPoi", poiStr);
						}
					}else
					{
						cnt++;
						if(cnt > (waitTimes+1)){
							// 定位失败，取消定位监听
							unRegTxLocationListener();
							Log.w("MainActivity", "获取位置失败");
							// Failure sends only "0", with no location fields, and no getPoi
							// message follows.
							String locationStr = "";
							locationStr += "0"; // 是否成功获取定位信息
							sendUnity2("getLocation", locationStr);
						}
					}
				}
			});
			
		}
	}
	
	/**
	 * Sends the unregister request with no parameters. Only success is logged; failures are
	 * ignored.
	 */
	private void unRegTxLocationListener()
	{
		final SsjjFNParams params = new SsjjFNParams();
		
		SsjjFNSDK.getInstance().invoke(MainActivity.this, "tenloc_unregisterLocationListener", params, new SsjjFNListener(){

			@Override
			public void onCallback(int code, String msg, SsjjFNParams data) {
				if(code == 0)
				{
					Log.w("MainActivity", "unreg 成功 ");
				}
			}
		});
	}
	
	/**
	 * Expects the POI limit and a 1 or 0 GPS flag. If the first field parses but the second does
	 * not, maxPoiNum changes while includeGps keeps its old value. The lookup starts even after a
	 * parse error.
	 */
	public void getLocation(final String msg)
	{
		try{
			log(msg);
			if(msg != null)
			{
				String[] infos = msg.split(Separator);
				// This message holds the POI limit and a GPS flag; each request sets both.
				maxPoiNum = Integer.parseInt(infos[0]);
				int includeGpsIntVal = Integer.parseInt(infos[1]);
				if(includeGpsIntVal == 1)
				{
					includeGps = true;
				}else{
					includeGps = false;
				}
			}
		}catch(Exception e1)
		{
			Log.e("MainActivity", "maxPoiCount error,msg="+msg);
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_curSdk == SdkFn)		{
					regTxLocationListener();
				}else if(_curSdk == SdkFu){
				}
			}});
	}

    /**
     * Runs the named SDK function with empty parameters when it is supported, and ignores the
     * callback result.
     */
    private void openChuShouTVPlayUI()
    {
        final String func_getOnlineRoomListWithUI = "chushoutv_getOnlineRoomListWithUI";
        boolean isSupport = SsjjFNSDK.getInstance().isSurportFunc(func_getOnlineRoomListWithUI);
        if(isSupport){

            SsjjFNParams params = new SsjjFNParams();
            SsjjFNSDK.getInstance().invoke(MainActivity.this, func_getOnlineRoomListWithUI, params, new SsjjFNListener(){

                @Override
                public void onCallback(int code, String msg, SsjjFNParams data) {

                }
            });

        }
    }

    /**
     * Starts the named recording function with fixed title, orientation and resolution parameters
     * when it is supported. The callback does nothing.
     */
    private void openChuShouTVRecodeUI()
    {
        final String func_chushoutv_startOnlineRecord = "chushoutv_startOnlineRecord";
        boolean isSupport = SsjjFNSDK.getInstance().isSurportFunc(func_chushoutv_startOnlineRecord);
        if(isSupport) {
            final SsjjFNParams params = new SsjjFNParams();
            // 房间标题
            params.add("title", "test直播间");
            // 屏幕方向
            params.add("orientation", "1");
            // 直播分辨率
            params.add("resolution", "0");

            SsjjFNSDK.getInstance().invoke(MainActivity.this, func_chushoutv_startOnlineRecord, params, new SsjjFNListener(){

                @Override
                public void onCallback(int code, String msg, SsjjFNParams data) {
                }
            });
        }
    }

    public void openChuShouTVPlay(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_curSdk == SdkFn)		{
                    openChuShouTVPlayUI();
                }else if(_curSdk == SdkFu){
                }
            }});
    }

    public void openChuShouTVRecord(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_curSdk == SdkFn)		{
                    openChuShouTVRecodeUI();
                }else if(_curSdk == SdkFu){
                }
            }});
    }

	/**
	 * Created in onResume and released in onPause. Each resume replaces it with a new lock.
	 */
	private PowerManager.WakeLock mWakeLock;
	private static final int POWER_UPDATE_INTERVAL = 100;
	private PowerManager pManager;///Power Manager instance
	BroadcastReceiver mBroadcastReceiver;
	private Vibrator mVibrator;

	private void initrecord()
	{
		Log.d(TAG,"record init");

	}

	/**
	 * Listens for broadcasts with action "send" using the mBroadcastReceiver field.
	 */
	public void registerBoradcastReceiver(){
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("send");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	public String getRecordStr(){
		return str;
	}


    /**
     * Recording runs on the UI thread, and Unity learns the outcome through callUnityRecord.
     */
    public void starRecord() {
		runOnUiThread(new Runnable() {
			public void run() {
				startSelfRecord();
			}
		});
    }

	/**
	 * A recognition value of "1" sends the file for speech conversion; any other value returns the
	 * file path to Unity as state 2.
	 */
	public void finishRecord( final String recognition,final String tk) {
		runOnUiThread(new Runnable() {
			public void run() {
				stopSelfRecord(recognition,tk);
			}
		});
    }

	private void finishRecordT(){
	}

	String str;
	private void starRecordT2(){

	}

	private String recordFileName =null;
	private MediaPlayer mPlayer = null;
	private MediaRecorder mRecorder = null;
	private boolean isRecognition = false;

	/**
	 * Records AMR-NB mono at 8000 Hz to a fixed file on external storage, first deleting any old
	 * file and releasing any earlier recorder. The source, then format, then encoder order is what
	 * MediaRecorder requires before prepare.
	 */
	private void startSelfRecord(){
		log("startselfRecord");
		recordFileName =  Environment.getExternalStorageDirectory().getAbsolutePath();
		recordFileName += "/androidrecord.amr";

		File file = new File(recordFileName);
		if(file.isFile())
		{
			file.delete();
		}
		if (mRecorder != null)
			mRecorder.release();
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioChannels(1);
		mRecorder.setAudioSamplingRate(8000);
		mRecorder.setAudioEncodingBitRate(16);
		mRecorder.setOutputFile(recordFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			// On a failed prepare or start, the recorder is released and set to null so
			// stopSelfRecord will not touch it, and Unity gets state 3 with the error.
			Log.e(TAG, "prepare() failed");
			mRecorder.release();
			mRecorder = null;
			callUnityRecord("3", "开启语音失败："+e.getMessage());
			return;
		}
		callUnityRecord("1", "请说话");
	}

	/**
	 * If nothing is recording, mRecorder is null, and the exception path only logs.
	 * MediaRecorder.stop also throws when called too soon after start; that case is caught and the
	 * recorder is released.
	 */
	private void stopSelfRecord(String recognition,String tk){
		try{
		  log("stopRecord");
		  mRecorder.stop();
		  mRecorder.release();
		  mRecorder = null;
		  if(recognition.equals("1")) {
			  playAndChangeVoiceToWords(recognition, 0, recordFileName, "0",tk);
		  }
		  else {
			  callUnityRecord("2", recordFileName);
		  }
		  // Uploads the new file every time, using the role and server saved by logEnterGame,
		  // because the empty message sends sendVoice to its fallback.
		  sendVoice("");
		}catch(Exception e){
			Log.e(TAG, "stop record error:"+e.getMessage());
			if (mRecorder != null) {
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	/**
	 * Hands the file name, volume, token and recognition flag to a voiceToWords task and starts
	 * it.
	 */
	private void playAndChangeVoiceToWords(String recognition,int rID ,String fName ,String volume, String tk)
	{
		voiceToWords task = new voiceToWords(MainActivity.this,false,recognition,rID,fName ,volume,tk);
		task.execute();
	}

	@SuppressLint("NewApi")
	private void playSelfRecord(String recognition,int rID,String fName,String volume,String tk)
	{
		playAndChangeVoiceToWords(recognition,rID, fName,volume,tk);
	}

	/**
	 * PCM settings shared by recording and playback in selfRecord: 44100 Hz, mono, 16-bit.
	 */
	private static int sampleRateInHz = 44100;
	private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	// 录制PCM到文件后再播放出来
	private void selfRecord()
	{
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/test.pcm");
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			// A file that cannot be created stops the method with IllegalStateException before any
			// recording starts.
			throw new IllegalStateException("Failed to create " + file.toString());
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
			AudioRecord audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
			byte[] buffer = new byte[bufferSizeInBytes];
			audioRecord.startRecording();
			isRecording = true;
			while (isRecording) {
				audioRecord.read(buffer, 0, bufferSizeInBytes);
				fos.write(buffer);      //保存到文件
			}
			audioRecord.stop();
			audioRecord.stop();
			audioRecord.release();
			fos.close();
		} catch (Throwable e) {
			Log.e("AudioRecord", "Recording Failed");
		}


		File pcmFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/test.pcm");
		FileInputStream in = null;
		try {
			in = new FileInputStream(pcmFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
		byte[] buffer = new byte[bufferSizeInBytes];
		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, AudioTrack.MODE_STREAM);
		audioTrack.play();
		try {
			while (true) {
				int byteread = in.read(buffer);
				if (byteread == -1) {
					break;
				} else {
					System.out.write(buffer, 0, byteread);
					System.out.flush();
					audioTrack.write(buffer, 0, bufferSizeInBytes);
				}
			}
		} catch (Exception e) {
			Log.e("AudioTrack", "Playback Failed");
		}
	}

	private ProgressDialog progressDialog;
	/**
	 * Shows at most one dialog. closeProgressDialog sets the field to null so that the next call
	 * creates a new one.
	 */
	private void showProgressDialog() {
		if(progressDialog==null){
			progressDialog = ProgressDialog.show(MainActivity.this, null,"请稍候...");
			progressDialog.setCancelable(false);
		}
	}
	// 关闭进度条
	private void closeProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Microphone input for the AudioRecord in selfRecord.
	 */
	@SuppressLint("InlinedApi")
	private int audioSource = MediaRecorder.AudioSource.MIC;

	private boolean isRecording = false;

	private SpeechRecognizer sr;


	private ArrayList<Byte> recordData = new ArrayList<Byte>();

	private String speechResult = "";

}

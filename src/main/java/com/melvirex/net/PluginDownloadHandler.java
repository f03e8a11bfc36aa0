/*
 * Receives the outcome of a plugin download. A success for the plugin named "push" reloads it
 * through the owning SsjjsyPush so the new code takes effect; any other plugin only has its log
 * flag applied, and failures are just logged.
 */
package com.melvirex.net;

import android.content.Context;

/*下载侦听*/
class PluginDownloadHandler implements DownloadCallback{
	final SsjjsyPush pushSdk;
	final Context context;
	PluginDownloadHandler(SsjjsyPush push,Context context){
		pushSdk = push;
		this.context = context;
	}
	@Override
	public void onDownloadFailed() {
		PushLog.log("push sdk","dl plugin failed");
	}

	@Override
	public void onDownloadSuccess(PluginConfig config) {
		// A null config has no name to report or act on, so it is ignored before any logging.
		if (config == null) {
			return;
		}
		PushLog.log("push sdk","dl "+config.getPluginName()+ " ok");
		
		if ("push".equals(config.getPluginName())) {
			PushLog.log("push sdk","restart "+config.getPluginName()+ " ok");
			pushSdk.loadPlugin(context);//目的在于重新加载插件
			PushLog.log("push sdk","restart end base version:"+SsjjsyPush.getBaseVersion(context));
		} else {
			PushLog.log("push sdk","dl "+config.getPluginName()+ " false");
			SsjjsyPush.setLogEnabled(config.isLogEnabled());
	
		}
	}
}

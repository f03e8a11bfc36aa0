/*
 * Receives the outcome of PluginDownloadTask: a failure, or the config of the stored package.
 */
package com.melvirex.net;

/*插件下载回调*/
interface DownloadCallback {
	void onDownloadFailed();

	void onDownloadSuccess(PluginConfig config);
}

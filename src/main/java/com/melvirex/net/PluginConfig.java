/*
 * Holds one plugin's name, package URL, archive file name, download and extraction directories,
 * entry class name and log flag. PluginDownloadTask fills it from server JSON, and
 * PluginUtils.createClassLoader reads the directories and file name back.
 */
package com.melvirex.net;

/*插件配置*/
class PluginConfig {
	private String pluginDir;
	private String downloadDir;
	private String fileName;
	private String className;
	private String logFlag;
	private String pluginName;
	private String url;

	String getPluginDir() {
		return pluginDir;
	}

	void setPluginDir(String pluginDir) {
		this.pluginDir = pluginDir;
	}

	String getDownloadDir() {
		return downloadDir;
	}

	void setDownloadDir(String downloadDir) {
		this.downloadDir = downloadDir;
	}

	String getFileName() {
		return fileName;
	}

	void setFileName(String fileName) {
		this.fileName = fileName;
	}

	String getClassName() {
		return className;
	}

	void setClassName(String className) {
		this.className = className;
	}

	void setLogFlag(String logFlag) {
		this.logFlag = logFlag;
	}

	/**
	 * Only the exact string "1" turns logging on; null or any other value, such as "true", leaves
	 * it off.
	 */
	boolean isLogEnabled() {
		return "1".equals(logFlag);
	}

	String getPluginName() {
		return pluginName;
	}

	void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	String getUrl() {
		return url;
	}

	void setUrl(String url) {
		this.url = url;
	}
}

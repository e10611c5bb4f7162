/*
 * Holds the strings of a published app version as a plain bean. A parser fills it through the
 * setters, and callers read back the title, message, download URL and version code. Every field is
 * null until it is set.
 */
package com.eltavia.kgoal.model;

/**
 * The app version data that the server publishes, as AppVersionParser reads it.
 */
public class AppVersionModel {

	/**
	 * Every value, the version code included, is kept as text; nothing here converts or compares
	 * it.
	 */
	private String title, message, downloadUrl, appVersion, appVersionCode;

	public AppVersionModel() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppVersionCode() {
		return appVersionCode;
	}

	public void setAppVersionCode(String appVersionCode) {
		this.appVersionCode = appVersionCode;
	}
}

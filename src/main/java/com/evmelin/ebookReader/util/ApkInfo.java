/*
 * Bean for one update description: six String fields, each filled through its setter and null
 * until then.
 */
package com.evmelin.ebookReader.util;

/** The newest application version that the update service describes. */
public class ApkInfo {
	private String appname;
	/**
	 * Held as text, so comparing it with another version means parsing it first.
	 */
	private String version;
	private String language;
	private String modifydate;
	private String description;
	/**
	 * The address as the service supplied it; nothing in this class reads or checks it.
	 */
	private String apkurl;

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getModifydate() {
		return modifydate;
	}

	public void setModifydate(String modifydate) {
		this.modifydate = modifydate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getApkurl() {
		return apkurl;
	}

	public void setApkurl(String apkurl) {
		this.apkurl = apkurl;
	}
}

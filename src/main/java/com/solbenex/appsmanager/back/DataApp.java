package com.solbenex.appsmanager.back;

import android.app.Application;
import android.content.pm.PackageInfo;

/**
 * Application object that hands the package chosen by a list's long press over to AppDetail.
 */
public class DataApp extends Application {

	private PackageInfo packageInfo;

	public PackageInfo getPackageInfo() {
		return packageInfo;
	}

	public void setPackageInfo(PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}
}

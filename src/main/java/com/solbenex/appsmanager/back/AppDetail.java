/*
 * Shows details of the package that DataApp holds when this activity starts. The label row gets
 * the app's label with its icon on the left. A single text block lists the package name, the
 * version name, the public APK path and each requested permission. The package is read once in
 * onCreate and is never refreshed, so DataApp must be given it before this activity is launched.
 */
package com.solbenex.appsmanager.back;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the package that DataApp holds: icon, label, package name, version, APK path and the
 * permissions it requests.
 */
public class AppDetail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_detail);

		// The cast assumes the application object is a DataApp.
		PackageInfo packageInfo = ((DataApp) getApplicationContext()).getPackageInfo();
		PackageManager pm = getPackageManager();

		TextView label = (TextView) findViewById(R.id.detail_label);
		label.setText(packageInfo.applicationInfo.loadLabel(pm));
		// The icon goes in the left slot only; the other three sides stay empty.
		label.setCompoundDrawablesWithIntrinsicBounds(packageInfo.applicationInfo.loadIcon(pm),
				null, null, null);

		StringBuilder info = new StringBuilder();
		info.append("Package name: ").append(packageInfo.packageName);
		info.append("\nVersion: ").append(packageInfo.versionName);
		info.append("\nSource: ").append(packageInfo.applicationInfo.publicSourceDir);
		info.append("\n\nPermissions:");
		// requestedPermissions is null for a package that requests none, so the heading is then
		// shown with nothing under it.
		if (packageInfo.requestedPermissions != null) {
			for (String permission : packageInfo.requestedPermissions) {
				info.append("\n ").append(permission);
			}
		}
		((TextView) findViewById(R.id.detail_info)).setText(info);
	}
}

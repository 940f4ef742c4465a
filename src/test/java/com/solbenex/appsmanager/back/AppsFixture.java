/*
 * Builds the device every test starts from. Robolectric's package manager gets three packages:
 * Notes and Calendar as user apps and Clock flagged as a system app. Three .apk files and a text
 * file go under external storage. MainActivity is then set up with AsyncTask work run inline, so
 * every list is loaded before a test body starts. Packages and files must exist before startMain,
 * because the lists load during it. Subclasses use the helpers to find views, render rows through
 * the adapter, tap rows and read started intents.
 */
package com.solbenex.appsmanager.back;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The phone the tests run on: apps installed in Robolectric's package manager with real files
 * behind them, .apk files on external storage, and the launcher activity started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppsFixture {

	/**
	 * These APKs are expected under target/apks.
	 */
	static final File NOTES_APK = new File("target/apks/notes.apk");
	static final File CLOCK_APK = new File("target/apks/clock.apk");
	static final File PAINT_APK = new File("target/apks/paint.apk");

	ActivityController<MainActivity> controller;
	MainActivity activity;
	File storage;
	/** Calendar's file: 1,500,000 bytes, no APK. */
	File calendarFile;

	@Before
	public void startApp() throws IOException {
		storage = Environment.getExternalStorageDirectory();
		calendarFile = RuntimeEnvironment.getTempDirectory().create("apps").resolve("calendar.apk").toFile();
		// Zero bytes give the file a known size and contents that are no APK.
		Files.write(calendarFile.toPath(), new byte[1500000]);
		install("com.example.notes", "Notes", 0, NOTES_APK);
		install("com.example.calendar", "Calendar", 0, calendarFile);
		install("com.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM, CLOCK_APK);
		copy(NOTES_APK, new File(storage, "notes.apk"));
		copy(PAINT_APK, new File(storage, "Download/old/paint.apk"));
		// This copy is the backup that marks Calendar in the app lists. Holding no APK, it is also
		// the unlabeled row in Apk Manager.
		copy(calendarFile, new File(storage, "App Manager Backup/Calendar.apk"));
		// A file without .apk that the storage scan has to skip.
		Files.write(new File(storage, "readme.txt").toPath(), "not an apk".getBytes());
		controller = startMain();
		activity = controller.get();
	}

	static void install(String packageName, String label, int flags, File apk) {
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.versionName = "1.0";
		packageInfo.requestedPermissions = new String[] { "android.permission.INTERNET" };
		packageInfo.applicationInfo = new ApplicationInfo();
		packageInfo.applicationInfo.packageName = packageName;
		packageInfo.applicationInfo.nonLocalizedLabel = label;
		// A flags value of 0 makes a user app, while FLAG_SYSTEM puts the package on the system
		// side.
		packageInfo.applicationInfo.flags = flags;
		packageInfo.applicationInfo.sourceDir = apk.getAbsolutePath();
		packageInfo.applicationInfo.publicSourceDir = apk.getAbsolutePath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
	}

	static void copy(File from, File to) throws IOException {
		// mkdirs creates nested folders such as Download/old. Files.copy throws if the target
		// already exists.
		to.getParentFile().mkdirs();
		Files.copy(from.toPath(), to.toPath());
	}

	/** Starts the launcher activity with the lists' loaders run to the end. */
	static ActivityController<MainActivity> startMain() {
		// AsyncTask work now runs on the calling thread, so loading finishes inside setup.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Idling runs what setup left queued on the main looper, such as adapter updates.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	<T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The row view that the list shows at position, made by its adapter. */
	static View row(ListView list, int position) {
		// Passing a null convertView makes the adapter build a fresh row, which also works for
		// positions that are not on screen.
		return list.getAdapter().getView(position, null, list);
	}

	static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/** The intents started since the last call, oldest first, as "action data". */
	List<String> startedIntents() {
		LinkedList<String> started = new LinkedList<String>();
		// getNextStartedActivity returns the most recent intent first, and addFirst reverses that.
		// If A was started and then B, B is read and then A, giving the list A, B.
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
			started.addFirst(intent.getAction() + " " + intent.getDataString());
		}
		return started;
	}

	/** Taps the row that the list shows at position. */
	static void tap(ListView list, int position) {
		// getChildAt(position) assumes the row is on screen and the list is scrolled to the top.
		list.performItemClick(list.getChildAt(position), position, position);
	}
}

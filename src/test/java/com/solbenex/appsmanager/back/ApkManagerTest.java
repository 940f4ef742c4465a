/*
 * Checks the Apk Manager tab against the files the fixture puts in storage. It covers which .apk
 * files are listed, their installed mark and label, and what tapping rows and pressing install or
 * delete do. The helpers find a file's row by comparing its absolute path with the adapter item at
 * each position, so no check depends on the order the list shows.
 */
package com.solbenex.appsmanager.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ApkManagerTest extends AppsFixture {

	File notes() {
		return new File(storage, "notes.apk");
	}

	File paint() {
		return new File(storage, "Download/old/paint.apk");
	}

	/**
	 * Calendar's 1,500,000-byte file holds no APK, though its name ends in .apk.
	 */
	File calendar() {
		return new File(storage, "App Manager Backup/Calendar.apk");
	}

	ListView list() {
		return view(R.id.listView_apkfiles);
	}

	/** The position of the row that shows this file. */
	int position(File file) {
		ListView list = list();
		for (int i = 0; i < list.getCount(); i++) {
			if (file.getAbsolutePath().equals(list.getItemAtPosition(i))) {
				return i;
			}
		}
		// -1 means no row shows the file; the delete test relies on this to prove a row is gone.
		return -1;
	}

	String rowText(File file, int id) {
		return rowText(list(), position(file), id);
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs whatever the click left queued before the test looks at
		// files, the list or toasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(File file) {
		tap(list(), position(file));
	}

	@Test
	public void listShowsEveryApkBelowStorage() {
		// Three files are expected. readme.txt is skipped, and Download/old shows that nested
		// folders are searched.
		assertEquals("Total Apps: 3", text(R.id.apps_count_apk));
		assertEquals(3, list().getCount());
		assertEquals("Notes", rowText(notes(), R.id.textView1_name_apk));
		assertEquals("[Installed]", rowText(notes(), R.id.tv_ins_or_not));
		assertEquals("0.00MB", rowText(notes(), R.id.textView1_size_apk));
		assertEquals("Paint", rowText(paint(), R.id.textView1_name_apk));
		// Paint's file is not installed as a package, so its mark is empty.
		assertEquals("", rowText(paint(), R.id.tv_ins_or_not));
		// a file named .apk that is no APK is listed with no label
		assertEquals("", rowText(calendar(), R.id.textView1_name_apk));
	}

	@Test
	public void listMadeAgainForTheSameFragmentShowsEachFileOnce() {
		// FragmentPagerAdapter tags the page at position 2 with this name.
		Fragment apkManager = activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		// Detaching and then attaching rebuilds the fragment's view, which loads the list again. A
		// count that stays at 3 shows the first load's rows are not kept alongside the new ones.
		activity.getSupportFragmentManager().beginTransaction().detach(apkManager).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		activity.getSupportFragmentManager().beginTransaction().attach(apkManager).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Total Apps: 3", text(R.id.apps_count_apk));
		assertEquals(3, list().getCount());
	}

	@Test
	public void installStartsTheInstallerForEachSelectedFile() {
		tap(notes());
		tap(paint());
		tap(calendar());
		// A second tap on the same row clears its check, so only notes and paint stay selected.
		tap(calendar());
		assertEquals("Selected: 2", text(R.id.tvSelectedApps_apk));
		view(R.id.button_install_apk).performClick();
		// the last one started
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(paint()), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// Install started notes and then paint. getNextStartedActivity above already took paint,
		// the most recent, so only notes is left.
		assertEquals(Arrays.asList(Intent.ACTION_VIEW + " " + Uri.fromFile(notes())), startedIntents());
	}

	@Test
	public void deleteYesRemovesTheSelectedFilesAndReloads() {
		tap(paint());
		view(R.id.button_delete_apk).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("DELETE", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains(paint().getAbsolutePath()));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(paint().exists());
		assertEquals(2, list().getCount());
		assertEquals(-1, position(paint()));
		assertEquals("file deleted successfully", ShadowToast.getTextOfLatestToast());
		// A successful delete clears the selection, so the next press only prompts.
		assertEquals("Selected: 0", text(R.id.tvSelectedApps_apk));
		view(R.id.button_delete_apk).performClick();
		assertEquals("Select an item 1st", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteNoKeepsFilesAndAFailedDeleteIsReported() {
		tap(notes());
		view(R.id.button_delete_apk).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(notes().exists());

		// Notes is still selected after No, and its file is removed here. The Yes below then meets
		// a missing file, and the latest toast reports the failure.
		assertTrue(notes().delete());
		tap(paint());
		view(R.id.button_delete_apk).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("can not delet file", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void installAndDeleteWithNothingSelectedOnlyPrompt() {
		view(R.id.button_install_apk).performClick();
		assertEquals("Select an item 1st", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		view(R.id.button_delete_apk).performClick();
		assertEquals("Select an item 1st", ShadowToast.getTextOfLatestToast());
		// Neither button started anything.
		assertTrue(startedIntents().isEmpty());
	}

	@Test
	public void startAndStopAreReportedToAnalytics() {
		// The tracker logs under the tag "EasyTracker", and stop is only reported once the
		// activity is paused and stopped.
		assertTrue(logged("activityStart"));
		assertFalse(logged("activityStop"));
		controller.pause().stop();
		assertTrue(logged("activityStop"));
	}

	static boolean logged(String call) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
			// Each message is the call name, a space, and the activity's class name.
			if (item.msg.equals(call + " " + MainActivity.class.getName())) {
				return true;
			}
		}
		return false;
	}
}

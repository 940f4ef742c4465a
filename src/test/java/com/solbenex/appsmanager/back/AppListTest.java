/*
 * Runs the same list checks on the User Apps and System Apps tabs. Each tab is described by nine
 * view ids, the labels it should show and a search term. The User Apps tab is expected to list the
 * two apps without FLAG_SYSTEM, while the System Apps tab lists all three installed apps. Position
 * 0 is always Calendar, whose file is 1,500,000 zero bytes and has a backup copy. Position 1 is an
 * app whose file is a real APK taken from target/apks, so backups can be compared byte for byte.
 */
package com.solbenex.appsmanager.back;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** What the User Apps and System Apps tabs do, run on each tab. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AppListTest extends AppsFixture {

	/**
	 * The tab title passed first names each run.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> tabs() {
		// "oTE" lowercases to "ote", which is found in "notes" but not in "calendar". "LoC" gives
		// "loc", found only in "clock". The mixed case shows that matching ignores case.
		return Arrays.asList(new Object[][] {
				{ "User Apps", new int[] { R.id.listView1_user, R.id.apps_count_user, R.id.tvSelectedApps_user,
						R.id.editText1_search_user, R.id.button_backup_user, R.id.button_uninstall_user,
						R.id.textView1_user, R.id.textView1_size_user, R.id.tv_backup_user },
						new String[] { "Calendar", "Notes" }, "oTE" },
				{ "System Apps", new int[] { R.id.listView1, R.id.apps_count, R.id.tvSelectedApps,
						R.id.editText1_search, R.id.button_backup, R.id.button_uninstall,
						R.id.textView1_applist, R.id.textView1_size, R.id.tv_backup },
						new String[] { "Calendar", "Clock", "Notes" }, "LoC" } });
	}

	final int list, total, selected, search, backup, uninstall, label, size, mark;
	/** The labels the tab lists, in order; the app at position 1 is the one the tests pick. */
	final String[] labels;
	/** A search for the app at position 1 alone. */
	final String term;

	/**
	 * The ids are read by index in the same order tabs() lists them; changing one order without
	 * the other mixes up the views.
	 */
	public AppListTest(String tab, int[] ids, String[] labels, String term) {
		list = ids[0];
		total = ids[1];
		selected = ids[2];
		search = ids[3];
		backup = ids[4];
		uninstall = ids[5];
		label = ids[6];
		size = ids[7];
		mark = ids[8];
		this.labels = labels;
		this.term = term;
	}

	/**
	 * Labels are taken through the adapter, so rows that are not on screen are counted too.
	 */
	List<String> shownLabels() {
		ListView listView = view(list);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < listView.getCount(); i++) {
			shown.add(rowText(listView, i, label));
		}
		return shown;
	}

	@Test
	public void listShowsItsAppsSortedWithSizeAndBackupMark() {
		ListView listView = view(list);
		assertEquals(Arrays.asList(labels), shownLabels());
		assertEquals("Total Apps: " + labels.length, text(total));
		// Calendar's 1,500,000 bytes divided by 1,048,576 is about 1.43, which is the expected
		// text.
		assertEquals("1.43MB", rowText(listView, 0, size));
		// Only Calendar has a copy in "App Manager Backup", so only its row carries the mark.
		assertEquals("[Backuped]", rowText(listView, 0, mark));
		assertEquals("0.00MB", rowText(listView, 1, size));
		assertEquals("", rowText(listView, 1, mark));
	}

	@Test
	public void searchFiltersByLabelInAnyCaseAndEmptyRestores() throws Exception {
		EditText box = view(search);
		box.setText(term);
		// The filter publishes its result from another thread, so the count has to be polled.
		awaitText(total, "Total Apps: 1");
		assertEquals(Arrays.asList(labels[1]), shownLabels());
		box.setText("");
		awaitText(total, "Total Apps: " + labels.length);
		assertEquals(Arrays.asList(labels), shownLabels());
	}

	@Test
	public void selectedAppIsBackedUpByteForByte() throws Exception {
		ListView listView = view(list);
		tap(listView, 0);
		tap(listView, 1);
		assertEquals("Selected: 2", text(selected));
		// Tapping a checked row again unchecks it, leaving only position 1.
		tap(listView, 0);
		assertEquals("Selected: 1", text(selected));
		List<Runnable> worker = new ArrayList<Runnable>();
		// Tasks are collected instead of run, so the test can check state before the copy happens.
		ShadowPausedAsyncTask.overrideExecutor(worker::add);
		view(backup).performClick();
		File copy = new File(storage, "App Manager Backup/" + labels[1] + ".apk");
		// the click returns before the copy, which runs on the worker
		assertFalse(copy.exists());
		// Running the collected tasks does the copy, and idling the main looper then delivers the
		// result dialog.
		worker.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		String name = labels[1].toLowerCase();
		assertArrayEquals(Files.readAllBytes(new File("target/apks/" + name + ".apk").toPath()),
				Files.readAllBytes(copy.toPath()));
		assertEquals("1 App(s) Backuped", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void failedCopyIsNeitherCountedNorListed() {
		ListView listView = view(list);
		tap(listView, 0);
		tap(listView, 1);
		// This test keeps the fixture's inline executor, so the backup completes during the click.
		// Calendar's source file is gone, so only position 1 is copied, counted and listed.
		assertTrue(calendarFile.delete());
		view(backup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("1 App(s) Backuped", dialog.getTitle());
		assertFalse(dialog.getMessage().toString().contains("Calendar"));
	}

	@Test
	public void checkFollowsItsAppThroughASearch() throws Exception {
		ListView listView = view(list);
		tap(listView, 1);
		((EditText) view(search)).setText(term);
		awaitText(total, "Total Apps: 1");
		// Running the remaining main-looper tasks lets the list redraw with the filtered rows
		// before the tap.
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		tap(listView, 0);
		// After filtering, position 0 shows the app checked before the search. Tapping it unchecks
		// it, so the check followed the app and not the row.
		assertEquals("Selected: 0", text(selected));
	}

	@Test
	public void uninstallAsksOncePerSelectedApp() {
		ListView listView = view(list);
		tap(listView, 0);
		tap(listView, 1);
		view(uninstall).performClick();
		// One uninstall request is started per selected app, in list order.
		assertEquals(Arrays.asList(Intent.ACTION_DELETE + " package:com.example.calendar",
				Intent.ACTION_DELETE + " package:com.example." + labels[1].toLowerCase()), startedIntents());
	}

	@Test
	public void longPressOpensDetails() {
		ListView listView = view(list);
		// A long press stores the package in DataApp and starts the details screen. The intent it
		// produced is used to build AppDetail, which then reads that package.
		listView.getChildAt(1).performLongClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		AppDetail detail = Robolectric.buildActivity(AppDetail.class, intent).setup().get();
		assertEquals(labels[1], ((TextView) detail.findViewById(R.id.detail_label)).getText().toString());
		String info = ((TextView) detail.findViewById(R.id.detail_info)).getText().toString();
		assertTrue(info, info.contains("com.example." + labels[1].toLowerCase()));
	}

	@Test
	public void buttonsWithNothingSelectedOnlyPrompt() {
		view(backup).performClick();
		assertEquals("Please select an item", ShadowToast.getTextOfLatestToast());
		view(uninstall).performClick();
		assertEquals("Select an item 1st", ShadowToast.getTextOfLatestToast());
		assertTrue(startedIntents().isEmpty());
		// Neither button started an uninstall or wrote a backup.
		assertFalse(new File(storage, "App Manager Backup/" + labels[1] + ".apk").exists());
	}

	/** Waits for the list's filter, which runs on its own thread, to publish its result. */
	void awaitText(int id, String expected) throws InterruptedException {
		// The loop tries up to 200 times with 10 ms pauses, about two seconds, idling the main
		// looper each time so the published count reaches the view. The final assert reports the
		// last text seen.
		for (int i = 0; i < 200 && !expected.equals(text(id)); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(expected, text(id));
	}
}

package com.solbenex.appsmanager.back;

import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way a user does, with Robolectric as the phone: one user app and one system
 * app installed, an .apk file on external storage. Prints what each tab shows. Run it with
 * mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		AppsFixture.install("com.example.notes", "Notes", 0, AppsFixture.NOTES_APK);
		AppsFixture.install("com.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM, AppsFixture.CLOCK_APK);
		AppsFixture.copy(AppsFixture.PAINT_APK, new File(Environment.getExternalStorageDirectory(), "Download/paint.apk"));
		MainActivity activity = AppsFixture.startMain().get();

		ViewPager pager = activity.findViewById(R.id.pager);
		int[][] tabs = { { R.id.apps_count_user, R.id.listView1_user }, { R.id.apps_count, R.id.listView1 },
				{ R.id.apps_count_apk, R.id.listView_apkfiles } };
		for (int i = 0; i < tabs.length; i++) {
			System.out.println("== " + pager.getAdapter().getPageTitle(i) + " == "
					+ ((TextView) activity.findViewById(tabs[i][0])).getText());
			ListView list = activity.findViewById(tabs[i][1]);
			for (int row = 0; row < list.getCount(); row++) {
				System.out.println("  " + texts(AppsFixture.row(list, row)).trim());
			}
		}
	}

	/** The texts a row shows, in order. */
	static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}
}

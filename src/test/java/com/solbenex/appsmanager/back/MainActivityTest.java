/*
 * Checks that MainActivity's pager offers three titled tabs, that each tab's fragment exists with
 * its view already built after start, and that all three ad views are in the hierarchy.
 */
package com.solbenex.appsmanager.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import org.junit.Test;

public class MainActivityTest extends AppsFixture {

	@Test
	public void startShowsThreeTabsEachWithItsFragmentView() {
		PagerAdapter tabs = ((ViewPager) view(R.id.pager)).getAdapter();
		assertEquals(3, tabs.getCount());
		assertEquals("User Apps", tabs.getPageTitle(0));
		assertEquals("System Apps", tabs.getPageTitle(1));
		assertEquals("Apk Manager", tabs.getPageTitle(2));
		assertTrue(fragment(0) instanceof UserAppList);
		assertTrue(fragment(1) instanceof SystemAppList);
		assertTrue(fragment(2) instanceof ApkManager);
		for (int i = 0; i < 3; i++) {
			// All three views exist right after start because the offscreen limit of 2 keeps every
			// page built.
			assertNotNull(fragment(i).getView());
		}
		assertNotNull(view(R.id.Ads2));
		assertNotNull(view(R.id.Ads1));
		assertNotNull(view(R.id.Ads));
	}

	/** The fragment that FragmentPagerAdapter made for tab i. */
	android.support.v4.app.Fragment fragment(int i) {
		// FragmentPagerAdapter tags each fragment "android:switcher:", then the pager id, a colon
		// and the position.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
	}
}

/*
 * Hosts a ViewPager with three tabs. Its FragmentPagerAdapter makes UserAppList, SystemAppList and
 * ApkManager for positions 0, 1 and 2, and reads each title from TITLES at the same index.
 */
package com.solbenex.appsmanager.back;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Launcher activity: one tab each for UserAppList, SystemAppList and ApkManager.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * The length of TITLES sets the page count through getCount. An added title would add a page
	 * that getItem's default branch fills with an ApkManager.
	 */
	static final String[] TITLES = { "User Apps", "System Apps", "Apk Manager" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// Every fragment keeps its view once made.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter calls getItem only when it holds no fragment tagged for
				// that position, so each page's fragment is created once.
				switch (position) {
				case 0:
					return new UserAppList();
				case 1:
					return new SystemAppList();
				default:
					return new ApkManager();
				}
			}

			@Override
			public int getCount() {
				return TITLES.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return TITLES[position];
			}
		});
	}
}

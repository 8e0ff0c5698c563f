/*
 * Stand-in for the TabCompat sample library's TabHelper (Android SDK sample code, not served by
 * any Maven registry). As the library does from API 11, it shows the tabs in the platform action
 * bar (NAVIGATION_MODE_TABS); tapping a tab selects it, and adding the first tab selects it. Each
 * tab event gets its own support FragmentTransaction, committed after the listener ran.
 */
package com.example.android.tabcompat.lib;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class TabHelper {

	private final FragmentActivity mActivity;

	TabHelper(FragmentActivity activity) {
		mActivity = activity;
	}

	public CompatTab newTab(String tag) {
		return new CompatTab(tag);
	}

	public void addTab(final CompatTab tab) {
		ActionBar bar = mActivity.getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.addTab(bar.newTab().setText(tab.textId).setTabListener(new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab t, android.app.FragmentTransaction unused) {
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				tab.callback.onTabSelected(tab, ft);
				ft.commit();
			}

			@Override
			public void onTabUnselected(ActionBar.Tab t, android.app.FragmentTransaction unused) {
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				tab.callback.onTabUnselected(tab, ft);
				ft.commit();
			}

			@Override
			public void onTabReselected(ActionBar.Tab t, android.app.FragmentTransaction unused) {
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				tab.callback.onTabReselected(tab, ft);
				ft.commit();
			}
		}));
	}
}

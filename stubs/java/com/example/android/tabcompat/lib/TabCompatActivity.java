/*
 * Stand-in for the TabCompat sample library's TabCompatActivity (Android SDK sample code, not
 * served by any Maven registry): a support FragmentActivity that owns a TabHelper.
 */
package com.example.android.tabcompat.lib;

import android.support.v4.app.FragmentActivity;

public class TabCompatActivity extends FragmentActivity {

	private final TabHelper mTabHelper = new TabHelper(this);

	public TabHelper getTabHelper() {
		return mTabHelper;
	}
}

/*
 * Stand-in for the TabCompat sample library's CompatTabListener (Android SDK sample code, not
 * served by any Maven registry).
 */
package com.example.android.tabcompat.lib;

import android.support.v4.app.FragmentTransaction;

public interface CompatTabListener {

	void onTabSelected(CompatTab tab, FragmentTransaction ft);

	void onTabUnselected(CompatTab tab, FragmentTransaction ft);

	void onTabReselected(CompatTab tab, FragmentTransaction ft);
}

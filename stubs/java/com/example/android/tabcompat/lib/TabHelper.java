/*
 * Stand-in for the TabCompat sample library's TabHelper (Android SDK sample code, not served by
 * any Maven registry). It keeps the tabs and the selected one; adding the first tab selects it.
 * Each tab event gets its own support FragmentTransaction, committed after the listener ran.
 * It shows no tab bar; selectTab switches tabs.
 */
package com.example.android.tabcompat.lib;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class TabHelper {

	private final FragmentActivity mActivity;
	private final List<CompatTab> mTabs = new ArrayList<CompatTab>();
	private CompatTab mSelected;

	TabHelper(FragmentActivity activity) {
		mActivity = activity;
	}

	public CompatTab newTab(String tag) {
		return new CompatTab(tag);
	}

	public void addTab(CompatTab tab) {
		mTabs.add(tab);
		if (mSelected == null)
			selectTab(tab.getTag());
	}

	public void selectTab(String tag) {
		CompatTab tab = null;
		for (CompatTab t : mTabs) {
			if (t.getTag().equals(tag))
				tab = t;
		}
		if (tab == mSelected) {
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			tab.callback.onTabReselected(tab, ft);
			ft.commit();
			return;
		}
		if (mSelected != null) {
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			mSelected.callback.onTabUnselected(mSelected, ft);
			ft.commit();
		}
		mSelected = tab;
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		tab.callback.onTabSelected(tab, ft);
		ft.commit();
	}
}

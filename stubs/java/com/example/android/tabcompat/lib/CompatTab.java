/*
 * Stand-in for the TabCompat sample library's CompatTab (Android SDK sample code, not served by
 * any Maven registry): one tab's tag, text, listener and fragment.
 */
package com.example.android.tabcompat.lib;

import android.support.v4.app.Fragment;

public class CompatTab {

	private final String tag;
	int textId;
	CompatTabListener callback;
	private Fragment fragment;

	CompatTab(String tag) {
		this.tag = tag;
	}

	public CompatTab setText(int resId) {
		textId = resId;
		return this;
	}

	public CompatTab setTabListener(CompatTabListener callback) {
		this.callback = callback;
		return this;
	}

	public CompatTab setFragment(Fragment fragment) {
		this.fragment = fragment;
		return this;
	}

	public Fragment getFragment() {
		return fragment;
	}

	public String getTag() {
		return tag;
	}
}

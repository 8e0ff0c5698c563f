/*
 * Wall fragment for the current user's own posts, using "ME" as both the wall type and the cache
 * key. After the base class builds the view or handles an upload, item or cache change, each
 * override shows a tip panel when the wall adapter is empty and hides it otherwise. The upload
 * callback also toggles the empty-text view the same way.
 */
package air.megodoo;

import air.megodoo.data.WallItem;
import air.megodoo.data.cache.WallItemCache;
import air.megodoo.utils.UploadManager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MyItemsFragment extends BaseWallFragment {

	LinearLayout tip;

	@Override
	protected String getType() {
		return "ME";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		((TextView) view.findViewById(R.id.empty_text)).setText(R.string.no_posts);

		tip = (LinearLayout) view.findViewById(R.id.tip);
		// The tip's first state follows whatever the adapter already holds when the view is
		// created.
		if (wallAdapter.getCount() > 0) {
			tip.setVisibility(View.GONE);
		} else {
			tip.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public void onUploadsSetChange(UploadManager uploadManager) {
		super.onUploadsSetChange(uploadManager);
		// Here, unlike the item and cache callbacks, the empty text is toggled together with the
		// tip.
		if (wallAdapter.getCount() > 0) {
			emptyText.setVisibility(View.GONE);
			tip.setVisibility(View.GONE);
		} else {
			emptyText.setVisibility(View.VISIBLE);
			tip.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemUpdated(WallItemCache cache, WallItem item) {
		super.onItemUpdated(cache, item);
		if (wallAdapter.getCount() > 0) {
			tip.setVisibility(View.GONE);
		} else {
			tip.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCacheUpdated(WallItemCache cache, ArrayList<WallItem> allItems) {
		super.onCacheUpdated(cache, allItems);
		if (wallAdapter.getCount() > 0) {
			tip.setVisibility(View.GONE);
		} else {
			tip.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected WallItemCache getCache() {
		// Uses the same "ME" key that getType returns.
		return WallItemCache.getCacheForType("ME");
	}
}

/*
 * Wall list of type "USER" shown inside ProfileActivity, whose singleton supplies the cache, the
 * host activity and the root view. Creating the view hands that cache to the inherited adapter,
 * asks it to update and shows the refresh indicator.
 */
package air.megodoo;

import air.megodoo.data.cache.WallItemCache;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class UserItemsFragment extends BaseWallFragment {

    private WallItemCache cache;

    @Override
    protected String getType() {
        return "USER";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fetched before super.onCreateView so getCache() already returns it if the base class
        // asks for it while building the view.
        cache = ProfileActivity.getInstance().getCache();
        View view = super.onCreateView(inflater, container, savedInstanceState);

        wallAdapter.setCache(cache);
        cache.update(true);
        listView.setRefreshing();
        ((TextView) view.findViewById(R.id.empty_text)).setText("");
        return view;
    }

    @Override
    protected FragmentActivity getCurrentActivity() {
        return ProfileActivity.getInstance();
    }

    @Override
    protected ViewGroup getRootView() {
        return ProfileActivity.getInstance().getContentView();
    }

    @Override
    protected WallItemCache getCache() {
        return cache;
    }

}

/*
 * Wall fragment for the "CHANNELS" type. It blanks the empty-list text. On start, when the common
 * activity's needToRefreshTab matches "channels", it starts a refresh and clears the flag so that
 * refresh happens only once.
 */
package air.megodoo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ChannelsItemsFragment extends BaseWallFragment {
  
  @Override
  protected String getType() {
    return "CHANNELS";
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = super.onCreateView(inflater, container, savedInstanceState);
    TextView tv = (TextView) v.findViewById(R.id.empty_text);
    // Blanked so that no text shows while the list has no items.
    tv.setText("");
    return v;
  }
  
  @Override
  public void onStart() {
      super.onStart();
      
      if (((TabbedWallActivity)AppApplication.getInstance().getCommonActivity()).needToRefreshTab == "channels") {
        listView.setRefreshing();
        Log.e(getClass().toString(), "First refreshing show!");
        ((TabbedWallActivity)AppApplication.getInstance().getCommonActivity()).needToRefreshTab = "";
      }
  }
  
}

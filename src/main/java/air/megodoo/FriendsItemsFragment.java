package air.megodoo;

/**
 * Wall of the posts of users the user subscribes to.
 */
public class FriendsItemsFragment extends BaseWallFragment {
  
  @Override
  protected String getType() {
    return "FRIENDS";
  }
  
}

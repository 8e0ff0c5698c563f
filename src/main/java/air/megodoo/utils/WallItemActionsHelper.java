/*
 * Static helpers for actions on a wall post: toggling a subscription to the post's author,
 * toggling a like, confirming the cancellation of an item view's upload, and opening the detail or
 * settings screen for a post. The subscribe and like helpers change the passed WallItem in place.
 * They then copy the new fields into every cached copy through WallItemCache.saveForAllCaches and
 * a ModifyItem callback. For a subscription, the caches are written only after the server reports
 * no error. For a like, they are written right after the request is started.
 */
package air.megodoo.utils;

import air.megodoo.ChangePostActivity;
import air.megodoo.DetailActivity;
import air.megodoo.R;
import air.megodoo.TabbedWallActivity;
import air.megodoo.api.Api;
import air.megodoo.api.MegodooApiClient;
import air.megodoo.data.WallItem;
import air.megodoo.data.cache.WallItemCache;
import air.megodoo.widget.WallItemView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ProgressBar;

public class WallItemActionsHelper {

	private static final String TAG = "WallItemActionsHelper";

	public static void subscribe(WallItem wallItem) {
		subscribe(wallItem, null);
	}

	/**
	 * A user id of 0 returns with nothing changed. The local item is toggled before the request is
	 * sent, so the callback copies the already toggled state.
	 */
	public static void subscribe(WallItem wallItem, WallItemCache cache) {
		if (wallItem.getUserId() == 0) {
			return;
		}
		final WallItem itemToChange = wallItem;
		// Example: type NONE on a FRIENDS strip sets the item to OTHER_USER and sends true, true,
		// FRIENDS. Any other type sets NONE and sends false, false, NONE.
		final boolean needSubscribe = wallItem.getSubscribeType()
				.equals("NONE");
		wallItem.setSubscribeType(needSubscribe ? "OTHER_USER" : "NONE");
		
		Api.getApiClient().changeUserSubscribeSettings(wallItem.getUserId(),
				needSubscribe, needSubscribe, needSubscribe ? 
						(itemToChange.getStrip_type().equals("FRIENDS")? "FRIENDS" : "OTHER_USER") : "NONE",
				new MegodooApiClient.Callback<Void>() {
					@Override
					public void onCallbackRun(Void resultObject, air.megodoo.api.Error error) {
						if (error == null) {
							// Each cache's copy of the post takes the new state before it is saved.
							WallItemCache.saveForAllCaches(itemToChange,
									new WallItemCache.ModifyItem() {
										@Override
										public WallItem modifiedItem(
												WallItem wallItem) {
											wallItem.setSubscribeType(itemToChange.getSubscribeType());
											return wallItem;
										}
									});
							// Both lists are refreshed because a subscription change can alter
							// which posts they show.
							WallItemCache.getCacheForType("CHANNELS").update();
							WallItemCache.getCacheForType("FRIENDS").update();
						}
					}
				});
	}

	public static void like(WallItem wallItem) {
		like(wallItem, null);
	}

	/**
	 * The request is started first, then the liked flag and count are changed locally and in all
	 * caches without waiting for its outcome.
	 */
	public static void like(WallItem wallItem, WallItemCache cache) {
		final WallItem itemToChange = wallItem;
		final boolean needDislike = (wallItem.getLiked_by_me() == 1);
		
		if(needDislike) {
			NetworkConnection nc = new NetworkConnection();
			nc.startConnection(NetworkConnection.DISLIKE_ACTION, (TabbedWallActivity)null, (ProgressBar)null, (String)null, wallItem, (View)null);		
		} else {
			NetworkConnection nc = new NetworkConnection();
			nc.startConnection(NetworkConnection.LIKE_ACTION, (TabbedWallActivity)null, (ProgressBar)null, (String)null, wallItem, (View)null);			
		}
		
		// Example: liked 1 with count 5 becomes 0 and 4. A count already at 0 stays 0, so it never
		// goes negative.
		if(needDislike) {
			wallItem.setLiked_by_me(0);
			if (wallItem.getLikes_count() > 0) wallItem.setLikes_count(wallItem.getLikes_count() - 1);
		} else {
			wallItem.setLiked_by_me(1);
			wallItem.setLikes_count(wallItem.getLikes_count() + 1);
		}
		
		WallItemCache.saveForAllCaches(itemToChange, new WallItemCache.ModifyItem() {
			@Override
			public WallItem modifiedItem(WallItem wallItem) {
				wallItem.setLiked_by_me(itemToChange.getLiked_by_me());
				wallItem.setLikes_count(itemToChange.getLikes_count());
				return wallItem;
			}
		});
	}

	/**
	 * The dialog is built inside itemView.post, so it is shown on the view's thread. It takes its
	 * theme and strings from TabbedWallActivity.getInstance() rather than from ctx.
	 */
	public static void showConfirmCancelDialog(final Context ctx,
			final  WallItemView itemView) {
		try {
			itemView.post(new Runnable() {
				public void run() {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							new ContextThemeWrapper(TabbedWallActivity
									.getInstance(), R.style.fifteensStyle));
					builder.setMessage(
							TabbedWallActivity.getInstance().getString(
									R.string.confirm_cancel)).setTitle(
							TabbedWallActivity.getInstance().getString(
									R.string.exit));
					// Not cancelable, so the dialog can only be closed through Yes or Cancel.
					builder.setCancelable(false);
					builder.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The task's own upload cancel runs before the AsyncTask is
									// cancelled with interruption.
									itemView.getTask().cancelUpload();
									itemView.getTask().cancel(true);
									Log.i(TAG, "cancel upload "+"\tfinish!!!!!");
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} catch (Exception ex) {
					Log.i(TAG, "cancel upload "+"\texception!!!!!"+ex.getMessage());
				}
			}});
		} catch (Exception ex) {
			Log.i(TAG, "cancel upload "+"\texception!!!!!"+ex.getMessage());
		}
	}
	
    /**
     * DetailActivity receives the strip id and type under the keys strip_id and strip_type.
     */
    public static void callEntryDetailActivity(Context ctx, String stripId, String stripType) {
		Log.d(TAG, "callEntryDetailActivity");
		Intent in = new Intent(ctx, DetailActivity.class);
		in.putExtra("strip_id", stripId);
		in.putExtra("strip_type", stripType);
		ctx.startActivity(in);
    }
    
    public static void openPostSettings(final Context ctx, WallItem item) {
		// Uses the same extra keys as callEntryDetailActivity, filled from the post itself.
		Intent i = new Intent(ctx, ChangePostActivity.class);
		i.putExtra("strip_id", item.getStrip_id());
		i.putExtra("strip_type", item.getStrip_type());
		ctx.startActivity(i);
    }

}

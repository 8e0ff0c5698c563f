/*
 * Base for wall list screens. A subclass names the wall type and may supply a cache, and this
 * class builds a pull-to-refresh list over a WallAdapter bound to that cache. It wires item
 * actions (cancel upload, open entry, like, subscribe or settings, comment, open profile) to
 * helpers and network requests, and redraws when the cache, the upload set or the host activity
 * signals a change. The fragment registers with the host activity, the upload manager and the
 * cache in onCreateView and unregisters from all three in onDestroy.
 */
package air.megodoo;

import air.megodoo.data.WallItem;
import air.megodoo.data.cache.WallItemCache;
import air.megodoo.gcm.Notifications;
import air.megodoo.utils.NetworkConnection;
import air.megodoo.utils.UploadManager;
import air.megodoo.utils.WallItemActionsHelper;
import air.megodoo.widget.WallAdapter;
import air.megodoo.widget.WallItemView;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseWallFragment extends SherlockFragment implements
				WallItemCache.WallItemCacheListener, UploadManager.OnUploadsSetChangeListener, TabbedWallActivity.RefreshListener
{
	protected static final String	TAG			= "BaseWallFragment";

	/**
	 * Type string handed to the adapter; the value "USER" changes both the detail type and
	 * profile-click behavior below.
	 */
	protected abstract String getType();

	TextView						emptyText;
	PullToRefreshListView			listView;
	WallAdapter	wallAdapter;
	/**
	 * Hold the item from the last comment click so the later comment callback can update and post
	 * it; each new comment click replaces them.
	 */
	String strip_id;

	WallItem wallItem;
	
	/**
	 * True only between a pull gesture and the next cache result, so error toasts appear only for
	 * refreshes the user started.
	 */
	private boolean					refreshWithPull	= false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if(TabbedWallActivity.getInstance() != null)
			TabbedWallActivity.getInstance().addRefreshListener(this);
		UploadManager.getInstance().addOnUploadsSetChangeListener(this);

		View view = inflater.inflate(R.layout.wall, null);
		emptyText = (TextView) view.findViewById(R.id.empty_text);
		listView = (PullToRefreshListView) view.findViewById(R.id.list);

		listView.setShowIndicator(false);

		/* create wall adapter */
		wallAdapter = new WallAdapter(getType());

		/* set cache */
		WallItemCache cache = getCache();
		// With no subclass cache the adapter keeps its own, and the listener below goes to
		// whichever cache the adapter ends up using.
		if(cache != null)
		{
			wallAdapter.setCache(cache);
		}
		wallAdapter.getCache().addListener(this);

		/* set on click listeners */
		wallAdapter.setOnItemCancelClickListener(new WallAdapter.OnItemCancelClickListener()
		{
			@Override
			public void onClick(WallItemView v)
			{
				Log.i(TAG, "cancel upload!!!!!   " + v.getTask());
				if(v.getTask() != null)
				{
					Log.i(TAG, "cancel upload  start!!!!!");
					WallItemActionsHelper.showConfirmCancelDialog(TabbedWallActivity.getInstance()
							.getApplication(), v);
				}
			}
		});

		wallAdapter.setOnItemEntryDetailClickListener(new WallAdapter.OnItemEntryDetailClickListener()
		{
			@Override
			public void onClick(WallItemView v)
			{							
				String type = getType();				
				// On a user wall the item's user id is appended, e.g. "USER" with id 42 gives
				// "USER42".
				if ( getType().equals( "USER" ) ) {
					type = getType() + v.getWallItem().getUserId();
				}
				
				WallItemActionsHelper.callEntryDetailActivity( getCurrentActivity()
						, v.getWallItem().getStrip_id()
						, type );				
			}
		});
		
		
		wallAdapter.setOnItemLikesClickListener(
				new WallAdapter.OnItemLikesClickListener() {
				@Override
				public void onClick(WallItemView v) {
					WallItem item = v.getWallItem();	
					Notifications.cancelNotification(getCurrentActivity(), item.getStrip_id() );
					// Clears any notification for this entry, then likes the item returned by
					// actual().
					WallItemActionsHelper.like(item.actual());
				}
				});
		
		wallAdapter.setOnItemSubscribeClickListener(new WallAdapter.OnItemSubscribeClickListener()
		{
			@Override
			public void onClick(WallItemView v)
			{
				// The user's own posts open post settings; posts by anyone else go to subscribe.
				if(v.getWallItem().getWho_post().equals("me"))
				{
					WallItemActionsHelper.openPostSettings(getCurrentActivity(), v.getWallItem());
				}
				else
				{					
					WallItemActionsHelper.subscribe(v.getWallItem().actual());
				}
			}
		});

		wallAdapter.setOnItemCommentClickListener(new WallAdapter.OnItemCommentClickListener() {
			@Override
			public void onClick(WallItemView v) {			
				strip_id = v.getWallItem().getStrip_id();
				wallItem = v.getWallItem();
				CommentHelper.comment(v.getContext(), getRootView(), "", new CommentHelper.OnCommentAddedListener() {
					
					@Override
					public void commentAdded(final String text) {
						// Updates the item in every cache before the server request is sent. The
						// count and commented flag are set first, so they still change if the
						// comments JSON cannot be parsed and the append is skipped.
						WallItemCache.saveForAllCaches(wallItem, new WallItemCache.ModifyItem() {
							
							@Override
							public WallItem modifiedItem(WallItem item) {								
								item.setCommented_by_me(1);
								item.setCommets_count(item.getCommets_count()+1);
								try
								{
									JSONArray arr;
									arr = new JSONArray(item.getComments_full_string());
									Log.e("comments add to json", arr.length()+"");
									JSONObject it = new JSONObject();									
									String user_name = AppApplication.getInstance().getStringValue("user_name_common");
									// Falls back to the stored login when the stored name is
									// empty.
									if(user_name.equals(""))
										user_name = AppApplication.getInstance().getStringValue("user_login_common");
									it.put("user_name", user_name);
									// Entries built here use time count 1, comment id 0 and
									// network "md".
									it.put("comment_time_count", 1);
									it.put("text", text);
									String photo_url = AppApplication.getInstance().getMegodooUser().getIconUrl();
									
									String soc_net = "md";
									it.put("photo_url", photo_url);
									it.put("commentId", 0);
									it.put("soc_net", soc_net);
									it.put("addit_soc_nets", "");
									arr.put(it);
									item.setComments_full_string(arr.toString());
								}
								catch(Exception e)
								{
									
								}
								return item;
							}
						});
						
						NetworkConnection nc = new NetworkConnection();
						nc.startConnection(NetworkConnection.POST_COMMENT, TabbedWallActivity.getInstance(), strip_id, text,  "0", null);
					}
				});
			}

		});
		
		wallAdapter.setOnUserClickListener( new WallAdapter.OnUserClickListener() {
			@Override
			public void onClick(WallItemView v) {		
				// Profiles open only from walls other than a user wall.
				if (!getType().equals("USER")) {
					Intent i = new Intent(v.getContext(), ProfileActivity.class);
					i.putExtra("strip_id", v.getWallItem().getStrip_id());
					i.putExtra("strip_type", v.getWallItem().getStrip_type());
					startActivity(i);
				}
			}
		} );
		

		listView.setAdapter(wallAdapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshWithPull = true;
				// Its result comes back through onCacheUpdated or onCacheError, which end the
				// refresh indicator.
				wallAdapter.getCache().update(true);
			}
		});
		// Shows the empty text at start when the cache has no items; later cache callbacks keep it
		// in step.
		if(wallAdapter.getCache().getCachedItems().size() == 0)
		{
			emptyText.setVisibility(View.VISIBLE);
		}

		return view;
	}
	
	protected PullToRefreshListView getListView() {
		return listView;
	}
	
	protected FragmentActivity getCurrentActivity() {
		return TabbedWallActivity.getInstance();
	}
	
	protected ViewGroup getRootView() {
		return TabbedWallActivity.getInstance().getContent();
	}

	protected WallItemCache getCache()
	{
		// By default there is no subclass cache, which leaves the adapter's own.
		return null;
	}

	@Override
	public void onDestroy()
	{
		if(TabbedWallActivity.getInstance() != null)
			TabbedWallActivity.getInstance().removeRefreshListener(this);
		// Unregistering stops the cache, upload manager and host activity from calling back into a
		// destroyed fragment.
		wallAdapter.getCache().removeListener(this);
		UploadManager.getInstance().removeOnUploadsSetChangeListener(this);
		super.onDestroy();
	}

	/* uploads */
	private Runnable	notifyDataSetChangedUIAction	= new Runnable()
														{
															@Override
															public void run()
															{							
																wallAdapter.notifyDataSetChanged();
															}
														};

	@Override
	public void onUploadsSetChange(UploadManager uploadManager)
	{
		// Ends any running pull refresh when the upload set changes.
		listView.onRefreshComplete();
		// Posting queues the adapter redraw on the UI thread, whichever thread delivered this
		// callback.
		listView.post(notifyDataSetChangedUIAction);
	}

	/* cache */
	@Override
	public void onItemUpdated(WallItemCache model, WallItem item)
	{
		Log.d("wall", "onItemUpdated");
		listView.post(notifyDataSetChangedUIAction);
		// The empty text follows the cache size after each item change.
		if(model.getCachedItems().size() > 0)
		{
			emptyText.setVisibility(View.GONE);
		}
		else
		{
			emptyText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCacheUpdated(WallItemCache model, ArrayList<WallItem> items)
	{
		Log.d("wall", "onCacheUpdated");
		listView.onRefreshComplete();
		listView.post(notifyDataSetChangedUIAction);
		if(model.getCachedItems().size() > 0)
		{
			emptyText.setVisibility(View.GONE);
		}
		else
		{
			emptyText.setVisibility(View.VISIBLE);
		}
		// Clears the pull flag so a later error from an automatic update shows no toast.
		refreshWithPull = false;
	}

	@Override
	public void onCacheError(WallItemCache model, String error)
	{
		listView.onRefreshComplete();
		listView.post(notifyDataSetChangedUIAction);
		// Errors from updates the user did not pull for only end the refresh indicator.
		if(refreshWithPull)
		{
			Toast toast = Toast.makeText(getCurrentActivity(), error, Toast.LENGTH_LONG);
			toast.show();
		}
		
		refreshWithPull = false;
	}

	/* RefreshListener */
	@Override
	public void onRefresh() {
		// Called when the host activity asks for a refresh; puts the list into its refreshing
		// state.
		listView.setRefreshing();
	}
}

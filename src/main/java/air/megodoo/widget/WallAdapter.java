/*
 * Feeds a list view with a wall of entries from a per-type WallItemCache, putting pending uploads
 * from the shared UploadManager first when the strip type is "ME" and ending with one footer row.
 * getItemViewType decides each row's kind from its position, and getItem, getItemId and getView
 * all dispatch on that kind, mapping the position into either the upload list or the cached list.
 * Showing the footer calls cache.load() until the cache reports nothingOld. Click listeners set
 * from outside are called with the WallItemView that was tapped.
 */
package air.megodoo.widget;

import java.util.List;

import air.megodoo.AppApplication;
import air.megodoo.R;
import air.megodoo.data.PostedDataItem;
import air.megodoo.data.SocNetworkItem;
import air.megodoo.data.WallItem;
import air.megodoo.data.cache.WallItemCache;
import air.megodoo.utils.UploadManager;
import air.megodoo.utils.UploaderTask;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WallAdapter extends BaseAdapter {
	private final static String TAG = "WallAdapter";
	/**
	 * Row kinds from getItemViewType; only the first three are ever returned, which matches
	 * getViewTypeCount.
	 */
	private final static int ITEM_VIEW_TYPE_UPLOAD_ITEM = 0;
	private final static int ITEM_VIEW_TYPE_WALL_ITEM = 1;
	private final static int ITEM_VIEW_TYPE_LOADING = 2;
	private final static int ITEM_VIEW_TYPE_NO_ENTRYES = 3;
  
	private WallItemCache cache;
	private UploadManager uploads;
	/**
	 * Strip type string; "ME" is the only value the code treats specially, adding upload rows
	 * ahead of cached entries. It also selects the cache in the constructor.
	 */
	private String stripType;
	
	/**
	 * Optional callbacks: each stays null until its setter is called, and the click handlers check
	 * for null before forwarding.
	 */
	OnItemCancelClickListener cancelClickListener;
	
	OnItemLikesClickListener likesClickListener;
	
	OnItemEntryDetailClickListener entryDetailClickListener;
	
	OnItemSubscribeClickListener subscribeClickListener;
	
	OnItemCommentClickListener commentClickListener;
	
	OnUserClickListener userClickListener;
		
	/**
	 * Defaults to the "ALL" strip, so no upload rows are shown.
	 */
	public WallAdapter(){
		this("ALL");
	}
	
	public WallAdapter(String type){
		stripType = type;
		cache = WallItemCache.getCacheForType(stripType);
		uploads = UploadManager.getInstance();
	}
	
	/**
	 * Replaces the data source; sizes and items are read from whichever cache is set at each call,
	 * so the list should be refreshed after swapping.
	 */
	public void setCache(WallItemCache cache){
		this.cache = cache;
	}
	
	public WallItemCache getCache(){
		return cache;
	}
	
	@Override
	public int getCount() {
		// Example: a "ME" strip with 2 uploads and 5 cached entries gives 2 + 5 + 1 = 8 rows. An
		// empty cache adds no footer, so a "ME" strip with only uploads shows just those rows.
		int cnt = 0;
		if (stripType.equals("ME"))
		  cnt = uploads.getUploadsCount();
		cnt += cache.getCachedItems().size();
		// if at least one item add +1 for loading last item
		if (cache.getCachedItems().size()>0) cnt += 1;
		return cnt;
	}

	private int getUploadPos(int position) {
		return position;
	}
	
	/**
	 * Converts a list position to an index into the cached items; with 2 uploads on the "ME"
	 * strip, position 3 maps to index 1. Other strips use the position unchanged.
	 */
	private int getWallItemPos(int position) {
		int pos = position;
		if (stripType.equals("ME"))
      pos -= uploads.getUploadsCount();
		return pos;
	}
	
	private Object getUploadItem(int position){
		return uploads.getUpload(getUploadPos(position));
	}

	private Object getWallItem(int position){
		return cache.getCachedItems().get(getWallItemPos(position));
	}
	
	@Override
	public Object getItem(int position) {
		int type = getItemViewType(position);
		if (type == ITEM_VIEW_TYPE_UPLOAD_ITEM)
		  return getUploadItem(position);
		else if (type == ITEM_VIEW_TYPE_WALL_ITEM)
			return getWallItem(position);

		return null; // For the loading item
	}

	private long getUploadItemId(int position) {
		// An upload's id is its position, so it shifts when uploads before it are removed.
		return getUploadPos(position);
	}
	
	private long getWallItemId(int position) {
		return Long.valueOf(cache.getCachedItems().get(getWallItemPos(position)).getStrip_id());
	}
	
	@Override
	public long getItemId(int position) {
		int type=getItemViewType(position);
		if (type == ITEM_VIEW_TYPE_UPLOAD_ITEM)
			  return getUploadItemId(position);
		else if (type == ITEM_VIEW_TYPE_WALL_ITEM)
		  return getWallItemId(position);
		else return 0;
	}	
	
	@Override 
	public int getViewTypeCount() {
	    // Must cover every value getItemViewType returns (0 to 2), since the list view keeps a
	    // separate recycle pool per type.
	    return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The footer test comes first: with a non-empty cache the last position is always the
		// loading row, even on the "ME" strip. With 8 rows, position 7 is the footer.
		if ((cache.getCachedItems().size()>0) && (position == getCount()-1))
			return ITEM_VIEW_TYPE_LOADING;
		else {
		  int uplCnt = uploads.getUploadsCount();
			// Upload rows exist only on the "ME" strip and only for positions below the upload
			// count.
			if ((uplCnt > 0) && (position < uplCnt) && stripType.equals("ME"))
		    return ITEM_VIEW_TYPE_UPLOAD_ITEM;
			else
		    return ITEM_VIEW_TYPE_WALL_ITEM;
		}
	}
	
	private View getUploadView(int position, View convertView, final ViewGroup parent) {
		// Each upload task owns its view, so convertView is ignored and the same view, registered
		// as the task's progress listener, is returned on every pass; progress updates therefore
		// reach the row on screen.
		final UploaderTask task = uploads.getUpload(getUploadPos(position));
		View v = task.getView();
		if (v==null) {
			v = new WallItemView(parent.getContext());
			task.setView(v);
		}
		
    final WallItemView wallItemView = (WallItemView)v;
		task.setOnProgressChangeListener(wallItemView);
	
		PostedDataItem postDataItem = task.getPostedDataItem();

		// Seeds the view with the task's current progress so it shows at once instead of waiting
		// for the next progress change.
		wallItemView.setProgress(task.getProgress());
		wallItemView.onProgressChange(task.getProgress());
		wallItemView.getProgress().setProgress(task.getProgress());
		
		// Builds a placeholder entry for the pending post, with counters, time and all network
		// statuses starting at zero.
		WallItem wallItem = new WallItem();
		wallItem.setCommented_by_me(0);
		wallItem.setCommets_count(0);
	  wallItem.setLiked_by_me(0);
		wallItem.setLikes_count(0);
		wallItem.setEntry_time(0L);
		wallItem.setStatusFc(0);
		wallItem.setStatusVk(0);
		wallItem.setStatusTw(0);
		wallItem.setStatusLj(0);
    wallItem.setStatusOd(0);
		
		wallItem.setPrivateStatus(postDataItem.getPrivateStatus());
   
		List<SocNetworkItem> lsn = AppApplication.getInstance().getSocNetworkList();
    for (SocNetworkItem item : lsn) {
       // A network gets status 3 only when it is marked for posting, authorized and absent from
       // the post's cancel list; when that list is null no status is set at all.
       if (postDataItem.getSnCancelList()!=null) 
    	   if (item.isMastPost() && item.isAutorize()) {
    		   if (item.getNetId().equals("fc")  &&  postDataItem.getSnCancelList().indexOf("fc") < 0)
    			   	wallItem.setStatusFc(3);
			   	if (item.getNetId().equals("tw")  &&  postDataItem.getSnCancelList().indexOf("tw") < 0)
		    		wallItem.setStatusTw(3);
			    if (item.getNetId().equals("lj")  &&  postDataItem.getSnCancelList().indexOf("lj") < 0)
			    	wallItem.setStatusLj(3);
			    if (item.getNetId().equals("vk")  &&  postDataItem.getSnCancelList().indexOf("vk") < 0)
			    	wallItem.setStatusVk(3);
			    if (item.getNetId().equals("od")  &&  postDataItem.getSnCancelList().indexOf("od") < 0)
			    	wallItem.setStatusOd(3);
    	   }
    }
    
		wallItem.setWho_post("me");
		wallItem.setStrip_id(postDataItem.getStripId());
		// Only image posts use their URL as the image URL; other content types get an empty one.
		if (postDataItem.getContentType().equals("image"))
		   wallItem.setImg_url(postDataItem.getUrl());
		else wallItem.setImg_url("");

		wallItem.setPost_type(postDataItem.getContentType());
		wallItem.setStrip_type(postDataItem.getStripType());

		wallItem.setUser_name(postDataItem.getUserName());
		wallItem.setUser_photo(postDataItem.getPhotoUserUrl());
		wallItem.setEntry_title(postDataItem.getComment());
    wallItem.setConverted_file_path("");
    wallItem.setFilename(postDataItem.getFileName());
    
    // The cancel handler passes this upload's view, which holds the task set by setTask below.
    wallItemView.setOnCancelClickListener(new View.OnClickListener(){				
 			@Override
 			public void onClick(View v) {
 				Log.d("WallAdapter", "upload on Cancel Click");
 				if (cancelClickListener!=null)
 	 			  cancelClickListener.onClick(wallItemView);
 			}
 	});

		wallItemView.setWallItem(wallItem);
		wallItemView.setProgress(true);
		wallItemView.setFileSize(postDataItem.getFileSize());
		wallItemView.setTask(task);
		return wallItemView;
	}


	private View getWallItemView(int position, View convertView, final ViewGroup parent) {
		WallItemView wallItemView;
		// Only an exact WallItemView is reused; a subclass such as WallItemDetailView or any other
		// view gets a fresh instance.
		if ((convertView == null) || !(convertView.getClass().equals(WallItemView.class)))
	    wallItemView = new WallItemView(parent.getContext());
		else wallItemView = (WallItemView)convertView;
		// Wall entries are shown without the upload progress state.
		wallItemView.setProgress(false);
		final WallItemView wallItemViewLocal=wallItemView;
		final WallItem item = (WallItem)getItem(position);
		
		// Listeners are set again on every bind and capture this view, so a recycled view reports
		// clicks for the entry it now shows.
		wallItemViewLocal.setOnSubscribeClickListener(new View.OnClickListener(){				
			@Override
			public void onClick(View v) {
				if (subscribeClickListener!=null)
					subscribeClickListener.onClick(wallItemViewLocal);
			}
		});
		
		wallItemViewLocal.setOnLikesClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (likesClickListener!=null)
					likesClickListener.onClick(wallItemViewLocal);
			}
		});
		
		wallItemViewLocal.setOnEntryDetailClickListener(new View.OnClickListener(){				
			@Override
			public void onClick(View v) {
				if (entryDetailClickListener!=null)
					entryDetailClickListener.onClick(wallItemViewLocal);
			}
		});
		
		
		wallItemViewLocal.setOnCommentClickListener(new View.OnClickListener(){				
			@Override
			public void onClick(View v) {
				if (commentClickListener!=null)
					commentClickListener.onClick(wallItemViewLocal);
			}
		});
		
		
		wallItemViewLocal.setOnUserClickListener(new View.OnClickListener(){				
			@Override
			public void onClick(View v) {
				if (userClickListener!=null)
					userClickListener.onClick(wallItemViewLocal);
			}
		});
		
		wallItemViewLocal.setOnShareClickListener(new View.OnClickListener(){				
			@Override
			public void onClick(View v) {
				 
			}
		});
		
		// reset images when the recycled view showed a different entry
		if ((wallItemViewLocal.getWallItem()==null)  || 
			  (wallItemViewLocal.getWallItem().getStrip_id()==null)  ||
			  (item==null)  || (item.getStrip_id()==null)  ||
				(!wallItemViewLocal.getWallItem().getStrip_id().equals(item.getStrip_id())))
		{
			wallItemViewLocal.getIcon().setImageDrawable(null);
			wallItemViewLocal.getUserIcon().setImageDrawable(null);
			wallItemViewLocal.getPanel().setVisibility(View.INVISIBLE);
			wallItemViewLocal.getBtnOpen().setVisibility(View.VISIBLE);
		}
		
	  // Set after the comparison above, which needs the entry the view showed before.
	  wallItemViewLocal.setWallItem(item);
		return wallItemViewLocal;
	}
	
	private View getLoadingView(int position, View convertView,
	  final ViewGroup parent) {
	  // A new footer view is built on every call; convertView is not used.
	  FrameLayout view = new FrameLayout(parent.getContext());
	  // While older entries may remain, the footer shows a spinner and asks the cache to load
	  // more, so reaching the bottom pages in data; once nothingOld is set, a no-more-records
	  // message appears instead.
	  if (!cache.nothingOld) {
		  view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	  
	  ProgressBar progress = new ProgressBar(parent.getContext());
	  progress.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    view.addView(progress);
    cache.load();
    } else {
  	  view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  	  TextView tv = new TextView(parent.getContext());
      tv.setText(R.string.no_more_records);
      tv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
      tv.setPadding(10, 0, 10, 10);
      view.addView(tv);
    }
    return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Dispatch mirrors getItemViewType, so the last branch handles the loading footer.
		int type = getItemViewType(position);
		if (type == ITEM_VIEW_TYPE_UPLOAD_ITEM)
		  return getUploadView(position, convertView, parent);
		else if (type == ITEM_VIEW_TYPE_WALL_ITEM)
			return getWallItemView(position, convertView, parent); 
		else 
		  return getLoadingView(position, convertView, parent);
	}
	
	/**
	 * Each callback receives the row's WallItemView rather than a position, so the handler reads
	 * the entry from the view.
	 */
	public interface OnItemCancelClickListener
	{
		void onClick (WallItemView item);
	}
	
	public interface OnItemLikesClickListener
	{
		void onClick (WallItemView item);
	}
	
	public interface OnItemSubscribeClickListener
	{
		void onClick (WallItemView item);
	}
	
	public interface OnItemCommentClickListener
	{
		void onClick (WallItemView item);
	}
	
	public interface OnItemRepostClickListener
	{
		void onClick (WallItemView item);
	}
	
	public interface OnItemEntryDetailClickListener
	{
		void onClick (WallItemView item);
	}
	
	public interface OnItemImageClickListener
	{
		void onClick (WallItemView item);
	}
	
	public interface OnUserClickListener
	{
		void onClick (WallItemView item);
	}


	
	/**
	 * Each setter replaces any earlier listener; passing null turns the callback off, since click
	 * handlers skip null.
	 */
	public void setOnItemCancelClickListener(OnItemCancelClickListener onClickListener){
		cancelClickListener = onClickListener;
	}
	
	public void setOnItemLikesClickListener(OnItemLikesClickListener onClickListener){
		likesClickListener = onClickListener;
	}
	
	public void setOnItemEntryDetailClickListener(OnItemEntryDetailClickListener onClickListener){
		entryDetailClickListener = onClickListener;
	}	
	
	public void setOnItemSubscribeClickListener(OnItemSubscribeClickListener onClickListener){
		subscribeClickListener = onClickListener;
	}

	public void setOnItemCommentClickListener(OnItemCommentClickListener commentClickListener) {
		this.commentClickListener = commentClickListener;
	}

	public void setOnUserClickListener(OnUserClickListener userClickListener) {
		this.userClickListener = userClickListener;
	}
}

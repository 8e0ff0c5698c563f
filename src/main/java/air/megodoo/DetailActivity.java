/*
 * Shows one wall post in full: its preview image or video, likes, location and the newest of its
 * comments, with actions to like, subscribe, comment and reply. The post is first looked up in the
 * WallItemCache for the strip type passed in the intent, then fetched again from the server. If
 * the intent has no strip type, the post is fetched at once behind a modal progress dialog. The
 * screen listens to that cache and to the image cache, so refreshData and showQuickComments run
 * again whenever the shared item changes; onDestroy removes both listeners. New comments are drawn
 * and counted locally at once, then posted through NetworkConnection.
 */
package air.megodoo;

import air.megodoo.api.Api;
import air.megodoo.api.MegodooApiClient;
import air.megodoo.data.WallItem;
import air.megodoo.data.cache.WallItemCache;
import air.megodoo.data.cache.WallItemCache.ModifyItem;
import air.megodoo.data.cache.WallItemCache.WallItemCacheListener;
import air.megodoo.gcm.Notifications;
import air.megodoo.utils.BitmapCache;
import air.megodoo.utils.BitmapCache.ImageLoadedListener;
import air.megodoo.utils.BitmapCache.ImageLoadingProgressListener;
import air.megodoo.utils.HeaderActionsHelper;
import air.megodoo.utils.NetworkConnection;
import air.megodoo.utils.QuickCameraAccessHelper;
import air.megodoo.utils.WallItemActionsHelper;
import air.megodoo.widget.WallItemView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends Activity implements OnClickListener,
		OnKeyListener, WallItemCacheListener, ImageLoadingProgressListener {

	private static final String TAG = "DetailActivity";
	/**
	 * Points at this activity, so that the server callback in reloadDetails can finish the screen.
	 */
	private DetailActivity detailActivity;
	private ImageView preview;
	private ProgressBar prg = null;
	private ProgressBar progressLoad;
	private EditText textField;
	private EditText replyField;
	
    View tmpView;
    
    /**
     * The post on display. It is replaced by the fetched object, or by the cache's copy, whenever
     * either arrives, so handlers always read this field rather than keep their own reference.
     */
    private WallItem wallItem; 
	/**
	 * Holds the cache key from the intent's strip_type extra, or the fetched item's strip type
	 * when the extra is absent; it also picks which tab the main activity reopens.
	 */
	private String stripType;

	String addSn = "";
	private Boolean isCommentsLoaded = false;
	private ProgressDialog progressDialog;
	/**
	 * False until the first successful fetch or an explicit refresh. While it is false, a failed
	 * fetch closes the screen and a loaded image always scrolls the page down.
	 */
	private Boolean isRefresh = false;
	/**
	 * Asks for one automatic scroll to the bottom after the next image load; onImageLoad clears it
	 * once it has scrolled.
	 */
	private Boolean scrollingNeedToDown = true;
	private boolean likedBeforeUpdate = false;
	private QuickCameraAccessHelper quickCamera;
	/**
	 * Size of the tail of comments shown, counted from the newest. It starts at 4 and each "show
	 * more" click adds 5.
	 */
	private int commentsMaxShowCount = 4;
	/**
	 * Set by the "show all" link; from then on every comment is drawn, whatever the count.
	 */
	private boolean isFullShow = false;
	
	/**
	 * Rebuilds the comment list from the item's stored JSON: up to two link rows, then the visible
	 * tail drawn by showCommentsFromJson. A null item leaves the list as it is.
	 */
	private void showQuickComments(WallItem strip) {
		if (strip==null) return;
        
		Log.e("quick comments",strip.getComments_full_string());		
        LinearLayout cv = (LinearLayout) findViewById(R.id.comments_wrapper);        
        // Clearing first also removes the loading spinner added by showCommentsLoading, and it
        // stops rows from doubling when this runs again after a click.
        cv.removeAllViews(); //remove all and draw new
        
        // Example: with 10 comments and a window of 4, 10 > 4, so a "show all 10" row is added;
        // clicking it sets isFullShow and redraws everything.
        if (!isFullShow && strip.getCommets_count()>commentsMaxShowCount) {
	    	LayoutInflater mInflater = (LayoutInflater)
		    			   getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		    View v = mInflater.inflate(R.layout.comment_item_link,(LinearLayout)findViewById(R.id.comments_wrapper), false);
		    ((TextView)v.findViewById(R.id.comment_text)).setText(getString(R.string.show_all)+" "+strip.getCommets_count());
		    
		   
		    v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					isFullShow = true;
					showQuickComments(wallItem);
				}
			});
		    ((LinearLayout)findViewById(R.id.comments_wrapper)).addView(v);
        }
        
        // Traced with a count of 10: while the window is 4 the test is 4 >= 10-4, which is false,
        // so a "show more 5" row is added. After one click the window is 9 and 9 >= 10-5 holds, so
        // the row no longer appears. With a count of 8 and a window of 4, 4 >= 4 holds and the row
        // is not shown.
        if (!(commentsMaxShowCount>=strip.getCommets_count()-(commentsMaxShowCount==4?4:5)) && !isFullShow) {
        	LayoutInflater mInflater = (LayoutInflater)
	    			   getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    View v = mInflater.inflate(R.layout.comment_item_link,(LinearLayout)findViewById(R.id.comments_wrapper), false);
	    ((TextView)v.findViewById(R.id.comment_text)).setText(getString(R.string.show_more)+" "+5);
	    
	   
	    v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new window takes effect only through the redraw on the next line, which
				// recomputes both links and the tail.
				commentsMaxShowCount = commentsMaxShowCount + 5;
				showQuickComments(wallItem);
			}
		});
	    ((LinearLayout)findViewById(R.id.comments_wrapper)).addView(v);
        }
        
        showCommentsFromJson(strip.getComments_full_string(),true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		// All setup, including the fields that later callbacks use, happens only when the
		// application's checkRunning allows this activity to continue.
		if (AppApplication.getInstance().checkRunning(this)) {

			detailActivity = this;
			isRefresh = false;
			// Not cancelable by touch or the back key, so the first fetch without a cached item
			// can only end through the server callback.
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			isCommentsLoaded = false;

			setContentView(R.layout.activity_detail);

			preview = (ImageView) findViewById(R.id.preview);
			progressLoad = (ProgressBar) findViewById(R.id.progress_load);
			progressLoad.setVisibility(View.VISIBLE);
			// A small non-zero start, so the bar shows some progress before the image cache
			// reports any.
			progressLoad.setProgress(5);

			// Registers for progress reports for every image load; onImageProgress filters them by
			// this post's URL, and onDestroy removes the listener.
			AppApplication.getInstance().getImageCache()
					.addProgressListener(this);

			quickCamera = new QuickCameraAccessHelper(this,
					(ViewGroup) findViewById(R.id.header));
			HeaderActionsHelper.bindView(this, (ViewGroup) findViewById(R.id.content));

			// Must come last, because it uses preview, progressLoad and progressDialog, which are
			// set just above.
			renderDetails();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The quick-camera helper sees every touch before normal dispatch, but it does not consume
		// the touch.
		quickCamera.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult   " + resultCode);
		Log.i(TAG, "onActivityResult   " + requestCode);

		// Results of activities started from the header actions are handled by
		// HeaderActionsHelper.
		HeaderActionsHelper.activityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Shows or hides the reply overlay and its form together; hiding also drops the soft keyboard
	 * from the reply field.
	 */
	private void showHideReplyDialog(boolean show) {
		final FrameLayout overlay = (FrameLayout) findViewById(R.id.reply_form_overlay);
		final FrameLayout reply_form = (FrameLayout) findViewById(R.id.reply_form);
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (show) {
			overlay.setVisibility(View.VISIBLE);
			reply_form.setVisibility(View.VISIBLE);
		}
		else {

			overlay.setVisibility(View.GONE);
			reply_form.setVisibility(View.GONE);
			// Hide the soft keyboard
			EditText edit = (EditText) findViewById(R.id.replyComment);
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		}
	}
	
	private void startReplyAction(final int commentId) {
		showHideReplyDialog(true);
		final EditText edit = (EditText) findViewById(R.id.replyComment);
		edit.setText("");
		edit.setTag(commentId);
		edit.requestFocus();
		edit.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(edit, 0);
			}
		}, 400l);
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the comment text field reacts. Returning false lets the system still handle the
		// key, including ordinary typing.
		switch (v.getId()) {
			case R.id.comment_text:
				// Hardware enter button sends the comment
				if ((event.getAction() == KeyEvent.ACTION_DOWN)	&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					CommentHelper.sendComment();					
				}
				break;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the header's shot panel first, then an open comment editor. Only when
		// neither was open does the default back handling leave the screen. The key is consumed in
		// every case.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (HeaderActionsHelper.isOpened()) {
				HeaderActionsHelper.closeShotPanel(null);
			} else {
				if (!CommentHelper.close()) {
					super.onKeyDown(keyCode, event);					
				}
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {

		// Dismisses the dialog so it is not left attached to a window that is going away.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// The listener is only added once a post exists, so removal is skipped when none was ever
		// found or fetched.
		if (wallItem != null) WallItemCache.getCacheForType(stripType).removeListener(this);		
		AppApplication.getInstance().getImageCache().removeProgressListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.refresh_button:
		    doRefresh();
            break;
		case R.id.cancelReplyComment:
			cancelReplyComment();
			break;
		}
	}

    /**
     * Marks the screen as refreshing, so a failed fetch keeps it open, and reloads by the current
     * post's id. wallItem must be set.
     */
    private void doRefresh() {
	    isRefresh = true;
		Log.e(TAG, "Refresh details start");
        
        reloadDetails(wallItem.getStrip_id());
    }
	
	private void cancelReplyComment() {
		showHideReplyDialog(false);
	}

	private void enableDisableView(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;

			for (int idx = 0; idx < group.getChildCount(); idx++) {
				enableDisableView(group.getChildAt(idx), enabled);
			}
		} 

	}

	/**
	 * Adds a top-level comment. Text that is empty after trimming is ignored. The author name is
	 * the stored display name, or the login when that name is empty.
	 */
	public void sendComment(String comment_text){
		if (!comment_text.trim().equals("")){
			String user_name = AppApplication.getInstance().getStringValue("user_name_common");
			if(user_name.equals("")){
				user_name = AppApplication.getInstance().getStringValue("user_login_common");
			}
			// Each cache copy of the post gets marked as commented by this user, and its comment
			// count goes up by one.
			WallItemCache.saveForAllCaches(wallItem, new ModifyItem() {			
				@Override
				public WallItem modifiedItem(WallItem item) {
					return afterCommItem(item);
				}
			});

			long comment_time = 0;
			String text = comment_text.trim();
			String photo_url = AppApplication.getInstance().getMegodooUser().getIconUrl();
			String soc_net = "md";
			
			// Drawn at once with time 0 and comment id 0, before the server has accepted it.
			drawComment(text, user_name, photo_url, soc_net, comment_time ,0);
			try
			{
				// Appends the new comment to the stored JSON so later redraws through
				// showQuickComments keep it. If the JSON does not parse, the comment is still
				// drawn and posted, but not stored.
				JSONArray arr = new JSONArray(wallItem.getComments_full_string());
				Log.e("comments add to json", arr.length()+"");
				JSONObject it = new JSONObject();
				if(user_name.equals("")){
					user_name = AppApplication.getInstance().getStringValue("user_login_common");
				}
				it.put("user_name",user_name);
				it.put("comment_time_count",1);
				it.put("text", text);
				it.put("photo_url", photo_url);
				it.put("commentId", 0);
				it.put("soc_net", soc_net);
				it.put("addit_soc_nets", "");
				
				arr.put(it);
				wallItem.setComments_full_string(arr.toString());
			}catch(Exception e){
			
			}

			NetworkConnection nc = new NetworkConnection();
			String strip_id = getIntent().getStringExtra("strip_id");
			// Posts to the strip id from the intent; "0" is sent as the parent comment id for a
			// top-level comment.
			nc.startConnection(NetworkConnection.POST_COMMENT,this,strip_id,text,"0",findViewById(R.id.content_wrapper));								
		}
	}
	
	private void refreshStripComment(final String user_name,final String text) {
		WallItemCache.saveForAllCaches(wallItem, new ModifyItem() {			
			@Override
			public WallItem modifiedItem(WallItem item) {
				return item;
			}
		});
	}
	
	/**
	 * Sets the commented flag and stores the screen item's count plus one on the item. If the
	 * first view found with the comment_text id reads "show all" followed by the old count, it is
	 * relabelled with the new count, for example "show all 7" becomes "show all 8".
	 */
	public WallItem afterCommItem(WallItem item) {
		item.setCommented_by_me(1);
		item.setCommets_count(wallItem.getCommets_count()+1);
		TextView comm_href = (TextView)findViewById(R.id.comment_text);
		if (comm_href!=null) {
			if (comm_href.getText().toString().startsWith(getString(R.string.show_all)+" "+(item.getCommets_count()-1))) 
				comm_href.setText(getString(R.string.show_all)+" "+(item.getCommets_count()));
		}
		return item;
	}
	
	/**
	 * Works like sendComment but sends the replied-to comment id as the parent. The reply is drawn
	 * locally but is not appended to the stored comment JSON.
	 */
	public void sendReplyComment(int commentId,String comment_text){
		if (!comment_text.trim().equals("")){
			String user_name = AppApplication.getInstance().getStringValue("user_name_common");
			if(user_name.equals("")){
				user_name = AppApplication.getInstance().getStringValue("user_login_common");
			}
			WallItemCache.saveForAllCaches(wallItem, new ModifyItem() {			
				@Override
				public WallItem modifiedItem(WallItem item) {
					return afterCommItem(item);
				}
			});

			long comment_time = 0;
			String text = comment_text.trim();
			String photo_url = AppApplication.getInstance().getMegodooUser().getIconUrl();
			String soc_net = "md";
			drawComment(text, user_name, photo_url, soc_net, comment_time ,0);
			NetworkConnection nc = new NetworkConnection();
			String strip_id = getIntent().getStringExtra("strip_id");
			nc.startConnection(NetworkConnection.POST_COMMENT,this,strip_id,text,commentId+"",findViewById(R.id.content_wrapper));								
		}
	}

	public void showCommentsFromJson(String json) {

	}
	
	/**
	 * quickFormat true means json is a bare array of comments; otherwise the array is read from
	 * data.comments of an object. Any missing key or parse error is logged and stops drawing at
	 * that entry.
	 */
	public void showCommentsFromJson(String json, boolean quickFormat) {
		isCommentsLoaded = true;

		JSONObject job;
		try {
			JSONArray arr = null;
			if (!quickFormat) {
			    job = new JSONObject(json);				
				arr = job.getJSONObject("data").getJSONArray("comments");
			} else {
			    arr = new JSONArray(json);
			}
			Log.e("quick comments", arr.length()+"");
			for (int i=0;i<arr.length();i++) {
				// Draws only the tail: with 10 comments and a window of 4, indices 6 to 9 are
				// drawn. The threshold uses the screen item's count, not the array length.
				if (isFullShow || i>=wallItem.getCommets_count()-commentsMaxShowCount) {
				  JSONObject it = arr.getJSONObject(i);
				  String user_name = it.getString("user_name");
				  long comment_time = it.getLong("comment_time_count");
				  String text = it.getString("text");
				  String photo_url = it.getString("photo_url");
				  String soc_net = it.getString("soc_net");
				  String soc_net_addit = it.getString("addit_soc_nets");
				  int comment_id = it.getInt("commentId");
				  drawComment(text, user_name, photo_url, soc_net, soc_net_addit, comment_time, comment_id);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}

	/**
	 * The detail response is only logged here.
	 */
	public void showDetailFromJson(String json) {
		Log.v(TAG, "Detail result: " + json);
	}


	/**
	 * Overload for locally created comments, which have no additional social networks.
	 */
	private void drawComment(String text, String user_name, String photo_url, String soc_net,
			long comment_time, final int comment_id) {
		drawComment(text, user_name, photo_url, soc_net, "", comment_time, comment_id);
	}

	
	private void drawComment(String text, final String user_name, String photo_url, String soc_net, String soc_net_addit,
			long comment_time, final int comment_id) {
		LayoutInflater mInflater = (LayoutInflater)
				   getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View v = mInflater.inflate(R.layout.comment_item,(LinearLayout)findViewById(R.id.comments_wrapper), false);
		
		((TextView)v.findViewById(R.id.comment_text)).setText(text);
		((TextView)v.findViewById(R.id.user_name)).setText(user_name+" · "+AppApplication.getInstance().getTimeString(Math.max(comment_time, 0)));
		
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    CommentHelper.comment(getApplicationContext(), (ViewGroup) findViewById(R.id.content),"@"+user_name+",",new CommentHelper.OnCommentAddedListener() {
					@Override
					public void commentAdded(String text) {
						sendReplyComment(comment_id, text); 						
					}
				});
			}
		});
		((LinearLayout) findViewById(R.id.comments_wrapper)).addView(v);
	}

	
	/**
	 * Binds the whole post to the views: preview size and image, common fields, click handlers,
	 * play icon, location and likes. Handlers and bindings are set again on each call, replacing
	 * the earlier ones.
	 */
	private void refreshData() {
		Log.e("@@@@@@LIKES@@@@@@@", "DETAIL ACT REFRESH DATA: " + (wallItem!=null ? wallItem.actual().getStrip_id() : "null"));
		if (wallItem!=null) preview.setTag(wallItem.getImg_url());
		
		String img_url = wallItem.getImg_url();
		// Sizes the preview from dimensions in the URL. For "..._size_640x480.jpg", w is 640 and h
		// is 480. The height is scaled by the smaller of screen width over w and screen height
		// over h. On a 1080x1920 screen the factors are 1.6875 and 4, so the height becomes
		// round(480*1.6875) = 810.
		if(img_url.contains("_size_")){
			int index = img_url.indexOf("_size_",1)+6;
			String sizes = img_url.substring(index,img_url.indexOf(".",index));
			// Needs at least three characters, such as "1x1", before it splits on the "x".
			if (sizes.length()>2) {
				int w = Integer.parseInt(sizes.substring(0,sizes.indexOf("x",1))); 
				int h = Integer.parseInt(sizes.substring(sizes.indexOf("x",1)+1,sizes.length()));
				Log.e("@@@@@@@@@@","Выделен размер превью:"+w+"x"+h+".");
				if (w>0 && h>0) {
					Display display = AppApplication.getInstance().getCommonActivity().getWindowManager().getDefaultDisplay(); 
					DisplayMetrics dm = new DisplayMetrics();					
					display.getMetrics(dm);
					int dWidth = dm.widthPixels;
					int dHeight = dm.heightPixels;					
					float sWidth = (float)dWidth/w;
					float sHeight = (float)dHeight/h;
					if (!(sWidth>sHeight)) {
						sHeight = sWidth;
					}
					int nHeight = Math.round(h*sHeight);
					preview.getLayoutParams().height = nHeight;
				}
			}
		}
		AppApplication.getInstance().getImageCache().loadImage(preview, new ImageLoadedListener() {
			
			@Override
			public void onImageLoad(ImageView v, Bitmap b) {
				if (progressLoad != null) progressLoad.setVisibility(View.GONE);
				// Scrolls to the bottom on the first load, or when a scroll was requested after a
				// fetch that was not a refresh.
				if (!isRefresh || scrollingNeedToDown) {
					Log.e("@@@@@@@@@@","Scroll down");
					final LinearLayout preview_container = (LinearLayout)findViewById(R.id.preview_container);
					// Posted so that the preview already has its laid-out height: the container is
					// set to three times that height, then the scroller scrolls past its bottom.
					preview.post(new Runnable() {
						@Override
						public void run() {
							preview_container.getLayoutParams().height = Math.round(preview.getHeight()*3);
							final ScrollView sv = (ScrollView)findViewById(R.id.scroller);
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, sv.getBottom()+1000);
								}
							});
						}
					});
					// An immediate scroll as well, for the layout as it is now; the posted one
					// above repeats it after the container resizes.
					final ScrollView sv = (ScrollView)findViewById(R.id.scroller);
					sv.post(new Runnable() {
						@Override
						public void run() {
							sv.scrollTo(0, sv.getBottom()+1000);
						}
					});
					if (scrollingNeedToDown)
					    scrollingNeedToDown = false;
				}
			}
		});

		WallItemView.bindCommonData(findViewById(R.id.content), wallItem);

		findViewById(R.id.preview)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(TAG, "post_type - " + wallItem.getPost_type());
						Log.d(TAG, "file_name - " + wallItem.getFilename());
						Log.d(TAG, "converted_file_path - "
								+ wallItem.getConverted_file_path());

						// Video and live posts open the player with the file and its converted
						// path; every other type opens the photo viewer.
						if (wallItem.getPost_type().equals("video")
								|| wallItem.getPost_type().equals("live")) {
							Intent in = new Intent(DetailActivity.this,
									PlayerActivity.class);

							in.putExtra("url", wallItem.getFilename());

							in.putExtra("converted_file_path",
									wallItem.getConverted_file_path());

							in.putExtra("post_type", wallItem.getPost_type());

							startActivity(in);

						} else {

							Intent in = new Intent(DetailActivity.this,
									PhotoViewerActivity.class);
							in.putExtra("url", wallItem.getFilename());
							in.putExtra("title", wallItem.getEntry_title());
							startActivity(in);

						}
					}
				});

		ImageView play = (ImageView) findViewById(R.id.play_button);

		// Image hides the play icon and video shows it; other types keep whatever visibility the
		// icon already has.
		if (wallItem.getPost_type().equals("image"))
			play.setVisibility(View.GONE);

		if (wallItem.getPost_type().equals("video"))
			play.setVisibility(View.VISIBLE);


		ImageView geo_ico = (ImageView) findViewById(R.id.geo_ico);
		TextView geo_loc = (TextView) findViewById(R.id.geo_location);
		// The location icon and text appear only for a non-empty location name.
		if (wallItem.getGeo_fullname().length() > 0) {
			geo_ico.setVisibility(View.VISIBLE);
			geo_loc.setVisibility(View.VISIBLE);
			geo_loc.setText(wallItem.getGeo_fullname());
		} else {
			geo_ico.setVisibility(View.GONE);
			geo_loc.setVisibility(View.GONE);
		}
		
		findViewById(R.id.likes).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Likes the current cache copy through actual(), then rebinds so the count and
				// label update.
				likedBeforeUpdate = true;
				Log.e("@@@@@@LIKES@@@@@@@", "LIKE CLICK: " + wallItem.actual().getStrip_id());				WallItemActionsHelper.like(wallItem.actual());
				refreshData();
			}
		});
		
		findViewById(R.id.icon).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the avatar opens the profile, except for strip types starting with
				// "USER".
				if (!stripType.startsWith("USER")) {
					Intent i = new Intent(DetailActivity.this,ProfileActivity.class);
					i.putExtra("strip_id", wallItem.getStrip_id());
					i.putExtra("strip_type", stripType);
					startActivity(i);
				}
			}
		});

		findViewById(R.id.subscribe).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// On the user's own post the button opens post settings; on other posts it
				// subscribes and rebinds.
				if (wallItem.getWho_post().equals("me")) {
				    WallItemActionsHelper.openPostSettings(DetailActivity.this,wallItem);
				} else {
				    WallItemActionsHelper.subscribe(wallItem.actual());
					refreshData();
				}
			}
		});

		findViewById(R.id.share).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
    		
			}
		});

		findViewById(R.id.add_comment).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    CommentHelper.comment(getApplicationContext(), (ViewGroup) findViewById(R.id.content), "" ,new CommentHelper.OnCommentAddedListener() {
				
					@Override
					public void commentAdded(String text) {
						// The new comment is sent first, so the rebind that follows shows the
						// updated count.
						sendComment(text);
						refreshData();
					}
				});
			}
		});

		setLikesView(findViewById(R.id.content),wallItem);
	}

	@SuppressLint("NewApi")
	private void renderDetails() {
		String strip_id = getIntent().getStringExtra("strip_id");
		stripType = getIntent().getStringExtra("strip_type");

		boolean hasWallItem = false;

		if (stripType != null && strip_id != null) {
			ArrayList<WallItem> list = WallItemCache.getCacheForType(stripType).getCachedItems();
			TabbedWallActivity act = (TabbedWallActivity)AppApplication.getInstance().getCommonActivity();

			for (WallItem item : list) {
				// Ids are compared after trimming both sides. The first match wins, and only a
				// match registers the cache listener.
				if (strip_id.trim().equals(item.getStrip_id().trim())) {
					wallItem = item;
					hasWallItem = true;
					WallItemCache.getCacheForType(stripType).addListener(this);
					refreshData();
					showQuickComments(wallItem);
					break;
				}
			}

        	// "ME" maps to the "my" tab and "FRIENDS" to "friends"; any other type reopens
        	// "channels".
        	if (stripType.equals("ME"))  {
        		act.setNeedTabOnResume("my");
        	} else {
        		if (stripType.equals("FRIENDS"))  {
        			act.setNeedTabOnResume("friends");
        		} else {
        			act.setNeedTabOnResume("channels");
        		}
        	}
		}

		if (!hasWallItem && stripType!=null) {
			finish();
		} else if (stripType!=null) {
			doRefresh();
		} else {
			Log.e(TAG, "Refresh details start");
		    reloadDetails(strip_id);
		}		
	}

	/**
	 * Swaps the like button icon, then rebinds the likes line when there is a post.
	 */
	private void setLikeView(Boolean like) {
		Button b = (Button)findViewById(R.id.set_like);
		if (like) 
			b.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.like1), null, null, null);
		else
			b.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.like0), null, null, null);
		if (wallItem != null)
			setLikesView(findViewById(R.id.content_wrapper),wallItem);
	}

	/**
	 * Hides the likes line when there are no likes. Otherwise, when the user liked the post, the
	 * "you" text is put in front of the others' names. For 3 likes and a likes string "A, B", the
	 * result is the "you" text followed by ", A, B".
	 */
	private void setLikesView(View v,WallItem item) {
		if (item.getLikes_count() == 0) {
			v.findViewById(R.id.likes_enum).setVisibility(View.GONE);
			Log.e("@@@@@@LIKES@@@@@@@", "LIKE ENUM GONE: " + item.actual().getStrip_id());
		} else {
			v.findViewById(R.id.likes_enum).setVisibility(View.VISIBLE);
			Log.e("@@@@@@LIKES@@@@@@@", "LIKE ENUM VISIBLE: " + item.actual().getStrip_id());
			TextView likes_field = (TextView)v.findViewById(R.id.likes_string);
			String likes_text = item.getLikes_string();
    		if (item.getLiked_by_me()==1)  {
    			if (item.getLikes_count()>1)
    					likes_text = ", "+likes_text;
    			likes_text = getResources().getString(R.string.you_liker) + likes_text.trim();
    		}
			likes_field.setText(likes_text);    		
		}

	}

	/**
	 * Flips the like on every cache copy of the post. The count never goes below zero, and the
	 * button and likes line are updated inside the modifier.
	 */
	public void toggleLike(final Button v,WallItem wallItem) {

		WallItemCache.saveForAllCaches(wallItem, new ModifyItem() {

			@Override
			public WallItem modifiedItem(WallItem item) {
				Button likeButton = v;
				if (item.getLiked_by_me() == 1) {
					item.setLiked_by_me(0);
					if (item.getLikes_count() > 0)
						item.setLikes_count(item.getLikes_count() - 1);
					
    					likeButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.like0), null, null, null);
    					setLikeView(false);

				} else {
					item.setLiked_by_me(1);
					item.setLikes_count(item.getLikes_count() + 1);
					likeButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.like1), null, null, null);
					setLikeView(true);

				}
				return item;
			}
		});
	}
	
	/**
	 * Appends a centred spinner under the comments; the next showQuickComments clears it together
	 * with the old rows.
	 */
	private void showCommentsLoading() {
		LinearLayout cv = (LinearLayout) findViewById(R.id.comments_wrapper);
		FrameLayout fl = new FrameLayout(this);
		fl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
		ProgressBar progress = new ProgressBar(this);
		progress.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
		fl.addView(progress);
		cv.addView(fl);
	}
	
	private void reloadDetails(String stripId) {
		// With no post to show yet, a blocking dialog covers the screen; otherwise only an inline
		// spinner marks the reload.
		if (wallItem==null) {
			progressDialog.show();
		} else {
			showCommentsLoading();
		}
		final String strId = stripId.toString();
		Api.getApiClient().getEntryDetail(stripId, new MegodooApiClient.Callback<WallItem>() {

			@SuppressLint("NewApi")
			@Override
			public void onCallbackRun(final WallItem obj, air.megodoo.api.Error error) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					if (isCommentsLoaded) {
					}
				}
				if (error != null) {
					Log.e(TAG, "get detail error: " + error.getCode() + ": "	+ error.getMessage());
					// Error code -2 shows the "deleted" message and also cancels this post's
					// notification; other errors show the general message.
					if(error.getCode() == -2){
						Notifications.cancelNotification(DetailActivity.this, strId);					
						Toast toast = Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.can_not_load_entry_detail_del), Toast.LENGTH_LONG);
						toast.show();
					}else{
						Toast toast = Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.can_not_load_entry_detail), Toast.LENGTH_LONG);
						toast.show();
					}
					// A first load that fails closes the screen; a failed refresh keeps the post
					// already shown.
					if (!isRefresh)
					    finish();
				} else {
					Log.e(TAG, "get detail result: " + obj);
					if (obj != null) {
						Log.e(TAG, "Refresh comments start");
						Log.e(TAG, "obj: " + obj);		
						TabbedWallActivity act = (TabbedWallActivity)AppApplication.getInstance().getCommonActivity();						
						wallItem = obj;						
						Notifications.cancelNotification(DetailActivity.this, wallItem.getStrip_id());							
						// When the intent gave no type, the fetched item's type is used for the
						// cache key and the tab choice, with the same mapping as renderDetails.
						if (stripType==null) {
							stripType = obj.getStrip_type();
							if (stripType!=null) {
							 if (stripType.equals("ME")) {
							    act.setNeedTabOnResume("my");
							} else {							
							  if (stripType.equals("FRIENDS"))  {
									act.setNeedTabOnResume("friends");
							  } else {
				              	    act.setNeedTabOnResume("channels");
							  }
							}							
						  }
						}
						// A screen left before the reply does not listen any more.
						if (!isFinishing()) WallItemCache.getCacheForType(stripType).addListener(DetailActivity.this);
						WallItemCache.getCacheForType(stripType).refreshItem(wallItem);
						WallItem oldItem = WallItemCache.getCacheForType(stripType).getItemByStripId(obj.getStrip_id());
						// Inserts the fetched post if the cache lacks it, otherwise refreshes the
						// cached copy.
						if (oldItem == null) {
							Log.e(TAG, "Add to cache " + obj);						
							WallItemCache.getCacheForType(stripType).insertItem(obj);
						} else {
							
							Log.e(TAG, "Refresh cache " + obj);
							WallItemCache.getCacheForType(stripType).refreshItem(obj);
						}
						// A first load asks for one scroll to the bottom once the image arrives.
						if (!isRefresh) scrollingNeedToDown = true;
						// Comments are rebuilt before the rebind, and isRefresh is set only after
						// both, so later failures no longer close the screen.
						showQuickComments(wallItem);						
						refreshData();
						isRefresh = true;
						
						
					} else {
						detailActivity.finish();
					}
				}
			}
		});
	}

	@Override
	public void onItemUpdated(WallItemCache cache, WallItem item) {
		Log.e("@@@@@@LIKES@@@@@@@", "LIKE ON ITEM UPD: " + (item!=null ? item.actual().getStrip_id() : "null"));
		String strip_id = getIntent().getStringExtra("strip_id");
		if ( item == null || item.getStrip_id().equals(strip_id)) {			
			if (item != null && item.getIsDeleted()) {
			  finish();
			} else if (item != null) { 
			  wallItem = item;
			  // The repost status poll reports from its own thread.
			  runOnUiThread(new Runnable() {
				  public void run() {
					  refreshData();
				  }
			  });
			}
		}
	}

	@Override
	public void onCacheUpdated(WallItemCache cache, ArrayList<WallItem> items) {
		WallItem tmpWallItem = cache.getItemByStripId(wallItem.getStrip_id());
		Log.e("@@@@@@LIKES@@@@@@@", "LIKE ON CACHE UPD: " + (tmpWallItem!=null ? tmpWallItem.actual().getStrip_id() : "null"));
			if (tmpWallItem != null)
			    wallItem = tmpWallItem;
			refreshData();
	}

	@Override
	public void onCacheError(WallItemCache cache, String error) {

	}


	@Deprecated
	private class UpdateEntryDetailTask extends AsyncTask<Void, Void, Void> {
		String stripId = "";
		View v = null;
		DetailActivity act = null;
		public UpdateEntryDetailTask(String str,View _v,DetailActivity _act) {
			stripId = str;
			v = _v;
			act = _act;
		}

		@Override
		protected Void doInBackground(Void... item) {
			NetworkConnection nc = AppApplication.getInstance()
					.getNetworkConnection();
			nc.startConnection(NetworkConnection.GET_ENTRY_DETAILS, act, stripId, v);
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {

		}
	}
    
	private class UpdateDetailCommentsTask extends AsyncTask<Void, Void, Void> {
		String stripId = "";
		View v = null;
		DetailActivity act = null;
		public UpdateDetailCommentsTask(String str,View _v,DetailActivity _act) {
			stripId = str;
			v = _v;
			act = _act;
		}

		@Override
		protected Void doInBackground(Void... item) {
			NetworkConnection nc = AppApplication.getInstance()
					.getNetworkConnection();
			nc.startConnection(NetworkConnection.GET_COMMENTS_DETAILS, act, stripId, v);
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {

		}
	}
	@Override
    public void onImageProgress (final String url,final int progress) {		
		if (wallItem!=null && wallItem.getImg_url().equals(url)) {
		    progressLoad.post(new Runnable() {
			
				@Override
				public void run() {
					progressLoad.setProgress(progress);
					if (progress < 100) {
						progressLoad.setVisibility(View.VISIBLE);
					} else {
						progressLoad.setVisibility(View.GONE);
					}				
				}
			});
		}
	}	
}

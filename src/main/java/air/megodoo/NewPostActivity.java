/*
 * Composes a new post from one photo or video file path passed in the intent. The screen shows a
 * preview, highlights hashtags in the comment, and lets the user pick social networks and a
 * privacy level. It can also attach the current location. For location, onCreate either geocodes
 * the application's cached fix through locationFinded or first polls for one with
 * refreshLocationTask. A Geocoder call with no result falls back to RequestTask's web lookup, and
 * tapping the location icon runs precisionTask to refine the fix. The lat, longi, precision,
 * geo_fullname and isLocInserted fields are written by these tasks and read when the apply button
 * runs AddItemTask. AddItemTask builds the PostedDataItem in the background and then starts the
 * upload and closes the screen.
 */
package air.megodoo;

import air.megodoo.data.PostedDataItem;
import air.megodoo.data.SocNetworkItem;
import air.megodoo.utils.RotatableImageView;
import air.megodoo.utils.UploadManager;
import air.megodoo.utils.UploaderTask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnEditorActionListener, but onEditorAction only logs the action id; all posting goes
 * through the apply button's AddItemTask.
 */
public class NewPostActivity extends Activity implements OnEditorActionListener
{
	private static final String TAG = "NewPostActivity";

	/**
	 * Built by prepareImageToPost on AddItemTask's background thread, then read by
	 * AddItemTask.onPostExecute on the UI thread to start the upload.
	 */
	private PostedDataItem postedDataItem;
	/**
	 * Static reference to the current instance, set in onCreate, used as the Context for dialogs
	 * and intents and as the target of finish() from listeners and tasks.
	 */
	private static Activity activity;

	/**
	 * Either "video_chunk" or "image_chunk", chosen in onCreate from the IS_VIDEO extra and copied
	 * into the posted item.
	 */
	private String contentType;
	/**
	 * File path from the PATH extra; it becomes the item's file name, url and data, and the video
	 * player's url.
	 */
	private String url;

	protected ProgressDialog progressDialog;
	private EditText commentText;
	private String comment;
	private RotatableImageView image;
	/**
	 * Quarter turns applied to the preview, read from ROTATES_COUNT only for videos; 3 turns show
	 * the thumbnail at 270 degrees and are sent with the post.
	 */
	private int rotates = 0;
	/**
	 * True means the network stays selected for this post and false means it is
	 * cancelled. onResume resets each one from the item's isMastPost.
	 */
	private boolean isSelectedFc = true, isSelectedVk = true, isSelectedTw = true, isSelectedLj = true, isSelectedOd = true;
	private ImageView ico_loc_search;
	private TextView loc_name;
	/**
	 * 0 means no location attached, 2 means precisionTask is searching, 1 means attached;
	 * prepareImageToPost clears the location fields only when it is 0.
	 */
	private int isLocInserted = 0;
	/**
	 * 2 matches the "all" icon and 1 the "group" icon; onResume then sets it from the user's
	 * privacy default by clicking one of them.
	 */
	private int privateStatus = 2;
	/**
	 * The pair 0.0, 0.0 counts as "no point known" in RequestTask and is what prepareImageToPost
	 * sends when no location is attached.
	 */
	private double lat = 0.0, longi = 0.0;
	private String cityName = "";
	private String streetName = "";
	private String house = "";
	private TextView tooltip_label;
	/**
	 * Fix handed to locationFinded when precisionTask ends; it is replaced only by a reading with
	 * a smaller accuracy radius.
	 */
	private Location best_loc;
	/**
	 * Accuracy in meters from before a precisionTask round, compared with the new precision to
	 * decide whether to keep polling.
	 */
	private float old_prec;

	// hashtags highlighted in the comment text
	final Pattern pattern = Pattern.compile("\\B#\\w*[\\-0-9a-zA-Zа-яА-Я]+\\w*");
	/**
	 * Comma-joined address; an empty value after the Geocoder lookup is what sends locationFinded
	 * to the RequestTask fallback.
	 */
	private String geo_fullname = "";
	/**
	 * Accuracy radius in whole meters, rounded from Location.getAccuracy().
	 */
	private int precision = 0;
	private int countTextChanges = 0;
	private String lastText = null;
	private boolean keepState = false;	
	/**
	 * True while RequestTask is running; location icon taps are ignored meanwhile, so no search
	 * starts while the fallback lookup is pending.
	 */
	private boolean isRequest = false;

	Thread thr;
	
/**
 * Back leaves the screen through activity.finish(), and when the screen was opened from the widget
 * it first starts the home screen and clears the widget flag; the key event still goes to super.
 */
@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
	if (keyCode == KeyEvent.KEYCODE_BACK)
	{
		if (AppApplication.getInstance().isCameFromWidget())
		{	    	
	    	Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_HOME);
	        startActivity(intent);
			
	        AppApplication.getInstance().setCameFromWidget(false);
	    }   		
		activity.finish();
	}

	return super.onKeyDown(keyCode, event);
}

/**
 * Blocking variant used from precisionTask's worker thread: it sets only fields and touches no
 * views. On an IOException all three address fields stay empty. cityName and streetName take
 * whatever Address returns, which can be null.
 */
private void locationFindedInBackground(Location loc)
{
	this.lat = loc.getLatitude();
	this.longi = loc.getLongitude();
	this.precision = Math.round(loc.getAccuracy());
			
	// Reset first so a failed or empty lookup does not leave the address of an earlier fix.
	cityName = "";
	streetName = "";
	geo_fullname = "";
	
	Geocoder gcd = new Geocoder(AppApplication.getInstance().getBaseContext(), Locale.getDefault());
	try
	{
		// At most one result is requested, so only addresses.get(0) is read.
		List<Address> addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
		if (addresses.size() > 0)
		{
			cityName = addresses.get(0).getLocality();
			streetName  = addresses.get(0).getThoroughfare();
			
			int count = addresses.get(0).getMaxAddressLineIndex();
			// Joins the address lines from count (the last index) down to 0 with ", ", then drops
			// the trailing separator. Example: "X, Y, " becomes "X, Y".
			for(int i = count; i >= 0; i--)
			{
				geo_fullname += addresses.get(0).getAddressLine(i) + ", ";
			}
			if (geo_fullname.length()>2)
			{
				geo_fullname = geo_fullname.substring(0, geo_fullname.length()-2);
			}
		} 
	} catch (IOException e)
	{
		e.printStackTrace();
	}

}

/**
 * Same fields as locationFindedInBackground, plus UI updates. Call it only on the UI thread, since it sets
 * icons and may start RequestTask.
 */
private void locationFinded(final Location loc)
{
	this.lat = loc.getLatitude();
	this.longi = loc.getLongitude();
	this.precision = Math.round(loc.getAccuracy());
	
	cityName = "";
	streetName = "";
	geo_fullname = "";
	
	final Geocoder gcd = new Geocoder(AppApplication.getInstance().getBaseContext(), Locale.getDefault());
	// The Geocoder blocks while it looks the address up, so it runs on a pool thread and the
	// fields and icons are set on the UI thread when it returns.
	new AsyncTask<Void, Void, List<Address>>()
	{
		@Override
		protected List<Address> doInBackground(Void... params)
		{
			try
			{
				return gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			} catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Address> addresses)
		{
			// Null means the Geocoder threw; the fields stay empty and neither the icon nor the
			// fallback request is touched.
			if (addresses == null)
			{
				return;
			}
			if (addresses.size() > 0)
			{
				cityName = addresses.get(0).getLocality();
				streetName  = addresses.get(0).getThoroughfare();
			
				int count = addresses.get(0).getMaxAddressLineIndex();
				for(int i = count; i >= 0; i--)
				{
					geo_fullname += addresses.get(0).getAddressLine(i) + ", ";
				}
				if (geo_fullname.length()>2)
				{
					geo_fullname = geo_fullname.substring(0, geo_fullname.length()-2);
				}
			}
			// An empty address after the lookup starts the web fallback; its "null" argument is
			// never read, since RequestTask uses the lat and longi fields set above.
			if (geo_fullname.length() > 0)
			{
				// State 1 (attached) shows the "location off" icon, which a tap will detach;
				// otherwise the "found" icon invites attaching.
				if(isLocInserted==1)
				{
					ico_loc_search.setImageResource(R.drawable.ic_location_location_off);
				}
				else
				{
					ico_loc_search.setImageResource(R.drawable.ic_location_found);
				}
			}
			else
			{
				new RequestTask().execute("null");
			}
		}
	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
				
		// All setup runs only when checkRunning allows it; otherwise no views are bound or
		// listeners set after super.onCreate.
		if (AppApplication.getInstance().checkRunning(NewPostActivity.this))
		{	
		lastText = null;
		activity = this;

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		url = (String) extras.get("PATH");
		// IS_VIDEO arrives as a String; a missing extra parses as false, which selects the image
		// branch.
		boolean isVideo = Boolean.parseBoolean((String) extras.get("IS_VIDEO"));

		Log.i(TAG, "path of resources:  " + url);

		setContentView(R.layout.activity_new_post);

		image = (RotatableImageView) findViewById(R.id.image);
		loc_name = (TextView) findViewById(R.id.geo_location);
		ico_loc_search = (ImageView) findViewById(R.id.ico_loc_search);
		
		// With the user's geolocation switched off, the panel is hidden and no location lookup
		// starts.
		if (AppApplication.getInstance().getMegodooUser().getGeolocOff() == 1)
		{
			findViewById(R.id.geo_panel).setVisibility(View.GONE);
			findViewById(R.id.loc_hr).setVisibility(View.GONE);		
		}
		else
		{
			// A fix already cached by the application is geocoded at once; without one,
			// refreshLocationTask polls for up to five seconds first.
			if (AppApplication.getLocation() != null)
			{
				locationFinded(AppApplication.getLocation());
			}
			else
			{
				refreshLocationTask rlt = new refreshLocationTask();
				rlt.execute();
			}
		}
		
		
		if (isVideo)
		{
			image.setTag(url);
			// Builds a small frame thumbnail from the video file, cropped to 240 by 240 below; the
			// full-size frame is recycled because only the cropped copy is shown.
			Bitmap fullThumb = ThumbnailUtils.createVideoThumbnail(url, Thumbnails.MINI_KIND);
			if (fullThumb != null)
			{
				Bitmap thumb = ThumbnailUtils.extractThumbnail(fullThumb, 240, 240);
				if (!fullThumb.isRecycled())
				{
					fullThumb.recycle();
				}
				image.setImageBitmap(thumb);
				// Rotation is read only for videos; photos are shown through setImageURI without
				// an angle.
				rotates = intent.getIntExtra("ROTATES_COUNT", 0);
				image.setAngle(rotates * 90);
				contentType = "video_chunk";

				findViewById(R.id.play_button).setVisibility(View.VISIBLE);
				image.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Tapping the preview plays the original file in PlayerActivity, with an
						// empty converted path.
						Intent in = new Intent(activity, PlayerActivity.class);
						in.putExtra("url", url);				
						in.putExtra("converted_file_path", "");				
						in.putExtra("post_type", "video");
						startActivity(in);
					}
				});
			} 
			else
			{
				// No thumbnail could be made from the video, so the screen closes, returning home
				// first when it was opened from the widget.
				if (AppApplication.getInstance().isCameFromWidget())
    			{	    	
			    	Intent itnt = new Intent(Intent.ACTION_MAIN);
			        itnt.addCategory(Intent.CATEGORY_HOME);
			        startActivity(itnt);
					
			        AppApplication.getInstance().setCameFromWidget(false);
			    }   	
				finish();
			}
		} 
		else
		{
			image.setTag(url);
			image.setImageURI(Uri.parse(url));
			contentType = "image_chunk";
		}

		// These defaults are replaced in onResume from each network's isMastPost value.
		isSelectedFc = true;
		isSelectedVk = true;
		isSelectedTw = true;
		isSelectedLj = true;
		isSelectedOd = true;

		FrameLayout cancel = (FrameLayout) findViewById(R.id.go_back_action_btn);
		FrameLayout apply = (FrameLayout) findViewById(R.id.ok_action_btn);

		// Cancel follows the same exit as Back: home screen when opened from the widget, then
		// finish, which also dismisses any spinner.
		cancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (AppApplication.getInstance().isCameFromWidget())
    			{	    	
			    	Intent intent = new Intent(Intent.ACTION_MAIN);
			        intent.addCategory(Intent.CATEGORY_HOME);
			        startActivity(intent);
					
			        AppApplication.getInstance().setCameFromWidget(false);
			    }   				
				
				finish();
			}
		});

		apply.setOnClickListener(new OnClickListener()
		{
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v)
			{
				// The spinner stays up until finish() dismisses it, which
				// AddItemTask.onPostExecute triggers after starting the upload.
				progressDialog = new ProgressDialog(activity);
				progressDialog.setTitle(activity.getString(R.string.please_wait));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
				AddItemTask ait =  new AddItemTask();
				
				// From Honeycomb on, execute() queues on one shared serial executor, so the pool
				// executor is used to run the task in parallel with other AsyncTasks.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
					ait.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else
				{
					ait.execute();
				}
			}
		});
		
		tooltip_label = (TextView) findViewById(R.id.tooltip_label);
		
		String tl_txt = getResources().getString(R.string.new_post_tooltip);
		
		// Colors the tooltip text up to and including the character after its first ")"; for "Tip)
		// rest" indexOf is 3, so "Tip) " turns yellow and "rest" stays plain. Without a ")",
		// indexOf is -1 and only the first character is colored.
		String html_txt =    "<font color=\"#ffff88\">" 
							+ tl_txt.substring(0, tl_txt.indexOf(")")+2)
							+ "</font>" 
							+ tl_txt.substring(tl_txt.indexOf(")")+2);
		
		tooltip_label.setText(Html.fromHtml(html_txt));
		commentText = (EditText) findViewById(R.id.text);
		commentText.setOnTouchListener(new View.OnTouchListener()
	    {
	        @Override
	        public boolean onTouch(View v, MotionEvent event)
	        {
    			// Returns false so the EditText still handles the touch and takes focus; the
    			// tooltip is hidden on the first touch.
    			tooltip_label.setVisibility(View.GONE);
	            return false;
	        }
	    });			
		
		    commentTextListener = new TextWatcher()
		    {
		        public void onTextChanged(CharSequence s, int start, int before, int count){}
		 
		        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		         
		        public void afterTextChanged(Editable s)
		        {
		        	// Over 140 characters, only the first 140 get the blue span; shorter text gets
		        	// a white span. Hashtags then get an orange background.
		        	if (s.length()>0)
		        	{
		                
		        		if (s.length()>140)
		        		{
		        			s.setSpan(new ForegroundColorSpan(Color.parseColor("#31b5e5")), 0, 140, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        		}
		        		else
		        		{
		        			s.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, (s.length() - 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        		}
		        		
		    	        // The leading \B means a "#" preceded by a word character does not start a
		    	        // tag: in "a#b x #tag1" only "#tag1" is highlighted.
		    	        Matcher matcher = pattern.matcher(s);
		    	        
		    	        while (matcher.find())
		    	        {
		        	        s.setSpan(new BackgroundColorSpan( Color.parseColor("#fe8801")), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	        }
		            } 
		        }
		    };

		
		
		commentText.addTextChangedListener(commentTextListener);
		
		ico_loc_search.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A tap in state 1 detaches the location and restores the placeholder text, a tap
				// in state 0 starts a new search, and a tap in state 2 (search running) does
				// nothing.
				if (!isRequest)
				{
					if (isLocInserted==1)
					{
						ico_loc_search.setImageResource(R.drawable.ic_location_found);
						loc_name.setText(getResources().getString(R.string.shoot_place));
						isLocInserted = 0;
					}
					else if (isLocInserted==0)
					{
						// Call back new task
						precisionTask pt = new precisionTask();
						pt.execute();
					}
				}
			}
		});
	  }
	}

	@Override
	protected void onResume()
	{
		// Runs on every return to the screen, including after an authorization activity, so the
		// icons and flags are rebuilt from the current network list each time.
		super.onResume();
		
		final ImageView vkIcon = (ImageView) findViewById(R.id.vk_icon);
		final ImageView fbIcon = (ImageView) findViewById(R.id.fc_icon);
		final ImageView twIcon = (ImageView) findViewById(R.id.tw_icon);
		final ImageView ljIcon = (ImageView) findViewById(R.id.lj_icon);
		final ImageView odIcon = (ImageView) findViewById(R.id.od_icon);


		final ImageView vkIconShad = (ImageView) findViewById(R.id.vk_icon_shad);
		final ImageView fbIconShad = (ImageView) findViewById(R.id.fc_icon_shad);
		final ImageView twIconShad = (ImageView) findViewById(R.id.tw_icon_shad);
		final ImageView ljIconShad = (ImageView) findViewById(R.id.lj_icon_shad);
		final ImageView odIconShad = (ImageView) findViewById(R.id.od_icon_shad);

		// TODO assumes, that there are just 5 soc networks to show!
		for (final SocNetworkItem item : AppApplication.getInstance().getSocNetworkList())
		{
			if (item.getNetId().equals("fc"))
			{
				Log.i(TAG, "fc item.isMastPost()  =  " + item.isMastPost());
				Log.i(TAG, "fc item.isAutorize()  =  " + item.isAutorize());
				
				// The shadow marks a selected network: it is shown only when the network is
				// authorized and isMastPost is set.
				if (item.isAutorize() == false)
				{
					fbIconShad.setVisibility(View.INVISIBLE);
				}
				else if (item.isAutorize() == true && item.isMastPost() == true)
				{
					fbIconShad.setVisibility(View.VISIBLE);
				}
				else
				{
					fbIconShad.setVisibility(View.INVISIBLE);
				}
	
				// The flag is reset from isMastPost on each resume, so toggles made before leaving
				// the screen are replaced.
				if (item.isMastPost() == true)
				{
					isSelectedFc = true;
				}
				else
				{
					isSelectedFc = false;
				}
	
				// Tapping an unselected icon shows its shadow; it selects the network only if it
				// is authorized, otherwise it opens that network's authorization screen and the
				// flag is settled on the next resume. Tapping a selected icon deselects it.
				fbIcon.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (isSelectedFc == false)
						{
							fbIconShad.setVisibility(View.VISIBLE);
	
							if (item.isAutorize() == true)
							{
								isSelectedFc = true;
							}
							else
							{
								Intent in = new Intent(activity, AuthorizationFacebookActivity.class);
								startActivity(in);
							}
						}
						else
						{
							fbIconShad.setVisibility(View.INVISIBLE);
							isSelectedFc = false;
						}
					}
				});
			}if (item.getNetId().equals("vk"))
			{
				Log.i(TAG, "vk item.isMastPost()  =  " + item.isMastPost());
				Log.i(TAG, "vk item.isAutorize()  =  " + item.isAutorize());
				
				if (item.isAutorize() == false)
				{
					vkIconShad.setVisibility(View.INVISIBLE);
				}
				else if (item.isAutorize() == true && item.isMastPost() == true)
				{
					vkIconShad.setVisibility(View.VISIBLE);
				}
				else
				{
					vkIconShad.setVisibility(View.INVISIBLE);
				}
	
				if (item.isMastPost() == true)
				{
					isSelectedVk = true;
				}
				else
				{
					isSelectedVk = false;
				}
	
				vkIcon.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (isSelectedVk == false)
						{
							vkIconShad.setVisibility(View.VISIBLE);
	
							if (item.isAutorize() == true)
							{
								isSelectedVk = true;
							}
							else
							{
								Intent in = new Intent(activity, AuthorizationVkontakteActivity.class);
								startActivity(in);
							}
						}
						else
						{
							vkIconShad.setVisibility(View.INVISIBLE);
							isSelectedVk = false;
						}
					}
				});
			}
			// Same handling as for "fc", with its own authorization activity.
			if (item.getNetId().equals("tw"))
			{
				Log.i(TAG, "tw item.isMastPost()  =  " + item.isMastPost());
				Log.i(TAG, "tw item.isAutorize()  =  " + item.isAutorize());
				
				if (item.isAutorize() == false)
				{
					twIconShad.setVisibility(View.INVISIBLE);
				}
				else if (item.isAutorize() == true && item.isMastPost() == true)
				{
					twIconShad.setVisibility(View.VISIBLE);
				}
				else
				{
					twIconShad.setVisibility(View.INVISIBLE);
				}
	
				if (item.isMastPost() == true)
				{
					isSelectedTw = true;
				}
				else
				{
					isSelectedTw = false;
				}
	
				twIcon.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (isSelectedTw == false)
						{
							twIconShad.setVisibility(View.VISIBLE);
	
							if (item.isAutorize() == true)
							{
								isSelectedTw = true;
							}
							else
							{
								Intent in = new Intent(activity, AuthorizationTwitterActivity.class);
								startActivity(in);
							}
						}
						else
						{
							twIconShad.setVisibility(View.INVISIBLE);
							isSelectedTw = false;
						}
					}
				});
			}
			// Same handling as for "fc", with its own authorization activity.
			if (item.getNetId().equals("lj"))
			{
				Log.i(TAG, "lj item.isMastPost()  =  " + item.isMastPost());
				Log.i(TAG, "lj item.isAutorize()  =  " + item.isAutorize());
				
				if (item.isAutorize() == false)
				{
					ljIconShad.setVisibility(View.INVISIBLE);
				}
				else if (item.isAutorize() == true && item.isMastPost() == true)
				{
					ljIconShad.setVisibility(View.VISIBLE);
				}
				else
				{
					ljIconShad.setVisibility(View.INVISIBLE);
				}
	
				if (item.isMastPost() == true)
				{
					isSelectedLj = true;
				}
				else
				{
					isSelectedLj = false;
				}
	
				ljIcon.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (isSelectedLj == false)
						{
							ljIconShad.setVisibility(View.VISIBLE);
	
							if (item.isAutorize() == true)
							{
								isSelectedLj = true;
							}
							else
							{
								Intent in = new Intent(activity, AuthorizationLJournalActivity.class);
								startActivity(in);
							}
						}
						else
						{
							ljIconShad.setVisibility(View.INVISIBLE);
							isSelectedLj = false;
						}
					}
				});
			}
			// Same handling as for "fc", with its own authorization activity.
			if (item.getNetId().equals("od"))
			{
				Log.i(TAG, "od item.isMastPost()  =  " + item.isMastPost());
				Log.i(TAG, "od item.isAutorize()  =  " + item.isAutorize());
				
				if (item.isAutorize() == false)
				{
					odIconShad.setVisibility(View.INVISIBLE);
				}
				else if (item.isAutorize() == true && item.isMastPost() == true)
				{
					odIconShad.setVisibility(View.VISIBLE);
				}
				else
				{
					odIconShad.setVisibility(View.INVISIBLE);
				}
	
				if (item.isMastPost() == true)
				{
					isSelectedOd = true;
				}
				else
				{
					isSelectedOd = false;
				}
	
				odIcon.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (isSelectedOd == false)
						{
							odIconShad.setVisibility(View.VISIBLE);
	
							if (item.isAutorize() == true)
							{
								isSelectedOd = true;
							}
							else
							{
								Intent in = new Intent(activity, AuthorizationOdnoklassnikiActivity.class);
								startActivity(in);
							}
						}
						else
						{
							odIconShad.setVisibility(View.INVISIBLE);
							isSelectedOd = false;
						}
					}
				});
			}
		}
		
		ImageView privateAllImg = (ImageView) findViewById(R.id.private_all);
		final ImageView privateAllImgShad = (ImageView) findViewById(R.id.private_all_shad);
		ImageView privateGroupImg = (ImageView) findViewById(R.id.private_group);
		final ImageView privateGroupImgShad = (ImageView) findViewById(R.id.private_group_shad);		
		
		// Sets the shadows from the current privateStatus; the performClick below then applies the
		// user's default, so each resume ends on that default.
		if (privateStatus == 1)
		{
			privateAllImgShad.setVisibility(View.INVISIBLE);
			privateGroupImgShad.setVisibility(View.VISIBLE);
		}
		else
		{
			privateAllImgShad.setVisibility(View.VISIBLE);
			privateGroupImgShad.setVisibility(View.INVISIBLE);
		}
			
		privateAllImg.setOnClickListener(new OnClickListener()
		{
					@Override
					public void onClick(View v)
					{		
						privateAllImgShad.setVisibility(View.VISIBLE);
						privateGroupImgShad.setVisibility(View.INVISIBLE);						
						privateStatus = 2;
					}
				});
				
				privateGroupImg.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						privateAllImgShad.setVisibility(View.INVISIBLE);
						privateGroupImgShad.setVisibility(View.VISIBLE);	
						privateStatus = 1;
					}
				});	
				// performClick runs the listener just set, updating the shadows and privateStatus
				// together.
				if (AppApplication.getInstance().getMegodooUser().getPrivacyDefault()==1)
				{
					privateGroupImg.performClick();
				}
				else
				{
					privateAllImg.performClick();
				}
				
	}

	@Override
	public void finish()
	{
		// Every exit path reaches here (Back, Cancel and the finished AddItemTask), so the spinner
		// is dismissed and AppApplication.clearLocation is called on each of them.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		
		AppApplication.clearLocation();
		super.finish();
		
    	 
	}

	/**
	 * Called from AddItemTask.doInBackground after canceledSn is built. It copies the comment,
	 * content type, path, network lists, rotation, location and privacy into a new PostedDataItem.
	 */
	public void prepareImageToPost()
	{

		AppApplication.getInstance().setImageAdded(true);

		Log.i(TAG, "<<<<<<<<<<>>>>>>>>>>megodoo user!!!!!!!!!!!  = " + AppApplication.getInstance().getMegodooUser().getUserName());

		postedDataItem = new PostedDataItem(AppApplication.getInstance().getMegodooUser().getUserName(), AppApplication.getInstance()
		        .getMegodooUser().getIconUrl());

		comment = commentText.getText().toString();
		postedDataItem.setComment(comment);
		postedDataItem.setContentType(contentType);
		postedDataItem.setLocale(Locale.getDefault().toString());
		postedDataItem.setFileName(url);
		postedDataItem.setUrl(url);
		postedDataItem.setData(url);
		
		String snList = "";

		// Lists each network that is authorized and set to isMastPost, comma-joined; with fc and
		// vk qualifying, snList becomes "fc,vk" after the trailing comma is cut.
		for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList())
		{
			if (item.isMastPost() && item.isAutorize()) snList += item.getNetId() + ",";
		}

		if (snList.length() > 0) snList = snList.substring(0, snList.length() - 1);
		
		postedDataItem.setSnList(snList);
		postedDataItem.setEdited("");
		// canceledSn is filled by AddItemTask right before this call and is null until then.
		postedDataItem.setSnCancelList(canceledSn);
		postedDataItem.setRotates(rotates);
		
		// With no location attached, zeros and empty strings are sent, so a fix found earlier on
		// this screen is not posted.
		if (isLocInserted == 0)
		{
			lat = 0.0;
			longi = 0.0;
			cityName = "";
			streetName = "";
			house = "";
			geo_fullname = "";
			precision = 0;
		}
		postedDataItem.setLatitude(lat);
		postedDataItem.setLongitude(longi);
		postedDataItem.setCity(cityName);
		postedDataItem.setStreet(streetName);
		postedDataItem.setHouse(house);
		postedDataItem.setPrecision(precision);
		postedDataItem.setGeo_fullname(geo_fullname);
		postedDataItem.setPrivateStatus(privateStatus);
		Log.i(TAG, "FULL IMEM  " + postedDataItem.toString());
	}
	
	private TextWatcher commentTextListener;

	/**
	 * Comma-joined ids of networks that would post by default but were deselected on this screen.
	 */
	private String canceledSn;

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    // Returns false so the editor's default action handling still runs.
	    Log.e("onEditorAction", actionId+"");
	    return false;
	}

	/**
	 * Runs once per apply tap. The background part builds canceledSn and the posted item, and
	 * onPostExecute on the UI thread starts the upload and closes the screen.
	 */
	class AddItemTask extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			
			AppApplication.getInstance().setImageAdded(true);

			canceledSn = "";
			// A network is cancelled only when it is authorized, set to isMastPost and deselected
			// here; with vk and tw deselected the result is "vk,tw".
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList())
			{
				if (item.getNetId().equals("fc") && item.isAutorize() && item.isMastPost() && isSelectedFc == false) canceledSn += "fc,";
				if (item.getNetId().equals("vk") && item.isAutorize() && item.isMastPost() && isSelectedVk == false) canceledSn += "vk,";
				if (item.getNetId().equals("tw") && item.isAutorize() && item.isMastPost() && isSelectedTw == false) canceledSn += "tw,";
				if (item.getNetId().equals("lj") && item.isAutorize() && item.isMastPost() && isSelectedLj == false) canceledSn += "lj,";
				if (item.getNetId().equals("od") && item.isAutorize() && item.isMastPost() && isSelectedOd == false) canceledSn += "od,";
			}

			if (canceledSn.length() > 0) canceledSn = canceledSn.substring(0, canceledSn.length() - 1);
			Log.i(TAG, "%%%%%%%%%%%  DELETED sn  =  " + canceledSn);
			
			prepareImageToPost();			
			
			return null;
		}
		
		@SuppressLint("NewApi")
    	@Override
    	protected void onPostExecute(Void result)
    	{
    		super.onPostExecute(result);
    		

    		// Without a user photo url the item's own url (the file path) is used.
    		if (postedDataItem.getPhotoUserUrl() == null){
    			postedDataItem.setPhotoUserUrl(postedDataItem.getUrl());
    		}
    		
			UploaderTask task = new UploaderTask(postedDataItem);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postedDataItem);
			}
			else
			{
				task.execute(postedDataItem);
			}
				
			
			// The task is registered with UploadManager after it has been started.
			UploadManager.getInstance().addUpload(task);
			
			if (AppApplication.getInstance().isCameFromWidget())
			{	    	
		    	Intent intent = new Intent(Intent.ACTION_MAIN);
		        intent.addCategory(Intent.CATEGORY_HOME);
		        startActivity(intent);
				
		        AppApplication.getInstance().setCameFromWidget(false);
		    }    		    
			
			// finish() dismisses the spinner; the preview bitmap is released below.
			activity.finish();
    		   		
    		// The bitmap is recycled only after finish(), and taken out of the image view first,
    		// since the screen may still be drawn while it closes.
    		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
    		image.setImageDrawable(null);
    		if (!shown.isRecycled())
    		{
    			shown.recycle();
    		}

    		// the wall should open the "my" tab when shown again
			((TabbedWallActivity)AppApplication.getInstance().getCommonActivity()).setNeedTabOnResume("my");
		}
	}
	
	/**
	 * Refines the fix when the location icon is tapped. Each round asks for a fresh fix, waits up
	 * to five seconds, and geocodes it in the background. Rounds repeat while the accuracy radius
	 * keeps shrinking.
	 */
	class precisionTask extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();			
			// State 2 marks the search as running until onPostExecute sets 1 or hides the icon.
			isLocInserted = 2;
			best_loc = AppApplication.getLocation();
			
			loc_name.setText(geo_fullname + " (± "+precision+" "+getResources().getString(R.string.geoloc_meters)+")");
			ico_loc_search.setImageResource(R.drawable.ic_location_searching);			
		}

		@Override
		protected Void doInBackground(Void... params)
		{
            while (true) 
            {
            	try 
            	{
					// Progress code 3 makes onProgressUpdate call AppApplication.refreshLocation
					// on the UI thread before this round polls.
					publishProgress(3);
					
					old_prec = precision;
					// Polls once a second for up to five seconds, publishing 0 and 1 alternately
					// so the icon blinks, and stops early once a fix exists.
					for(int times = 0; times < 5; times++)
					{
						publishProgress(times%2);
						TimeUnit.SECONDS.sleep(1);
						if(AppApplication.getLocation() != null)
						{
							break;
						}
					}
					
					if (AppApplication.getLocation() == null)
					{
						break;
					}
					else
					{
						locationFindedInBackground(AppApplication.getLocation());
						
						// A smaller radius means a better fix: from 50 m to 20 m keeps the fix and
						// runs another round, while 20 m to 20 m ends the search.
						if (old_prec > precision)
						{
							best_loc = AppApplication.getLocation();
							publishProgress(2);
						}
						else
						{
							break;
						}
					}
					
					
				} 
            	catch (InterruptedException e) 
            	{
					e.printStackTrace();
					break;
				}
            } 
            return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			// Codes: 0 shows the found icon, 1 the searching icon, 2 the address with its radius,
			// and 3 requests a location refresh.
			if (values[0] == 0)
			{
				ico_loc_search.setImageResource(R.drawable.ic_location_found);				
			}
			
			if (values[0] == 1)
			{
				ico_loc_search.setImageResource(R.drawable.ic_location_searching);
			}
			
			if (values[0] == 2)
			{
				// An address shorter than two characters counts as not yet resolved, so the
				// in-progress text is shown with the radius.
				if (geo_fullname.length() < 2)
				{
					loc_name.setText(getResources().getString(R.string.geoloc_proc) + " (± "+precision+" "+getResources().getString(R.string.geoloc_meters)+")");
				}
				else
				{
					loc_name.setText(geo_fullname + " (± "+precision+" "+getResources().getString(R.string.geoloc_meters)+")");
				}
			}
			
			if (values[0] == 3)
			{
				AppApplication.refreshLocation();
			}
			
		}
		
    	@Override
    	protected void onPostExecute(Void result)
    	{
    		super.onPostExecute(result);

    		// With any fix available, the location is attached (state 1) and best_loc is geocoded
    		// again through locationFinded; otherwise the icon is hidden and the failure text is
    		// shown.
    		if (AppApplication.getLocation() != null)
			{
    			isLocInserted = 1;
    			locationFinded(best_loc);
			}
			else
			{					
				ico_loc_search.setVisibility(View.GONE);
				loc_name.setText(getResources().getString(R.string.geo_fail));
			}	
				
			
    	}
		
	}
	
	
	/**
	 * Used by onCreate when no fix is cached: it asks for a refresh, blinks the icon while
	 * polling, then geocodes the fix or shows the failure text.
	 */
	class refreshLocationTask extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		
			loc_name.setText(getResources().getString(R.string.geoloc_proc));
			AppApplication.refreshLocation();
			ico_loc_search.setImageResource(R.drawable.ic_location_searching);			
		}

		@Override
		protected Void doInBackground(Void... params)
		{
            // The outer loop body always ends in break, so at most one pass of five one-second
            // waits runs.
            while (true) 
            {
            	try 
            	{
					for(int times = 0; times < 5; times++)
					{
						publishProgress(times%2);
						TimeUnit.SECONDS.sleep(1);
						if(AppApplication.getLocation() != null)
						{
							break;
						}
					}
					
					break;
					
				} 
            	catch (InterruptedException e) 
            	{
					e.printStackTrace();
					break;
				}
            } 
            return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			if (values[0] == 0)
			{
				ico_loc_search.setImageResource(R.drawable.ic_location_found);				
			}
			
			if (values[0] == 1)
			{
				ico_loc_search.setImageResource(R.drawable.ic_location_searching);
			}			
		}
		
    	@Override
    	protected void onPostExecute(Void result)
    	{
    		super.onPostExecute(result);
    		
    		if (AppApplication.getLocation() != null)
			{
				locationFinded(AppApplication.getLocation());
			}
			else
			{					
				ico_loc_search.setVisibility(View.GONE);
				loc_name.setText(getResources().getString(R.string.geo_fail));
			}	
			
    	}
		
	}
	
	
	
	
	/**
	 * Web reverse-geocoding fallback for when the Geocoder gave no address. It reads the lat and
	 * longi fields rather than its argument and returns a comma-joined address, or "" on any
	 * failure.
	 */
	class RequestTask extends AsyncTask<String, String, String>
	{

	    @Override
	    protected String doInBackground(String... uri)
	    {
			isRequest = true;
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpResponse response;
	        String responseString = "";
	        try
	        {
	        	// A request is sent only when a point is known (not 0, 0). Otherwise "" is
	        	// returned, which onPostExecute shows as a failure.
	        	if ((lat!=0.0) || (longi!=0.0))
	        	{
	        		// Asks the Google Maps geocoding web service for the address at lat,longi,
	        		// with results in Russian.
	        		response = httpclient.execute(new HttpGet("http://maps.googleapis.com/maps/api/geocode/json?latlng="+lat+","+longi+"&sensor=true&language=ru"));
	        		
		            StatusLine statusLine = response.getStatusLine();
		            if (statusLine.getStatusCode() == HttpStatus.SC_OK)
		            {
			            ByteArrayOutputStream out = new ByteArrayOutputStream();
			            response.getEntity().writeTo(out);
			            out.close();
		            	JSONObject json = new JSONObject(out.toString());
		            	// Only the first result's formatted_address is used; an empty results
		            	// array throws JSONException, and the caught exception leads to "" being
		            	// returned.
		            	String k = json.getJSONArray("results").getJSONObject(0).getString("formatted_address");
		            	// Reverses the comma-separated parts to match the Geocoder loop's order:
		            	// "Street 1, City, Country" becomes "Country, City, Street 1".
		            	String[] sts = k.split(", ");
		            	for(int i = sts.length -1; i >= 0; i--)
		            	{
		            		responseString += sts[i];
		            		if (i > 0) responseString += ", ";
		            	}
		            	return responseString;
		            }
		            else
		            {
		                // On a non-200 status the body is closed unread and the reason logged; the
		                // method then returns "".
		                response.getEntity().getContent().close();
		                Log.e("Google geo error", statusLine.getReasonPhrase());
		            }
	        	}
	        }
	        catch (ClientProtocolException e)
	        {
	        }
	        catch (IOException | JSONException e)
	        {
	        }
	        return responseString;
	    }

	    @Override
	    protected void onPostExecute(String result)
	    {
	        super.onPostExecute(result);
	        // An empty result counts as failure: the location icon is hidden and the failure text
	        // replaces the address.
	        if (result.length() > 0)
	        {
	        	geo_fullname = result;
				// Only an attached location (state 1) also updates the text with the new address
				// and radius; otherwise only the icon changes.
				if(isLocInserted==1)
				{
					ico_loc_search.setImageResource(R.drawable.ic_location_location_off);
					loc_name.setText(geo_fullname + " (± "+precision+" "+getResources().getString(R.string.geoloc_meters)+")");
				}
				else
				{
					ico_loc_search.setImageResource(R.drawable.ic_location_found);
				}
	        }
	        else
	        {
				ico_loc_search.setVisibility(View.GONE);
	        	loc_name.setText(getResources().getString(R.string.geo_fail));
	        }
			// Cleared only here, after both the success and failure branches, so location icon
			// taps work again once the lookup has finished.
			isRequest = false;
	    }
	}

}

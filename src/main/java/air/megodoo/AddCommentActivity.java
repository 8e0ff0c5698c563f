/*
 * Lets the user add a comment to a captured photo or video and send it out. onCreate reads the
 * file path and the video flag from the intent, shows a preview, and wires up the 140-character
 * comment field, the 1000-character second text field and the buttons. onResume rebuilds the four
 * network switches from the application's network list each time the screen comes back, and keeps
 * one selection flag per network. Apply starts AddItemTask: its background step turns the flags
 * into a cancelled-network list and fills a PostedDataItem through prepareImageToPost. Its UI step
 * hands that item to a new UploaderTask, registers the task with UploadManager and closes the
 * screen.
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
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.ankri.views.Switch;

import java.util.Locale;

public class AddCommentActivity extends Activity {
	
	private final static String TAG = "AddCommentActivity";
	
	/**
	 * Holds the most recently created instance. Listeners and AddItemTask use it as the Context
	 * for starting screens and to finish the screen once the upload has started.
	 */
	private static Activity activity;
	
	Thread thr;
	
	private RotatableImageView image;
	
	private EditText commentText;
	
	private EditText ljText;
	
	private TextView charsLeft;
	
	private FrameLayout ljTextWrap;
	
	private String comment;
	
	private Switch privateStatusSwitch;
	
	/**
	 * Local file path from the PATH extra. It is used for the preview, for playback, and as the
	 * file name, url and data of the posted item.
	 */
	private String url;
	
	/**
	 * Either video_chunk or image_chunk, set in onCreate and copied into the posted item.
	 */
	private String contentType;
	
	
	/**
	 * A new dialog is created on each Apply tap, and finish() dismisses it.
	 */
	protected ProgressDialog progressDialog;
	
	private PostedDataItem postedDataItem;
	
	/**
	 * Count of quarter turns taken from ROTATES_COUNT. It is read only for videos, so image posts
	 * send 0.
	 */
	private int rotates = 0;
	/**
	 * Comma-separated network ids, built in AddItemTask.doInBackground before prepareImageToPost
	 * copies them into the item. It is null until then.
	 */
	private String canceledSn;
	/**
	 * One flag per network id; true means the network should get the post. onResume sets each flag
	 * from isMastPost, and the switch listeners change them afterwards.
	 */
	private boolean isSelectedFc = true;
	private boolean isSelectedVk = true;
	private boolean isSelectedTw = true;
	private boolean isSelectedLj = true;
	
	@Override
	   public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // All of the setup below runs only when checkRunning(this) returns true.
	    if (AppApplication.getInstance().checkRunning(this)){
	    activity = this;
	
	    Intent intent = getIntent();
	    Bundle extras = intent.getExtras();
	    url = (String) extras.get("PATH");
	    // IS_VIDEO arrives as a string. Only "true", in any letter case, gives true; a missing
	    // extra parses as false.
	    boolean isVideo = Boolean.parseBoolean((String) extras.get("IS_VIDEO"));
	    Log.i(TAG, "path of resources:  " + url);
	    setContentView(R.layout.add_comment_activity);
	    image = (RotatableImageView) findViewById(R.id.image);
	    if (isVideo) {
	     image.setTag(url);
	     Bitmap bmp1 = ThumbnailUtils.createVideoThumbnail(url, MediaStore.Video.Thumbnails.MINI_KIND);
	     // The mini video thumbnail is cropped to a 240 x 240 square; the source bitmap is
	     // recycled straight after because only the cropped copy is shown. A video with no
	     // thumbnail gives null for both, and no preview is shown.
	     Bitmap bmp = ThumbnailUtils.extractThumbnail(bmp1, 240, 240);
	     if (bmp1 != null)
	      bmp1.recycle();
	     image.setImageBitmap(bmp);
	     rotates = intent.getIntExtra("ROTATES_COUNT", 0);
	     // Each turn adds 90 degrees, so a ROTATES_COUNT of 3 shows the preview turned by 270
	     // degrees.
	     image.setAngle(rotates * 90);
	     contentType = "video_chunk";
	     findViewById(R.id.play_button).setVisibility(View.VISIBLE);
	     image.setOnClickListener(new View.OnClickListener() {

	      @Override
	      public void onClick(View v) {
	       // Plays the local file directly, passing an empty converted path and the video post
	       // type as extras.
	       Intent in = new Intent(activity, PlayerActivity.class);
	       in.putExtra("url", url);
	       in.putExtra("converted_file_path", "");
	       in.putExtra("post_type", "video");
	       startActivity(in);
	      }
	     });
	    } else {
	     image.setTag(url);
	     // The image preview is loaded straight from the path and gets no rotation.
	     image.setImageURI(Uri.parse(url));
	     contentType = "image_chunk";
	    }
	    isSelectedFc = true;
		isSelectedVk = true;
		isSelectedTw = true;
		isSelectedLj = true;
	    commentText = (EditText) findViewById(R.id.text);
	    charsLeft	= (TextView) findViewById(R.id.charsLeft);
	    commentText.addTextChangedListener(new TextWatcher(){

	     @Override
	     public void beforeTextChanged(CharSequence s, int start, int count,
	       int after) {
	     }

	     @Override
	     public void onTextChanged(CharSequence s, int start, int before,
	       int count) {
	      // Counts down from 140 on every change; for example, 25 typed characters show 115. This
	      // listener only shows the count and does not limit the input.
	      charsLeft.setText(String.valueOf(140 - commentText.length()));
	     }

	     @Override
	     public void afterTextChanged(Editable s) {
	     }
	    });
	    
	    // add listener for comment editing text area.
	    // forbid enter new lines inside of this EditText
	    commentText.setOnKeyListener(new View.OnKeyListener() {

	     @Override
	     public boolean onKey(View v, int keyCode, KeyEvent event) {
	      // ENTER is consumed for both key down and key up, so a hardware Enter adds no line.
	      // Every other key passes through.
	      if (keyCode == KeyEvent.KEYCODE_ENTER)
	       return true;
	      return false;
	     }
	    });
	    
			    ljText = (EditText) findViewById(R.id.lj_text);
			    ljTextWrap = (FrameLayout) findViewById(R.id.lj_text_wrap);
			    final TextView ljCharsLeft	= (TextView) findViewById(R.id.ljCharsLeft);
			    ljText.addTextChangedListener(new TextWatcher(){

			     @Override
			     public void beforeTextChanged(CharSequence s, int start, int count,
			       int after) {
			     }

			     @Override
			     public void onTextChanged(CharSequence s, int start, int before,
			       int count) {
			    	 // Works like the comment counter, but counts down from 1000.
			    	 ljCharsLeft.setText(String.valueOf(1000 - ljText.length()));
			     }

			     @Override
			     public void afterTextChanged(Editable s) {
			     }
			    });
	    
			    
	    Button apply = (Button) findViewById(R.id.apply_button);
	    Button cancel = (Button) findViewById(R.id.cancel_button);

	    cancel.setOnClickListener(new View.OnClickListener() {

	     @Override
	     public void onClick(View v) {
	      // Goes through the overridden finish() below, which dismisses any dialog first.
	      finish();
	     }
	    });
	    
	    apply.setOnClickListener(new View.OnClickListener() {

	     @SuppressLint("NewApi")
	     @Override
	     public void onClick(View v) {
	      // One tap starts one upload: cancelling the dialog does not stop the task.
	      v.setEnabled(false);
	      //create progress dialog for wait while whole large image file under uploading
	      progressDialog = new ProgressDialog(activity);
	      
	      progressDialog.setTitle(activity.getString(R.string.please_wait));
	      progressDialog.setIndeterminate(true);
	      progressDialog.setCancelable(true);
	      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	      progressDialog.show();
	      
	      AddItemTask task = new AddItemTask();
	       
	       // From Honeycomb on, execute() runs tasks one at a time on a shared serial executor.
	       // The thread pool lets this task run beside other AsyncTasks that are already running.
	       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	    	   
	      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	       }
	      else
	       task.execute();
	     }
	    });
	   }
	}
	
	  /**
	   * Runs on every return to the screen. After an authorization screen closes, the switches,
	   * icons and flags are rebuilt from the current network list.
	   */
	  @Override
	  protected void onResume() {
	   super.onResume();
	   final ImageView vkIcon = (ImageView)findViewById(R.id.vk);
	   final ImageView fbIcon = (ImageView)findViewById(R.id.fc);
	   final ImageView twIcon = (ImageView)findViewById(R.id.tw);
	   final ImageView ljIcon = (ImageView)findViewById(R.id.lj);
	   
	   final Switch vkSwitch =(Switch)findViewById(R.id.vk_switch);
	   final Switch fbSwitch = (Switch)findViewById(R.id.fb_switch);
	   final Switch twSwitch = (Switch)findViewById(R.id.tw_switch);
	   final Switch ljSwitch = (Switch)findViewById(R.id.lj_switch);
	   
	   // Each id is matched on its own. A network missing from the list keeps its switch as laid
	   // out and its flag as last set.
	   for (final SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()){
		    if (item.getNetId().equals("fc")){
		    	Log.i(TAG, "fc item.isMastPost()  =  " + item.isMastPost());
		    	Log.i(TAG, "fc item.isAutorize()  =  " + item.isAutorize());
		    	fbSwitch.setText(getString(R.string.facebook_name));

		    	// A switch starts checked only when the network is authorized and isMastPost is
		    	// true. The flag set below follows isMastPost alone, so an unauthorized must-post
		    	// network gets a flag of true while its switch is off.
		    	if (!item.isAutorize()){
		    		fbSwitch.setChecked(false);
		    		fbIcon.setImageResource(R.drawable.facebook_icon_disabled);
		    	} else if (item.isAutorize() && item.isMastPost()){
		    		fbSwitch.setChecked(true);
		    		fbIcon.setImageResource(R.drawable.facebook_icon);
		    	} else {
		    		fbSwitch.setChecked(false);
		    		fbIcon.setImageResource(R.drawable.facebook_icon_disabled);
		    	}
		        if(item.isMastPost()){
		        	isSelectedFc = true;
		        } else {
		        	isSelectedFc = false;
		        }
		    	
			    // Each resume attaches a new listener in place of the old one. Checking an
			    // unauthorized network opens its authorization screen and leaves the flag
			    // unchanged; unchecking always clears the flag.
			    fbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			     @Override
			     public void onCheckedChanged(CompoundButton buttonView,
			       boolean isChecked) {
			 			       
			      if(isChecked){
			       fbIcon.setImageResource(R.drawable.facebook_icon);
			       if (item.isAutorize()){
			    	   isSelectedFc = true;
			       } else {
			    	   Intent in = new Intent(activity,
				    	       AuthorizationFacebookActivity.class);
				    	     startActivity(in);
			       }
			      }else{
			       fbIcon.setImageResource(R.drawable.facebook_icon_disabled);
			       isSelectedFc = false;
			      }

			     }
			    });
		    }
		    // Follows the same rules as fc, with vk's own icons and authorization screen.
		    if (item.getNetId().equals("vk")){
		 	Log.i(TAG, "vk item.isMastPost()  =  " + item.isMastPost());
	    	Log.i(TAG, "vk item.isAutorize()  =  " + item.isAutorize());
	    	vkSwitch.setText(getString(R.string.vkontakte_name));
	    	
	    	if (!item.isAutorize()){
	    		vkSwitch.setChecked(false);
	    		vkIcon.setImageResource(R.drawable.vk_icon_disabled);
	    	} else if (item.isAutorize() && item.isMastPost()){
	    		vkSwitch.setChecked(true);
	    		vkIcon.setImageResource(R.drawable.vk_icon);
	    	} else {
	    		vkSwitch.setChecked(false);
	    		vkIcon.setImageResource(R.drawable.vk_icon_disabled);
	    	}
	    	if(item.isMastPost()){
	        	isSelectedVk = true;
	        } else {
	        	isSelectedVk = false;
	        }
	    	
			    vkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			     @Override
			     public void onCheckedChanged(CompoundButton buttonView,
			       boolean isChecked) {
			    
			      
			      if(isChecked){
			       vkIcon.setImageResource(R.drawable.vk_icon);
			       if (item.isAutorize()){
			    	   isSelectedVk = true;
			       } else {
			    	   Intent in = new Intent(activity,
				    	       AuthorizationVkontakteActivity.class);
				    	     startActivity(in);
			       }
			      }else{
			       vkIcon.setImageResource(R.drawable.vk_icon_disabled);
			       isSelectedVk = false;
			      }
			      
			     }
			    });
		    }
		    
		    // Follows the same rules as fc, with tw's own icons and authorization screen.
		    if (item.getNetId().equals("tw")){
			 	Log.i(TAG, "tw item.isMastPost()  =  " + item.isMastPost());
		    	Log.i(TAG, "tw item.isAutorize()  =  " + item.isAutorize());
		    	twSwitch.setText(getString(R.string.twitter_name));
		    	
		    	if (!item.isAutorize()){
		    		twSwitch.setChecked(false);
		    		twIcon.setImageResource(R.drawable.twitter_icon_disabled);
		    	} else if (item.isAutorize() && item.isMastPost()){
		    		twSwitch.setChecked(true);
		    		twIcon.setImageResource(R.drawable.twitter_icon);
		    	} else {
		    		twSwitch.setChecked(false);
		    		twIcon.setImageResource(R.drawable.twitter_icon_disabled);
		    	}
		    	if(item.isMastPost()){
		        	isSelectedTw = true;
		        } else {
		        	isSelectedTw = false;
		        }
		    	
				    twSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				     @Override
				     public void onCheckedChanged(CompoundButton buttonView,
				       boolean isChecked) {


				      if(isChecked){
				       twIcon.setImageResource(R.drawable.twitter_icon);
				       if (item.isAutorize()){
				    	   isSelectedTw = true;
				       } else {
				    	   Intent in = new Intent(activity,
					    	       AuthorizationTwitterActivity.class);
					    	     startActivity(in);
				       }
				      }else{
				       twIcon.setImageResource(R.drawable.twitter_icon_disabled);
				       isSelectedTw = false;
				      }

				     }
				    });
			    }
		    if (item.getNetId().equals("lj")){
		    	
				Log.i(TAG, "lj item.isMastPost()  =  " + item.isMastPost());
				Log.i(TAG, "lj item.isAutorize()  =  " + item.isAutorize());
				ljSwitch.setText(getString(R.string.livejournal_name));
				
				// Besides the switch and icon, the second text field and its wrapper are visible
				// only while lj is checked.
				if (!item.isAutorize()){
					ljSwitch.setChecked(false);
					ljIcon.setImageResource(R.drawable.ljournal_icon_disabled);
					ljText.setVisibility(View.GONE);
					ljTextWrap.setVisibility(View.GONE);
				} else if (item.isAutorize() && item.isMastPost()){
					ljSwitch.setChecked(true);
					ljIcon.setImageResource(R.drawable.ljournal_icon);
					ljText.setVisibility(View.VISIBLE);
					ljTextWrap.setVisibility(View.VISIBLE);
				} else {
					ljSwitch.setChecked(false);
					ljIcon.setImageResource(R.drawable.ljournal_icon_disabled);
					ljText.setVisibility(View.GONE);
					ljTextWrap.setVisibility(View.GONE);
				}
				if(item.isMastPost()){
		        	isSelectedLj = true;
		        } else {
		        	isSelectedLj = false;
		        }
				
				
					ljSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					 @Override
					 public void onCheckedChanged(CompoundButton buttonView,
					   boolean isChecked) {
					
					  
					  // The text field is shown as soon as the switch is checked, even when the
					  // network still needs authorization.
					  if(isChecked){
					   ljIcon.setImageResource(R.drawable.ljournal_icon);
					   ljText.setVisibility(View.VISIBLE);
					   ljTextWrap.setVisibility(View.VISIBLE);
					   if (item.isAutorize()){
						   isSelectedLj = true;
					   } else {
						   Intent in = new Intent(activity,
							   AuthorizationLJournalActivity.class);
							     startActivity(in);
					   }
					  }else{
					   ljIcon.setImageResource(R.drawable.ljournal_icon_disabled);
					   ljText.setVisibility(View.GONE);
					   ljTextWrap.setVisibility(View.GONE);
					   isSelectedLj = false;
					  }
					  
					 }
					});
				}
		    
		   }
	   
	   // Only the description text changes here. prepareImageToPost reads the switch state
	   // directly when it builds the item.
	   Switch privateStatusSwitch = (Switch) findViewById(R.id.private_status_switch);
	    privateStatusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	     
	     @Override
	     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	      
	       if(isChecked){
	    	   TextView descriptionView = (TextView)findViewById(R.id.private_description);
	    	   descriptionView.setText(R.string.friends_see_post);
	      } else {
	        TextView descriptionView = (TextView)findViewById(R.id.private_description);
	        descriptionView.setText(R.string.everyone_see_post);
	       }
	 
	     }
	    });
	   
	  }
	
	@Override
	public void finish() {
		// Both the cancel button and AddItemTask close the screen through here, so an open spinner
		// is removed along with the window.
		if (progressDialog!=null) {
			progressDialog.dismiss();
		}
		super.finish();
	}
	
	/**
	 * Called from AddItemTask.doInBackground after canceledSn is built, so it runs off the UI
	 * thread. It reads the text fields and the private switch and leaves the result in
	 * postedDataItem for onPostExecute.
	 */
	public void prepareImageToPost(){
		AppApplication.getInstance().setImageAdded(true);
		Log.i(TAG, "<<<<<<<<<<>>>>>>>>>>megodoo user!!!!!!!!!!!  = "
				+ AppApplication.getInstance().getMegodooUser().getUserName());
		
		postedDataItem = new PostedDataItem(AppApplication.getInstance().getMegodooUser().getUserName(),
				AppApplication.getInstance().getMegodooUser().getIconUrl());
		comment = commentText.getText().toString();
		postedDataItem.setComment(comment);
		postedDataItem.setLjText(ljText.getText().toString());
		postedDataItem.setContentType(contentType);
		postedDataItem.setLocale(Locale.getDefault().toString());
		postedDataItem.setFileName(url);
		postedDataItem.setUrl(url);
		postedDataItem.setData(url);
		// sn lists every network that is authorized and set to must-post, whatever its switch
		// shows; networks the user switched off go separately in canceledSn. For example, if fc
		// and vk both qualify and vk is switched off, sn is "fc,vk" and canceledSn is "vk".
		String sn = "";
		for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()) {
			if (item.isMastPost() && item.isAutorize()) {
				sn = (sn + item.getNetId() + ",");
			}
		}
		// Drops the trailing comma. When no network qualifies, sn stays empty.
		if (sn.length() > 0) {
			sn = sn.substring(0, sn.length() - 1);
		}
		postedDataItem.setSnList(sn);
		postedDataItem.setEdited("");
		postedDataItem.setSnCancelList(canceledSn);
		postedDataItem.setRotates(rotates);
		
		Switch private_status_switch = (Switch) findViewById(R.id.private_status_switch);
		// A checked switch gives 1 and an unchecked one gives 2.
		postedDataItem.setPrivateStatus((private_status_switch.isChecked()) ? 1 : 2);
		
		Log.i(TAG, "FULL IMEM  " + postedDataItem.toString());
	}

	/**
	 * Builds the item in the background, then starts the upload and closes the screen on the UI
	 * thread. Its state lives in the enclosing activity's fields.
	 */
	class AddItemTask extends AsyncTask<Void, Integer, Void> {
		
		@Override
		protected Void doInBackground(Void... postItem) {
			
			comment = commentText.getText().toString();
			AppApplication.getInstance().setImageAdded(true);
			
			
			
			// Reset on each run so the list holds only networks that are authorized, set to
			// must-post and switched off, in list order. For example, if fc and tw qualify, the
			// loop builds "fc,tw," before the trim below.
			canceledSn = "";
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()){
				if(item.getNetId().equals("fc") && item.isAutorize() && item.isMastPost() && !isSelectedFc){
					canceledSn = canceledSn + "fc" + ",";
				}
				if(item.getNetId().equals("vk") && item.isAutorize() && item.isMastPost() && !isSelectedVk){
					canceledSn = canceledSn + "vk" + ",";
				}
				if(item.getNetId().equals("tw") && item.isAutorize() && item.isMastPost() && !isSelectedTw){
					canceledSn = canceledSn + "tw" + ",";
				}
				if(item.getNetId().equals("lj") && item.isAutorize() && item.isMastPost() && !isSelectedLj){
					canceledSn = canceledSn + "lj" + ",";
				}
			}
			
			// Removes the trailing comma; an empty list stays empty.
			if (canceledSn.length() > 0) {
				canceledSn = canceledSn.substring(0, canceledSn.length() - 1);
			}
			
			Log.i(TAG, "%%%%%%%%%%%  DELETED sn  =  " + canceledSn);
			
			// Must come after the loop, because it copies canceledSn into the item.
			prepareImageToPost();
			
			return null;
		}
		
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// When the item has no photo user url, the local path is used instead.
			if (postedDataItem.getPhotoUserUrl() == null) {
				postedDataItem.setPhotoUserUrl(postedDataItem.getUrl());
			}
			// The same item is passed to the constructor and to execute. UploadManager keeps the
			// task after it has been started.
			UploaderTask task = new UploaderTask(postedDataItem);
			
			  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postedDataItem);
			  }
			  else
					task.execute(postedDataItem);

			UploadManager.getInstance().addUpload(task);

			// The preview bitmap, if any, is taken out of the view and recycled once this screen
			// is finished, since the screen may still be drawn while it closes. A tabbed wall is
			// told to open the "my" tab on resume.
			activity.finish();
			Bitmap shown = image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
			image.setImageDrawable(null);
			if (shown != null)
				shown.recycle();
			
			// The old wall (CommonActivity) sets itself as the common activity and has no tabs.
			if (AppApplication.getInstance().getCommonActivity() instanceof TabbedWallActivity)
				((TabbedWallActivity)AppApplication.getInstance().getCommonActivity()).setNeedTabOnResume("my");
		}
		
	}
}

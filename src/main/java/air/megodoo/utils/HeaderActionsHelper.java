/*
 * Adds a shared header to activities: a fading media-source panel, a settings shortcut and a
 * webcast launcher. Picking photo or video starts the camera or a gallery picker, and
 * activityResult takes each result on through the next screen. A camera photo or a gallery photo
 * is resized and opened in the photo editor, whose output goes to NewPostActivity. A captured or
 * picked video goes through PrepareVideoActivity first. All state is static and shared by every
 * activity: the last opened panel, its open flag, the last gallery request and the last video
 * path, so each host activity must pass its onActivityResult calls to activityResult.
 */
package air.megodoo.utils;

import air.megodoo.AppApplication;
import air.megodoo.NewPostActivity;
import air.megodoo.TabbedSettingsActivity;
import air.megodoo.PrepareVideoActivity;
import air.megodoo.R;
import air.megodoo.TranslationActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;

import java.io.File;

/**
 *
 * Manages actions that user can do in all activities (take photo, record video, take webcast, etc)
 *
 */
public class HeaderActionsHelper {

	private static final String TAG = "HeaderActionsHelper";
	
	/**
	 * Request code for the photo editor; its result path becomes a new photo post.
	 */
	private static final int AVAIRY_REQUEST		= 11125;
	private static final int CAMERA_PHOTO_REQUEST	= 666;
	private static final int CAMERA_VIDEO_REQUEST	= 777;
	/**
	 * Request code for PrepareVideoActivity; its result becomes a new video post.
	 */
	private static final int VIDEO_PREPARE_REQUEST  = 555;
	/**
	 * The two gallery codes are never sent as request codes; they are only stored in
	 * currentRequest to tell photo picks from video picks.
	 */
	private static final int PHOTO_GALERY_REQUEST	= 888;
	private static final int VIDEO_GALERY_REQUEST	= 999;
	
	/**
	 * Set by uploadPhoto and uploadVideo and read only in the last branch of activityResult. It
	 * starts at 0, which that branch handles like a video pick.
	 */
	private static int currentRequest = 0;
	/**
	 * Set when a video path is resolved and read when PrepareVideoActivity returns, so it links
	 * two separate activity results.
	 */
	private static String videoPath;
	
	/**
	 * The panel last opened; closeShotPanel(null) hides this one.
	 */
	private static View panel;
	private static Boolean shootPanelIsOpened = false;
    
    /**
     * Opens media sources panel when "Open media source" button was tapped
     * 
     * @param panel	- view of opened panel
     */
    private static void openShotPanel(View panel){
    	// Location is refreshed on each panel open unless the user's geolocation setting equals 1.
    	if (AppApplication.getInstance().getMegodooUser().getGeolocOff() != 1){
        	AppApplication.refreshLocation();
    	}
    	// Kept so a later closeShotPanel(null) knows which panel to hide.
    	HeaderActionsHelper.panel = panel;
    	shootPanelIsOpened = true;
    	
    	panel.setVisibility(View.VISIBLE);
    	// Fades in over 200 ms, from transparent to opaque.
    	Animation anim = new AlphaAnimation(0.0f, 1.0f);
    	anim.setDuration(200);
    	panel.startAnimation(anim);
    }
    
    public static Boolean isOpened(){
    	return shootPanelIsOpened;
    }
    
    /**
     * Hides media sources panel when "Close media source" button was tapped
     * 
     * @param panel	- panel to close
     */
    public static void closeShotPanel(View panel){
    	// A null argument falls back to the panel last opened through openShotPanel.
    	final View hidePanel;
    	if (panel == null) {
    		hidePanel = HeaderActionsHelper.panel;
    	}else{
    		hidePanel = panel;
    	}
    	// The flag clears at once, while the view stays visible until the 200 ms fade-out ends.
    	shootPanelIsOpened = false;
    	Animation anim = new AlphaAnimation(1.0f, 0.0f);
    	anim.setDuration(200);
    	anim.setAnimationListener(new AnimationListener(){
    		public void onAnimationStart(Animation animation) {};
    		public void onAnimationRepeat(Animation animation) {};
    		public void onAnimationEnd(Animation animation) {
    			// Hiding waits for the animation end so the fade is seen; hiding earlier would cut
    			// it off.
    			hidePanel.setVisibility(View.GONE);
    		}
        });
    	hidePanel.startAnimation(anim);
    }
    
    
    /**
     * Sets listeners for "open shot panel" and "close shot panel" buttons
     * 
     * @param activity	Shared activity  
     * @param view 		Shared view with header
     */
    public static void bindView(final Activity activity, final ViewGroup view) {
		// Each call inflates a new panel and appends it to the header view, so binding the same
		// view twice adds a second panel.
		View panel = LayoutInflater.from(activity).inflate(R.layout.shot_panel, null);
		view.addView(panel);

		View settings = view.findViewById(R.id.click_settings);
		settings.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent in = new Intent(activity, TabbedSettingsActivity.class);
                activity.startActivity(in);
            } });

		// A tap anywhere on the panel background closes it.
		panel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeShotPanel(panel);
			}});
		view.findViewById(R.id.shoot_panel_open).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	openShotPanel(panel);
            } });

		panel.findViewById(R.id.shoot_panel_close).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeShotPanel(panel);
			} });
		
		//photo and video choose...
		panel.findViewById(R.id.photo_button).setOnClickListener(new OnClickListener() {
			// Each source button closes the panel before starting its action.
			public void onClick(View v) {
				closeShotPanel(panel);
				imageResourseSelector(activity);
			}
		});	
		
		panel.findViewById(R.id.wall_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeShotPanel(panel);
				startBroadcaster(activity);
			}
		});	
		
		panel.findViewById(R.id.video_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeShotPanel(panel);
				videoResourseSelector(activity);
			} 
		});
	}

    /**
     * Runs default Android gallery application, so user can choose any existing photo
     * 
     * @param activity	Shared activity
     */
    public static void uploadPhoto(Activity activity) {
        // The request code 1 matches none of the named codes, so the picked image reaches the last
        // branch of activityResult. That branch tells photo from video by currentRequest.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        currentRequest = PHOTO_GALERY_REQUEST;
        activity.startActivityForResult(photoPickerIntent, 1);
    }
    
    /**
     * Runs default Android gallery application, so user can choose any existing video
     * 
     * @param activity	Shared activity
     */
    public static void uploadVideo(Activity activity) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("video/*");
        currentRequest = VIDEO_GALERY_REQUEST;
        photoPickerIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/Pictures/image.jpg"));
        // Like uploadPhoto, this uses request code 1 and depends on currentRequest being set just
        // before.
        activity.startActivityForResult(photoPickerIntent, 1);
    }
	
    //Handlers for results of camera, gallery, photo editor and video preparation
    public static void activityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        
        try {
            // Blocks the calling thread for 100 ms before the window flags change; an interrupt is
            // swallowed.
            Thread.sleep(100);
        }catch (InterruptedException e) {
        }
        // Leaves fullscreen mode, since the camera, gallery or editor result returns to a normal
        // window.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
        	      WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
        
        if (requestCode == CAMERA_PHOTO_REQUEST) { 
            if (resultCode == Activity.RESULT_OK) {
            	// The camera wrote to the file chosen in getPhotoFromCamera; this reads that file
            	// path back and swaps in the resized copy's path.
            	String imagePath = AppApplication.getInstance().getCameraFilePath();
                Log.d("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "@@@@@@@  " + imagePath);
                imagePath = AppApplication.saveResizedBitmap(imagePath);
                Log.i(TAG, "LOADED IMAGE PATH :   "+imagePath);
                // A photo that cannot be resized gets the same toast as a gallery pick.
                if (imagePath == null) {
                	Toast.makeText(activity, R.string.unable_to_open_file, Toast.LENGTH_SHORT).show();
                	return;
                }
                Uri fileuri = Uri.parse(imagePath);
                // Asks the media scanner to scan the new photo in DCIM/Camera so it shows up in the
                // gallery.
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE , Uri.fromFile(new File(AppApplication.getInstance().getCameraFilePath()))));
                
                // Opens the photo editor. The resized path is both the input data and the output
                // extra, as JPEG at quality 100 with fast effect previews.
                Intent in = new Intent(activity, FeatherActivity.class);
				in.setData(fileuri);
				fileuri = Uri.parse(imagePath);
				in.putExtra("output", fileuri);
				in.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
				in.putExtra("output-quality", 100);
				in.putExtra("tools-list", new String[]{"EFFECTS", "BORDERS", "CROP", "ADJUST", "ENHANCE", "TILT_SHIFT", "STICKERS", "TEXT", "DRAWING", "SHARPNESS", "COLOR_SPLASH", "BRIGHTNESS", "CONTRAST", "SATURATION", "RED_EYE"
						, "WHITEN", "BLEMISH", "MEME", "COLORTEMP"}); 
				in.putExtra("effect-enable-fast-preview", true);         
			    activity.startActivityForResult(in, AVAIRY_REQUEST);
            }
        } else if (requestCode == CAMERA_VIDEO_REQUEST) {
        	if (resultCode == Activity.RESULT_OK) {
        		// Resolves the recorded video to a file path. When that fails, no further screen
        		// opens.
        		Uri videoUri = data.getData();
        		videoPath = getPath(activity, videoUri);
        		if( videoPath != null ) {
        			Intent in = new Intent(activity, PrepareVideoActivity.class);
            		in.putExtra("PATH", videoPath);
            		activity.startActivityForResult(in, VIDEO_PREPARE_REQUEST);
        		}
        		
        	}
        } else if (requestCode == AVAIRY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
            	// The editor's result data string is passed on as the post path. IS_VIDEO is sent
            	// as the string "false", not a boolean.
            	String filePath = data.getDataString();
                Log.d("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "@@@@@@@  " + filePath);
                
                Intent in = new Intent(activity, NewPostActivity.class);
    			
    			in.putExtra("IS_VIDEO", "false");
    			in.putExtra("PATH", filePath);
    			
    			activity.startActivity(in);
            }
        } else if(requestCode == VIDEO_PREPARE_REQUEST) {
        	if (resultCode == Activity.RESULT_OK) {
                
                Intent in = new Intent(activity, NewPostActivity.class);
    			
    			in.putExtra("IS_VIDEO", "true");
    			// Uses the path stored at capture or pick time. The PATH extra returned by
    			// PrepareVideoActivity is used only when none was stored.
    			if( videoPath == null ) {
    				in.putExtra("PATH", data.getStringExtra("PATH"));
    			} else {
    				in.putExtra("PATH", videoPath);
    			}
    			// resultCode is already RESULT_OK here, so this always reads ROTATES_COUNT,
    			// defaulting to 0.
    			in.putExtra("ROTATES_COUNT", resultCode == Activity.RESULT_OK ? data.getIntExtra("ROTATES_COUNT", 0) : 0);
    			activity.startActivity(in);
            }
        } else {
        	Log.d("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "@@@@@@@  " + requestCode);
        	// Handles the gallery pickers' results, which arrive with request code 1. A result
        	// code other than OK or CANCELED does nothing.
        	if (resultCode != Activity.RESULT_CANCELED) {
    			if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = data.getData();
                    Log.d(TAG, selectedImage.toString());
                    String imagePath = getPath(activity, selectedImage);
                    
                    // Only a pending photo request is resized and edited. Any other value,
                    // including the initial 0, goes down the video path.
                    if( currentRequest == PHOTO_GALERY_REQUEST ) {
                        imagePath = AppApplication.saveResizedBitmap(imagePath);
                	
                    	if (imagePath==null) {
                        	// Inside this branch currentRequest is always PHOTO_GALERY_REQUEST, so
                        	// the photo picker is what reopens with the error toast.
                        	if (currentRequest == PHOTO_GALERY_REQUEST ) {
                        		uploadPhoto(activity);
            	        	} else {
            	        		uploadVideo(activity);
            	        	}
                        	Toast.makeText(activity, R.string.unable_to_open_file, Toast.LENGTH_SHORT).show();
                    	} else {
                    		Uri fileuri = Uri.parse(imagePath);
        	            	
        	                Intent in = new Intent(activity, FeatherActivity.class);
        					in.setData(fileuri);
        					fileuri = Uri.parse(imagePath);
        					in.putExtra("output", fileuri);
        					in.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
        					in.putExtra("output-quality", 100);
        					in.putExtra("tools-list", new String[]{"EFFECTS", "BORDERS", "CROP", "ADJUST", "ENHANCE", "TILT_SHIFT", "STICKERS", "TEXT", "DRAWING", "SHARPNESS", "COLOR_SPLASH", "BRIGHTNESS", "CONTRAST", "SATURATION", "RED_EYE"
        							, "WHITEN", "BLEMISH", "MEME", "COLORTEMP"}); 
        					in.putExtra("effect-enable-fast-preview", true);  
        	                activity.startActivityForResult(in, AVAIRY_REQUEST);
        	                
                    	}
                    } else {
                    	Intent in = new Intent(activity, PrepareVideoActivity.class);
                    	// Stored so the VIDEO_PREPARE_REQUEST branch can build the post from this
                    	// path.
                    	videoPath = imagePath;
                		in.putExtra("PATH", imagePath);
        				activity.startActivityForResult(in, VIDEO_PREPARE_REQUEST);
                    }
                    
    			}
    		}
            
        }
    }
	
    
    /**
     * Resolves the path of a media resource chosen from gallery
     * 
     * @param uri	Uri of selected resource
     * 
     * @return		String with path to selected resource
     */
    public static String getPath(Activity activity, Uri uri) {
        // Asks the content resolver for the file path and display name of the given URI. It
        // returns null when the query gives no cursor.
        String[] projection = new String[] { 
        		MediaStore.Images.Media.DATA,
        		MediaStore.Images.ImageColumns.DISPLAY_NAME 
        	};
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
        
        if (cursor != null) {
        	if(uri.toString().startsWith("content://com.android.gallery3d.provider")){
        		uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
        	}
        	
            // The result of moveToFirst is not checked. getColumnIndexOrThrow throws when the DATA
            // column is absent.
            cursor.moveToFirst();
            
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            String result = cursor.getString(column_index);
            // For these gallery URIs with a DISPLAY_NAME column, the URI string itself is returned
            // instead of the DATA path.
            if (uri.toString().startsWith("content://com.google.android.gallery3d")
            		&& cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME)!=-1) { //This is Picassa storage
            	result = uri.toString();
            }
            cursor.close();
            
            return result;
        }
        return null;
    }
	
	/**
	 * Shows panel with selecting media source (current version accept camera and gallery sources)
     * 
     * @param activity	Shared activity
     */
	private static void imageResourseSelector(final Activity activity){
		// Item 0 opens the camera and item 1 opens the gallery. Cancelling only logs.
		CharSequence[] items = {activity.getString(R.string.camera), activity.getString(R.string.photo_galery)};
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Log.e(";;;;\ufffd\ufffd!!!", "Cancel");
			}
		});
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int item) {
	    		
	    		if( item == 0 ) {
	    			getPhotoFromCamera(activity);
		        } else {
		        	uploadPhoto(activity);
		        }
	    	}
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	public static void getPhotoFromCamera(final Activity activity){
        // activityResult reads this photo back through getCameraFilePath once the camera returns
        // CAMERA_PHOTO_REQUEST.
        File dest = AppApplication.getInstance().generateCameraFilePath();

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(dest));
        activity.startActivityForResult(cameraIntent, CAMERA_PHOTO_REQUEST);
    }
	
	public static void videoResourseSelector(final Activity activity){
		// Same dialog as imageResourseSelector, for video, and with the inverse background forced.
		CharSequence[] items = {activity.getString(R.string.camera), activity.getString(R.string.video_galery)};
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Log.e(";;;;\ufffd\ufffd!!!", "Cancel");
			}
		});
	    builder.setInverseBackgroundForced(true);
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int item) {
	    		if( item == 0 ) {
	                getVideoFromCamera(activity);
	            } else {
	            	uploadVideo(activity);
	            }
	    	}
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
    public static void getVideoFromCamera(final Activity activity) {
    	
        // No output location is given; activityResult gets the recording's URI from the returned
        // data.
        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        activity.startActivityForResult(cameraIntent, CAMERA_VIDEO_REQUEST);
    }
    
    public static void startBroadcaster(final Activity activity){
    	// Opens TranslationActivity only on a webcast-capable device. Otherwise it shows a message
    	// with an empty title.
    	if (AppApplication.getInstance().isWebcastingCapable()) {
	    	Intent in = new Intent(activity, TranslationActivity.class);
	    	activity.startActivity(in);
    	} else {
			AppApplication.getInstance().showMessage("", activity.getString(R.string.no_webcasting_capable), activity);
		}

    }
	
}

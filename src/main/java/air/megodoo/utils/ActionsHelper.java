/*
 * Gets a photo for an activity from the camera or the gallery, resizes it, opens it in the Aviary
 * FeatherActivity editor and hands the edited image's Uri to the listener. Every request is
 * started on the host activity, so the host must forward its onActivityResult calls to this
 * helper. Camera results arrive under request 666 and gallery results under request code 1, and
 * both are resized through AppApplication.saveResizedBitmap. The editor result arrives under 11125
 * and ends in onPhotoReceived.
 */
package air.megodoo.utils;

import air.megodoo.AppApplication;
import air.megodoo.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;

import java.io.File;

public class ActionsHelper {

	private static final String TAG = "ActionsHelper";
	private static final int CAMERA_PHOTO_REQUEST = 666;
	private static final int PHOTO_GALERY_REQUEST = 888;
	private static final int AVAIRY_REQUEST = 11125;
	private Activity activity;
	private ActionsHelperListener listener;
	/**
	 * uploadPhoto sets this, and it is never reset. A gallery result arrives under request code 1
	 * and falls into the last branch of onActivityResult, which only acts while this still holds
	 * PHOTO_GALERY_REQUEST.
	 */
	private int currentRequest = 0;

	public ActionsHelper(Activity activity) {
		this.activity = activity;
	}

	public void setActionsHelperListener(ActionsHelperListener l) {
		this.listener = l;
	}

	/**
	 * Show dialog to select photo source
	 */

	public void showPhotoDialog() {
		final CharSequence[] items = {
				activity.getString(R.string.camera),
				activity.getString(R.string.photo_galery) };

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				// Item 0 is the camera entry and any other item is the gallery, following the
				// order of items above.
				if (item == 0) {
					getPhotoFromCamera();
				} else {
					uploadPhoto();
				}

			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Camera helper functions
	 */
	
	private void getPhotoFromCamera() {
		File dest = AppApplication.getInstance().generateCameraFilePath();
		Intent cameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		// With EXTRA_OUTPUT set, the camera writes the image to this file. The result handler
		// reads the path back from AppApplication.getCameraFilePath rather than from the returned
		// Intent.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(dest));
		activity.startActivityForResult(cameraIntent, CAMERA_PHOTO_REQUEST);
	}

	/**
	 * Photo galery helper functions
	 */

	public void uploadPhoto() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		currentRequest = PHOTO_GALERY_REQUEST;
		// The request code here is 1, not PHOTO_GALERY_REQUEST, so onActivityResult tells gallery
		// results apart by currentRequest instead.
		activity.startActivityForResult(photoPickerIntent, 1);
	}

	/**
	 * Handle result intents
	 */

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult   " + resultCode);
		Log.i(TAG, "onActivityResult   " + requestCode);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		// The window is forced out of fullscreen for every result, including cancelled ones,
		// before any branch runs.
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
			    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 

		if (requestCode == CAMERA_PHOTO_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				String path = AppApplication.getInstance()
						.getCameraFilePath();
				Log.d("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "@@@@@@@  " + path);

				// saveResizedBitmap returns the path to use next, or null when the file cannot be
				// resized.
				path = AppApplication.saveResizedBitmap(path);
				Log.i(TAG,"LOADED IMAGE PATH :   "+path);
				// A photo that cannot be resized gets the same toast as a gallery pick.
				if (path == null) {
					Toast.makeText(activity, R.string.unable_to_open_file, Toast.LENGTH_SHORT).show();
					return;
				}
				// The resized file is both the editor's input and its output Uri, so the edited
				// JPEG at quality 100 overwrites it.
				Uri fileuri = Uri.parse(path);
				Intent in = new Intent(activity, FeatherActivity.class);
				in.setData(fileuri);
				fileuri = Uri.parse(path);
				in.putExtra("output", fileuri);
				in.putExtra("output-format",
						Bitmap.CompressFormat.JPEG.name());
				in.putExtra("output-quality", 100);
				in.putExtra(
						"tools-list",
						new String[] { "EFFECTS", "BORDERS", "CROP", "ADJUST",
								"ENHANCE", "TILT_SHIFT", "STICKERS", "TEXT",
								"DRAWING", "SHARPNESS", "COLOR_SPLASH",
								"BRIGHTNESS", "CONTRAST", "SATURATION",
								"RED_EYE", "WHITEN", "BLEMISH", "MEME",
								"COLORTEMP" });
				in.putExtra("effect-enable-fast-preview", true);
				activity.startActivityForResult(in, AVAIRY_REQUEST);
			}

		} else if (requestCode == AVAIRY_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				// The editor's result Uri is rebuilt from the data string, and it is dropped when
				// no listener has been set.
				Uri uri = Uri.parse(data.getDataString());
				
				if(listener!=null) listener.onPhotoReceived(uri);
			}

		} else {

			Log.d("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "@@@@@@@  " + requestCode);
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				Log.d(TAG, uri.toString());
				String path = getPath(uri);
				// Results under unknown request codes reach this branch but are ignored unless a
				// gallery pick was the last request started.
				if (currentRequest == PHOTO_GALERY_REQUEST) {
					path = AppApplication.saveResizedBitmap(path);
					// On a failed resize, the picker is reopened so the user can choose another
					// image, and a toast explains why.
					if (path == null) {
						if (currentRequest == PHOTO_GALERY_REQUEST) {
							uploadPhoto();
						}
						Toast.makeText(activity, R.string.unable_to_open_file, Toast.LENGTH_SHORT).show();
					} else {
						Uri fileuri = Uri.parse(path);
						Intent in = new Intent(activity, FeatherActivity.class);
						in.setData(fileuri);
						fileuri = Uri.parse(path);
						in.putExtra("output", fileuri);
						in.putExtra("output-format",
								Bitmap.CompressFormat.JPEG.name());
						in.putExtra("output-quality", 100);
						in.putExtra("tools-list", new String[] {
								"EFFECTS", "BORDERS", "CROP", "ADJUST", "ENHANCE",
								"TILT_SHIFT", "STICKERS", "TEXT", "DRAWING",
								"SHARPNESS", "COLOR_SPLASH", "BRIGHTNESS",
								"CONTRAST", "SATURATION", "RED_EYE", "WHITEN",
								"BLEMISH", "MEME", "COLORTEMP" });
						in.putExtra("effect-enable-fast-preview", true);
						activity.startActivityForResult(in, AVAIRY_REQUEST);
					}
				}
			}
		}
	}
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME };
		Cursor cursor = activity.getContentResolver().query(uri,
				projection, null, null, null);
		if (cursor == null)
			return "";
		if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
			uri = Uri.parse(uri.toString().replace("com.android.gallery3d",
					"com.google.android.gallery3d"));
		}

		cursor.moveToFirst();
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		String filePath = cursor.getString(column_index);
		if (uri.toString().startsWith("content://com.google.android.gallery3d")
				&& cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME) != -1) {
			filePath = uri.toString();
		}
		cursor.close();
		return filePath;
	}

	/**
	 * The listener receives the editor's output Uri after a successful edit.
	 */
	public interface ActionsHelperListener{
		public void onPhotoReceived(Uri uri);
	}

}

/*
 * Shows one zoomable image whose URL and title arrive as intent extras. The app-wide image cache
 * loads it and reports download progress to this activity's progress bar. A pre-draw listener
 * notices the first frame that has a drawable, hides the progress bar and rebuilds the options
 * menu, which stays empty until then. Save and send run on background threads and post their
 * results to a main-looper handler, which dismisses any progress dialog and then shows a toast or
 * opens a share chooser. onDestroy unregisters both listeners and asks the cache to remove this
 * image.
 */
package air.megodoo;

import air.megodoo.utils.BitmapCache;
import air.megodoo.utils.DialogHelper;
import air.megodoo.utils.TouchImageView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.Toast;

import io.vov.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PhotoViewerActivity extends Activity implements ViewTreeObserver.OnPreDrawListener,
		BitmapCache.ImageLoadingProgressListener {

	/**
	 * Largest zoom factor the touch view allows.
	 */
	private static final float MAX_ZOOM_LVL = 8.0f;
	/**
	 * Message codes for mUiHandler: with MSG_SEND_PIC, obj is a File; with
	 * MSG_SAVE_TO_GALLERY_COMPLETE, obj is the string returned by insertImage, or null when the
	 * insert failed.
	 */
	private static final int MSG_SEND_PIC = 0;
	private static final int MSG_SAVE_TO_GALLERY_COMPLETE = 1;

	private TouchImageView mImageView;
	private ProgressBar mProgressBar;
	private String mImageUrl;
	/**
	 * Set once by onPreDraw and never cleared; onCreateOptionsMenu checks it before building the
	 * menu.
	 */
	private boolean mIsImageLoaded = false;
	private String mImageTitle;
	private ViewTreeObserver mTreeObserver;

	/**
	 * Bound to the main looper so the worker threads in sendPicture and savePictureToGallery can
	 * hand their results to UI code.
	 */
	private Handler mUiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, so the dialog is gone even on the early error returns below.
			DialogHelper.dismissDialog();
			switch (msg.what) {
			case MSG_SEND_PIC:
				File file = (File) msg.obj;
				if (file == null) {
					showError(getString(R.string.error));
					return;
				}

				// The cached file goes out as a stream attachment, and the chooser lets the user
				// pick the receiving app.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("image/*");

				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						getString(R.string.email_subject));
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
						Uri.fromFile(file));

				startActivity(Intent.createChooser(emailIntent,
						getString(R.string.send_to_caption)));
				break;

			case MSG_SAVE_TO_GALLERY_COMPLETE:
				String res = (String) msg.obj;
				if (res == null) {
					showError(getString(R.string.error));
					return;
				}

				Toast.makeText(getBaseContext(),
						getString(R.string.was_saved_to_gallery),
						Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_viewer_activity);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mProgressBar.setVisibility(View.VISIBLE);

		mImageUrl = getIntent().getStringExtra("url");
		mImageTitle = getIntent().getStringExtra("title");
		mImageView = (TouchImageView) findViewById(R.id.imageView);
		// The URL is kept as the view's tag because loadImage is given only the view.
		mImageView.setTag(mImageUrl);
		mImageView.setMaxZoom(MAX_ZOOM_LVL);

		AppApplication.getInstance().getImageCache().loadImage(mImageView);

		// The pre-draw callback runs before every frame, so it is how the activity learns that the
		// cache has set a drawable.
		mTreeObserver = mImageView.getViewTreeObserver();
		mTreeObserver.addOnPreDrawListener(this);
		AppApplication.getInstance().getImageCache()
				.addProgressListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The observer is fetched again because the one stored in onCreate may no longer be alive.
		mTreeObserver = mImageView.getViewTreeObserver();
		mTreeObserver.removeOnPreDrawListener(this);
		AppApplication.getInstance().getImageCache().removeImage(mImageUrl);
		AppApplication.getInstance().getImageCache()
				.removeProgressListener(this);
	}

	@Override
	public boolean onPreDraw() {
		// mIsImageLoaded makes this body run only on the first frame that has a drawable.
		if (mImageView.getDrawable() != null && !mIsImageLoaded) {
			mIsImageLoaded = true;
			mProgressBar.setVisibility(View.INVISIBLE);
			// An action bar built its menu at start, when it was still empty.
			invalidateOptionsMenu();
		}
		// Returning true lets the frame draw.
		return true;
	}

	@Override
	public void onImageProgress(String url, final int progress) {
		// Posted to the progress bar so the update runs on the UI thread, whatever thread reports
		// progress. Other images loading in the shared cache are not shown.
		if (url.equals(mImageUrl)) {
			mProgressBar.post(new Runnable() {

				@Override
				public void run() {
					mProgressBar.setProgress(progress);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no menu until the image has loaded and external storage is
		// mounted. Once both hold, the next menu request inflates it; onPreDraw asks for one when
		// the image arrives.
		if (!mIsImageLoaded || !isExternalStorageAvaliable()) {
			return false;
		}
		getMenuInflater().inflate(R.menu.image_context_menu, menu);

		LayoutInflater inflater = getLayoutInflater();
		inflater.setFactory(new MenuInflaterFactory(inflater,
				R.drawable.options_menu_bg, R.color.options_menu_text_color));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_itm_save:
			// The menu exists only after onPreDraw has seen a non-null drawable, so there is a
			// bitmap to save.
			BitmapDrawable drawable = (BitmapDrawable) mImageView.getDrawable();
			savePictureToGallery(drawable.getBitmap());
			break;
		case R.id.menu_itm_send:
			sendPicture();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void sendPicture() {
		// The dialog stays up until mUiHandler handles MSG_SEND_PIC.
		DialogHelper.showProgressDialog(this, getString(R.string.please_wait));
		new Thread() {
			public void run() {
				Log.e("IMAGE PATH", mImageUrl);

				File file = new File(AppApplication.getInstance()
						.getImageCache().getSavePath(mImageUrl));
				mUiHandler.obtainMessage(MSG_SEND_PIC, file).sendToTarget();
			};
		}.start();
	}

	/**
	 * Writes bmp to the external storage root as filename plus the extension for
	 * Config.IMAGE_COMPRESS_FORMAT, replacing any existing file. Returns null if any step throws.
	 */
	private File saveBitmap(Bitmap bmp, String filename) {
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdir();
		String extension = getExtensionByFormat(Config.IMAGE_COMPRESS_FORMAT);
		File file = new File(storage, filename + extension);
		if (file.exists()) {
			file.delete();
			file = new File(storage, filename + extension);
		}
		try {
			OutputStream outStream = new FileOutputStream(file);
			bmp.compress(Config.IMAGE_COMPRESS_FORMAT, Config.IMAGE_COMPRESS_RATIO, outStream);
			outStream.flush();
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		}

		return file;
	}

	private void savePictureToGallery(final Bitmap bitmap) {
		new Thread() {
			public void run() {
				// insertImage returns the new entry's URI string, or null on failure. A missing
				// title becomes an empty string.
				String res = MediaStore.Images.Media.insertImage(
						getContentResolver(), bitmap, mImageTitle == null ? ""
								: mImageTitle, "");
				mUiHandler.obtainMessage(MSG_SAVE_TO_GALLERY_COMPLETE, res)
						.sendToTarget();
			};
		}.start();
	}

	/**
	 * Maps a compress format to a file extension, for example JPEG to ".jpg". Any other format
	 * throws IllegalArgumentException.
	 */
	private String getExtensionByFormat(Bitmap.CompressFormat format) {
		String extension = null;
		switch (format) {
		case JPEG:
			extension = ".jpg";
			break;

		case PNG:
			extension = ".png";
			break;

		case WEBP:
			extension = ".webp";
			break;

		default:
			throw new IllegalArgumentException("Unknown compression format "
					+ format);
		}
		return extension;
	}

	private void showError(String msg) {
		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Available only when the storage directory is non-null and its state equals MEDIA_MOUNTED.
	 */
	private boolean isExternalStorageAvaliable() {
		File path = Environment.getExternalStorageDirectory();
		if (path == null) {
			return false;
		}

		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	@Override
	protected void onPause() {
		// A dialog left up while the activity pauses is dismissed here.
		DialogHelper.dismissDialog();
		super.onPause();
	}
}

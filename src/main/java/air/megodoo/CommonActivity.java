/*
 * Runs the app's main wall screen: a pull-to-refresh list of feed entries, three tab buttons
 * (photo, wall, video), and header buttons for refresh and settings. Feed data comes from the
 * shared WallItemCache, and the adapter is refreshed whenever the cache or the UploadManager
 * reports a change. New media follows a chain of activity results: camera or gallery, then
 * resizing and FeatherActivity for photos or PrepareVideoActivity for videos, and finally
 * AddCommentActivity. Fields such as currentRequest, videoPath and pendingStripId carry state
 * between these calls. The repost dialog keeps its per-network choices in shared flag fields until
 * Apply sends them.
 */
package air.megodoo;

import air.megodoo.api.Api;
import air.megodoo.api.MegodooApiClient;
import air.megodoo.data.SocNetworkItem;
import air.megodoo.data.WallItem;
import air.megodoo.data.cache.WallItemCache;
import air.megodoo.gcm.Notifications;
import air.megodoo.utils.NetworkConnection;
import air.megodoo.utils.UploadManager;
import air.megodoo.utils.rtmp.RtmpConnection;
import air.megodoo.widget.WallAdapter;
import air.megodoo.widget.WallItemDetailView;
import air.megodoo.widget.WallItemView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.ankri.views.Switch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Listens to its own buttons, to cache refresh results and to upload set changes; all three are
 * registered in onCreate, and the cache and upload listeners are removed in onDestroy.
 */
public class CommonActivity extends Activity implements View.OnClickListener,
		WallItemCache.WallItemCacheListener, UploadManager.OnUploadsSetChangeListener {
	private static final String TAG = "CommonActivity";
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. The two gallery codes
	 * are only stored in currentRequest, because both pickers are started with request code 1.
	 */
	private static final int VIDEO_PREPARE_REQUEST = 555;
	private static final int CAMERA_PHOTO_REQUEST = 666;
	private static final int CAMERA_VIDEO_REQUEST = 777;
	private static final int VIDEO_GALERY_REQUEST = 999;
	private static final int PHOTO_GALERY_REQUEST = 888;
	private static final int AVAIRY_REQUEST = 11125;

	/**
	 * Self reference used as the Context inside anonymous listeners, where this would mean the
	 * listener.
	 */
	private CommonActivity activity;
	private ImageButton settings, refresh, photoButton, wallButton,
			wallButtonSelected, videoButton;
	private FrameLayout photoTapLayout, wallTapLayout, videoTapLayout,
			firstImage;
	private PullToRefreshListView listView;
	private WallItemCache cache;
	private WallAdapter wallAdapter;
	private ProgressDialog progressDialog;
	/**
	 * Strip id of an entry to open in DetailActivity once the cache holds it; checkPendingItem
	 * clears it only after the detail screen starts, so it survives refreshes until the item
	 * arrives.
	 */
	private String pendingStripId;
	/**
	 * Path of the chosen or recorded video, kept across the PrepareVideoActivity round trip
	 * because the code does not read a path from that result.
	 */
	private String videoPath;
	/**
	 * Records which gallery picker was last started; the result for request code 1 reads it to
	 * choose photo or video handling.
	 */
	private int currentRequest = 0;
	private ProgressBar prg = null;

	/**
	 * Set by a pull gesture and reset after every cache callback; onCacheError shows its toast
	 * only while this is true, so errors from autoupdate or the refresh button show no toast.
	 */
	private boolean refreshWithPull = false;

	/**
	 * Repost dialog choices: add flags are for networks the entry is not posted to yet, remove
	 * flags for those it is. They are reset each time the dialog opens and read when Apply is
	 * pressed.
	 */
	boolean need_add_fc = false,
			need_add_vk = false,
			need_add_tw = false,
			need_add_lj = false,
			need_add_od = false,
			need_remove_fc = false,
			need_remove_vk = false,
			need_remove_tw = false,
			need_remove_lj = false,
			need_remove_od = false;
	/**
	 * Comma-separated network ids built on Apply, for example fc,tw; outside the Apply handler
	 * addSn holds an empty string, which is what the like, dislike and delete calls receive.
	 */
	String addSn = "";
	String removeSn = "";
	ImageView icon;
	View tmpView;

	/**
	 * Wires the tab and header buttons, hooks the adapter row callbacks, attaches the list to the
	 * adapter and the shared cache, and shows either the placeholder image or the list depending
	 * on whether cached items exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// When the application reports it should not run, this returns before any view or listener
		// is set up; onResume and onDestroy null-check fields for that case.
		if (!AppApplication.getInstance().checkRunning(this))
			return;

		// Takes the pending strip id once and clears it in the application, so a later instance of
		// this activity does not reopen the same entry.
		pendingStripId = AppApplication.getInstance().getPendingStripId();
		AppApplication.getInstance().setPendingStripId(null);
		Log.e(TAG, "onCreate pendingStripId: " + pendingStripId);

		activity = this;
		setContentView(R.layout.common_activity);
		settings = (ImageButton) findViewById(R.id.settings_button);
		refresh = (ImageButton) findViewById(R.id.refresh_button);

		photoTapLayout = (FrameLayout) findViewById(R.id.photo_tap_layout);
		wallTapLayout = (FrameLayout) findViewById(R.id.wall_tap_layout);
		videoTapLayout = (FrameLayout) findViewById(R.id.video_tap_layout);
		firstImage = (FrameLayout) findViewById(R.id.first_image);

		photoButton = (ImageButton) findViewById(R.id.photo_button);
		wallButton = (ImageButton) findViewById(R.id.wall_button);
		wallButtonSelected = (ImageButton) findViewById(R.id.wall_button_selected);
		videoButton = (ImageButton) findViewById(R.id.video_button);
		photoButton.setOnClickListener(this);
		wallButton.setOnClickListener(this);
		wallButtonSelected.setOnClickListener(this);
		videoButton.setOnClickListener(this);
		refresh.setOnClickListener(this);
		settings.setOnClickListener(this);

		// Initial tab state is the wall tab: its button is hidden and the other two are shown. The
		// same six visibility calls recur wherever the selection returns to the wall.
		photoTapLayout.setVisibility(View.INVISIBLE);
		wallTapLayout.setVisibility(View.VISIBLE);
		videoTapLayout.setVisibility(View.INVISIBLE);
		photoButton.setVisibility(View.VISIBLE);
		wallButton.setVisibility(View.INVISIBLE);
		videoButton.setVisibility(View.VISIBLE);

		// Any change to the upload set triggers onUploadsSetChange, which redraws the rows; the
		// registration is removed in onDestroy.
		UploadManager.getInstance().addOnUploadsSetChangeListener(this);

		wallAdapter = new WallAdapter();
		// Adapter rows use the same actions as the views built by getView: cancel asks for
		// confirmation only when the row has an upload task, the like control toggles the like,
		// and the detail control opens DetailActivity.
		wallAdapter
				.setOnItemCancelClickListener(new WallAdapter.OnItemCancelClickListener() {
					@Override
					public void onClick(WallItemView v) {
						Log.i(TAG, "cancel upload!!!!!   " + v.getTask());
						if (v.getTask() != null) {
							Log.i(TAG, "cancel upload  start!!!!!");
							Log.i(TAG,
									"LIST LENGTH  1  "
											+ cache.getCachedItems().size());

							showConfirmCancelDialog(v);
						}
					}
				});
		wallAdapter
				.setOnItemLikesClickListener(new WallAdapter.OnItemLikesClickListener() {
					@Override
					public void onClick(WallItemView v) {
						toggleLike(v.getWallItem());
					}
				});
		wallAdapter
				.setOnItemEntryDetailClickListener(new WallAdapter.OnItemEntryDetailClickListener() {
					@Override
					public void onClick(WallItemView v) {
						callEntryDetailActivity(v.getWallItem().getStrip_id());
					}
				});

		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setShowIndicator(false);
		listView.setAdapter(wallAdapter);
		// A pull marks the refresh as user-started so that a failure is reported by toast; the
		// outcome arrives through onCacheUpdated or onCacheError.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshWithPull = true;
				cache.update();
			}
		});

		// The cache is a shared singleton: this activity subscribes and starts its periodic
		// updates here, and onDestroy unsubscribes and stops them.
		cache = WallItemCache.getInstance();
		cache.addListener(this);
		cache.startAutoupdate();

		AppApplication.getInstance().trackEvent("SHOW_LENTA");

		// Built once and reused: showConfirmDeleteDialog shows it, and the cache callbacks and
		// onDestroy dismiss it.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(activity.getString(R.string.please_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// With an empty cache a refresh starts at once, and the placeholder image stays visible
		// until onCacheUpdated receives items.
		if (cache.getCachedItems().size() == 0) {
			refreshWall();
			firstImage.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		} else {
			firstImage.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		}
		// Publishes this instance to the application only after every field above is set.
		AppApplication.getInstance().setAppStarted(true);
		AppApplication.getInstance().setCommonActivity(this);
	}

	/**
	 * Releases the dialog and detaches from the cache and the upload manager; the null checks
	 * cover an onCreate that returned early.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (cache != null) {
			cache.removeListener(this);
			cache.stopAutoupdate();
		}
		UploadManager.getInstance().removeOnUploadsSetChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Returns the lines of the named file in order. Any exception, such as a missing file, ends
	 * the read and returns the lines collected so far, so the result may be empty or partial.
	 */
	public static ArrayList<String> readTextData(String fileName) {
		ArrayList<String> arrString = new ArrayList<String>(); // to save read
																// data
		try {
			// open the file for reading
			File file = new File(fileName);
			FileReader reader = new FileReader(file);
			BufferedReader in = new BufferedReader(reader);
			String str;
			// read every line of the file into the line-variable, on line at the
			// time

			while ((str = in.readLine()) != null) {
				arrString.add(str);
			} // continue to read lines while
				// there are still some left to read

			in.close(); // close the file again
		} catch (Exception e) { // catch any exceptions in any of the above
								// statements
		}
		return arrString;
	}

	/**
	 * Shows the pull-to-refresh spinner and asks the cache for new data; onCacheUpdated or
	 * onCacheError stops the spinner. refreshWithPull stays false on this path, so errors show no
	 * toast.
	 */
	public void refreshWall() {
		listView.setRefreshing();
		cache.update();
	}

	@Override
	public void onClick(View v) {
		// The photo and video buttons highlight their tab and open a source chooser; both wall
		// buttons reset to the wall tab and open the broadcaster.
		switch (v.getId()) {
		case R.id.refresh_button:
			refreshWall();
			break;
		case R.id.settings_button:
			Intent in = new Intent(activity, TabbedSettingsActivity.class);
			startActivity(in);
			break;
		case R.id.photo_button:
			photoTapLayout.setVisibility(View.VISIBLE);
			wallTapLayout.setVisibility(View.INVISIBLE);
			videoTapLayout.setVisibility(View.INVISIBLE);
			photoButton.setVisibility(View.INVISIBLE);
			wallButton.setVisibility(View.VISIBLE);
			videoButton.setVisibility(View.VISIBLE);
			imageResourseSelector();
			break;
		case R.id.wall_button:
		case R.id.wall_button_selected:
			photoTapLayout.setVisibility(View.INVISIBLE);
			wallTapLayout.setVisibility(View.VISIBLE);
			videoTapLayout.setVisibility(View.INVISIBLE);
			photoButton.setVisibility(View.VISIBLE);
			wallButton.setVisibility(View.INVISIBLE);
			videoButton.setVisibility(View.VISIBLE);
			startBroadcaster();
			break;
		case R.id.video_button:
			photoTapLayout.setVisibility(View.INVISIBLE);
			wallTapLayout.setVisibility(View.INVISIBLE);
			videoTapLayout.setVisibility(View.VISIBLE);
			photoButton.setVisibility(View.VISIBLE);
			wallButton.setVisibility(View.VISIBLE);
			videoButton.setVisibility(View.INVISIBLE);
			videoResourseSelector();
			break;
		default:
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// A null layout means onCreate returned early, and the tab state and the list are then
		// left untouched.
		if (photoTapLayout != null) {
			photoTapLayout.setVisibility(View.INVISIBLE);
			wallTapLayout.setVisibility(View.VISIBLE);
			videoTapLayout.setVisibility(View.INVISIBLE);
			photoButton.setVisibility(View.VISIBLE);
			wallButton.setVisibility(View.INVISIBLE);
			videoButton.setVisibility(View.VISIBLE);
			// Chooses the placeholder or the list from the adapter's count.
			if (wallAdapter.getCount() > 0) {
				firstImage.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
			} else {
				firstImage.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
			}
		}
		// Autoupdate is restarted on every resume; onDestroy is the only place that stops it.
		if (cache != null) {
			cache.startAutoupdate();
		}

		// The RTMP connection is kept in the application and created only once; later resumes
		// reuse it and reconnect only when it is not connected.
		AppApplication app = AppApplication.getInstance();
		if (app.getRtmpConnection() == null) {
			RtmpConnection nc = new RtmpConnection() {
				@Override
				public void onConnected() {
					Notifications.initNotifications(CommonActivity.this);
				}

				@Override
				public void onDisconnected() {
					Log.e(TAG, "RtmpConnection closed");
				}
			};
			// The provider is a plain Object, so its onNotification method belongs to no declared
			// type and can only be reached by reflection; renaming it or changing its parameter
			// breaks webcasting notifications.
			nc.setServiceProvider(new Object() {
				// The message is used as the webcasting id; for example, msg abc gives the content
				// text webcasting abc started.
				public void onNotification(final String msg) {
					String tickerText = "webcasting started";
					String contentTitle = "megodoo";
					String contentText = "webcasting " + msg + " started";
					String webcastingId = msg;
					Notifications.webcastingNotify(CommonActivity.this,
							tickerText, contentTitle, contentText, webcastingId);
				}
			});
			app.setRtmpConnection(nc);
		}
		if (!app.getRtmpConnection().isConnected()) {
			app.getRtmpConnection().doConnect();
		}
		// A stripId extra on the launching intent is used once: it is removed so the next resume
		// does not reopen the entry, and the entry is opened at once if cached or after the
		// refresh completes.
		if (getIntent().getStringExtra("stripId") != null) {
			pendingStripId = getIntent().getStringExtra("stripId");
			getIntent().removeExtra("stripId");
			Log.e(TAG, "onResume pendingStripId: " + pendingStripId);

			checkPendingItem();
			refreshWall();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// A new intent replaces any pending id, with null when it has no stripId extra, and then
		// opens or defers the entry the same way onResume does.
		pendingStripId = intent.getStringExtra("stripId");
		Log.e(TAG, "onNewIntent pendingStripId: " + pendingStripId);

		checkPendingItem();
		refreshWall();
	}

	/**
	 * Opens the system image picker with request code 1; currentRequest marks the result as a
	 * photo for onActivityResult.
	 */
	public void uploadPhoto() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		currentRequest = PHOTO_GALERY_REQUEST;
		startActivityForResult(photoPickerIntent, 1);
	}

	/**
	 * Opens a video content picker with request code 1; currentRequest marks the result as a
	 * video.
	 */
	public void uploadVideo() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);

		photoPickerIntent.setType("video/*");
		currentRequest = VIDEO_GALERY_REQUEST;
		photoPickerIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.parse("file:///sdcard/Pictures/image.jpg"));
		startActivityForResult(photoPickerIntent, 1);
	}

	/**
	 * Camera and gallery photos are resized and edited in FeatherActivity, whose result opens
	 * AddCommentActivity. Videos pass through PrepareVideoActivity and then reach
	 * AddCommentActivity with the stored videoPath.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult   " + resultCode);
		Log.i(TAG, "onActivityResult   " + requestCode);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		// Full-screen mode is cleared and then forced off for every result, whatever the request
		// code.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		if (requestCode == CAMERA_PHOTO_REQUEST) {
			if (resultCode == RESULT_OK) {
				// The camera wrote to the path that getPhotoFromCamera generated and the
				// application stored; the result intent itself is not read on this path.
				String path = AppApplication.getInstance().getCameraFilePath();
				Log.d("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "@@@@@@@  " + path);
				// Returns the path to edit, or null when the image could not be processed.
				path = AppApplication.saveResizedBitmap(path);
				Log.i(TAG, "LOADED IMAGE PATH :   " + path);
				// A photo that cannot be resized gets the same toast as a gallery pick.
				if (path == null) {
					Toast.makeText(this, R.string.unable_to_open_file,
							Toast.LENGTH_SHORT).show();
					return;
				}
				Uri fileuri = Uri.parse(path);
				// Editor launch with JPEG output at quality 100, written to the same path it reads
				// from, offering four tools; its result comes back as AVAIRY_REQUEST.
				Intent in = new Intent(this, FeatherActivity.class);
				in.setData(fileuri);
				fileuri = Uri.parse(path);
				in.putExtra("output", fileuri);
				in.putExtra("output-format",
						Bitmap.CompressFormat.JPEG.name());
				in.putExtra("output-quality", 100);
				in.putExtra("tools-list", new String[] {
						"EFFECTS", "CROP", "ADJUST", "ENHANCE" });
				in.putExtra("effect-enable-fast-preview", true);
				startActivityForResult(in, AVAIRY_REQUEST);

			}
		} else if (requestCode == CAMERA_VIDEO_REQUEST) {
			if (resultCode == RESULT_OK) {
				// Turns the recording's content Uri into a file path and keeps it in videoPath for
				// the later VIDEO_PREPARE_REQUEST result.
				Uri uri = data.getData();
				videoPath = getPath(uri);
				Intent in = new Intent(this, PrepareVideoActivity.class);
				in.putExtra("PATH", videoPath);
				startActivityForResult(in, VIDEO_PREPARE_REQUEST);
			}
		} else if (requestCode == AVAIRY_REQUEST) {
			if (resultCode == RESULT_OK) {
				// The edited image location comes back as the result's data string and goes to
				// AddCommentActivity, with IS_VIDEO as the string false.
				String path = data.getDataString();
				Log.d("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "@@@@@@@  " + path);
				Intent in = new Intent(activity, AddCommentActivity.class);
				in.putExtra("IS_VIDEO", "false");
				in.putExtra("PATH", path);
				startActivity(in);
			}
		} else if (requestCode == VIDEO_PREPARE_REQUEST) {
			if (resultCode == RESULT_OK) {
				// Uses the stored videoPath rather than the result data, together with the
				// rotation count PrepareVideoActivity returned, or 0 when that extra is absent.
				Intent in = new Intent(activity, AddCommentActivity.class);
				in.putExtra("IS_VIDEO", "true");
				in.putExtra("PATH", videoPath);
				in.putExtra("ROTATES_COUNT",
						resultCode == RESULT_OK ? data.getIntExtra(
								"ROTATES_COUNT", 0) : 0);
				startActivity(in);

			}
		} else {
			// Any other request code, which in the flows shown is 1 from the gallery pickers,
			// lands here; a cancelled pick does nothing.
			Log.d("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "@@@@@@@  " + requestCode);
			if (resultCode != RESULT_CANCELED) {
				if (resultCode == RESULT_OK) {
					Uri uri = data.getData();
					Log.d(TAG, uri.toString());

					String path = getPath(uri);
					// currentRequest separates the two pickers, since both were started with the
					// same request code.
					if (currentRequest == PHOTO_GALERY_REQUEST) {
						path = AppApplication.saveResizedBitmap(path);
						// Inside this branch currentRequest is PHOTO_GALERY_REQUEST, so a failed
						// resize reopens the photo picker and then shows a toast.
						if (path == null) {
							if (currentRequest == PHOTO_GALERY_REQUEST)
								uploadPhoto();
							else
								uploadVideo();

							Toast.makeText(this,
									R.string.unable_to_open_file,
									Toast.LENGTH_SHORT).show();
						} else {
							Uri fileuri = Uri.parse(path);
							Intent in = new Intent(this, FeatherActivity.class);
							in.setData(fileuri);
							fileuri = Uri.parse(path);
							in.putExtra("output", fileuri);
							in.putExtra("output-format",
									Bitmap.CompressFormat.JPEG.name());
							in.putExtra("output-quality", 100);
							in.putExtra("tools-list",
									new String[] { "EFFECTS", "CROP",
											"ADJUST", "ENHANCE" });
							in.putExtra("effect-enable-fast-preview", true);
							startActivityForResult(in, AVAIRY_REQUEST);
						}
					} else {
						// For a picked video the path is saved in videoPath, and
						// PrepareVideoActivity runs before the comment screen.
						Intent in = new Intent(this, PrepareVideoActivity.class);
						videoPath = path;
						in.putExtra("PATH", path);
						startActivityForResult(in, VIDEO_PREPARE_REQUEST);
					}

				}
			}
		}
	}
	/**
	 * Resolves a content Uri to a file path by reading the media DATA column of the first row. A
	 * null cursor, a missing column or an empty result throws instead of returning.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };

		Cursor cursor = getContentResolver().query(uri, projection, null, null,
				null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}
	/**
	 * Offers camera or gallery, with item 0 as the camera. Cancelling resets the tabs to the wall
	 * state; choosing an option leaves the photo tab highlighted until onResume resets it on
	 * return.
	 */
	private void imageResourseSelector() {
		final CharSequence[] items = { getString(R.string.camera),
				getString(R.string.photo_galery) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				photoTapLayout.setVisibility(View.INVISIBLE);
				wallTapLayout.setVisibility(View.VISIBLE);
				videoTapLayout.setVisibility(View.INVISIBLE);
				photoButton.setVisibility(View.VISIBLE);
				wallButton.setVisibility(View.INVISIBLE);
				videoButton.setVisibility(View.VISIBLE);
				Log.e(";;;;\ufffd\ufffd!!!", "Cancel");
			}
		});

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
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
	 * The application generates and remembers the destination file, and onActivityResult reads it
	 * back through getCameraFilePath.
	 */
	private void getPhotoFromCamera() {
		File dest = AppApplication.getInstance().generateCameraFilePath();
		Intent cameraIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(dest));
		startActivityForResult(cameraIntent, CAMERA_PHOTO_REQUEST);
	}

	/**
	 * Follows the photo chooser's pattern, but the camera option starts video capture with
	 * CAMERA_VIDEO_REQUEST, and that result is read for the recording's Uri.
	 */
	private void videoResourseSelector() {
		final CharSequence[] items = { getString(R.string.camera),
				getString(R.string.video_galery) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				photoTapLayout.setVisibility(View.INVISIBLE);
				wallTapLayout.setVisibility(View.VISIBLE);
				videoTapLayout.setVisibility(View.INVISIBLE);
				photoButton.setVisibility(View.VISIBLE);
				wallButton.setVisibility(View.INVISIBLE);
				videoButton.setVisibility(View.VISIBLE);
				Log.e(";;;;\ufffd\ufffd!!!", "Cancel");
			}
		});
		builder.setInverseBackgroundForced(true);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					Intent cameraIntent = new Intent(
							android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
					startActivityForResult(cameraIntent, CAMERA_VIDEO_REQUEST);
				} else {
					uploadVideo();
				}
			}
		});
		AlertDialog alert = builder.create();

		alert.show();
	}
	/**
	 * Yes marks the app as not started and flagged to close, then finishes; with cancelling
	 * disabled, only the two buttons close the dialog.
	 */
	private void showConfirmExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(activity, R.style.fifteensStyle));
		builder.setMessage(getString(R.string.confirm_exit));
		builder.setTitle(getString(R.string.exit));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						AppApplication.getInstance().setAppStarted(false);
						AppApplication.getInstance().setShouldClose(true);
						finish();
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Only the first event of a back press opens the exit dialog. Repeats and other keys return
	 * false without calling the superclass, so back never finishes the activity directly.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			showConfirmExitDialog();
			handled = true;
		}
		return handled;
	}
	public void callEntryDetailActivity(String stripId) {
		Intent in = new Intent(activity, DetailActivity.class);
		in.putExtra("strip_id", stripId);
		startActivity(in);
	}
	/**
	 * Builds a standalone row or detail view with the same cancel and like actions as the adapter
	 * rows; detail views get no detail listener, so tapping them does not open another
	 * DetailActivity.
	 */
	public WallItemView getView(final WallItem item, boolean forDetailScreen) {
		WallItemView wv;
		if (forDetailScreen)
			wv = new WallItemDetailView(this, item);
		else
			wv = new WallItemView(this, item);

		final WallItemView view = wv;

		wv.setOnCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "cancel upload!!!!!   " + view.getTask());
				if (view.getTask() != null) {
					Log.i(TAG, "cancel upload  start!!!!!");
					Log.i(TAG, "LIST LENGTH  1  " + cache.getCachedItems().size());
					showConfirmCancelDialog(view);
				}
			}
		});
		wv.setOnLikesClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLike(item);
			}
		});
		if (!forDetailScreen)
			wv.setOnEntryDetailClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callEntryDetailActivity(item.getStrip_id());
				}
			});

		return wv;
	}

	/**
	 * One shared runnable, posted to the list so that notifyDataSetChanged runs on the UI thread
	 * whichever thread raised the callback.
	 */
	private Runnable notifyDataSetChangedUIAction = new Runnable() {
		@Override
		public void run() {
			wallAdapter.notifyDataSetChanged();
		}
	};

	public void updateList() {
		listView.post(notifyDataSetChangedUIAction);
	}

	public WallItemView getView(WallItem item) {
		return getView(item, false);
	}

	/**
	 * Updates optimistically: it sends the like or dislike request, then flips liked_by_me and
	 * adjusts the count without waiting for a reply, never taking the count below zero. For
	 * example, liked with 5 likes becomes unliked with 4; the cache then saves the change.
	 */
	public void toggleLike(WallItem item) {
		if (item.getLiked_by_me() == 1) {
			AppApplication.getInstance().getNetworkConnection()
					.startConnection(NetworkConnection.DISLIKE_ACTION, activity, prg, addSn, item, tmpView);
			item.setLiked_by_me(0);
			if (item.getLikes_count() > 0)
				item.setLikes_count(item.getLikes_count() - 1);
		} else {
			AppApplication.getInstance().getNetworkConnection()
					.startConnection(NetworkConnection.LIKE_ACTION, activity, prg, addSn, item, tmpView);
			item.setLiked_by_me(1);
			item.setLikes_count(item.getLikes_count() + 1);
		}

		WallItemCache.getInstance().saveModifiedItem(item);
	}
	/**
	 * Opens the pending entry only once the cache holds it, then clears the id; otherwise the id
	 * is kept and the next onCacheUpdated tries again.
	 */
	private void checkPendingItem() {
		if (pendingStripId != null) {
			WallItem pendingItem = cache.getItemByStripId(pendingStripId);
			if (pendingItem != null) {
				Log.e(TAG, "Need open wall item, strip_id: " + pendingStripId);

				callEntryDetailActivity(pendingStripId);
				pendingStripId = null;
			}
		}
	}

	/**
	 * Confirming calls the task's cancelUpload and then cancel(true), and posts a list redraw so
	 * the row reflects the change.
	 */
	private void showConfirmCancelDialog(final WallItemView itemView) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(activity, R.style.fifteensStyle));
		builder.setMessage(getString(R.string.confirm_cancel));
		builder.setTitle(getString(R.string.exit));
		builder.setCancelable(false);
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						itemView.getTask().cancelUpload();
						itemView.getTask().cancel(true);

						listView.post(notifyDataSetChangedUIAction);

						Log.i(TAG, "LIST LENGTH  2  "
								+ cache.getCachedItems().size());
						Log.i(TAG, "cancel upload \tfinish!!!!!");
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * On Yes, shows the shared progress dialog and passes it, with the triggering view, to the
	 * delete request.
	 */
	private void showConfirmDeleteDialog(final WallItem item, final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(activity, R.style.fifteensStyle));
		builder.setMessage(getString(R.string.confirm_delete));
		builder.setTitle(getString(R.string.delete));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						progressDialog.show();

						AppApplication
								.getInstance()
								.getNetworkConnection()
								.startConnection(NetworkConnection.DELETE_ENTRY, activity, progressDialog,
										addSn, item, v);
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Lists each authorized network among fc, vk, tw and lj, with an icon showing whether the
	 * entry is posted there. The user toggles an addition or removal per network and sets privacy;
	 * Apply sends the changes.
	 */
	private void showConfirmRepostDialog(final WallItemView itemView,
			final WallItem item) {
		// These flags and strings are fields shared with the listeners below, so each dialog
		// starts from a clean state.
		need_add_fc = false;
		need_add_vk = false;
		need_add_tw = false;
		need_add_lj = false;
		need_add_od = false;
		need_remove_fc = false;
		need_remove_vk = false;
		need_remove_tw = false;
		need_remove_lj = false;
		need_remove_od = false;
		addSn = "";
		removeSn = "";
		LayoutInflater factory = LayoutInflater.from(this);
		final View v = factory.inflate(R.layout.repost_sn, null);
		final Switch privateStatus = (Switch) v
				.findViewById(R.id.private_status_switch);
		// Checked means friends-only; the description text follows the switch as it changes.
		privateStatus.setChecked(item.isPrivate());
		if (item.isPrivate())
			((TextView) v.findViewById(R.id.private_description))
					.setText(R.string.friends_see_post);
		else
			((TextView) v.findViewById(R.id.private_description))
					.setText(R.string.everyone_see_post);

		privateStatus
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							((TextView) v
									.findViewById(R.id.private_description))
									.setText(R.string.friends_see_post);
						else
							((TextView) v
									.findViewById(R.id.private_description))
									.setText(R.string.everyone_see_post);
					}
				});

		Button cancel;
		Button apply;
		final Button delete;
		icon = (ImageView) v.findViewById(R.id.icon);
		cancel = (Button) v.findViewById(R.id.cancel);
		apply = (Button) v.findViewById(R.id.apply);
		delete = (Button) v.findViewById(R.id.delete);

		LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout);
		// One row per authorized network. Status 1 means already posted, so a tap toggles a
		// removal; otherwise a tap toggles an addition. The icon shows the state that will hold
		// after Apply.
		for (SocNetworkItem socItem : AppApplication.getInstance()
				.getSocNetworkList()) {
			if (socItem.getNetId().equals("fc") && socItem.isAutorize()) {
				View view = factory.inflate(R.layout.repost_sn_item, null);
				TextView tw;
				final ImageView snIconView;
				tw = (TextView) view.findViewById(R.id.sn);
				snIconView = (ImageView) view.findViewById(R.id.icon);
				tw.setText(R.string.facebook);
				Log.w(TAG, "getStatusFc  =  " + item.getStatusFc());
				if (item.getStatusFc() == 1)
					snIconView.setImageResource(R.drawable.facebook_icon_enabeled);
				else
					snIconView.setImageResource(R.drawable.facebook_icon);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (item.getStatusFc() == 1) {
							// Flips the removal flag; for video posts a toast appears whenever the
							// Facebook row ends up switched off, on both branches.
							need_remove_fc = !need_remove_fc ? true : false;
							if (need_remove_fc) {
								snIconView
										.setImageResource(R.drawable.facebook_icon);
								if (item.getPost_type().equals("video"))
									Toast.makeText(CommonActivity.this,
											R.string.facebook_delete_suggest,
											Toast.LENGTH_SHORT).show();
							} else {
								snIconView
										.setImageResource(R.drawable.facebook_icon_enabeled);
							}
						} else {
							need_add_fc = !need_add_fc ? true : false;
							if (need_add_fc) {
								snIconView
										.setImageResource(R.drawable.facebook_icon_enabeled);
							} else {
								snIconView
										.setImageResource(R.drawable.facebook_icon);
								if (item.getPost_type().equals("video"))
									Toast.makeText(CommonActivity.this,
											R.string.facebook_delete_suggest,
											Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
				layout.addView(view);
			}
			if (socItem.getNetId().equals("vk") && socItem.isAutorize()) {
				View view = factory.inflate(R.layout.repost_sn_item, null);
				TextView tw;
				final ImageView snIconView;
				tw = (TextView) view.findViewById(R.id.sn);
				snIconView = (ImageView) view.findViewById(R.id.icon);
				tw.setText(R.string.vkontakte);
				Log.w(TAG, "getStatusVk  =  " + item.getStatusVk());
				if (item.getStatusVk() == 1)
					snIconView.setImageResource(R.drawable.vk_icon_enabeled);
				else
					snIconView.setImageResource(R.drawable.vk_icon);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (item.getStatusVk() == 1) {

							need_remove_vk = !need_remove_vk ? true : false;
							if (need_remove_vk) {
								snIconView
										.setImageResource(R.drawable.vk_icon);
							} else {
								snIconView
										.setImageResource(R.drawable.vk_icon_enabeled);
							}
						} else {
							need_add_vk = !need_add_vk ? true : false;
							if (need_add_vk) {
								snIconView
										.setImageResource(R.drawable.vk_icon_enabeled);
							} else {
								snIconView
										.setImageResource(R.drawable.vk_icon);
							}
						}
					}
				});
				layout.addView(view);
			}
			if (socItem.getNetId().equals("tw") && socItem.isAutorize()) {
				View view = factory.inflate(R.layout.repost_sn_item, null);
				TextView tw;
				final ImageView snIconView;
				tw = (TextView) view.findViewById(R.id.sn);
				snIconView = (ImageView) view.findViewById(R.id.icon);
				tw.setText(R.string.twitter);
				Log.w(TAG, "getStatusTw  =  " + item.getStatusTw());
				if (item.getStatusTw() == 1)
					snIconView.setImageResource(R.drawable.tw_icon_enabeled);
				else
					snIconView.setImageResource(R.drawable.twitter_icon);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (item.getStatusTw() == 1) {

							need_remove_tw = !need_remove_tw ? true : false;
							if (need_remove_tw) {
								snIconView
										.setImageResource(R.drawable.twitter_icon);
							} else {
								snIconView
										.setImageResource(R.drawable.tw_icon_enabeled);
							}
						} else {
							need_add_tw = !need_add_tw ? true : false;
							if (need_add_tw) {
								snIconView
										.setImageResource(R.drawable.tw_icon_enabeled);
							} else {
								snIconView
										.setImageResource(R.drawable.twitter_icon);
							}
						}
					}
				});
				layout.addView(view);
			}
			if (socItem.getNetId().equals("lj") && socItem.isAutorize()) {
				View view = factory.inflate(R.layout.repost_sn_item, null);
				TextView tw;
				final ImageView snIconView;
				tw = (TextView) view.findViewById(R.id.sn);
				snIconView = (ImageView) view.findViewById(R.id.icon);
				tw.setText(R.string.live_journal);
				Log.w(TAG, "getStatusLj  =  " + item.getStatusLj());
				if (item.getStatusLj() == 1)
					snIconView
							.setImageResource(R.drawable.ljournal_icon_enabeled);
				else
					snIconView.setImageResource(R.drawable.ljournal_icon);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (item.getStatusLj() == 1) {
							need_remove_lj = !need_remove_lj ? true : false;
							if (need_remove_lj) {
								snIconView
										.setImageResource(R.drawable.ljournal_icon);
							} else {
								snIconView
										.setImageResource(R.drawable.ljournal_icon_enabeled);
							}
						} else {
							need_add_lj = !need_add_lj ? true : false;
							if (need_add_lj) {
								snIconView
										.setImageResource(R.drawable.ljournal_icon_enabeled);
							} else {
								snIconView
										.setImageResource(R.drawable.ljournal_icon);
							}
						}
					}
				});
				layout.addView(view);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(activity, R.style.fifteensStyle));
		builder.setView(v);
		builder.setCancelable(true);
		final AlertDialog alert = builder.create();
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.cancel();
			}
		});
		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the id lists: for example, vk and tw chosen for adding give vk,tw, and
				// cutting the trailing comma leaves vk,tw.
				alert.cancel();
				if (need_add_fc) {
					addSn += "fc,";
				}
				if (need_add_vk) {
					addSn += "vk,";
				}
				if (need_add_tw) {
					addSn += "tw,";
				}
				if (need_add_lj) {
					addSn += "lj,";
				}
				if (addSn.length() > 0)
					addSn = addSn.substring(0, addSn.length() - 1); // убираем
																	// последнюю
																	// запятую

				if (need_remove_fc) {
					removeSn += "fc,";
				}
				if (need_remove_vk) {
					removeSn += "vk,";
				}
				if (need_remove_tw) {
					removeSn += "tw,";
				}
				if (need_remove_lj) {
					removeSn += "lj,";
				}

				if (removeSn.length() > 0)
					removeSn = removeSn.substring(0, removeSn.length() - 1); // убираем
																				// последнюю
																				// запятую

				Log.e(TAG, addSn);
				Log.e(TAG, removeSn);

				// Removals and additions go out as separate requests, each on a new
				// NetworkConnection rather than the application's shared one.
				if (removeSn.length() > 0) {
					NetworkConnection nc = new NetworkConnection();
					nc.startConnection(NetworkConnection.DELETE_SN_ENTRY, activity, prg, removeSn, item, tmpView);
				}

				if (addSn.length() > 0) {
					NetworkConnection nc = new NetworkConnection();
					nc.startConnection(NetworkConnection.ADD_SN_ENTRY, activity, prg, addSn, item, tmpView);
				}

				// Each network named in either list gets status 3 locally before any reply; since
				// 3 is not 1, a reopened dialog shows that network as not posted.
				if (addSn.contains("fc") || removeSn.contains("fc"))
					item.setStatusFc(3);
				if (addSn.contains("vk") || removeSn.contains("vk"))
					item.setStatusVk(3);
				if (addSn.contains("tw") || removeSn.contains("tw"))
					item.setStatusTw(3);
				if (addSn.contains("lj") || removeSn.contains("lj"))
					item.setStatusLj(3);

				// Cleared so that later like, dislike and delete calls again receive empty
				// strings.
				addSn = "";
				removeSn = "";

				WallItemCache.getInstance().saveModifiedItem(item);
				Log.i(TAG, "soc statuses:  " + item.getStatusFc() + " : "
						+ item.getStatusVk() + " : " + item.getStatusTw()
						+ " : " + item.getStatusLj());

				// Privacy is sent only when the switch differs from the item; on success the
				// cached copy, looked up again by strip id, takes the new status and is saved.
				if (privateStatus.isChecked() != item.isPrivate()) {
					Api.client()
							.changeEntrySettings(
									item.getStrip_id(),
									privateStatus.isChecked() ? WallItem.PRIVATE_STATUS_FRIENDS : WallItem.PRIVATE_STATUS_ALL,
									new MegodooApiClient.Callback<Void>() {
										@Override
										public void onCallbackRun(Void obj,
												air.megodoo.api.Error error) {
											if (error == null) {
												WallItem itm = cache
														.getItemByStripId(item
																.getStrip_id());
												itm.setPrivateStatus(privateStatus
														.isChecked() ? WallItem.PRIVATE_STATUS_FRIENDS : WallItem.PRIVATE_STATUS_ALL);
												cache.saveModifiedItem(itm);
											} else {
												Log.d(TAG, "onCallbackRun "
														+ error.getMessage());
											}
										}
									});
				}
			}
		});
		// Opens the delete confirmation and closes this dialog; the delete button is passed as the
		// view for the request.
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConfirmDeleteDialog(item, delete);
				alert.cancel();
			}
		});

		// Stretches the dialog to full screen width once it is shown.
		alert.show();
		alert.getWindow().setLayout(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Opens TranslationActivity only when the app reports webcasting capability, otherwise shows a
	 * message; the wall tab stays selected either way.
	 */
	private void startBroadcaster() {
		if (AppApplication.getInstance().isWebcastingCapable()) {
			Intent in = new Intent(this, TranslationActivity.class);
			startActivity(in);
		} else {
			AppApplication
					.getInstance()
					.showMessage("",
							getString(R.string.no_webcasting_capable), this);
		}
	}

	/**
	 * An empty update hides the list only when the adapter is also empty, so a refresh that
	 * returns nothing keeps existing rows visible. It then stops the spinner, redraws the rows,
	 * retries the pending entry and clears refreshWithPull.
	 */
	@Override
	public void onCacheUpdated(WallItemCache cache, ArrayList<WallItem> items) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (items.size() > 0) {
			firstImage.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		} else if (wallAdapter.getCount() == 0) {
			firstImage.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}
		listView.onRefreshComplete();
		listView.post(notifyDataSetChangedUIAction);
		checkPendingItem();
		refreshWithPull = false;
	}

	/**
	 * Shows a toast only for a pull-started refresh; in every case it ends the spinner, redraws
	 * the rows and dismisses the progress dialog.
	 */
	@Override
	public void onCacheError(WallItemCache cache, String error) {
		if (refreshWithPull) {
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
		listView.onRefreshComplete();
		listView.post(notifyDataSetChangedUIAction);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		refreshWithPull = false;
	}

	/**
	 * Redraws the rows and picks the placeholder or list from the adapter count at this moment,
	 * before the posted redraw has run.
	 */
	@Override
	public void onItemUpdated(WallItemCache sender, WallItem item) {
		listView.post(notifyDataSetChangedUIAction);
		if (wallAdapter.getCount() > 0) {
			firstImage.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		} else {
			firstImage.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * A started or finished upload changes the rows, and this also ends any refresh spinner still
	 * showing.
	 */
	@Override
	public void onUploadsSetChange(UploadManager uploadManager) {
		listView.onRefreshComplete();
		listView.post(notifyDataSetChangedUIAction);
	}
}

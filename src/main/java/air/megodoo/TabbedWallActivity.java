package air.megodoo;

import air.megodoo.data.cache.WallItemCache;
import air.megodoo.gcm.Notifications;
import air.megodoo.utils.HeaderActionsHelper;
import air.megodoo.utils.QuickCameraAccessHelper;
import air.megodoo.utils.rtmp.RtmpConnection;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Main wall with the "my", "friends" and "channels" tabs, one wall fragment each. It is the app's
 * common activity: it keeps the wall caches updating, connects RTMP for notifications, and opens
 * what notifications and widgets ask for.
 */
public class TabbedWallActivity extends SherlockFragmentActivity {
	private static final String TAG = "TabbedWallActivity";
	/**
	 * Tab names and the cache type each tab shows, in the same order.
	 */
	private static final String[] TABS = { "my", "friends", "channels" };
	private static final String[] TYPES = { "ME", "FRIENDS", "CHANNELS" };

	/**
	 * Set in onCreate to the most recently created wall; getInstance returns it.
	 */
	private static TabbedWallActivity instance;

	/**
	 * The tab whose fragment shows the refresh indicator once when it starts. Compared with ==, so
	 * only string literals are assigned.
	 */
	public String needToRefreshTab = "";
	private String needTabOnResume;

	private QuickCameraAccessHelper quickCamera;
	private ArrayList<RefreshListener> refreshListeners = new ArrayList<RefreshListener>();
	/**
	 * Wall rows register themselves and are never removed, so they are held weakly.
	 */
	private ArrayList<WeakReference<TabbedWallTouchListener>> touchListeners = new ArrayList<WeakReference<TabbedWallTouchListener>>();

	public interface RefreshListener {
		public void onRefresh();
	}

	public interface TabbedWallTouchListener {
		public boolean onTouched(MotionEvent event);
	}

	public static TabbedWallActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Widget extras are kept in the application first, because checkRunning may restart the
		// app through LoadingActivity, which opens this activity again without them.
		readWidgetExtras(getIntent());
		if (!AppApplication.getInstance().checkRunning(this))
			return;

		instance = this;
		AppApplication.getInstance().setAppStarted(true);
		AppApplication.getInstance().setCommonActivity(this);
		AppApplication.getInstance().trackEvent("SHOW_LENTA");

		setContentView(R.layout.tabbed_wall_activity);
		HeaderActionsHelper.bindView(this, getContent());
		quickCamera = new QuickCameraAccessHelper(this, (ViewGroup) findViewById(R.id.header));

		findViewById(R.id.tab_my).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab("my");
			}
		});
		findViewById(R.id.tab_friends).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab("friends");
			}
		});
		findViewById(R.id.tab_channels).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab("channels");
			}
		});

		// With nothing cached yet, the channels tab shows the refresh indicator until its first
		// load arrives.
		if (WallItemCache.getCacheForType("CHANNELS").getCachedItems().size() == 0)
			needToRefreshTab = "channels";

		// All three fragments stay added; switching tabs only shows one and hides the others.
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag("my") == null) {
			fm.beginTransaction()
					.add(R.id.tab_content, new MyItemsFragment(), "my")
					.add(R.id.tab_content, new FriendsItemsFragment(), "friends")
					.add(R.id.tab_content, new ChannelsItemsFragment(), "channels")
					.commit();
			fm.executePendingTransactions();
		}
		selectTab("my");

		// A notification that arrived while the app was not running was parked by checkRunning.
		AppApplication app = AppApplication.getInstance();
		String pendingStripId = app.getPendingStripId();
		app.setPendingStripId(null);
		Log.e(TAG, "onCreate pendingStripId: " + pendingStripId);
		if (pendingStripId != null)
			openEvent(pendingStripId, app.getPendingEventTypeNick(), app.getPendingEventObjectId());
		checkIntent(getIntent());
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		if (needTabOnResume != null) {
			selectTab(needTabOnResume);
			needTabOnResume = null;
		}
		// The first update of each cache runs at once, then one every autoupdate interval.
		for (String type : TYPES)
			WallItemCache.getCacheForType(type).startAutoupdate();

		// One RtmpConnection is kept on the application and shared by later instances of this
		// activity. It is created only on first resume and reconnected on every resume while
		// disconnected.
		AppApplication app = AppApplication.getInstance();
		if (app.getRtmpConnection() == null) {
			RtmpConnection nc = new RtmpConnection() {
				@Override
				public void onConnected() {
					// Notifications are set up only after the RTMP connection reports that it is
					// connected.
					Notifications.initNotifications(TabbedWallActivity.this);
				}

				@Override
				public void onDisconnected() {
					Log.e(TAG, "RtmpConnection closed");
				}
			};
			nc.setServiceProvider(new Object() {
				public void onNotification(final String msg) {
					String tickerText = "webcasting started";
					String contentTitle = "megodoo";
					String contentText = "webcasting " + msg + " started";
					String webcastingId = msg;
					Notifications.webcastingNotify(TabbedWallActivity.this,
							tickerText, contentTitle, contentText, webcastingId);
				}
			});
			app.setRtmpConnection(nc);
		}
		if (!app.getRtmpConnection().isConnected()) {
			app.getRtmpConnection().doConnect();
		}
	}

	@Override
	protected void onPause() {
		for (String type : TYPES)
			WallItemCache.getCacheForType(type).stopAutoupdate();
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		readWidgetExtras(intent);
		checkIntent(intent);
	}

	/**
	 * Opens a notification's target and the quick action a widget asked for. Each extra is removed
	 * once read, so it is acted on only once.
	 */
	private void checkIntent(Intent intent) {
		String stripId = intent.getStringExtra("stripId");
		if (stripId != null) {
			intent.removeExtra("stripId");
			Log.e(TAG, "pendingStripId: " + stripId);
			openEvent(stripId, intent.getStringExtra("eventTypeNick"), intent.getIntExtra("eventObjectId", 0));
			for (RefreshListener l : refreshListeners)
				l.onRefresh();
		}

		String quick = AppApplication.quick;
		AppApplication.quick = null;
		if ("photo".equals(quick)) {
			HeaderActionsHelper.getPhotoFromCamera(this);
		} else if ("video".equals(quick)) {
			HeaderActionsHelper.getVideoFromCamera(this);
		} else if ("webcast".equals(quick)) {
			HeaderActionsHelper.startBroadcaster(this);
		}
	}

	private void readWidgetExtras(Intent intent) {
		if (intent.getStringExtra("quick") != null) {
			AppApplication.quick = intent.getStringExtra("quick");
			intent.removeExtra("quick");
		}
		if (intent.hasExtra("cameFromWidget")) {
			AppApplication.getInstance().setCameFromWidget(intent.getBooleanExtra("cameFromWidget", false));
		}
	}

	/**
	 * A new subscriber opens that user's profile; any other event opens its post.
	 */
	private void openEvent(String stripId, String eventTypeNick, int eventObjectId) {
		Intent in;
		if ("NEW_SUBSCRIBE".equals(eventTypeNick)) {
			in = new Intent(this, ProfileActivity.class);
			in.putExtra("user_id", eventObjectId);
		} else {
			in = new Intent(this, DetailActivity.class);
			in.putExtra("strip_id", stripId);
		}
		startActivity(in);
	}

	private void selectTab(String tab) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (String t : TABS) {
			Fragment f = fm.findFragmentByTag(t);
			if (t.equals(tab))
				ft.show(f);
			else
				ft.hide(f);
		}
		ft.commit();
		findViewById(R.id.tab_my).setSelected(tab.equals("my"));
		findViewById(R.id.tab_friends).setSelected(tab.equals("friends"));
		findViewById(R.id.tab_channels).setSelected(tab.equals("channels"));
	}

	/**
	 * Selects the tab ("my", "friends" or "channels") on the next resume.
	 */
	public void setNeedTabOnResume(String tab) {
		needTabOnResume = tab;
	}

	public ViewGroup getContent() {
		return (ViewGroup) findViewById(R.id.content);
	}

	public void addRefreshListener(RefreshListener l) {
		if (!refreshListeners.contains(l))
			refreshListeners.add(l);
	}

	public void removeRefreshListener(RefreshListener l) {
		refreshListeners.remove(l);
	}

	public void addTouchListener(TabbedWallTouchListener l) {
		touchListeners.add(new WeakReference<TabbedWallTouchListener>(l));
	}

	/**
	 * Passes the touch to every live row; rows that are gone are dropped.
	 */
	public void notifyTouchListeners(MotionEvent ev) {
		for (int i = touchListeners.size() - 1; i >= 0; i--) {
			TabbedWallTouchListener l = touchListeners.get(i).get();
			if (l == null)
				touchListeners.remove(i);
			else
				l.onTouched(ev);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		notifyTouchListeners(ev);
		if (quickCamera != null) {
			quickCamera.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult   " + resultCode);
		Log.i(TAG, "onActivityResult   " + requestCode);
		// Results from activities started by the header actions are routed back to the helper.
		HeaderActionsHelper.activityResult(this, requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Back first closes the shot panel, then the comment editor, and only then asks to
			// exit.
			if (HeaderActionsHelper.isOpened()) {
				HeaderActionsHelper.closeShotPanel(null);
			} else if (!CommentHelper.close()) {
				showConfirmExitDialog();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showConfirmExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.fifteensStyle));
		builder.setMessage(getString(R.string.confirm_exit));
		builder.setTitle(getString(R.string.exit));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The application is marked as no longer started and as closing before
						// this activity finishes.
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
}

/*
 * Drives the app under Robolectric through server pushes, home-screen widgets, the
 * install-referrer broadcast and start-up file cleanup, checking what the user sees and what the
 * in-process servers record. A push enters through GCMBroadcastReceiver.sendMessage; gcm then
 * hands each queued service start to a fresh GCMIntentService until the wanted action is handled.
 * shown, text and tap then read and press the resulting notification. Screens that a tap or click
 * starts are taken from AppDriver's queue of started intents and, where the wall is already open,
 * passed to it with callActivityOnNewIntent.
 */
package air.megodoo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import air.megodoo.appwidget.*;
import air.megodoo.gcm.GCMIntentService;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.google.android.gcm.*;

import java.io.*;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.red5.server.net.rtmp.InProcessServer;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.Backend.*;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushWidgetTest {
	/**
	 * Runs on both sides of every test, so a test neither inherits nor leaves behind what
	 * MediaTest.closeWall resets.
	 */
	@Before
	@After
	public void closeWall() {
		new MediaTest().closeWall();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The system runs the services the GCM receiver starts, up to one with the action. */
	static void gcm(String action) {
		Intent[] in = new Intent[1];
		do {
			MediaTest.ok(() -> (in[0] = shadowOf(app()).getNextStartedService()) != null);
			// Services queued before the wanted one, for example a registration start ahead of a
			// RECEIVE, are handled too, so their effects happen in the order they were queued.
			Robolectric.buildService(GCMIntentService.class, in[0]).create().get().onHandleIntent(in[0]);
		} while (!in[0].getAction().endsWith(action));
	}

	static void push(String... kv) {
		Bundle b = new Bundle();
		// Arguments are read as key, value pairs: ("a", "1", "b", "2") gives a bundle {a=1, b=2}.
		// An odd count makes kv[i + 1] overflow on the last key and throw.
		for (int i = 0; i < kv.length; i += 2)
			b.putString(kv[i], kv[i + 1]);
		GCMBroadcastReceiver.sendMessage(app(), b);
		// The receiver only queues a service start, so nothing is shown until gcm runs the RECEIVE
		// service by hand.
		gcm("RECEIVE");
	}

	static Notification shown(int id) {
		// The tests read a null result as "no notification with this id is up", for example after
		// a tap has cleared it.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	static String text(int id) {
		return shadowOf(shown(id)).getContentText().toString();
	}

	/** Taps the notification; returns the screen it starts. */
	static Intent tap(int id) throws Exception {
		// Sends the notification's PendingIntent as the system would when the user taps it.
		shown(id).contentIntent.send();
		return AppDriver.nextStarted(2000);
	}

	@Test
	public void pushRegistration() {
		TabbedWallActivity wall = AppDriver.onWallAs("push1@example.org", "pw");
		gcm("REGISTRATION");
		String id = GCMRegistrar.getRegistrationId(app());
		// The server keys each device by its registration id and stores the id, 1 and the login
		// e-mail.
		assertEquals(Arrays.asList(id, 1, "push1@example.org"), InProcessServer.devices().get(id));
		wall.findViewById(R.id.click_settings).performClick();
		TabbedSettingsActivity s = AppDriver.follow(TabbedSettingsActivity.class, 2000);
		MediaTest.ok(() -> s.findViewById(R.id.logout_button) != null);
		s.findViewById(R.id.logout_button).performClick();
		// Confirms the logout dialog; the device entry should then be removed from the server.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MediaTest.ok(() -> InProcessServer.devices().get(id) == null);
	}

	@Test
	public void eventNotification() throws Exception {
		AppDriver.startServer();
		User me = StubServer.addUser("push2@example.org", "pw", "push2"), bob = StubServer.addUser("bob2@example.org", "pw", "bob");
		Post p = StubServer.addPost(me, "sunset", null);
		AppApplication.getInstance().putValue(AppApplication.USER_LOGIN, me.email);
		AppApplication.getInstance().putValue(AppApplication.PASSWORD, "pw");
		// The app is not running: the tap goes through the splash.
		push("eventType", "1", "eventTypeNick", "NEW_COMMENT", "eventComment", "bob commented", "eventId", "" + p.id, "eventObjectId", "" + p.id);
		// An event notification takes the eventObjectId as its id, so this comment on post p is
		// looked up as p.id, while the new-subscriber event below is looked up as bob.id.
		assertEquals("bob commented", text(p.id));
		AppDriver.open(tap(p.id));
		AppDriver.follow(LoadingActivity.class, 2000);
		TabbedWallActivity wall = AppDriver.follow(TabbedWallActivity.class, 10000);
		AppDriver.follow(DetailActivity.class, 2000);
		MediaTest.ok(() -> shown(p.id) == null);
		// With the app running, a new subscriber opens the profile.
		push("eventType", "2", "eventTypeNick", "NEW_SUBSCRIBE", "eventComment", "bob subscribed", "eventId", "99", "eventObjectId", "" + bob.id);
		// The wall is already running here, so the started intent is delivered to it as a new
		// intent rather than through the splash screen.
		new Instrumentation().callActivityOnNewIntent(wall, tap(bob.id));
		assertEquals(bob.id, AppDriver.follow(ProfileActivity.class, 2000).getIntent().getIntExtra("user_id", 0));
		MediaTest.ok(() -> shown(bob.id) == null);
	}

	@Test
	public void webcastNotification() throws Exception {
		AppDriver.onWallAs("push3@example.org", "pw");
		push("webcastingId", "5", "tickerText", "webcast", "contentTitle", "megodoo", "contentText", "bob is live");
		// The test expects a webcast notification id of 1000000 plus the webcasting id: id 5 gives
		// 1000005 and id 6 gives 1000006.
		assertEquals("bob is live", text(1000005));
		Intent in = tap(1000005);
		assertEquals(PlayerActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("5 live", in.getStringExtra("url") + " " + in.getStringExtra("post_type"));
		// The second webcast arrives as an onNotification call to the RTMP clients, not as a push;
		// the count must exceed 0 for some client to have received it.
		MediaTest.ok(() -> InProcessServer.callClients("onNotification", "6") > 0 && shown(1000006) != null);
		assertEquals("webcasting 6 started", text(1000006));
		assertEquals("6", tap(1000006).getStringExtra("url"));
	}

	@Test
	public void widgets() throws Exception {
		TabbedWallActivity wall = AppDriver.onWallAs("widget1@example.org", "pw");
		MediaTest.neon();
		AppWidgetManager m = AppWidgetManager.getInstance(app());
		int[] w = { shadowOf(m).createWidget(WidgetPhotoProvider.class, R.layout.widget_photo),
				shadowOf(m).createWidget(WidgetVideoProvider.class, R.layout.widget_video),
				shadowOf(m).createWidget(WidgetPhotoVideoProvider.class, R.layout.widget_photo_video),
				shadowOf(m).createWidget(WidgetProvider.class, R.layout.widget) };
		// Each pair is {index into w, button id}. Index 3 is the plain WidgetProvider; indexes 0
		// to 2 are the photo, video and photo-video widgets. flows holds the text the intent that
		// follows must contain.
		int[][] taps = { { 3, R.id.wall_button }, { 3, R.id.video_button }, { 1, R.id.video_button }, { 2, R.id.photo_button }, { 0, R.id.photo_button } };
		String[] flows = { "TranslationActivity", MediaStore.ACTION_VIDEO_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE,
				MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_IMAGE_CAPTURE };
		Intent cam = null;
		for (int i = 0; i < taps.length; i++) {
			shadowOf(m).getViewFor(w[taps[i][0]]).findViewById(taps[i][1]).performClick();
			// The widget's click first starts an intent, which is passed to the wall; the wall
			// then starts the flow that is checked on the next line.
			new Instrumentation().callActivityOnNewIntent(wall, AppDriver.nextStarted(2000));
			cam = AppDriver.nextStarted(2000);
			assertTrue(String.valueOf(cam).contains(flows[i]));
			// Only launches from widgets 0 to 2 count as coming from a widget. The wall button of
			// index 3 must leave the flag false.
			assertEquals(taps[i][0] < 3, AppApplication.getInstance().isCameFromWidget());
		}
		// A photo taken and posted: the phone goes back to the home screen.
		File f = new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The last cam is the image capture from the photo widget, and a 40 by 30 JPEG is written
		// to its output path so the app finds a real picture there.
		f.getParentFile().mkdirs();
		try (OutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		// AppApplication keeps the storage path of the JVM's first test; Robolectric gives each test another.
		java.lang.reflect.Field path = AppApplication.class.getDeclaredField("PATH");
		path.setAccessible(true);
		// The path is read by reflection and created, so the image the app saves has an existing
		// folder in this test's storage.
		new File((String) path.get(null)).mkdirs();
		// The camera's OK result starts the edit screen. That screen's own result is fed back to
		// the wall, which then opens the new-post screen.
		shadowOf(wall).receiveResult(cam, Activity.RESULT_OK, null);
		Intent edit = AppDriver.nextStarted(3000);
		shadowOf(wall).receiveResult(edit, Activity.RESULT_OK, shadowOf((Activity) AppDriver.open(edit)).getResultIntent());
		NewPostActivity np = AppDriver.open(AppDriver.nextStarted(3000));
		MediaTest.ok(() -> ((ImageView) np.findViewById(R.id.image)).getDrawable() != null);
		np.findViewById(R.id.ok_action_btn).performClick();
		assertTrue(AppDriver.nextStarted(3000).hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void installReferrer() {
		AppDriver.startServer();
		app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=push"));
		// The referrer extra must reach the server unchanged as install_referrer on a REAL_INSTALL
		// event.
		MediaTest.ok(() -> StubServer.events().stream().anyMatch(e -> "REAL_INSTALL".equals(e.get("event")) && "utm_source=push".equals(e.get("install_referrer"))));
	}

	/** The phone holds files the app wrote 15 and 13 days ago when the app starts. */
	public static class Phone extends AppApplication {
		/**
		 * The files are created before super.onCreate so they already exist when the app's
		 * start-up work looks at the folder.
		 */
		@Override
		public void onCreate() {
			File dir = new File(Environment.getExternalStorageDirectory(), "appData/Megodoo/chunks");
			dir.mkdirs();
			try {
				for (int days : new int[] { 15, 13 }) {
					new File(dir, days + ".upl").createNewFile();
					// Ages are set in milliseconds back from now; the test expects the 15-day file
					// to be removed and the 13-day file kept.
					new File(dir, days + ".upl").setLastModified(System.currentTimeMillis() - days * 86400000L);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			super.onCreate();
		}
	}

	@Test
	@Config(application = Phone.class)
	public void oldFilesAreDeletedAtStart() {
		File dir = new File(Environment.getExternalStorageDirectory(), "appData/Megodoo/chunks");
		// The deletion is awaited, while 13.upl is checked once: it has to survive the same
		// start-up pass.
		MediaTest.ok(() -> !new File(dir, "15.upl").exists());
		assertTrue(new File(dir, "13.upl").exists());
	}
}

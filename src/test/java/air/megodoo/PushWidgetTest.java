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


import com.google.android.gcm.*;

import java.io.*;
import java.util.*;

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

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The system runs the services the GCM receiver started, up to one for the action. */
	static void gcm(String action) {
		Intent[] in = new Intent[1];
		do {
			assertTrue(AppDriver.await(() -> (in[0] = shadowOf(app()).getNextStartedService()) != null, 5000));
			Robolectric.buildService(GCMIntentService.class, in[0]).create().get().onHandleIntent(in[0]);
		} while (!in[0].getAction().endsWith(action));
	}

	static void push(String... kv) {
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2)
			b.putString(kv[i], kv[i + 1]);
		GCMBroadcastReceiver.sendMessage(app(), b);
		gcm("RECEIVE");
	}

	static NotificationManager nm() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Taps the shown notification; returns the screen it starts. */
	static Intent tap(int id) throws Exception {
		Notification n = shadowOf(nm()).getNotification(id);
		assertNotNull(n);
		n.contentIntent.send();
		return AppDriver.nextStarted(2000);
	}

	@Test
	public void pushRegistration() {
		TabbedWallActivity wall = AppDriver.onWallAs("push1@example.org", "pw");
		gcm("REGISTRATION");
		String id = GCMRegistrar.getRegistrationId(app());
		InProcessServer.await();
		assertEquals(Arrays.asList(id, 1, "push1@example.org"), InProcessServer.devices().get(id));
		wall.findViewById(R.id.click_settings).performClick();
		TabbedSettingsActivity s = AppDriver.follow(TabbedSettingsActivity.class, 2000);
		assertTrue(AppDriver.await(() -> s.findViewById(R.id.logout_button) != null, 5000));
		s.findViewById(R.id.logout_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.await(() -> InProcessServer.devices().get(id) == null, 5000));
	}

	@Test
	public void eventNotification() throws Exception {
		AppDriver.startServer();
		User me = StubServer.addUser("push2@example.org", "pw", "push2"), bob = StubServer.addUser("bob2@example.org", "pw", "bob");
		Post p = StubServer.addPost(me, "sunset", null);
		app().getSharedPreferences(AppApplication.PREFS_NAME, 0).edit().putString(AppApplication.USER_LOGIN, me.email)
				.putString(AppApplication.PASSWORD, "pw").commit();
		// The app is not running: the tap goes through the splash first.
		push("eventType", "NEW_COMMENT", "eventTypeNick", "NEW_COMMENT", "eventComment", "bob commented", "eventId", "" + p.id, "eventObjectId", "" + p.id);
		assertEquals("bob commented", shadowOf(shadowOf(nm()).getNotification(p.id)).getContentText());
		AppDriver.open(tap(p.id));
		AppDriver.follow(LoadingActivity.class, 2000);
		TabbedWallActivity wall = AppDriver.follow(TabbedWallActivity.class, 10000);
		DetailActivity d = AppDriver.follow(DetailActivity.class, 2000);
		assertTrue(AppDriver.await(() -> shadowOf(nm()).getNotification(p.id) == null, 5000));
		// A new subscriber, with the app running, opens the profile.
		push("eventType", "NEW_SUBSCRIBE", "eventTypeNick", "NEW_SUBSCRIBE", "eventComment", "bob subscribed", "eventId", "99", "eventObjectId", "" + bob.id);
		new Instrumentation().callActivityOnNewIntent(wall, tap(bob.id));
		ProfileActivity pr = AppDriver.follow(ProfileActivity.class, 2000);
		assertTrue(AppDriver.await(() -> shadowOf(nm()).getNotification(bob.id) == null, 5000));
	}

	@Test
	public void webcastNotification() throws Exception {
		TabbedWallActivity wall = AppDriver.onWallAs("push3@example.org", "pw");
		push("webcastingId", "5", "tickerText", "webcast", "contentTitle", "megodoo", "contentText", "bob is live");
		assertEquals("bob is live", shadowOf(shadowOf(nm()).getNotification(1000005)).getContentText());
		Intent in = tap(1000005);
		assertEquals(PlayerActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("5", in.getStringExtra("url"));
		assertEquals("live", in.getStringExtra("post_type"));
		InProcessServer.await();
		assertTrue(InProcessServer.callClients("onNotification", "6") > 0);
		AppDriver.await(() -> false, 200);
		assertEquals("webcasting 6 started", shadowOf(shadowOf(nm()).getNotification(1000006)).getContentText());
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
		int[][] taps = { { 3, R.id.wall_button }, { 3, R.id.video_button }, { 1, R.id.video_button }, { 2, R.id.photo_button }, { 0, R.id.photo_button } };
		String[] flows = { TranslationActivity.class.getName(), MediaStore.ACTION_VIDEO_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE,
				MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_IMAGE_CAPTURE };
		Intent cam = null;
		for (int i = 0; i < taps.length; i++) {
			shadowOf(m).getViewFor(w[taps[i][0]]).findViewById(taps[i][1]).performClick();
			new Instrumentation().callActivityOnNewIntent(wall, AppDriver.nextStarted(2000));
			cam = AppDriver.nextStarted(2000);
			assertEquals(flows[i], i == 0 ? cam.getComponent().getClassName() : cam.getAction());
			assertEquals(taps[i][0] < 3, AppApplication.getInstance().isCameFromWidget());
		}
		// The photo is taken and posted: the phone returns to the home screen.
		File f = new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		shadowOf(wall).receiveResult(cam, Activity.RESULT_OK, null);
		Intent edit = AppDriver.nextStarted(3000);
		shadowOf(wall).receiveResult(edit, Activity.RESULT_OK, shadowOf((Activity) AppDriver.open(edit)).getResultIntent());
		NewPostActivity np = AppDriver.open(AppDriver.nextStarted(3000));
		assertTrue(AppDriver.await(() -> ((android.widget.ImageView) np.findViewById(R.id.image)).getDrawable() != null, 5000));
		np.findViewById(R.id.ok_action_btn).performClick();
		assertTrue(AppDriver.nextStarted(3000).hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void installReferrer() {
		AppDriver.startServer();
		app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=push"));
		assertTrue(AppDriver.await(() -> StubServer.events().stream().anyMatch(e -> "REAL_INSTALL".equals(e.get("event")) && "utm_source=push".equals(e.get("install_referrer"))), 10000));
	}

	/** A phone with files the app left under appData/Megodoo 15 and 13 days ago. */
	public static class Phone extends AppApplication {
		@Override
		public void onCreate() {
			File dir = new File(Environment.getExternalStorageDirectory(), "appData/Megodoo/chunks");
			dir.mkdirs();
			try {
				new File(dir, "old.upl").createNewFile();
				new File(dir.getParentFile(), "new.jpg").createNewFile();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			new File(dir, "old.upl").setLastModified(System.currentTimeMillis() - 15 * 86400000L);
			new File(dir.getParentFile(), "new.jpg").setLastModified(System.currentTimeMillis() - 13 * 86400000L);
			super.onCreate();
		}
	}

	@Test
	@Config(application = Phone.class)
	public void oldFilesAreDeletedAtStart() {
		File dir = new File(Environment.getExternalStorageDirectory(), "appData/Megodoo");
		assertTrue(AppDriver.await(() -> !new File(dir, "chunks/old.upl").exists(), 5000));
		assertTrue(new File(dir, "new.jpg").exists());
	}
}

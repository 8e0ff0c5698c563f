/*
 * Plays video, live and recorded posts, and runs the webcast broadcaster, against StubServer,
 * ShadowMediaPlayer and an in-process media server. A shadow gives each SurfaceView a holder with
 * a real Surface. next() builds each screen the app starts and fires its surface callbacks as the
 * system would. media() registers how long each URL plays and records every player created, so
 * state() reads the newest one. rtmp() plays a second client of the media server.
 */
package air.megodoo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import air.megodoo.data.cache.WallItemCache;
import air.megodoo.widget.WallItemView;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.mediastream.MediastreamerActivity;
import org.red5.server.net.rtmp.InProcessServer;
import org.red5.server.net.rtmp.RTMPClient;
import org.red5.server.service.IPendingServiceCall;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.*;
import org.robolectric.shadows.util.DataSource;

import stub.server.Backend.Post;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.LiveSurface.class)
public class MediaTest {
	/**
	 * Prefix of the recording URLs; the tests append a post id or stream name and the playlist
	 * path.
	 */
	static final String REC = "http://media.example:1935/app-record/mp4:";

	/** A surface view whose holder has a surface, as on a phone. */
	@Implements(SurfaceView.class)
	public static class LiveSurface extends ShadowSurfaceView {
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			// One Surface per shadow, so getSurface returns the same object on every call.
			final Surface surface = new Surface(new SurfaceTexture(0));

			public Surface getSurface() {
				return surface;
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** Creates the next screen the app starts, and the surface the system makes for it. */
	static <T extends Activity> ActivityController<T> next(Class<T> cls, int surface) {
		ActivityController<T> c = Robolectric.buildActivity(cls, AppDriver.nextStarted(3000)).setup();
		assertTrue(cls.isInstance(c.get()));
		// A surface id of 0 means the screen has no surface to bring up.
		if (surface != 0) {
			SurfaceHolder h = ((SurfaceView) c.get().findViewById(surface)).getHolder();
			// Each registered callback is told the surface was created and then sized 320 by 240,
			// in the order the system uses.
			for (SurfaceHolder.Callback cb : ((LiveSurface.FakeSurfaceHolder) h).getCallbacks()) {
				cb.surfaceCreated(h);
				cb.surfaceChanged(h, 0, 320, 240);
			}
		}
		return c;
	}

	/** Wall "my" tab -> the post's DetailActivity -> its preview. */
	static PlayerActivity play(TabbedWallActivity wall, Post p) {
		WallItemCache.getCacheForType("ME").update(true);
		View[] row = new View[1];
		// Polls the "my" fragment's view tree for the post's row by strip id until the updated
		// list shows it.
		ok(() -> (row[0] = find(wall.getSupportFragmentManager().findFragmentByTag("my").getView(), "" + p.id)) != null);
		row[0].findViewById(R.id.preview).performClick();
		next(DetailActivity.class, 0).get().findViewById(R.id.preview).performClick();
		return next(PlayerActivity.class, R.id.surfaceView).get();
	}

	static View find(View v, String id) {
		// Depth-first search that returns the first WallItemView whose item has this strip id, or
		// null when the tree has none.
		if (v instanceof WallItemView && ((WallItemView) v).getWallItem() != null && id.equals(((WallItemView) v).getWallItem().getStrip_id()))
			return v;
		View r = null;
		// The loop stops as soon as a child subtree returns a match.
		for (int i = 0; r == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			r = find(((ViewGroup) v).getChildAt(i), id);
		return r;
	}

	/** Plays a NEON device: these machines' /proc/cpuinfo names none. */
	static void neon() throws Exception {
		// Sets the application's private capability flag by reflection, so webcasting is offered.
		java.lang.reflect.Field f = AppApplication.class.getDeclaredField("isWebcastingCapable");
		f.setAccessible(true);
		f.set(AppApplication.getInstance(), true);
	}

	static void ok(java.util.function.BooleanSupplier c) {
		assertTrue(AppDriver.await(c, 10000));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Another phone's call to the media server; returns its result. */
	static Object rtmp(String method, Object... args) throws Exception {
		// Capacity 2: one result for the connect and one for the invoke. The first is discarded
		// and the second is the call's answer.
		BlockingQueue<IPendingServiceCall> done = new ArrayBlockingQueue<>(2);
		RTMPClient c = new RTMPClient();
		c.connect("", 0, "", done::add);
		c.invoke(method, args, done::add);
		done.take();
		Object r = done.take().getResult();
		c.disconnect();
		return r;
	}

	/**
	 * The wall caches are static, so a wall left by a test lives on into later ones: it stops and
	 * goes, and the requests in flight are answered.
	 */
	@Before
	@After
	public void closeWall() {
		TabbedWallActivity w = TabbedWallActivity.getInstance();
		// A destroyed wall is left alone. Otherwise it is paused and destroyed by hand, then given
		// 2 s for its pending requests.
		if (w != null && !w.isDestroyed()) {
			new Instrumentation().callActivityOnPause(w);
			new Instrumentation().callActivityOnDestroy(w);
			AppDriver.await(() -> false, 2000);
		}
	}

	List<ShadowMediaPlayer> players = new ArrayList<>();

	MediaInfo media(String url, int ms) {
		// Every created player's shadow is kept in creation order, which state() and the check on
		// players.get(1) rely on.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		// A MediaInfo of ms length with no preparation delay, so the player reports exactly this
		// duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(ms, 0));
		return ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(url));
	}

	State state() {
		// Throws when no player has been created yet.
		return players.get(players.size() - 1).getState();
	}

	@Test
	public void playVideoPost() throws Exception {
		TabbedWallActivity wall = AppDriver.onWallAs("video1@example.org", "pw");
		Post p = StubServer.addMedia(StubServer.findUserByEmail("video1@example.org"), "clip", "video");
		// The converted video lasts 10 s and is set to fail at 6 s. The 20 s recording is what
		// plays after that failure.
		media("http://media.example/uploaded/videos/converted/" + p.id + ".mp4", 10000).scheduleErrorAtOffset(6000, 1, 0);
		media(REC + p.id + ".mp4/playlist.m3u8", 20000);
		PlayerActivity pl = play(wall, p);
		ok(() -> "0:00:10".equals(text(pl, R.id.labTimeTotal)));
		assertEquals(State.STARTED, state());
		pl.findViewById(R.id.btnPlay).performClick();
		assertEquals(State.PAUSED, state());
		pl.findViewById(R.id.btnPlay).performClick();
		assertEquals(State.STARTED, state());
		SeekBar bar = pl.findViewById(R.id.seekBar);
		// A drag is imitated through the listener (start tracking, move to 3000 ms, stop), and the
		// current-time label must follow.
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		bar.setProgress(3000);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		ok(() -> "0:00:03".equals(text(pl, R.id.labTimeCurrent)));
		// The controls hide after 5 s; a tap shows them.
		View controls = pl.findViewById(R.id.viewControls);
		ok(() -> controls.getVisibility() == View.INVISIBLE);
		((ViewGroup) pl.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertEquals(View.VISIBLE, controls.getVisibility());
		// At 0:00:06 the player fails: the recording plays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		ok(() -> "0:00:20".equals(text(pl, R.id.labTimeTotal)));
		assertEquals(State.STARTED, state());
		// Play again after the end: the ended player is released for the new one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertEquals(State.IDLE, state());
		pl.findViewById(R.id.btnPlay).performClick();
		// Three players in all: the failed one, the recording that ended (released, so END), and
		// the new one.
		ok(() -> players.size() == 3 && state() == State.STARTED);
		assertEquals(State.END, players.get(1).getState());
	}

	@Test
	public void watchLiveWebcast() throws Exception {
		TabbedWallActivity wall = AppDriver.onWallAs("live1@example.org", "pw");
		Post p = StubServer.addMedia(StubServer.findUserByEmail("live1@example.org"), "concert", "live");
		// The stream name is the MD5 hash of the post's file, the name both registered URLs use.
		String stream = AppApplication.getMD5Hash(p.file.getBytes());
		media("rtmp://media.example:1935/app-live/" + stream, 3600000);
		media(REC + stream + ".mp4/playlist.m3u8", 30000);
		// Another client starts the broadcast first, so the post is live when the player opens.
		rtmp("startBroadcasting", stream, p.webcast + " phone 35");
		PlayerActivity live = play(wall, p);
		// The live URL is registered as an hour long, so 1:00:00 shows the live stream was chosen
		// over the 30 s recording.
		ok(() -> "1:00:00".equals(text(live, R.id.labTimeTotal)));
		assertEquals(State.STARTED, state());
		assertEquals(View.VISIBLE, live.findViewById(R.id.imageLive).getVisibility());
		// Stopping the broadcast from the other client must close the live player. Played again,
		// the post gives the recording without the live badge.
		rtmp("stopBroadcasting", stream);
		ok(live::isFinishing);
		PlayerActivity rec = play(wall, p);
		ok(() -> "0:00:30".equals(text(rec, R.id.labTimeTotal)));
		assertEquals(View.INVISIBLE, rec.findViewById(R.id.imageLive).getVisibility());
	}

	@Test
	public void startWebcast() throws Exception {
		TabbedWallActivity wall = AppDriver.onWallAs("cast1@example.org", "pw");
		wall.findViewById(R.id.shoot_panel_open).performClick();
		wall.findViewById(R.id.wall_button).performClick();
		// Without the capability flag, the webcast button only shows the not-capable alert.
		assertEquals(wall.getString(R.string.no_webcasting_capable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		neon();
		wall.findViewById(R.id.shoot_panel_open).performClick();
		wall.findViewById(R.id.wall_button).performClick();
		TranslationActivity t = next(TranslationActivity.class, 0).get();
		((EditText) t.findViewById(R.id.comment_text)).setText("Live now");
		t.findViewById(R.id.start_translation_button).performClick();
		ActivityController<MediastreamerActivity> mc = next(MediastreamerActivity.class, R.id.capture_surface);
		MediastreamerActivity ms = mc.get();
		ok(() -> ms.findViewById(R.id.buttonStart).isEnabled());
		ms.findViewById(R.id.buttonStart).performClick();
		ok(() -> text(ms, R.id.labTimeLive).startsWith("00:00:0"));
		// The shown link ends in the webcast id, and the stream name is the MD5 hash of that id.
		String id = text(ms, R.id.lab_url).replace("https://webcast.example/webcasting/", ""), stream = AppApplication.getMD5Hash(id.getBytes());
		Post[] post = new Post[1];
		// Walks entry ids from 1 until it finds the post carrying this webcast id.
		for (int i = 1; post[0] == null || post[0].webcast != Integer.parseInt(id); i++)
			post[0] = StubServer.findEntry(i);
		assertEquals("Live now", post[0].title);
		assertTrue((Integer) rtmp("getBroadcastingTime", stream) >= 0);
		// Exactly one successful startBroadcasting must have been logged by the broadcaster.
		assertEquals(1, ShadowLog.getLogsForTag("Broadcaster").stream().filter(l -> l.msg.startsWith("startBroadcasting onResult")).count());
		ms.findViewById(R.id.buttonStart).performClick();
		assertTrue(ms.isFinishing());
		mc.pause().stop().destroy();
		ok(() -> !post[0].live);
		// After stop and destroy, the post is no longer live and the media server gives -2 for the
		// stream, unlike the non-negative time it gave while live.
		assertEquals(-2, rtmp("getBroadcastingTime", stream));
	}

	/** The wall's webcast button -> the form -> the broadcaster, on a NEON device. */
	static ActivityController<MediastreamerActivity> broadcaster(TabbedWallActivity wall) throws Exception {
		neon();
		wall.findViewById(R.id.shoot_panel_open).performClick();
		wall.findViewById(R.id.wall_button).performClick();
		next(TranslationActivity.class, 0).get().findViewById(R.id.start_translation_button).performClick();
		return next(MediastreamerActivity.class, R.id.capture_surface);
	}

	/** Start, the wait cancelled, Start again: the webcast starts once. */
	@Test
	public void startPressedAgainAfterCancel() throws Exception {
		TabbedWallActivity wall = AppDriver.onWallAs("cast2@example.org", "pw");
		ActivityController<MediastreamerActivity> mc = broadcaster(wall);
		MediastreamerActivity ms = mc.get();
		ok(() -> ms.findViewById(R.id.buttonStart).isEnabled());
		ms.findViewById(R.id.buttonStart).performClick();
		// The server has the request, and the reply waits for the main looper.
		for (long end = System.currentTimeMillis() + 10000; StubServer.postsOf(StubServer.findUserByEmail("cast2@example.org")).isEmpty()
				&& System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// The waiting dialog is cancelled before the reply is handled. Start pressed again makes a
		// second post, but broadcasting must still start only once.
		ShadowDialog.getLatestDialog().cancel();
		ms.findViewById(R.id.buttonStart).performClick();
		ok(() -> text(ms, R.id.labTimeLive).startsWith("00:00:0") && StubServer.postsOf(StubServer.findUserByEmail("cast2@example.org")).size() == 2);
		AppDriver.await(() -> false, 1500);
		assertEquals(1, ShadowLog.getLogsForTag("Broadcaster").stream().filter(l -> l.msg.startsWith("startBroadcasting onResult")).count());
		mc.pause().stop().destroy();
	}

	/** A media server that rejects the connect leaves Start off and says so. */
	@Test
	public void mediaServerRejectsConnect() throws Exception {
		TabbedWallActivity wall = AppDriver.onWallAs("cast3@example.org", "pw");
		// A static switch on the in-process server, reset in finally so later tests connect
		// normally.
		InProcessServer.rejectConnects = true;
		try {
			ActivityController<MediastreamerActivity> mc = broadcaster(wall);
			ok(() -> ShadowToast.showedToast(wall.getString(R.string.network_error_webcasting)));
			assertFalse(mc.get().findViewById(R.id.buttonStart).isEnabled());
			mc.pause().stop().destroy();
		} finally {
			InProcessServer.rejectConnects = false;
		}
	}
}

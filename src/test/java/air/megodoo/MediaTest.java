package air.megodoo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import air.megodoo.data.cache.WallItemCache;
import air.megodoo.widget.WallItemView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.mediastream.MediastreamerActivity;
import org.red5.server.net.rtmp.RTMPClient;
import org.red5.server.service.IPendingServiceCall;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.*;

import stub.server.Backend.Post;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.LiveSurface.class)
public class MediaTest {

	/** A surface view whose holder has a surface, as on a phone (Robolectric's has none). */
	@Implements(SurfaceView.class)
	public static class LiveSurface extends ShadowSurfaceView {
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			final Surface surface = new Surface(new SurfaceTexture(0));

			@Override
			public Surface getSurface() {
				return surface;
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** Creates the next screen the app starts, which must be of the class, and the system's surface for it. */
	static <T extends Activity> ActivityController<T> next(Class<T> cls, int surface) {
		Intent in = AppDriver.nextStarted(3000);
		assertEquals(cls.getName(), in.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, in).setup();
		if (surface != 0) {
			SurfaceHolder h = ((SurfaceView) c.get().findViewById(surface)).getHolder();
			for (SurfaceHolder.Callback cb : ((LiveSurface.FakeSurfaceHolder) h).getCallbacks()) {
				cb.surfaceCreated(h);
				cb.surfaceChanged(h, 0, 320, 240);
			}
		}
		return c;
	}

	/** Opens the post from the "my" tab into DetailActivity and taps its preview. */
	static PlayerActivity play(TabbedWallActivity wall, Post p) {
		WallItemCache.getCacheForType("ME").update(true);
		View[] row = new View[1];
		assertTrue(AppDriver.await(() -> (row[0] = find(wall.getSupportFragmentManager().findFragmentByTag("my").getView(), "" + p.id)) != null, 10000));
		row[0].findViewById(R.id.preview).performClick();
		next(DetailActivity.class, 0).get().findViewById(R.id.preview).performClick();
		return next(PlayerActivity.class, R.id.surfaceView).get();
	}

	static View find(View v, String id) {
		if (v instanceof WallItemView && ((WallItemView) v).getWallItem() != null && id.equals(((WallItemView) v).getWallItem().getStrip_id()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i), id) != null)
				return find(((ViewGroup) v).getChildAt(i), id);
		return null;
	}

	/** Plays a NEON device: these machines' /proc/cpuinfo names none. */
	static void neon() throws Exception {
		java.lang.reflect.Field f = AppApplication.class.getDeclaredField("isWebcastingCapable");
		f.setAccessible(true);
		f.set(AppApplication.getInstance(), true);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Another phone's call to the media server; returns its result. */
	static Object rtmp(String method, Object... args) throws Exception {
		BlockingQueue<IPendingServiceCall> done = new ArrayBlockingQueue<>(2);
		RTMPClient c = new RTMPClient();
		c.connect("media", 1935, "app-live", done::add);
		c.invoke(method, args, done::add);
		done.poll(5, TimeUnit.SECONDS);
		Object r = done.poll(5, TimeUnit.SECONDS).getResult();
		c.disconnect();
		return r;
	}

	static void media(String url, int ms) {
		ShadowMediaPlayer.addMediaInfo(toDataSource(url), new MediaInfo(ms, 0));
	}

	List<ShadowMediaPlayer> players = new ArrayList<>();

	State state() {
		return players.get(players.size() - 1).getState();
	}

	@Test
	public void playVideoPost() throws Exception {
		TabbedWallActivity wall = AppDriver.onWallAs("video1@example.org", "pw");
		Post p = StubServer.addMedia(StubServer.findUserByEmail("video1@example.org"), "clip", "video");
		media("http://media.example/uploaded/videos/converted/" + p.id + ".mp4", 10000);
		ShadowMediaPlayer.getMediaInfo(toDataSource("http://media.example/uploaded/videos/converted/" + p.id + ".mp4")).scheduleErrorAtOffset(6000, 1, 0);
		media("http://media.example:1935/app-record/mp4:" + p.id + ".mp4/playlist.m3u8", 20000);
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		PlayerActivity pl = play(wall, p);
		assertTrue(AppDriver.await(() -> "0:00:10".equals(text(pl, R.id.labTimeTotal)), 5000));
		assertEquals(State.STARTED, state());
		pl.findViewById(R.id.btnPlay).performClick();
		assertEquals(State.PAUSED, state());
		pl.findViewById(R.id.btnPlay).performClick();
		assertEquals(State.STARTED, state());
		SeekBar bar = pl.findViewById(R.id.seekBar);
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		bar.setProgress(3000);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertTrue(AppDriver.await(() -> "0:00:03".equals(text(pl, R.id.labTimeCurrent)), 3000));
		// The controls hide after 5 s; a tap shows them.
		View controls = pl.findViewById(R.id.viewControls);
		assertTrue(AppDriver.await(() -> controls.getVisibility() == View.INVISIBLE, 8000));
		((ViewGroup) pl.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertEquals(View.VISIBLE, controls.getVisibility());
		// At 0:00:06 the player fails; the recording plays instead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(AppDriver.await(() -> "0:00:20".equals(text(pl, R.id.labTimeTotal)), 5000));
		assertEquals(State.STARTED, state());
	}

	@Test
	public void watchLiveWebcast() throws Exception {
		TabbedWallActivity wall = AppDriver.onWallAs("live1@example.org", "pw");
		Post p = StubServer.addMedia(StubServer.findUserByEmail("live1@example.org"), "concert", "live");
		String stream = AppApplication.getMD5Hash(p.file.getBytes());
		media("rtmp://media.example:1935/app-live/" + stream, 3600000);
		media("http://media.example:1935/app-record/mp4:" + stream + ".mp4/playlist.m3u8", 30000);
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		rtmp("startBroadcasting", stream, p.webcast + " phone 35");
		PlayerActivity live = play(wall, p);
		assertTrue(AppDriver.await(() -> "1:00:00".equals(text(live, R.id.labTimeTotal)), 5000));
		assertEquals(State.STARTED, state());
		assertEquals(View.VISIBLE, live.findViewById(R.id.imageLive).getVisibility());
		rtmp("stopBroadcasting", stream);
		assertTrue(AppDriver.await(live::isFinishing, 5000));
		PlayerActivity rec = play(wall, p);
		assertTrue(AppDriver.await(() -> "0:00:30".equals(text(rec, R.id.labTimeTotal)), 5000));
		assertEquals(View.INVISIBLE, rec.findViewById(R.id.imageLive).getVisibility());
	}

	@Test
	public void startWebcast() throws Exception {
		TabbedWallActivity wall = AppDriver.onWallAs("cast1@example.org", "pw");
		// These machines have no NEON.
		wall.findViewById(R.id.shoot_panel_open).performClick();
		wall.findViewById(R.id.wall_button).performClick();
		assertEquals(wall.getString(R.string.no_webcasting_capable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		neon();
		wall.findViewById(R.id.shoot_panel_open).performClick();
		wall.findViewById(R.id.wall_button).performClick();
		TranslationActivity t = next(TranslationActivity.class, 0).get();
		((EditText) t.findViewById(R.id.comment_text)).setText("Live now");
		t.findViewById(R.id.start_translation_button).performClick();
		ActivityController<MediastreamerActivity> mc = next(MediastreamerActivity.class, R.id.capture_surface);
		MediastreamerActivity ms = mc.get();
		assertTrue(AppDriver.await(() -> ms.findViewById(R.id.buttonStart).isEnabled(), 5000));
		ms.findViewById(R.id.buttonStart).performClick();
		assertTrue(AppDriver.await(() -> text(ms, R.id.labTimeLive).startsWith("00:00:0"), 5000));
		String url = text(ms, R.id.lab_url);
		assertTrue(url, url.startsWith("https://webcast.example/webcasting/"));
		Post post = null;
		for (int i = 1; i < 9999 && (post == null || post.webcast != Integer.parseInt(url.substring(35))); i++)
			post = StubServer.findEntry(i);
		assertEquals("Live now", post.title);
		String stream = AppApplication.getMD5Hash(url.substring(35).getBytes());
		assertTrue((Integer) rtmp("getBroadcastingTime", stream) >= 0);
		assertEquals(1, ShadowLog.getLogsForTag("Broadcaster").stream().filter(l -> l.msg.startsWith("startBroadcasting onResult")).count());
		ms.findViewById(R.id.buttonStart).performClick();
		assertTrue(ms.isFinishing());
		mc.pause().stop().destroy();
		Post cast = post;
		assertTrue(AppDriver.await(() -> !cast.live, 5000));
		assertEquals(-2, rtmp("getBroadcastingTime", stream));
	}
}

/*
 * Drives the posting flow end to end under Robolectric against the stub server: picking or
 * shooting a photo or video from the wall, preparing and editing the post, attaching a place, and
 * checking what the server stored. Every test begins with newProcessOnOneStorage, which clears the
 * static wall caches and upload singleton and links each app storage folder to one directory under
 * sd. The helpers then write media into that directory, answer the activity requests the app
 * makes, and follow the activities it starts through AppDriver. Upload state lives in .upl files
 * under appData/Megodoo/chunks; tests read, cut or restore them and call newProcess to check how a
 * later start resumes them.
 */
package air.megodoo;

import static air.megodoo.AppDriver.*;
import static org.junit.Assert.*;
import static stub.server.StubServer.*;
import static org.robolectric.Shadows.shadowOf;

import air.megodoo.data.PostedDataItem;
import air.megodoo.data.cache.WallItemCache;
import air.megodoo.utils.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.location.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.style.*;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.*;

import stub.server.Backend;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewPostTest {
	/**
	 * Storage root, kept static so every test reuses the first directory obtained; the symbolic
	 * links made on the first run keep pointing into it, so later tests find their folders already
	 * linked.
	 */
	static File sd;

	/**
	 * Reflection helper for private and static fields; getDeclaredField sees only fields declared
	 * on c itself and throws NoSuchFieldException for any other name.
	 */
	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** As in a new process: no wall caches or uploads from earlier tests. */
	static void newProcess() throws Exception {
		((Map<?, ?>) field(WallItemCache.class, "caches").get(null)).clear();
		// With the static instance nulled, the tests' next UploadManager.getInstance() does not
		// get a manager left over from an earlier test or an earlier simulated start.
		field(UploadManager.class, "instance").set(null, null);
	}

	/** The app keeps folders of the phone's one external storage in static fields: linked to one. */
	@Before
	public void newProcessOnOneStorage() throws Exception {
		// Runs before the storage setup so no cache or upload from a previous test sees the
		// folders being relinked.
		newProcess();
		// The first test keeps Robolectric's default directory; later ones reuse it instead of
		// taking a new one.
		sd = sd == null ? Environment.getExternalStorageDirectory() : sd;
		// Set again before every test because Robolectric resets shadow state between tests.
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		File data = new File(sd, "appData");
		new File(data, "Megodoo/chunks").mkdirs();
		for (Class<?> c : List.of(AppApplication.class, UploadManager.class, UploaderTask.class, PostedDataItem.class)) {
			// Each class's PATH is cut just after "appData" to find the folder that class uses;
			// for example a PATH of "/x/appData/Megodoo/chunks" gives "/x/appData".
			File d = new File(((String) field(c, "PATH").get(null)).replaceAll("appData/.*", "appData"));
			// A folder that is neither sd's appData nor already a link is moved aside under a
			// nanoTime suffix, which keeps the name unique, and replaced by a link to sd's
			// appData, so all four classes share one set of files; already linked folders are
			// skipped.
			if (!d.equals(data) && !Files.isSymbolicLink(d.toPath())) {
				d.renameTo(new File(d + "-" + System.nanoTime()));
				Files.createSymbolicLink(d.toPath(), data.toPath());
			}
		}
	}

	/**
	 * The name is relative to the storage root; parent folders are created first so names such as
	 * "Pictures/big.jpg" work.
	 */
	static File file(String name, byte[] b) throws Exception {
		File f = new File(sd, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return f;
	}

	/**
	 * The bitmap is compressed as a real JPEG before the EXIF orientation is written; tests pass 1
	 * for an unrotated picture and ORIENTATION_ROTATE_90 for one the app must turn upright.
	 */
	static File jpeg(String name, int w, int h, int orientation) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		File f = file(name, out.toByteArray());
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
		exif.saveAttributes();
		return f;
	}

	/** A 250 000-byte clip, 320x240, 2 s; the media retriever gives its middle frame. */
	static File video(String name) throws Exception {
		// Seed 1 gives the same bytes on every run; the upload row shows this size as "244 kB",
		// since 250000 / 1024 is about 244.1.
		byte[] b = new byte[250000];
		new Random(1).nextBytes(b);
		File f = file(name, b);
		for (int[] kv : new int[][] { { 18, 320 }, { 19, 240 }, { 9, 2000 } }) // METADATA_KEY_VIDEO_WIDTH, _HEIGHT, _DURATION
			ShadowMediaMetadataRetriever.addMetadata(f.getPath(), kv[0], "" + kv[1]);
		// The frame time is in microseconds.
		ShadowMediaMetadataRetriever.addFrame(f.getPath(), 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565));
		return f;
	}

	/** The app asked answers OK with the file (or none); the media store knows its path. */
	static Intent answer(Activity to, Intent request, File f) {
		// With no file the data intent stays null, which is how a camera that wrote to
		// EXTRA_OUTPUT answers.
		Intent data = null;
		if (f != null) {
			data = new Intent().setData(Uri.parse("content://gallery/" + f.getName()));
			// A one-row cursor with only the DATA column lets the app turn the content Uri back
			// into the file path.
			RoboCursor c = new RoboCursor();
			c.setColumnNames(List.of(MediaStore.MediaColumns.DATA));
			c.setResults(new Object[][] { { f.getPath() } });
			shadowOf(to.getContentResolver()).setCursor(data.getData(), c);
		}
		shadowOf(to).receiveResult(request, Activity.RESULT_OK, data);
		// Returns the next activity the app starts within 3 s, or whatever nextStarted gives when
		// none comes.
		return nextStarted(3000);
	}

	/**
	 * The source is the position of the item in the dialog shown after the button; the returned
	 * intent is the request the app sends to the camera or gallery.
	 */
	static Intent pick(Activity wall, int button, int source) {
		wall.findViewById(R.id.shoot_panel_open).performClick();
		wall.findViewById(button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		return nextStarted(2000);
	}

	/** The camera or gallery gives the file, then the editor or the video preparation (rotated). */
	static NewPostActivity post(TabbedWallActivity wall, Intent req, File f, int turns) throws Exception {
		// A capture request is answered as a camera would: the file is copied to the Uri the app
		// supplied and f is set to null so answer sends no data.
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(req.getAction())) {
			File out = new File(((Uri) req.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			out.getParentFile().mkdirs();
			Files.copy(f.toPath(), out.toPath());
			f = null;
		}
		Intent next = answer(wall, req, f);
		Activity a = open(next);
		// A video first goes through the preparation screen, whose image must show a thumbnail;
		// the second child of the image's parent holds the buttons, the first one rotating per tap
		// and the second one confirming, so turns 3 leads the server to record rotates 3.
		if (a instanceof PrepareVideoActivity) {
			assertNotNull(((ImageView) a.findViewById(R.id.image)).getDrawable());
			ViewGroup bar = (ViewGroup) ((ViewGroup) a.findViewById(R.id.image).getParent()).getChildAt(1);
			for (int i = 0; i < turns; i++)
				bar.getChildAt(0).performClick();
			bar.getChildAt(1).performClick();
		}
		// The preparation screen's result is handed to the wall by hand, after which the wall
		// starts the post editor that is opened and returned.
		shadowOf(wall).receiveResult(next, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		return open(nextStarted(3000));
	}

	/** The phone's geocoder asks a service and blocks the thread that calls it; here it finds nothing. */
	@Implements(Geocoder.class)
	public static class BlockingGeocoder {
		/**
		 * These counters are never reset; only the first test reads them, and it checks calls > 0
		 * and onMain == 0.
		 */
		static int calls, onMain;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			calls++;
			onMain += Looper.myLooper() == Looper.getMainLooper() ? 1 : 0;
			return new ArrayList<>();
		}
	}

	/** The camera wrote what it was given (no picture) to the file the app asked for; it answers OK. */
	static void shot(Activity to, Intent camera) throws Exception {
		// The shot file holds text, not an image; with invalid image data disallowed the decode
		// fails and the app must show unable_to_open_file, and the flag is set back right after so
		// later decodes of fake data work.
		File out = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(out.getParentFile().isDirectory());
		Files.write(out.toPath(), "no picture".getBytes());
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		shadowOf(to).receiveResult(camera, Activity.RESULT_OK, null);
		ShadowBitmapFactory.setAllowInvalidImageData(true);
		assertEquals(to.getString(R.string.unable_to_open_file), ShadowToast.getTextOfLatestToast());
	}

	/** The screen that posted may still be drawn while it closes. */
	static void drawsNoRecycledBitmap(Activity a) {
		// Passes when no drawable is set; otherwise the drawable must be a BitmapDrawable whose
		// bitmap has not been recycled.
		Drawable d = ((ImageView) a.findViewById(R.id.image)).getDrawable();
		assertTrue(d == null || !((BitmapDrawable) d).getBitmap().isRecycled());
	}

	static int icon(Activity a) {
		// The resource id the location icon was built from, used to tell the found and off states
		// apart.
		return shadowOf(((ImageView) a.findViewById(R.id.ico_loc_search)).getDrawable()).getCreatedFromResId();
	}

	static String place(Activity a) {
		return ((TextView) a.findViewById(R.id.geo_location)).getText().toString();
	}

	static Backend.Post posted(Backend.User u) {
		// Waits up to 20 s for exactly one post on the server, then up to 10 s until the "ME" wall
		// cache holds an item with that post's id, so the app has seen its own post before the
		// test reads it.
		assertTrue(await(() -> postsOf(u).size() == 1, 20000));
		assertTrue(await(() -> WallItemCache.getCacheForType("ME").getItemByStripId("" + postsOf(u).get(0).id) != null, 10000));
		return postsOf(u).get(0);
	}

	static File upl() {
		// Returns the first .upl state file in the chunks folder, or null when there is none;
		// tests expect at most one at a time.
		File[] l = new File(sd, "appData/Megodoo/chunks").listFiles((d, n) -> n.endsWith(".upl"));
		return l.length == 0 ? null : l[0];
	}

	@Test
	@org.robolectric.annotation.Config(shadows = BlockingGeocoder.class)
	public void galleryPhotoIsResizedAndPostedWithTextPrivacyNetworksPlace() throws Exception {
		Backend.User u = addUser("np1@example.org", "pw", "photo");
		linkNetwork(u, "vk", "vk-np");
		linkNetwork(u, "fc", "fc-np");
		TabbedWallActivity wall = onWallAs("np1@example.org", "pw");
		Location fix = new Location("gps");
		fix.setLatitude(55.75);
		fix.setLongitude(37.62);
		fix.setAccuracy(20);
		// With invalid image data refused, the text-only bad.jpg cannot be decoded, so the app
		// shows a toast and asks for a picture again.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Intent req = pick(wall, R.id.photo_button, 1);
		// The location is given after the pick so it is already there when the editor starts
		// looking for a place.
		shadowOf((LocationManager) wall.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Intent again = answer(wall, req, file("bad.jpg", "no picture".getBytes()));
		ShadowBitmapFactory.setAllowInvalidImageData(true);
		assertEquals(Intent.ACTION_PICK, again.getAction());
		assertEquals(wall.getString(R.string.unable_to_open_file), ShadowToast.getTextOfLatestToast());
		NewPostActivity np = post(wall, again, jpeg("Pictures/big.jpg", 2000, 1500, 1), 0);
		EditText text = np.findViewById(R.id.text);
		text.setText("#walk " + "a".repeat(140));
		Editable e = text.getText();
		// The text is "#walk " and 140 letters, 146 characters; the foreground span starting at 0
		// ends at 140, and the background span over the tag "#walk" ends at 5.
		assertEquals(140, e.getSpanEnd(e.getSpans(0, 0, ForegroundColorSpan.class)[0]));
		assertEquals(5, e.getSpanEnd(e.getSpans(0, 0, BackgroundColorSpan.class)[0]));
		np.findViewById(R.id.fc_icon).performClick();
		np.findViewById(R.id.private_group).performClick();

		// Attach the place, detach it, attach it again.
		String at = "37.62000, 55.75000 (± 20 m)";
		// Latitude 55.75 and longitude 37.62 with 20 m accuracy are shown longitude first with
		// five decimals, as in at.
		assertTrue(await(() -> icon(np) == R.drawable.ic_location_found, 10000));
		// Each tap toggles the place: when at is expected the icon must be the off icon, and for
		// the shoot_place text the found icon; want == at compares references, which holds because
		// the same String object sits in the array.
		for (String want : new String[] { at, np.getString(R.string.shoot_place), at }) {
			np.findViewById(R.id.ico_loc_search).performClick();
			int i = want == at ? R.drawable.ic_location_location_off : R.drawable.ic_location_found;
			assertTrue(await(() -> icon(np) == i && want.equals(place(np)), 10000));
		}
		np.findViewById(R.id.ok_action_btn).performClick();

		Backend.Post p = posted(u);
		drawsNoRecycledBitmap(np);
		// The geocoder was asked at least once and never on the main thread.
		assertTrue(BlockingGeocoder.calls > 0 && BlockingGeocoder.onMain == 0);
		assertEquals(text.getText().toString(), p.title);
		// Privacy 1 comes from private_group, only vk is reposted because tapping fc_icon
		// deselected fc, and the place is stored as latitude 55.75, the coordinates text and
		// precision 20.
		assertEquals("1 [vk] 55.75 37.62000, 55.75000 20", p.privacy + " " + p.reposts.keySet() + " " + p.lat + " " + p.geoName + " " + p.geoPrecision);
		Bitmap b = BitmapFactory.decodeStream(new URL(p.img).openStream());
		// The 2000x1500 picture is scaled to 1280x960, keeping its 4:3 shape.
		assertEquals("1280x960", b.getWidth() + "x" + b.getHeight());
	}

	@Test
	public void videoUploadShowsARowCancelStopsItACutOffOneResumesAtNextStart() throws Exception {
		Backend.User u = addUser("np2@example.org", "pw", "video");
		linkNetwork(u, "vk", "vk-video");
		// With geolocation off on the server the editor hides its geo panel, as the next line
		// checks.
		u.geolocOff = 1;
		TabbedWallActivity wall = onWallAs("np2@example.org", "pw");
		UploadManager m = UploadManager.getInstance();
		NewPostActivity np = post(wall, pick(wall, R.id.video_button, 0), video("DCIM/Camera/c.mp4"), 0);
		assertEquals(View.GONE, np.findViewById(R.id.geo_panel).getVisibility());
		// The server is held: the first chunk stays in flight.
		synchronized (Backend.class) {
			np.findViewById(R.id.ok_action_btn).performClick();
			assertTrue(await(() -> m.getUploadsCount() == 1 && m.getUpload(0).getView() != null, 15000));
			View row = m.getUpload(0).getView();
			assertEquals("244 kB", ((TextView) row.findViewById(R.id.size)).getText().toString());
			assertEquals(View.VISIBLE, row.findViewById(R.id.upl_vk_active).getVisibility());
			row.findViewById(R.id.cancel).performClick();
			// A predicate that is never true just waits 100 ms so the confirmation dialog can
			// appear.
			await(() -> false, 100);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		assertTrue(await(() -> m.getUploadsCount() == 0, 10000));
		// A canceled upload leaves no state file behind.
		assertNull(upl());

		File clip = video("Movies/r.mp4");
		np = post(wall, pick(wall, R.id.video_button, 1), clip, 3);
		((EditText) np.findViewById(R.id.text)).setText("Resumed");
		synchronized (Backend.class) {
			np.findViewById(R.id.ok_action_btn).performClick();
			// The server goes away with the first chunk taken in.
			assertTrue(await(() -> Thread.getAllStackTraces().keySet().stream()
					.anyMatch(t -> t.getName().equals("stub-server") && t.getState() == Thread.State.BLOCKED), 15000));
			StubServer.stop();
		}
		assertTrue(await(() -> m.getUpload(0).getStatus() == AsyncTask.Status.FINISHED, 10000));
		List<String> state = Files.readAllLines(upl().toPath());
		int bar = ((ProgressBar) m.getUpload(0).getView().findViewById(R.id.progress)).getProgress();
		// At 100000 bytes a chunk (21 chunks for 2100000 bytes in the next test), the 250000-byte
		// clip has 3 chunks, so one taken in gives 33 %; the state file keeps the comment on its
		// first line and 1 on its fourth.
		assertEquals("33 Resumed 1", bar + " " + state.get(0) + " " + state.get(3));

		// Server back, static state cleared and the app started again from LoadingActivity: the
		// saved upload must finish on its own.
		startServer();
		newProcess();
		Robolectric.buildActivity(LoadingActivity.class).setup();
		follow(TabbedWallActivity.class, 10000);
		Backend.Post p = posted(u);
		// rotates 3 comes from the three taps on the rotate button, and latitude 0.0 because
		// geolocation was off.
		assertEquals("Resumed video 3 0.0", p.title + " " + p.type + " " + p.rotates + " " + p.lat);
		assertArrayEquals(Files.readAllBytes(clip.toPath()), new URL(p.file).openStream().readAllBytes());
		assertNull(upl());
	}

	@Test
	public void aCutUploadStateIsNotResumedAWholeOneSendsEachOfItsChunksInPlace() throws Exception {
		onWallAs("np5@example.org", "pw");
		Backend.User u = findUserByEmail("np5@example.org");
		byte[] b = new byte[2100000]; // 21 chunks: "_1" also begins "_10" to "_19"
		new Random(4).nextBytes(b);
		PostedDataItem item = new PostedDataItem("long", "");
		item.setContentType("video");
		item.setComment("Long");
		item.setUrl(file("Movies/long.mp4", b).getPath());
		item.setData("long.mp4");
		// saveState is private and static, so it is called by reflection with a null receiver; it
		// writes a .upl file for the item without uploading anything.
		Method save = UploaderTask.class.getDeclaredMethod("saveState", PostedDataItem.class);
		save.setAccessible(true);
		save.invoke(null, item);
		List<String> state = Files.readAllLines(upl().toPath());
		// Only the first 10 lines are kept, like a state file cut off mid-write; after a simulated
		// restart no upload may appear within 2 s.
		Files.write(upl().toPath(), state.subList(0, 10));
		newProcess();
		assertFalse(await(() -> UploadManager.getInstance().getUploadsCount() > 0, 2000));
		// With the whole file restored, a new manager must upload the clip; comparing every byte
		// shows each chunk landed in its own place.
		Files.write(upl().toPath(), state);
		newProcess();
		UploadManager.getInstance();
		assertTrue(await(() -> postsOf(u).size() == 1, 20000));
		assertArrayEquals(b, new URL(postsOf(u).get(0).file).openStream().readAllBytes());
		// The state file is removed once the post is made.
		assertTrue(await(() -> upl() == null, 5000));
	}

	/**
	 * Sends down, move and up at the view's centre 20 ms apart, moving dx / 2 and then dx; the
	 * action codes work out to 0, 2 and 1, that is ACTION_DOWN, ACTION_MOVE and ACTION_UP.
	 */
	static Intent fling(Activity a, View from, int dx) {
		int[] xy = new int[2];
		from.getLocationOnScreen(xy);
		float x = xy[0] + from.getWidth() / 2f, y = xy[1] + from.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 3; i++) // down, move, up
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? 0 : 3 - i, x + dx * i / 2, y, 0));
		return nextStarted(2000);
	}

	@Test
	public void flingOpensACameraThePhotoIsResizedUprightAndNoFixGivesGeoFail() throws Exception {
		TabbedWallActivity wall = onWallAs("np3@example.org", "pw");
		View shoot = wall.findViewById(R.id.shoot_panel_open);
		// A fling to the right starts video capture; the flings to the left below start photo
		// capture.
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, fling(wall, shoot, 150).getAction());
		// A phone with no camera folder yet; a shot that can't be opened gets a toast.
		File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		// Moving DCIM/Camera aside makes the app create the folder itself, which shot checks
		// before writing.
		dcim.renameTo(new File(sd, "Camera-" + System.nanoTime()));
		shot(wall, fling(wall, shoot, -150));
		NewPostActivity np = post(wall, fling(wall, shoot, -150), jpeg("shot.jpg", 2000, 1500, ExifInterface.ORIENTATION_ROTATE_90), 0);
		// The saved shot is announced with a media scanner broadcast for a file under the camera
		// folder.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && i.getData().getPath().startsWith(dcim.getPath())));
		Bitmap shown = ((BitmapDrawable) ((ImageView) np.findViewById(R.id.image)).getDrawable()).getBitmap();
		// The 2000x1500 shot tagged ROTATE_90 is shown upright and scaled to 960x1280.
		assertEquals("960x1280", shown.getWidth() + "x" + shown.getHeight());
		// A small picture is never enlarged.
		assertEquals(800, BitmapFactory.decodeFile(AppApplication.saveResizedBitmap(jpeg("s.jpg", 800, 600, 1).getPath())).getWidth());
		// No location was given in this test, so the place ends as geo_fail and the search icon is
		// hidden.
		assertTrue(await(() -> place(np).equals(np.getString(R.string.geo_fail)), 10000));
		assertEquals(View.GONE, np.findViewById(R.id.ico_loc_search).getVisibility());
	}

	@Test
	public void oldWallOpenedEarlyClosesItsFailedShotToastsACommentIsPosted() throws Exception {
		// A CommonActivity opened before login finishes at once; the loop drains every activity it
		// started, since nextStarted(0) gives null when none is left.
		CommonActivity early = open(new Intent(RuntimeEnvironment.getApplication(), CommonActivity.class));
		assertTrue(early.isFinishing());
		while (nextStarted(0) != null);
		TabbedWallActivity wall = onWallAs("np4@example.org", "pw");
		CommonActivity old = open(new Intent(wall, CommonActivity.class));
		old.findViewById(R.id.photo_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// On this screen the camera request is read directly from the activity's shadow.
		shot(old, shadowOf(old).getNextStartedActivityForResult().intent);
		// The comment screen opens for a clip no thumbnail can be made of; a photo is posted.
		File clip = file("Movies/odd.mp4", new byte[5000]);
		open(new Intent(old, AddCommentActivity.class).putExtra("IS_VIDEO", "true").putExtra("PATH", clip.getPath()))
				.findViewById(R.id.cancel_button).performClick();
		File photo = jpeg("Pictures/c.jpg", 400, 300, 1);
		AddCommentActivity a = open(new Intent(old, AddCommentActivity.class).putExtra("IS_VIDEO", "false").putExtra("PATH", photo.getPath()));
		((EditText) a.findViewById(R.id.text)).setText("Odd");
		a.findViewById(R.id.apply_button).performClick();
		// The screen finishes after posting, and even then its image must not draw a recycled
		// bitmap.
		assertTrue(await(a::isFinishing, 10000));
		drawsNoRecycledBitmap(a);
		assertEquals("Odd", posted(StubServer.findUserByEmail("np4@example.org")).title);
	}
}

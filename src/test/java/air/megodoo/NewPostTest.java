package air.megodoo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import air.megodoo.data.PostedDataItem;
import air.megodoo.data.WallItem;
import air.megodoo.data.cache.WallItemCache;
import air.megodoo.utils.UploadManager;
import air.megodoo.utils.UploaderTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.style.*;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import stub.server.Backend;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewPostTest {
	/**
	 * One external storage for all tests, as a phone has: the app keeps paths under it in static
	 * fields, the first from the first test's. Native graphics decode real files.
	 */
	@Before
	public void setUp() throws Exception {
		java.lang.reflect.Field f = AppApplication.class.getDeclaredField("PATH");
		f.setAccessible(true);
		ShadowEnvironment.setExternalStorageDirectory(new File((String) f.get(null)).getParentFile().getParentFile().toPath());
	}

	static File ext(String name) {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		return f;
	}

	static File jpeg(String name, int w, int h, int orientation) throws Exception {
		File f = ext(name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return f;
	}

	/** A 250 000-byte clip; the device's media retriever gives its frame for the thumbnail. */
	static File video(String name) throws Exception {
		File f = ext(name);
		byte[] b = new byte[250000];
		new Random(1).nextBytes(b);
		Files.write(f.toPath(), b);
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame(f.getPath(), 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565));
		return f;
	}

	/** The device's media store: an item's Uri gives its file path. */
	public static class Gallery extends ContentProvider {
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME });
			c.addRow(new Object[] { uri.getQueryParameter("path"), uri.getLastPathSegment() });
			return c;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	static Uri uri(File f) {
		ShadowContentResolver.registerProviderInternal("media", new Gallery());
		return Uri.parse("content://media/external/" + f.getName() + "?path=" + Uri.encode(f.getPath()));
	}

	/** The app that was asked answers RESULT_OK; returns the screen the app opens next. */
	static Intent answer(Activity to, Intent request, Intent result) {
		shadowOf(to).receiveResult(request, Activity.RESULT_OK, result);
		return AppDriver.nextStarted(3000);
	}

	/**
	 * Shot panel -> photo or video -> camera (source 0) or gallery (1) -> editor or video preparation
	 * with the rotate button tapped `rotates` times -> the post screen.
	 */
	static NewPostActivity newPost(TabbedWallActivity wall, File f, boolean video, int source, int rotates, Location fix)
			throws Exception {
		wall.findViewById(R.id.shoot_panel_open).performClick();
		if (fix != null)
			shadowOf((LocationManager) wall.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		wall.findViewById(video ? R.id.video_button : R.id.photo_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		Intent req = AppDriver.nextStarted(2000), data = new Intent().setData(uri(f));
		if (!video && source == 0) {
			File out = new File(((Uri) req.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			out.getParentFile().mkdirs();
			Files.copy(f.toPath(), out.toPath());
			data = null;
		}
		Intent next = answer(wall, req, data);
		Activity a = AppDriver.open(next);
		if (video) {
			ViewGroup bar = (ViewGroup) ((ViewGroup) a.findViewById(R.id.image).getParent()).getChildAt(1);
			for (int i = 0; i < rotates; i++)
				bar.getChildAt(0).performClick();
			bar.getChildAt(1).performClick();
		}
		return AppDriver.open(answer(wall, next, shadowOf(a).getResultIntent()));
	}

	static Location fix() {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(55.75);
		l.setLongitude(37.62);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	static int icon(Activity a) {
		return shadowOf(((ImageView) a.findViewById(R.id.ico_loc_search)).getDrawable()).getCreatedFromResId();
	}

	/** Waits for the user's one post on the server, and for the "my" wall to show it. */
	static Backend.Post posted(Backend.User u) {
		assertTrue(AppDriver.await(() -> StubServer.postsOf(u).size() == 1, 20000));
		String id = String.valueOf(StubServer.postsOf(u).get(0).id);
		assertTrue(AppDriver.await(() -> {
			for (WallItem i : WallItemCache.getCacheForType("ME").getCachedItems())
				if (id.equals(i.getStrip_id()))
					return true;
			return false;
		}, 10000));
		return StubServer.postsOf(u).get(0);
	}

	static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	static File upl() {
		File[] l = new File(Environment.getExternalStorageDirectory(), "appData/Megodoo/chunks").listFiles((d, n) -> n.endsWith(".upl"));
		return l == null || l.length == 0 ? null : l[0];
	}

	@Test
	public void photoFromGalleryIsResizedAndPostedWithTextPrivacyNetworksAndPlace() throws Exception {
		Backend.User u = StubServer.addUser("photo@example.org", "pw", "photo");
		StubServer.linkNetwork(u, "vk", "vk-photo");
		StubServer.linkNetwork(u, "fc", "fc-photo");
		TabbedWallActivity wall = AppDriver.onWallAs("photo@example.org", "pw");
		NewPostActivity np = newPost(wall, jpeg("Pictures/big.jpg", 2000, 1500, 1), false, 1, 0, fix());
		assertNotNull(((ImageView) np.findViewById(R.id.image)).getDrawable());
		EditText text = np.findViewById(R.id.text);
		text.setText("#walk " + "a".repeat(140));
		Editable e = text.getText();
		assertEquals(140, e.getSpanEnd(e.getSpans(0, 0, ForegroundColorSpan.class)[0]));
		assertEquals(5, e.getSpanEnd(e.getSpans(0, 0, BackgroundColorSpan.class)[0]));
		np.findViewById(R.id.fc_icon).performClick();
		np.findViewById(R.id.private_group).performClick();

		TextView place = np.findViewById(R.id.geo_location);
		assertTrue(AppDriver.await(() -> icon(np) == R.drawable.ic_location_found, 5000));
		np.findViewById(R.id.ico_loc_search).performClick();
		assertTrue(AppDriver.await(() -> icon(np) == R.drawable.ic_location_location_off, 10000));
		assertEquals("37.62000, 55.75000 (± 20 " + np.getString(R.string.geoloc_meters) + ")", place.getText().toString());
		np.findViewById(R.id.ico_loc_search).performClick();
		assertEquals(np.getString(R.string.shoot_place), place.getText().toString());
		np.findViewById(R.id.ico_loc_search).performClick();
		assertTrue(AppDriver.await(() -> icon(np) == R.drawable.ic_location_location_off, 10000));
		np.findViewById(R.id.ok_action_btn).performClick();
		assertTrue(AppDriver.await(np::isFinishing, 5000));

		Backend.Post p = posted(u);
		assertEquals(text.getText().toString(), p.title);
		assertEquals(1, p.privacy);
		assertEquals(Set.of("vk"), p.reposts.keySet());
		assertEquals(55.75, p.lat, 1e-6);
		assertEquals("37.62000, 55.75000", p.geoName);
		assertEquals(20, p.geoPrecision);
		byte[] img = served(p.img);
		Bitmap b = BitmapFactory.decodeByteArray(img, 0, img.length);
		assertEquals(1280, b.getWidth());
		assertEquals(960, b.getHeight());
	}

	@Test
	public void cameraPhotoWithoutAFixShowsGeoFailAndAnUnreadablePickIsRefused() throws Exception {
		TabbedWallActivity wall = AppDriver.onWallAs("camera@example.org", "pw");
		File bad = ext("Pictures/bad.jpg");
		Files.writeString(bad.toPath(), "not a picture");
		wall.findViewById(R.id.shoot_panel_open).performClick();
		wall.findViewById(R.id.photo_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent again = answer(wall, AppDriver.nextStarted(2000), new Intent().setData(uri(bad)));
		assertEquals(Intent.ACTION_PICK, again.getAction());
		assertEquals(wall.getString(R.string.unable_to_open_file), ShadowToast.getTextOfLatestToast());

		NewPostActivity np = newPost(wall, jpeg("shot.jpg", 1500, 2000, 1), false, 0, 0, null);
		Bitmap shown = ((BitmapDrawable) ((ImageView) np.findViewById(R.id.image)).getDrawable()).getBitmap();
		assertEquals(960, shown.getWidth());
		TextView place = np.findViewById(R.id.geo_location);
		assertTrue(AppDriver.await(() -> place.getText().toString().equals(np.getString(R.string.geo_fail)), 10000));
		assertEquals(View.GONE, np.findViewById(R.id.ico_loc_search).getVisibility());
	}

	@Test
	public void videoFromCameraIsTurnedAndPostedWithoutPlaceWhenGeolocIsOff() throws Exception {
		Backend.User u = StubServer.addUser("video@example.org", "pw", "video");
		u.geolocOff = 1;
		TabbedWallActivity wall = AppDriver.onWallAs("video@example.org", "pw");
		File clip = video("DCIM/Camera/clip.mp4");
		NewPostActivity np = newPost(wall, clip, true, 0, 3, null);
		assertEquals(3, np.getIntent().getIntExtra("ROTATES_COUNT", 0));
		assertEquals(View.VISIBLE, np.findViewById(R.id.play_button).getVisibility());
		assertEquals(View.GONE, np.findViewById(R.id.geo_panel).getVisibility());
		((EditText) np.findViewById(R.id.text)).setText("Clip");
		np.findViewById(R.id.ok_action_btn).performClick();

		Backend.Post p = posted(u);
		assertEquals("video", p.type);
		assertEquals(3, p.rotates);
		assertEquals(0, p.lat, 0);
		assertArrayEquals(Files.readAllBytes(clip.toPath()), served(p.file));
	}

	@Test
	public void uploadRowShowsSizeProgressAndBadgesAndCancelStopsIt() throws Exception {
		Backend.User u = StubServer.addUser("cancel@example.org", "pw", "cancel");
		StubServer.linkNetwork(u, "vk", "vk-cancel");
		TabbedWallActivity wall = AppDriver.onWallAs("cancel@example.org", "pw");
		NewPostActivity np = newPost(wall, video("Movies/c.mp4"), true, 1, 0, null);
		// While the server is held, the first chunk is in flight.
		synchronized (Backend.class) {
			np.findViewById(R.id.ok_action_btn).performClick();
			assertTrue(AppDriver.await(() -> UploadManager.getInstance().getUploadsCount() == 1
					&& UploadManager.getInstance().getUpload(0).getView() != null, 5000));
			View row = UploadManager.getInstance().getUpload(0).getView();
			assertEquals("244 kB", ((TextView) row.findViewById(R.id.size)).getText().toString());
			assertEquals(0, ((ProgressBar) row.findViewById(R.id.progress)).getProgress());
			assertEquals(View.VISIBLE, row.findViewById(R.id.upl_vk_active).getVisibility());
			assertEquals(View.GONE, row.findViewById(R.id.upl_fb_active).getVisibility());
			row.findViewById(R.id.cancel).performClick();
			AppDriver.await(() -> false, 100);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		assertTrue(AppDriver.await(() -> UploadManager.getInstance().getUploadsCount() == 0, 10000));
		assertNull(upl());
		assertTrue(StubServer.postsOf(u).isEmpty());
	}

	@Test
	public void uploadCutOffResumesFromItsStateFileAtTheNextStart() throws Exception {
		Backend.User u = StubServer.addUser("resume@example.org", "pw", "resume");
		TabbedWallActivity wall = AppDriver.onWallAs("resume@example.org", "pw");
		File clip = video("Movies/r.mp4");
		NewPostActivity np = newPost(wall, clip, true, 1, 0, null);
		((EditText) np.findViewById(R.id.text)).setText("Resumed");
		np.findViewById(R.id.private_group).performClick();
		synchronized (Backend.class) {
			np.findViewById(R.id.ok_action_btn).performClick();
			assertTrue(AppDriver.await(() -> upl() != null, 5000));
			AppDriver.await(() -> false, 1000);
			// The server goes away with the first chunk taken in.
			StubServer.stop();
		}
		UploaderTask task = UploadManager.getInstance().getUpload(0);
		assertTrue(AppDriver.await(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000));
		assertEquals(33, task.getProgress());
		List<String> state = Files.readAllLines(upl().toPath());
		assertEquals("Resumed", state.get(0));
		assertEquals("1", state.get(3));

		// The next start of the app: a new process.
		AppDriver.startServer();
		java.lang.reflect.Field f = UploadManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		Robolectric.buildActivity(LoadingActivity.class).setup();
		AppDriver.follow(TabbedWallActivity.class, 10000);
		Backend.Post p = posted(u);
		assertEquals("Resumed", p.title);
		assertEquals(1, p.privacy);
		assertArrayEquals(Files.readAllBytes(clip.toPath()), served(p.file));
		assertNull(upl());
	}

	static Intent fling(Activity a, View from, int dx) {
		int[] xy = new int[2];
		from.getLocationOnScreen(xy);
		float x = xy[0] + from.getWidth() / 2f, y = xy[1] + from.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
		return AppDriver.nextStarted(2000);
	}

	@Test
	public void flingFromTheShotButtonOpensACameraAsDoesAWidgetsQuickAction() {
		TabbedWallActivity wall = AppDriver.onWallAs("fling@example.org", "pw");
		View shoot = wall.findViewById(R.id.shoot_panel_open);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, fling(wall, shoot, -150).getAction());
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, fling(wall, shoot, 150).getAction());
		Robolectric.buildActivity(TabbedWallActivity.class, new Intent().putExtra("quick", "photo")).setup();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, AppDriver.nextStarted(2000).getAction());
	}

	@Test
	public void resizeKeepsTheLongSideAt1280AndFilesGoUpIn100000ByteChunks() throws Exception {
		int[][] cases = { { 3000, 2000, 1, 1280, 853 }, { 2000, 3000, 1, 853, 1280 }, { 800, 600, 1, 800, 600 },
				{ 3000, 2000, ExifInterface.ORIENTATION_ROTATE_90, 853, 1280 } };
		for (int[] c : cases) {
			Bitmap b = BitmapFactory.decodeFile(AppApplication.saveResizedBitmap(jpeg("r.jpg", c[0], c[1], c[2]).getPath()));
			assertEquals(c[3] + "x" + c[4], b.getWidth() + "x" + b.getHeight());
		}
		File clip = video("c.mp4");
		PostedDataItem item = new PostedDataItem("u", null);
		item.setUrl(clip.getPath());
		item.setData(clip.getPath());
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		List<Long> sizes = new ArrayList<>();
		for (String part : item.getPartNames()) {
			sizes.add(new File(part).length());
			all.write(Files.readAllBytes(new File(part).toPath()));
		}
		assertEquals(List.of(100000L, 100000L, 50000L), sizes);
		assertArrayEquals(Files.readAllBytes(clip.toPath()), all.toByteArray());
	}
}

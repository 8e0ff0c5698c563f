package air.megodoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.megodoo.data.WallItem;
import air.megodoo.data.cache.WallItemCache;
import air.megodoo.utils.TouchImageView;
import air.megodoo.widget.WallItemView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.Backend;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	@org.junit.Before
	public void log() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/detail-logcat.txt", true));
	}

	@org.junit.After
	public void stop() {
		for (String type : new String[] { "ME", "FRIENDS", "CHANNELS" })
			WallItemCache.getCacheForType(type).stopAutoupdate();
	}

	@Test
	public void entryDetailPagesCommentsAndSendsCommentsRepliesAndLikes() throws Exception {
		TabbedWallActivity wall = AppDriver.onWallAs("detail1@example.org", "pw");
		Backend.User me = StubServer.findUserByEmail("detail1@example.org");
		Backend.User bob = StubServer.addUser("detail1b@example.org", "pw", "bob");
		Backend.Post post = StubServer.addPost(me, "sunset #sea", png());
		Backend.Comment[] c = new Backend.Comment[11];
		for (int i = 1; i <= 10; i++)
			c[i] = StubServer.addComment(post, i % 2 == 1 ? bob : me, "c" + i);
		post.likes.add(bob.id);
		row(wall, post.id).findViewById(R.id.preview).performClick();
		DetailActivity detail = AppDriver.follow(DetailActivity.class, 3000);
		// The newest four, the links, and one shot panel, also after the refresh from the server.
		assertTrue(AppDriver.await(() -> comments(detail).equals("Show all comments: 10,Show more: 5,c7,c8,c9,c10,"), 5000));
		assertEquals("sunset ", ((TextView) detail.findViewById(R.id.text)).getText().toString());
		assertEquals("bob", ((TextView) detail.findViewById(R.id.likes_string)).getText().toString());
		((ViewGroup) detail.findViewById(R.id.comments_wrapper)).getChildAt(1).performClick();
		assertEquals("Show all comments: 10,c2,c3,c4,c5,c6,c7,c8,c9,c10,", comments(detail));
		((ViewGroup) detail.findViewById(R.id.comments_wrapper)).getChildAt(0).performClick();
		assertEquals("c1,c2,c3,c4,c5,c6,c7,c8,c9,c10,", comments(detail));

		detail.findViewById(R.id.likes).performClick();
		assertTrue(AppDriver.await(() -> post.likes.contains(me.id), 5000));
		assertEquals("You, bob", ((TextView) detail.findViewById(R.id.likes_string)).getText().toString());

		detail.findViewById(R.id.add_comment).performClick();
		send(editor(detail), "  ");
		assertTrue(CommentHelper.isOpen());
		send(editor(detail), "nice");
		assertTrue(AppDriver.await(() -> post.comments.size() == 11, 5000));
		assertEquals("nice", post.comments.get(10).text);
		assertEquals(0, post.comments.get(10).replyTo);

		// A tap on bob's c9 answers him.
		((ViewGroup) detail.findViewById(R.id.comments_wrapper)).getChildAt(8).performClick();
		assertEquals("@bob, ", editor(detail).getText().toString());
		send(editor(detail), "@bob, thanks");
		assertTrue(AppDriver.await(() -> post.comments.size() == 12, 5000));
		assertEquals("@bob, thanks", post.comments.get(11).text);
		assertEquals(c[9].id, post.comments.get(11).replyTo);
		assertEquals("c1,c2,c3,c4,c5,c6,c7,c8,c9,c10,nice,@bob, thanks,", comments(detail));
		assertEquals(1, count(detail.findViewById(R.id.content), R.id.shoot_panel_close));
	}

	@Test
	public void entryOpenedByStripIdLoadsFromServerAndSubscribes() throws Exception {
		TabbedWallActivity wall = AppDriver.onWallAs("detail2@example.org", "pw");
		Backend.User me = StubServer.findUserByEmail("detail2@example.org");
		Backend.User ann = StubServer.addUser("detail2b@example.org", "pw", "ann");
		Backend.Post post = StubServer.addPost(ann, "hello", png());
		DetailActivity detail = AppDriver.open(new Intent(wall, DetailActivity.class).putExtra("strip_id", "" + post.id));
		assertTrue(AppDriver.await(() -> "ann".contentEquals(((TextView) detail.findViewById(R.id.user_name)).getText()), 5000));
		assertEquals("hello", ((TextView) detail.findViewById(R.id.text)).getText().toString());
		detail.findViewById(R.id.subscribe).performClick();
		assertTrue(AppDriver.await(() -> me.subs.containsKey(ann.id) && me.subs.get(ann.id).on, 5000));

		// One's own post, not yet on the "my" tab: its "edit" opens its settings.
		Backend.Post mine = StubServer.addPost(me, "mine", png());
		DetailActivity own = AppDriver.open(new Intent(wall, DetailActivity.class).putExtra("strip_id", "" + mine.id));
		assertTrue(AppDriver.await(() -> "mine".contentEquals(((TextView) own.findViewById(R.id.text)).getText()), 5000));
		own.findViewById(R.id.subscribe).performClick();
		ChangePostActivity settings = AppDriver.follow(ChangePostActivity.class, 3000);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.private_all_shad).getVisibility());
	}

	@Test
	public void photoViewerZoomsSavesAndSendsAndVideoOpensPlayer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabbedWallActivity wall = AppDriver.onWallAs("detail3@example.org", "pw");
		Backend.User me = StubServer.findUserByEmail("detail3@example.org");
		Backend.Post video = StubServer.addPost(me, "clip", null);
		video.type = "video";
		video.file = "clip.mp4";

		row(wall, video.id).findViewById(R.id.preview).performClick();
		DetailActivity detail = AppDriver.follow(DetailActivity.class, 3000);
		detail.findViewById(R.id.preview).performClick();
		Intent player = AppDriver.nextStarted(2000);
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("clip.mp4", player.getStringExtra("url"));
		assertEquals("video", player.getStringExtra("post_type"));

		Backend.Post photo = StubServer.addPost(me, "sea", png());
		row(wall, photo.id).findViewById(R.id.preview).performClick();
		AppDriver.follow(DetailActivity.class, 3000).findViewById(R.id.preview).performClick();
		PhotoViewerActivity viewer = AppDriver.follow(PhotoViewerActivity.class, 3000);
		assertEquals(photo.file, viewer.getIntent().getStringExtra("url"));
		TouchImageView image = (TouchImageView) viewer.findViewById(R.id.imageView);
		assertTrue(AppDriver.await(() -> viewer.findViewById(R.id.progress).getVisibility() == View.INVISIBLE, 5000));
		float fit = scale(image);
		pinch(image, 200, 300);
		assertTrue(scale(image) > 1.2f * fit && scale(image) < 1.5f * fit);
		pinch(image, 200, 5000);
		assertEquals(8 * fit, scale(image), 0.01f);

		viewer.openOptionsMenu();
		assertNotNull(shadowOf(viewer).getOptionsMenu().findItem(R.id.menu_itm_save));
		shadowOf(viewer).clickMenuItem(R.id.menu_itm_save);
		assertTrue(AppDriver.await(() -> "Saved to the gallery".equals(ShadowToast.getTextOfLatestToast()), 5000));
		shadowOf(viewer).clickMenuItem(R.id.menu_itm_send);
		Intent chooser = AppDriver.nextStarted(3000);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void postSettingsSavePrivacyAndRepostsThenPollStatuses() throws Exception {
		AppDriver.startServer();
		Backend.User me = StubServer.addUser("detail4@example.org", "pw", "dora");
		StubServer.linkNetwork(me, "fc", "dora4");
		StubServer.linkNetwork(me, "vk", "dora4");
		TabbedWallActivity wall = login("detail4@example.org");
		Backend.Post post = StubServer.addPost(me, "share me", png());
		post.reposts.put("fc", 1);
		row(wall, post.id).findViewById(R.id.preview).performClick();
		DetailActivity detail = AppDriver.follow(DetailActivity.class, 3000);
		detail.findViewById(R.id.subscribe).performClick();
		ChangePostActivity settings = AppDriver.follow(ChangePostActivity.class, 3000);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.private_all_shad).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.fc_icon_shad).getVisibility());
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.vk_icon_shad).getVisibility());
		assertEquals(127, ((ImageView) settings.findViewById(R.id.tw_icon)).getDrawable().getAlpha());
		settings.findViewById(R.id.tw_icon).performClick();
		assertEquals(AuthorizationTwitterActivity.class.getName(), AppDriver.nextStarted(1000).getComponent().getClassName());

		settings.findViewById(R.id.private_group).performClick();
		settings.findViewById(R.id.vk_icon).performClick();
		settings.findViewById(R.id.fc_icon).performClick();
		WallItem item = WallItemCache.getCacheForType("ME").getItemByStripId("" + post.id);
		// While the server has not answered, both changed networks are pending.
		synchronized (Backend.class) {
			settings.findViewById(R.id.ok_action_btn).performClick();
			assertTrue(settings.isFinishing());
			assertEquals(3, item.getStatusVk());
			assertEquals(3, item.getStatusFc());
			assertEquals(View.VISIBLE, detail.findViewById(R.id.vk_active).getVisibility());
			assertNull(detail.findViewById(R.id.vk_active).getBackground());
		}
		assertTrue(AppDriver.await(() -> post.privacy == 1 && post.reposts.get("vk") == 1 && post.reposts.get("fc") == 0, 8000));
		assertTrue(AppDriver.await(() -> item.getStatusVk() == 1 && item.getStatusFc() == 0 && item.getPrivateStatus() == 1, 12000));
		assertTrue(AppDriver.await(() -> detail.findViewById(R.id.vk_active).getBackground() != null
				&& detail.findViewById(R.id.fb_active).getVisibility() == View.GONE, 3000));
	}

	@Test
	public void deletePostAsksThenDeletesItEverywhere() throws Exception {
		TabbedWallActivity wall = AppDriver.onWallAs("detail5@example.org", "pw");
		Backend.Post post = StubServer.addPost(StubServer.findUserByEmail("detail5@example.org"), "bye", png());
		row(wall, post.id).findViewById(R.id.preview).performClick();
		DetailActivity detail = AppDriver.follow(DetailActivity.class, 3000);
		detail.findViewById(R.id.subscribe).performClick();
		ChangePostActivity settings = AppDriver.follow(ChangePostActivity.class, 3000);
		settings.findViewById(R.id.delete_post_btn).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete this post?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settings.findViewById(R.id.delete_post_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.await(() -> settings.isFinishing() && detail.isFinishing(), 5000));
		assertNull(StubServer.findEntry(post.id));
		assertNull(WallItemCache.getCacheForType("ME").getItemByStripId("" + post.id));
		assertTrue(AppDriver.await(() -> find(wall.getSupportFragmentManager().findFragmentByTag("my").getView(), "" + post.id) == null, 3000));

		// Opened again, as from a notification, it says the post is gone and closes.
		DetailActivity again = AppDriver.open(new Intent(wall, DetailActivity.class).putExtra("strip_id", "" + post.id));
		assertTrue(AppDriver.await(again::isFinishing, 5000));
		assertEquals("This post has been deleted", ShadowToast.getTextOfLatestToast());
	}

	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Logs in through the app's screens as an existing user. */
	static TabbedWallActivity login(String email) {
		org.robolectric.Robolectric.buildActivity(LoadingActivity.class).setup();
		AppDriver.follow(RequestLoginActivity.class, 6000).findViewById(R.id.login_button).performClick();
		LoginActivity login = AppDriver.follow(LoginActivity.class, 2000);
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText("pw");
		login.findViewById(R.id.login_button).performClick();
		return AppDriver.follow(TabbedWallActivity.class, 10000);
	}

	/** The post's row in the "my" tab after a pull to refresh. */
	static WallItemView row(TabbedWallActivity wall, int stripId) {
		WallItemCache.getCacheForType("ME").update(true);
		WallItemView[] found = new WallItemView[1];
		assertTrue(AppDriver.await(() -> (found[0] = find(wall.getSupportFragmentManager().findFragmentByTag("my").getView(), "" + stripId)) != null, 10000));
		return found[0];
	}

	static WallItemView find(View v, String id) {
		if (v instanceof WallItemView && ((WallItemView) v).getWallItem() != null && id.equals(((WallItemView) v).getWallItem().getStrip_id()))
			return (WallItemView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WallItemView r = find(((ViewGroup) v).getChildAt(i), id);
			if (r != null)
				return r;
		}
		return null;
	}

	static int count(View v, int id) {
		int n = v.getId() == id ? 1 : 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			n += count(((ViewGroup) v).getChildAt(i), id);
		return n;
	}

	/** The comment list's links and comment texts, top to bottom; "..." for the loading spinner. */
	static String comments(DetailActivity d) {
		StringBuilder sb = new StringBuilder();
		ViewGroup list = (ViewGroup) d.findViewById(R.id.comments_wrapper);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.comment_text);
			sb.append(t == null ? "..." : t.getText()).append(',');
		}
		return sb.toString();
	}

	/** The comment editor CommentHelper laid over the screen. */
	static EditText editor(Activity a) {
		ViewGroup content = (ViewGroup) a.findViewById(R.id.content);
		return (EditText) content.getChildAt(content.getChildCount() - 1).findViewById(R.id.comment_text);
	}

	static void send(EditText editor, String text) {
		editor.setText(text);
		((View) editor.getParent()).findViewById(R.id.ok_action_btn).performClick();
	}

	static float scale(ImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m[Matrix.MSCALE_X];
	}

	/** Two fingers on the view's centre line, from `from` to `to` pixels apart. */
	static void pinch(View v, int from, int to) {
		long t = SystemClock.uptimeMillis();
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - from / 2f, cy, 0));
		for (int i = 0; i <= 10; i++) {
			float d = (from + (to - from) * i / 10f) / 2;
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(two(t, t + 10 * i, action, cx - d, cx + d, cy));
		}
		float d = to / 2f;
		v.dispatchTouchEvent(two(t, t + 120, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - d, cx + d, cy));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 130, MotionEvent.ACTION_UP, cx - d, cy, 0));
	}

	static MotionEvent two(long down, long t, int action, float x0, float x1, float y) {
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i].x = i == 0 ? x0 : x1;
			pc[i].y = y;
			pc[i].pressure = 1;
			pc[i].size = 1;
		}
		return MotionEvent.obtain(down, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}

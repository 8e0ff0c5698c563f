/*
 * Drives DetailActivity and the screens reached from it against StubServer, then reads the
 * server's Backend users and posts back to check what the app sent. Each test signs in, adds data
 * on the server side and opens a detail. It opens it either by strip_id alone, as a notification
 * would (open), or by tapping the post in the "my" tab (detail). It then polls with until, which
 * fails after 12 s. The static helpers read the screen as strings, type and send comments through
 * the overlay editor, and synthesize touches.
 */
package air.megodoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.megodoo.data.SocNetworkItem;
import air.megodoo.data.WallItem;
import air.megodoo.data.cache.WallItemCache;
import air.megodoo.utils.BitmapCache;
import air.megodoo.widget.WallItemView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.Backend;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	/** Lets what is in flight land while this test's screens stand. */
	@After
	public void settle() {
		// The never-true condition makes this a fixed 1.5 s wait after every test.
		AppDriver.await(() -> false, 1500);
	}

	@Test
	public void entryDetailPagesCommentsLikesAndReplies() throws Exception {
		TabbedWallActivity wall = AppDriver.onWallAs("detail1@example.org", "pw");
		Backend.User me = StubServer.findUserByEmail("detail1@example.org");
		Backend.User bob = StubServer.addUser("detail1b@example.org", "pw", "bob");
		Backend.Post post = StubServer.addPost(bob, "sunset", png());
		// Ten comments with alternating authors: odd ones (c1, c3, … c9) are bob's and even ones
		// are the viewer's, which is why c9 is bob's further down.
		for (int i = 1; i <= 10; i++)
			StubServer.addComment(post, i % 2 == 1 ? bob : me, "c" + i);
		post.likes.add(bob.id);
		DetailActivity d = open(wall, post);
		// At first only the last four, c7 to c10, show, under two loader rows: one that loads all
		// 10 and one that loads the 5 before the shown ones.
		until(() -> comments(d).equals("Show all comments: 10,Show more: 5,c7,c8,c9,c10,"));
		// Tapping "Show more" adds c2 to c6. "Show all" stays because c1 is still hidden.
		tapComment(d, 1);
		assertEquals("Show all comments: 10,c2,c3,c4,c5,c6,c7,c8,c9,c10,", comments(d));
		// Tapping "Show all" replaces the remaining loader row with c1, completing the list.
		tapComment(d, 0);
		assertEquals("c1,c2,c3,c4,c5,c6,c7,c8,c9,c10,", comments(d));

		d.findViewById(R.id.likes).performClick();
		d.findViewById(R.id.subscribe).performClick();
		// The wait checks the server's own records of the like and the subscription, not the
		// screen.
		until(() -> post.likes.contains(me.id) && me.subs.containsKey(bob.id) && me.subs.get(bob.id).on);
		// bob liked before the viewer, yet the line names the viewer first, as "You".
		assertEquals("You, bob", text(d, R.id.likes_string));

		d.findViewById(R.id.add_comment).performClick();
		// A whitespace-only comment leaves the editor open, and the later count of 11 shows it
		// never reached the server.
		send(d, "  ");
		assertTrue(CommentHelper.isOpen());
		send(d, "nice");
		until(() -> post.comments.size() == 11);
		// With all ten shown from c1, index 8 is c9. Tapping another user's comment opens the
		// editor prefilled with an @mention.
		tapComment(d, 8); // bob's c9
		assertEquals("@bob, ", editor(d).getText().toString());
		send(d, "@bob, thanks");
		until(() -> post.comments.size() == 12);
		// The server links the reply to the comment it answers: comment index 11 has c9's id
		// (index 8) as replyTo.
		assertEquals(post.comments.get(8).id, post.comments.get(11).replyTo);
		assertEquals("c1,c2,c3,c4,c5,c6,c7,c8,c9,c10,nice,@bob, thanks,", comments(d));
		// Screen, reply overlay and form, one shot panel.
		assertEquals(4, ((ViewGroup) d.findViewById(R.id.content)).getChildCount());
	}

	@Test
	public void photoViewerZoomsSavesSends() throws Exception {
		// Mounted storage is set up for the save-to-gallery step further down.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabbedWallActivity wall = AppDriver.onWallAs("detail3@example.org", "pw");
		Backend.User me = StubServer.findUserByEmail("detail3@example.org");
		// A post with no picture becomes a video post through type and file, so tapping its
		// preview must start PlayerActivity instead of the photo viewer.
		Backend.Post video = StubServer.addPost(me, "clip", null);
		video.type = "video";
		video.file = "clip.mp4";
		DetailActivity v = open(wall, video);
		until(() -> "clip".equals(text(v, R.id.text)));
		v.findViewById(R.id.preview).performClick();
		assertEquals(PlayerActivity.class.getName(), AppDriver.nextStarted(2000).getComponent().getClassName());

		Backend.Post photo = StubServer.addPost(me, "sea", png());
		DetailActivity sea = detail(wall, photo);
		// Looked at and closed once, so the viewer loads the picture anew.
		sea.findViewById(R.id.preview).performClick();
		Robolectric.buildActivity(PhotoViewerActivity.class, AppDriver.nextStarted(3000)).setup().pause().stop().destroy();
		sea.findViewById(R.id.preview).performClick();
		PhotoViewerActivity viewer = AppDriver.follow(PhotoViewerActivity.class, 3000);
		ImageView image = (ImageView) viewer.findViewById(R.id.imageView);
		// The progress view turns invisible once the picture is in, which the zoom checks need.
		until(() -> viewer.findViewById(R.id.progress).getVisibility() == View.INVISIBLE);
		// The action bar offers save and send once the image is in.
		until(() -> shadowOf(viewer).getOptionsMenu() != null && shadowOf(viewer).getOptionsMenu().size() == 2);
		// The fitted scale is the baseline. pinch spreads the fingers 50 times wider (200 to 10000
		// px), but the zoom stops at 8 times this fit.
		float fit = scale(image);
		pinch(image);
		assertEquals(8 * fit, scale(image), 0.01f); // at most 8 times

		viewer.openOptionsMenu();
		assertEquals(2, shadowOf(viewer).getOptionsMenu().size());
		shadowOf(viewer).clickMenuItem(R.id.menu_itm_save);
		until(() -> "Saved to the gallery".equals(ShadowToast.getTextOfLatestToast()));
		// Send goes through a chooser, so the started Intent wraps the ACTION_SEND Intent in
		// EXTRA_INTENT, and its stream must point at a non-empty file.
		shadowOf(viewer).clickMenuItem(R.id.menu_itm_send);
		Intent send = AppDriver.nextStarted(3000).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		// Closed, a detail screen no longer listens to the shared image cache.
		ActivityController<DetailActivity> closed = Robolectric.buildActivity(DetailActivity.class, v.getIntent()).setup();
		until(() -> "clip".equals(text(closed.get(), R.id.text)));
		closed.pause().stop().destroy();
		// Reads the private progressListeners list of the application's BitmapCache by reflection,
		// to check that the destroyed detail is no longer in it.
		Field listeners = BitmapCache.class.getDeclaredField("progressListeners");
		listeners.setAccessible(true);
		assertFalse(((List<?>) listeners.get(AppApplication.getInstance().getImageCache())).contains(closed.get()));
	}

	@Test
	public void postSettingsSaveAndPollRepostStatus() throws Exception {
		// The user and the two linked networks exist on the server before the app signs in through
		// the login screens.
		AppDriver.startServer();
		Backend.User me = StubServer.addUser("detail4@example.org", "pw", "dora");
		StubServer.linkNetwork(me, "fc", "dora4");
		StubServer.linkNetwork(me, "vk", "dora4");
		Robolectric.buildActivity(LoadingActivity.class).setup();
		AppDriver.follow(RequestLoginActivity.class, 6000).findViewById(R.id.login_button).performClick();
		LoginActivity login = AppDriver.follow(LoginActivity.class, 2000);
		((EditText) login.findViewById(R.id.email)).setText("detail4@example.org");
		((EditText) login.findViewById(R.id.password)).setText("pw");
		login.findViewById(R.id.login_button).performClick();
		TabbedWallActivity wall = AppDriver.follow(TabbedWallActivity.class, 10000);
		Backend.Post post = StubServer.addPost(me, "share me", png());
		// The post starts out reposted to fc, so fc's icon is lit, and the later tap on fc
		// withdraws that repost (count 0).
		post.reposts.put("fc", 1);
		DetailActivity d = detail(wall, post);
		d.findViewById(R.id.subscribe).performClick();
		ChangePostActivity s = AppDriver.follow(ChangePostActivity.class, 3000);
		assertEquals(View.VISIBLE, s.findViewById(R.id.private_all_shad).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.fc_icon_shad).getVisibility());
		// tw is not linked, so its icon is drawn at half alpha (127 of 255), and tapping it opens
		// the authorization screen instead of toggling.
		assertEquals(127, ((ImageView) s.findViewById(R.id.tw_icon)).getDrawable().getAlpha());
		s.findViewById(R.id.tw_icon).performClick();
		assertEquals(AuthorizationTwitterActivity.class.getName(), AppDriver.nextStarted(1000).getComponent().getClassName());
		// Authorized there: back here Twitter is lit, and so it is sent.
		StubServer.linkNetwork(me, "tw", "dora4");
		for (SocNetworkItem n : AppApplication.getInstance().getSocNetworkList())
			if (n.getNetId().equals("tw"))
				n.setAutorize(1);
		// The pause and resume imitate a return from authorization. The tw icon must then be lit
		// from the updated network list.
		new Instrumentation().callActivityOnPause(s);
		new Instrumentation().callActivityOnResume(s);
		assertEquals(View.VISIBLE, s.findViewById(R.id.tw_icon_shad).getVisibility());

		// Three changes: private group on, vk turned on (it was off), fc turned off (it was on).
		// tw stays on because it was lit on resume.
		s.findViewById(R.id.private_group).performClick();
		s.findViewById(R.id.vk_icon).performClick();
		s.findViewById(R.id.fc_icon).performClick();
		WallItem item = WallItemCache.getCacheForType("ME").getItemByStripId("" + post.id);
		// Inside this block the server has not answered, so vk status 3 and the badge without a
		// background are what the app shows while pending.
		synchronized (Backend.class) { // the server has not answered yet: pending
			s.findViewById(R.id.ok_action_btn).performClick();
			assertTrue(s.isFinishing());
			assertEquals(3, item.getStatusVk());
			assertEquals(View.VISIBLE, d.findViewById(R.id.vk_active).getVisibility());
			assertNull(d.findViewById(R.id.vk_active).getBackground());
		}
		// Server side: privacy 1, vk and tw reposted, fc withdrawn. The cached WallItem and then
		// the detail's badge must follow.
		until(() -> post.privacy == 1 && post.reposts.getOrDefault("vk", 0) == 1 && post.reposts.get("fc") == 0 && post.reposts.getOrDefault("tw", 0) == 1);
		until(() -> item.getStatusVk() == 1 && item.getStatusFc() == 0 && item.getPrivateStatus() == 1);
		until(() -> d.findViewById(R.id.vk_active).getBackground() != null);
		// fc's badge is fb_active, and with the repost withdrawn it is gone from the detail.
		assertEquals(View.GONE, d.findViewById(R.id.fb_active).getVisibility());
	}

	@Test
	public void deletePostAsksAndDeletes() throws Exception {
		TabbedWallActivity wall = AppDriver.onWallAs("detail5@example.org", "pw");
		Backend.Post post = StubServer.addPost(StubServer.findUserByEmail("detail5@example.org"), "bye", png());
		// As from a notification, before the "my" tab has it.
		DetailActivity d = open(wall, post);
		until(() -> "bye".equals(text(d, R.id.text)));
		// The "my" list takes it, and a refresh replaces it there.
		post.likes.add(post.owner);
		d.findViewById(R.id.refresh_button).performClick();
		// The like added before the refresh shows as a count of 1 in the cached item, so the
		// refresh really replaced it.
		until(() -> WallItemCache.getCacheForType("ME").getItemByStripId("" + post.id).getLikes_count() == 1);
		d.findViewById(R.id.subscribe).performClick();
		ChangePostActivity s = AppDriver.follow(ChangePostActivity.class, 3000);
		// With the server away the delete fails: the post and the screens stay, and it says so.
		StubServer.stop();
		AlertDialog ask = confirmDelete(s);
		// Waits until the confirmation is replaced by a dialog that is not the progress spinner,
		// that is, the failure message.
		until(() -> ShadowDialog.getLatestDialog() != ask && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertFalse(s.isFinishing() || d.isFinishing());
		AppDriver.startServer();
		// The spinner cancelled and the screen left before the answer comes.
		synchronized (Backend.class) {
			// confirmDelete has already pressed yes here, so the delete is sent while this block
			// still holds the answer back.
			assertEquals("Delete this post?", shadowOf(confirmDelete(s)).getMessage().toString());
			ShadowDialog.getLatestDialog().cancel();
			s.finish();
			new Instrumentation().callActivityOnDestroy(s);
		}
		// With its settings screen gone, the delete's answer still closes the detail and removes
		// the post from the server and from the "my" cache.
		until(d::isFinishing);
		AppDriver.await(() -> false, 500);
		assertNull(StubServer.findEntry(post.id));
		assertNull(WallItemCache.getCacheForType("ME").getItemByStripId("" + post.id));

		// Gone now: a toast, and the screen closes.
		DetailActivity again = open(wall, post);
		until(again::isFinishing);
		assertEquals("This post has been deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detailReadsAnswersSentPlainOrOverLinesAndARefusedCommentIsReported() throws Exception {
		TabbedWallActivity wall = AppDriver.onWallAs("detail6@example.org", "pw");
		Backend.User bob = StubServer.addUser("detail6b@example.org", "pw", "bob");
		Backend.Post post = StubServer.addPost(bob, "dusk", png());
		StubServer.addComment(post, bob, "c1");
		DetailActivity[] d = new DetailActivity[1];
		try {
			for (int i = 0; i < 2; i++) {
				// The first pass sets the server to plain answers, the second to lines. Each pass
				// opens a fresh detail that must read the text and the single comment.
				StubServer.plain = i == 0;
				StubServer.lines = i == 1;
				d[0] = open(wall, post);
				until(() -> "dusk".equals(text(d[0], R.id.text)) && comments(d[0]).equals("c1,"));
			}
		} finally {
			// Reset in finally, so a failed pass cannot leave later tests with a changed answer
			// mode.
			StubServer.plain = StubServer.lines = false;
		}
		// The post turns private before the comment reaches the server, which refuses it.
		post.privacy = 0;
		d[0].findViewById(R.id.add_comment).performClick();
		send(d[0], "late");
		// The refusal must reach the user as an alert carrying the server's message.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Entry not found".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	/** Taps delete on the post settings and answers yes; the question asked. */
	static AlertDialog confirmDelete(ChangePostActivity s) {
		s.findViewById(R.id.delete_post_btn).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// Pressing yes only posts work to the main looper, so idling it runs the click's handling
		// before this returns.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ask;
	}

	static void until(BooleanSupplier condition) {
		// Fails the test when the condition does not hold within 12 s.
		assertTrue(AppDriver.await(condition, 12000));
	}

	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An all-black 40 by 30 PNG, enough to make a picture post.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Pulls the "my" tab, scrolls to the post and taps its preview; the detail it opens. */
	static DetailActivity detail(TabbedWallActivity wall, Backend.Post post) {
		// Forces the "my" cache to update, so a post just added on the server can appear in the
		// list.
		WallItemCache.getCacheForType("ME").update(true);
		WallItemView[] row = new WallItemView[1];
		// The row is searched again on each poll until the update lands, and the one-element array
		// lets the lambda hand the found row out.
		until(() -> (row[0] = WallTest.row(WallTest.tab(wall, "my"), post.title)) != null);
		row[0].findViewById(R.id.preview).performClick();
		return AppDriver.follow(DetailActivity.class, 3000);
	}

	/** The detail opened with only a strip_id, as from a notification. */
	static DetailActivity open(TabbedWallActivity wall, Backend.Post post) {
		return AppDriver.open(new Intent(wall, DetailActivity.class).putExtra("strip_id", "" + post.id));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The comment list, top to bottom; "..." for the loading spinner. */
	static String comments(DetailActivity d) {
		StringBuilder sb = new StringBuilder();
		ViewGroup list = (ViewGroup) d.findViewById(R.id.comments_wrapper);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Loader rows such as "Show more" have a comment_text too, so only rows without one
			// print as "...".
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.comment_text);
			sb.append(t == null ? "..." : t.getText()).append(',');
		}
		return sb.toString();
	}

	static void tapComment(DetailActivity d, int i) {
		((ViewGroup) d.findViewById(R.id.comments_wrapper)).getChildAt(i).performClick();
	}

	/** The comment editor CommentHelper laid over the screen. */
	static EditText editor(Activity a) {
		ViewGroup content = (ViewGroup) a.findViewById(R.id.content);
		// The overlay is the content view's last child. The editor is looked up there because
		// comment rows in the window use the same comment_text id.
		return (EditText) content.getChildAt(content.getChildCount() - 1).findViewById(R.id.comment_text);
	}

	static void send(Activity a, String text) {
		// The OK button is taken from the editor's parent, so the one inside the comment form is
		// pressed.
		editor(a).setText(text);
		((View) editor(a).getParent()).findViewById(R.id.ok_action_btn).performClick();
	}

	static float scale(ImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		// MSCALE_X is the horizontal zoom of the image matrix. The tests only compare it as a
		// ratio to the fitted scale.
		return m[Matrix.MSCALE_X];
	}

	/** Two fingers on the view's middle spreading from 200 to 10000 pixels apart. */
	static void pinch(View v) {
		// Event i = -1 puts the first finger down, i = 0 adds the second, and i = 1 to 10 move the
		// fingers apart by 490 px per side each step.
		for (int i = -1; i <= 10; i++) {
			MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[i < 0 ? 1 : 2];
			for (int p = 0; p < pc.length; p++) {
				pc[p] = new MotionEvent.PointerCoords();
				// Pointer 0 sits left of centre (p*2-1 = -1) and pointer 1 right. At i = 10 each
				// is 100 + 490*10 = 5000 px out, so 10000 px apart.
				pc[p].x = v.getWidth() / 2f + (100 + 490 * Math.max(i, 0)) * (p * 2 - 1);
				pc[p].y = v.getHeight() / 2f;
			}
			// ACTION_POINTER_DOWN carries pointer index 1 in its index bits, which marks the
			// second finger as the one going down.
			int action = i < 0 ? MotionEvent.ACTION_DOWN : i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 0x100 : MotionEvent.ACTION_MOVE;
			// Event times step 10 ms from 0. Only pc.length pointers are read from the id array,
			// so the first event has just pointer 0.
			v.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i + 10, action, pc.length, new int[] { 0, 1 }, pc, 0, 1, 1, 0, 0, 0, 0));
		}
	}
}

/*
 * Tests the wall's tabs ("my", "channels", "friends") and their WallItemCache objects against
 * StubServer: paging, pull-to-refresh, likes, comments, subscriptions, uploads, row widgets and a
 * restart served from SQLite. Steps are kept in step with the app by andWait, which listens on the
 * cache of one type until it answers, and by layout, which advances the main looper by 500 ms.
 * pull and row act on the list as a user would, by touch events and by scrolling to a post, and
 * the tests then compare what the rows show with what the server holds. freshProcess runs before
 * and after each test, so no in-memory cache carries over between tests.
 */
package air.megodoo;

import static air.megodoo.AppDriver.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.megodoo.data.PostedDataItem;
import air.megodoo.data.WallItem;
import air.megodoo.data.cache.WallItemCache;
import air.megodoo.utils.UploadManager;
import air.megodoo.utils.UploaderTask;
import air.megodoo.widget.WallItemView;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.server.Backend;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WallTest {

	/** Each test starts and ends as a new process would: no wall caches or uploads in memory (the database stays). */
	@Before
	@After
	public void freshProcess() {
		// Clears in-memory state both before and after a test, so a failing test cannot leave
		// caches or uploads for the next one.
		AppDriver.freshProcess();
	}

	/** Does the action, then runs the looper until the cache of the type has answered. */
	static void andWait(String type, Runnable action) {
		// The flag is an array so the listener can set it; both a cache update and a cache error
		// end the wait, while single-item updates do not.
		boolean[] done = new boolean[1];
		WallItemCache.WallItemCacheListener l = new WallItemCache.WallItemCacheListener() {
			public void onCacheUpdated(WallItemCache c, ArrayList<WallItem> i) {
				done[0] = true;
			}

			public void onItemUpdated(WallItemCache c, WallItem i) {
			}

			public void onCacheError(WallItemCache c, String m) {
				done[0] = true;
			}
		};
		// The listener is added before the action runs, so an answer that arrives during the
		// action itself is not missed.
		WallItemCache.getCacheForType(type).addListener(l);
		action.run();
		assertTrue(await(() -> done[0], 15000));
		WallItemCache.getCacheForType(type).removeListener(l);
		// The answer changes the adapter, so the looper is run again for the rows to be redrawn
		// before the test reads them.
		layout();
	}

	static void layout() {
		// Moves the main looper's clock forward 500 ms and runs what falls due, including posted
		// layout passes and short delays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static TabbedWallActivity login(String email) {
		TabbedWallActivity[] w = new TabbedWallActivity[1];
		// The first load of the "ME" cache is awaited, so the "my" tab is filled when the wall is
		// returned.
		andWait("ME", () -> w[0] = AppDriver.onWallAs(email, "pw"));
		return w[0];
	}

	/** A new user's wall with a picture post titled with the e-mail; the picture is the user's photo too. */
	static TabbedWallActivity wallWithPost(String email) {
		TabbedWallActivity wall = login(email);
		Backend.User me = StubServer.findUserByEmail(email);
		// The user's photo is set to the post's image, so both the row picture and the avatar come
		// from the same server image.
		me.photo = StubServer.addPost(me, email, Base64.decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0)).img;
		andWait("ME", () -> pull(tab(wall, "my")));
		return wall;
	}

	static BaseWallFragment tab(TabbedWallActivity wall, String name) {
		// Fragments are found by the tags "my", "channels" and "friends".
		return (BaseWallFragment) wall.getSupportFragmentManager().findFragmentByTag(name);
	}

	static TabbedWallActivity channels(TabbedWallActivity wall) {
		// layout runs first so the channels fragment exists and has a list before it is pulled.
		wall.findViewById(R.id.tab_channels).performClick();
		layout();
		andWait("CHANNELS", () -> pull(tab(wall, "channels")));
		return wall;
	}

	/** The list is scrolled to its top, then a finger pulls it down and lets go. */
	static void pull(BaseWallFragment f) {
		// A pull only refreshes from the top of the list, so the list is scrolled there first.
		f.listView.getRefreshableView().setSelection(0);
		layout();
		long t = SystemClock.uptimeMillis();
		// Sends 76 events for y = 0, 20, …, 1500: DOWN at y 0, UP at y 1500 and MOVE between, each
		// shifted by 10 px. All carry the same time t.
		for (int y = 0; y <= 1500; y += 20)
			f.listView.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 0 ? MotionEvent.ACTION_DOWN
					: y == 1500 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 10, y + 10, 0));
	}

	/** Scrolls the list to the post with the title and returns its row, or null. */
	static WallItemView row(BaseWallFragment f, String title) {
		// The adapter is searched by title rather than the visible rows, so posts not yet on
		// screen are found too.
		ListView lv = f.listView.getRefreshableView();
		for (int i = 0; i < f.wallAdapter.getCount(); i++)
			if (f.wallAdapter.getItem(i) instanceof WallItem && title.equals(((WallItem) f.wallAdapter.getItem(i)).getEntry_title())) {
				lv.setSelection(i + 1); // after the list's own header
				layout();
				// The child index is the list position minus the first visible position; for
				// example, position 5 with position 3 at the top is child 2.
				return (WallItemView) lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
			}
		return null;
	}

	static Backend.Post post(WallItemView row) {
		// The row's strip id is the server's entry id as text; a non-numeric id would make
		// parseInt throw.
		return StubServer.findEntry(Integer.parseInt(row.getWallItem().getStrip_id()));
	}

	static Intent opened(View row, int id) {
		row.findViewById(id).performClick();
		// Returns the intent the click started, as the tests need to check its target and extras.
		return AppDriver.nextStarted(1000);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The texts of all TextViews under v. */
	static String texts(View v) {
		// Texts are joined depth-first, each followed by "|": a TextView "a" inside a group with
		// "b" gives "a|b|". The tests then search that string.
		String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static List<String> titles(WallItemCache c) {
		// Keeps the cache's order, so get(0) is the first cached post.
		return c.getCachedItems().stream().map(WallItem::getEntry_title).collect(Collectors.toList());
	}

	@Test
	public void tabsPullPagingAndRestart() throws Exception {
		TabbedWallActivity wall = login("tabs@example.org");
		MyItemsFragment my = (MyItemsFragment) tab(wall, "my");
		// A new user has no posts, so the empty text and the tip both show.
		assertEquals(wall.getString(R.string.no_posts), my.emptyText.getText().toString());
		assertTrue(my.emptyText.isShown() && my.tip.isShown());
		for (int i = 1; i <= 25; i++)
			StubServer.addPost(StubServer.findUserByEmail("tabs@example.org"), "post " + i, null);
		andWait("ME", () -> pull(my));
		assertEquals(View.GONE, my.tip.getVisibility());
		// Of 25 posts a refresh brings the first 20.
		assertEquals(20, my.wallAdapter.getCache().getCachedItems().size());
		// The footer row loads 10 more, until none are left.
		ListView lv = my.listView.getRefreshableView();
		// Scrolls to the last item before the footer, which makes the list ask the cache for the
		// next page.
		Runnable toEnd = () -> {
			lv.setSelection(lv.getCount() - 1 - lv.getFooterViewsCount());
			layout();
		};
		andWait("ME", toEnd);
		// The next page holds only the 5 posts left, giving 25. A second scroll to the end finds
		// nothing more, and the footer then reads "no more records".
		assertEquals(25, my.wallAdapter.getCache().getCachedItems().size());
		andWait("ME", toEnd);
		toEnd.run();
		assertTrue(texts(lv).contains(wall.getString(R.string.no_more_records)));
		// A like made here is still local when the server stops, so the restart shows what the
		// database kept.
		row(tab(channels(wall), "channels"), "post 25").findViewById(R.id.likes).performClick();

		// A restart while the server is away: the lists come from SQLite.
		StubServer.stop();
		// Only memory is cleared; the database written before the restart stays, so the lists can
		// come from it with the server down.
		freshProcess();
		Robolectric.buildActivity(LoadingActivity.class).setup();
		wall = AppDriver.follow(TabbedWallActivity.class, 6000);
		layout();
		WallItemCache mine = tab(wall, "my").wallAdapter.getCache();
		assertEquals(20, mine.getCachedItems().size());
		assertTrue(texts(tab(wall, "my").listView).contains("post 25"));
		// The liked post must appear once in the channels list read from the database, not twice.
		assertEquals(1, Collections.frequency(titles(tab(wall, "channels").wallAdapter.getCache()), "post 25"));
		// The server is restarted so later tests find it running.
		AppDriver.startServer();
	}

	@Test
	public void likeAndUnlike() {
		String email = "like@example.org";
		TabbedWallActivity wall = channels(wallWithPost(email));
		BaseWallFragment my = tab(wall, "my"), channels = tab(wall, "channels");
		// The server's copy of the post is fetched from the channels row, and the other tab's row
		// is checked against it afterwards.
		Backend.Post p = post(row(channels, email));
		wall.findViewById(R.id.tab_my).performClick();
		row(my, email).findViewById(R.id.likes).performClick();
		layout();
		// The count changes on the row at once, before the server has answered, and the server is
		// awaited just after.
		assertEquals("1", text(row(my, email), R.id.likes_count));
		assertTrue(await(() -> p.likes.contains(StubServer.findUserByEmail(email).id), 5000));
		// The other tab follows, and unliking there shows on "my" as well.
		channels(wall);
		// The like made on "my" must show on the channels row after its refresh, and an unlike
		// there must reach both the server and "my".
		assertEquals("1", text(row(channels, email), R.id.likes_count));
		row(channels, email).findViewById(R.id.likes).performClick();
		layout();
		assertEquals("0", text(row(channels, email), R.id.likes_count));
		assertTrue(await(() -> p.likes.isEmpty(), 5000));
		wall.findViewById(R.id.tab_my).performClick();
		assertEquals("0", text(row(my, email), R.id.likes_count));
	}

	@Test
	public void commentFromRow() {
		String email = "comment@example.org";
		TabbedWallActivity wall = wallWithPost(email);
		BaseWallFragment my = tab(wall, "my");
		Backend.Post p = post(row(my, email));
		row(my, email).findViewById(R.id.add_comment).performClick();
		// The comment editor is added as the last child of the wall's content view.
		View editor = wall.getContent().getChildAt(wall.getContent().getChildCount() - 1);
		// With no text typed, OK leaves the editor open.
		editor.findViewById(R.id.ok_action_btn).performClick();
		assertTrue(CommentHelper.isOpen());
		((TextView) editor.findViewById(R.id.comment_text)).setText("nice one\n");
		// Typing text that ends in a newline sends it and closes the editor; the server keeps the
		// text without the newline.
		assertFalse(CommentHelper.isOpen());
		layout();
		assertEquals("1", text(row(my, email), R.id.comments_count));
		assertTrue(await(() -> p.comments.size() == 1 && p.comments.get(0).text.equals("nice one"), 5000));
	}

	@Test
	public void subscribeAndUnsubscribe() {
		Backend.User bob = StubServer.addUser("bob-sub@example.org", "pw", "bob");
		StubServer.addPost(bob, "by bob", null);
		TabbedWallActivity wall = channels(login("sub@example.org"));
		WallItemView row = row(tab(wall, "channels"), "by bob");
		// Subscribing refreshes the friends cache, which is the answer awaited here.
		andWait("FRIENDS", () -> row.findViewById(R.id.subscribe).performClick());
		// actual() is read because the row's item can be replaced by its updated copy.
		assertEquals("OTHER_USER", row.getWallItem().actual().getSubscribeType());
		assertTrue(StubServer.findUserByEmail("sub@example.org").subs.get(bob.id).on);
		wall.findViewById(R.id.tab_friends).performClick();
		WallItemView friend = row(tab(wall, "friends"), "by bob");
		// Pressing the same button on the friends tab unsubscribes, so bob's post leaves that tab
		// and shows "NONE" in channels.
		andWait("FRIENDS", () -> friend.findViewById(R.id.subscribe).performClick());
		assertFalse(StubServer.findUserByEmail("sub@example.org").subs.get(bob.id).on);
		assertNull(row(tab(wall, "friends"), "by bob"));
		assertEquals("NONE", row(tab(channels(wall), "channels"), "by bob").getWallItem().actual().getSubscribeType());
	}

	@Test
	public void cancelUpload() {
		TabbedWallActivity wall = login("cancel@example.org");
		// The upload points at a file in the cache folder, and the test only checks the row it
		// adds and its cancel button.
		PostedDataItem item = new PostedDataItem("cancel", "");
		item.setComment("on its way");
		item.setContentType("image");
		item.setUrl(wall.getCacheDir() + "/up.jpg");
		UploadManager.getInstance().addUpload(new UploaderTask(item));
		layout();
		ListView lv = tab(wall, "my").listView.getRefreshableView();
		// Child 0 of the list is its header, so the upload's row is child 1.
		assertEquals("on its way", ((WallItemView) lv.getChildAt(1)).getWallItem().getEntry_title());
		lv.getChildAt(1).findViewById(R.id.cancel).performClick();
		layout();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(wall.getString(R.string.confirm_cancel), shadowOf(d).getMessage().toString());
		// Confirming the dialog removes the upload's row, so child 1 is no longer a WallItemView.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		layout();
		assertFalse(lv.getChildAt(1) instanceof WallItemView);
	}

	@Test
	public void rowPanelAvatarPreviewAndPictures() {
		String email = "row@example.org";
		TabbedWallActivity wall = wallWithPost(email);
		WallItemView row = row(tab(wall, "my"), email);
		row.findViewById(R.id.header_wrapper).performClick();
		layout();
		assertEquals(View.VISIBLE, row.getPanel().getVisibility());
		long t = SystemClock.uptimeMillis();
		// A touch at (5, 5) outside the panel must hide it again.
		wall.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		layout();
		assertEquals(View.INVISIBLE, row.getPanel().getVisibility());
		Intent profile = opened(row, R.id.icon), detail = opened(row, R.id.preview);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(row.getWallItem().getStrip_id(), profile.getStringExtra("strip_id"));
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("ME", detail.getStringExtra("strip_type"));
		// Both images load in the background; once shown, the post image must also be saved at the
		// image cache's path for its URL.
		assertTrue(await(() -> row.getIcon().getDrawable() != null && row.getUserIcon().getDrawable() != null, 10000));
		assertTrue(new File(AppApplication.getInstance().getImageCache().getSavePath(row.getWallItem().getImg_url())).exists());
		// Each break after a mark joins the lines with a space.
		StubServer.addPost(StubServer.findUserByEmail(email), "a.\n\nb.\n\nc", null);
		andWait("ME", () -> pull(tab(wall, "my")));
		// "a.\n\nb.\n\nc" is shown as "a. b. c": each run of breaks after a full stop becomes one
		// space.
		assertEquals("a. b. c", text(row(tab(wall, "my"), "a.\n\nb.\n\nc"), R.id.bott_text));
	}

	@Test
	public void wallReadsAnAnswerSentPlainOrOverLines() {
		String email = "forms@example.org";
		login(email);
		WallItemCache mine = WallItemCache.getCacheForType("ME");
		try {
			for (String form : new String[] { "plain", "lines" }) {
				// The two flags change how StubServer sends its answer; exactly one is on per
				// pass, and both are cleared in finally so other tests get the normal form.
				StubServer.plain = form.equals("plain");
				StubServer.lines = form.equals("lines");
				StubServer.addPost(StubServer.findUserByEmail(email), form, null);
				andWait("ME", () -> mine.update(true));
				// The newest post comes first, so the post just added for this form must head the
				// list.
				assertEquals(form, titles(mine).get(0));
			}
		} finally {
			StubServer.plain = StubServer.lines = false;
		}
	}

	@Test
	public void cacheRules() {
		login("rules@example.org");
		for (int i = 1; i <= 25; i++)
			StubServer.addPost(StubServer.findUserByEmail("rules@example.org"), "mine " + i, null);
		WallItemCache mine = WallItemCache.getCacheForType("ME");
		// update(true) refreshes from the start, so the newest post, "mine 25", comes first.
		andWait("ME", () -> mine.update(true));
		assertEquals("mine 25", titles(mine).get(0));
		// A page more, then a refresh keeps all loaded posts.
		andWait("ME", () -> mine.load());
		// After load brings the second page, a refresh keeps all 25 instead of cutting back to the
		// first 20.
		andWait("ME", () -> mine.update());
		assertEquals(25, mine.getCachedItems().size());
		// A locally changed post wins over the server's copy once.
		WallItem first = mine.getCachedItems().get(0);
		// The local change is 7 while the server still has 0 likes, so the two values show which
		// copy the cache kept.
		first.setLikes_count(7);
		mine.saveModifiedItem(first);
		andWait("ME", () -> mine.update());
		assertEquals(7, mine.getCachedItems().get(0).getLikes_count());
		andWait("ME", () -> mine.update());
		// The local change is kept only once: on the next refresh the server's 0 returns.
		assertEquals(0, mine.getCachedItems().get(0).getLikes_count());
	}
}

package air.megodoo;

import static air.megodoo.AppDriver.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.megodoo.data.PostedDataItem;
import air.megodoo.data.WallItem;
import air.megodoo.data.cache.WallItemCache;
import air.megodoo.utils.UploadManager;
import air.megodoo.utils.UploaderTask;
import air.megodoo.widget.WallItemView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stub.server.Backend;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WallTest {
	static final byte[] PNG = Base64.decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0);

	/** Each test starts as a new process would: no wall caches in memory (the database stays). */
	@Before
	public void freshProcess() throws Exception {
		ShadowLog.stream = System.out;
		Field f = WallItemCache.class.getDeclaredField("caches");
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
	}

	static BaseWallFragment tab(TabbedWallActivity wall, String name) {
		return (BaseWallFragment) wall.getSupportFragmentManager().findFragmentByTag(name);
	}

	/** Does the action, then runs the looper until the cache of the type has answered. */
	static void andWait(String type, Runnable action) {
		boolean[] done = new boolean[1];
		WallItemCache.WallItemCacheListener l = new WallItemCache.WallItemCacheListener() {
			public void onCacheUpdated(WallItemCache c, ArrayList<WallItem> items) {
				done[0] = true;
			}

			public void onItemUpdated(WallItemCache c, WallItem item) {
			}

			public void onCacheError(WallItemCache c, String msg) {
				done[0] = true;
			}
		};
		WallItemCache cache = WallItemCache.getCacheForType(type);
		cache.addListener(l);
		action.run();
		assertTrue(await(() -> done[0], 15000));
		cache.removeListener(l);
		layout();
	}

	/** Lets the screen lay out and animate. */
	static void layout() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static TabbedWallActivity login(String email) {
		TabbedWallActivity[] w = new TabbedWallActivity[1];
		andWait("ME", () -> w[0] = AppDriver.onWallAs(email, "pw"));
		return w[0];
	}

	/** A finger pulls the list down from its top and lets go. */
	static void pull(BaseWallFragment f) {
		View v = f.listView;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 20; y <= 1500; y += 20)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1500, 0));
	}

	/** Scrolls to the adapter's last row (the list's own footer can't be selected). */
	static void scrollToEnd(ListView lv) {
		lv.setSelection(lv.getCount() - 1 - lv.getFooterViewsCount());
		layout();
	}

	/** The texts of all TextViews under v. */
	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Scrolls the list to the post with the title and returns its row, or null. */
	static WallItemView row(BaseWallFragment f, String title) {
		ListView lv = f.listView.getRefreshableView();
		for (int i = 0; i < f.wallAdapter.getCount(); i++)
			if (f.wallAdapter.getItem(i) instanceof WallItem && title.equals(((WallItem) f.wallAdapter.getItem(i)).getEntry_title()))
				lv.setSelection(i + lv.getHeaderViewsCount());
		layout();
		for (int c = 0; c < lv.getChildCount(); c++)
			if (lv.getChildAt(c) instanceof WallItemView && title.equals(((WallItemView) lv.getChildAt(c)).getWallItem().getEntry_title()))
				return (WallItemView) lv.getChildAt(c);
		return null;
	}

	static ListView lv(BaseWallFragment f) {
		return f.listView.getRefreshableView();
	}

	static String count(WallItemView row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Logs in as a new user with one post (its picture is also the user's photo), listed on "my". */
	static TabbedWallActivity wallWithPost(String email) {
		TabbedWallActivity wall = login(email);
		Backend.User me = StubServer.findUserByEmail(email);
		me.photo = StubServer.addPost(me, "hello", PNG).img;
		andWait("ME", () -> pull(tab(wall, "my")));
		return wall;
	}

	static TabbedWallActivity channels(TabbedWallActivity wall) {
		wall.findViewById(R.id.tab_channels).performClick();
		layout();
		andWait("CHANNELS", () -> pull(tab(wall, "channels")));
		return wall;
	}

	@Test
	public void tabsPullPagingAndRestart() throws Exception {
		TabbedWallActivity wall = login("tabs@example.org");
		MyItemsFragment my = (MyItemsFragment) tab(wall, "my");
		assertEquals(View.VISIBLE, my.emptyText.getVisibility());
		assertEquals(wall.getString(R.string.no_posts), my.emptyText.getText().toString());
		assertEquals(View.VISIBLE, my.tip.getVisibility());
		Backend.User me = StubServer.findUserByEmail("tabs@example.org");
		for (int i = 1; i <= 25; i++)
			StubServer.addPost(me, "post " + i, null);
		andWait("ME", () -> pull(my));
		assertEquals(View.GONE, my.emptyText.getVisibility());
		assertEquals(View.GONE, my.tip.getVisibility());
		assertEquals(20, my.wallAdapter.getCache().getCachedItems().size());
		assertTrue(texts(lv(my)).indexOf("post 25") < texts(lv(my)).indexOf("post 24"));
		ListView lv = lv(my);
		andWait("ME", () -> scrollToEnd(lv));
		assertEquals(25, my.wallAdapter.getCache().getCachedItems().size());
		andWait("ME", () -> scrollToEnd(lv));
		scrollToEnd(lv);
		assertTrue(texts(lv).contains(wall.getString(R.string.no_more_records)));

		assertTrue(texts(tab(channels(wall), "channels").listView).contains("post 25"));

		// A restart: the server is away, and the lists come from SQLite.
		StubServer.stop();
		freshProcess();
		Robolectric.buildActivity(LoadingActivity.class).setup();
		TabbedWallActivity again = AppDriver.follow(TabbedWallActivity.class, 6000);
		layout();
		assertEquals(20, tab(again, "my").wallAdapter.getCache().getCachedItems().size());
		assertTrue(texts(tab(again, "my").listView).contains("post 25"));
		assertTrue(tab(again, "channels").wallAdapter.getCache().getCachedItems().size() >= 20);
		AppDriver.startServer();
	}

	@Test
	public void likeAndUnlike() {
		TabbedWallActivity wall = wallWithPost("like@example.org");
		BaseWallFragment my = tab(wall, "my");
		WallItemView row = row(my, "hello");
		Backend.Post p = StubServer.findEntry(Integer.parseInt(row.getWallItem().getStrip_id()));
		int me = StubServer.findUserByEmail("like@example.org").id;
		row.findViewById(R.id.likes).performClick();
		layout();
		assertEquals("1", count(row(my, "hello"), R.id.likes_count));
		assertTrue(await(() -> p.likes.contains(me), 5000));
		assertEquals("1", count(row(tab(channels(wall), "channels"), "hello"), R.id.likes_count));
		wall.findViewById(R.id.tab_my).performClick();
		row(my, "hello").findViewById(R.id.likes).performClick();
		layout();
		assertEquals("0", count(row(my, "hello"), R.id.likes_count));
		assertTrue(await(() -> p.likes.isEmpty(), 5000));
	}

	@Test
	public void commentFromRow() {
		TabbedWallActivity wall = wallWithPost("comment@example.org");
		BaseWallFragment my = tab(wall, "my");
		Backend.Post p = StubServer.findEntry(Integer.parseInt(row(my, "hello").getWallItem().getStrip_id()));
		row(my, "hello").findViewById(R.id.add_comment).performClick();
		View editor = wall.getContent().getChildAt(wall.getContent().getChildCount() - 1);
		EditText text = editor.findViewById(R.id.comment_text);
		editor.findViewById(R.id.ok_action_btn).performClick();
		assertTrue(CommentHelper.isOpen());
		text.setText("nice one\n");
		assertFalse(CommentHelper.isOpen());
		layout();
		assertEquals("1", count(row(my, "hello"), R.id.comments_count));
		assertTrue(await(() -> p.comments.size() == 1, 5000));
		assertEquals("nice one", p.comments.get(0).text);
	}

	@Test
	public void subscribeAndUnsubscribe() {
		Backend.User bob = StubServer.addUser("bob-sub@example.org", "pw", "bob");
		StubServer.addPost(bob, "by bob", null);
		TabbedWallActivity wall = channels(login("sub@example.org"));
		Backend.User me = StubServer.findUserByEmail("sub@example.org");
		WallItemView row = row(tab(wall, "channels"), "by bob");
		andWait("FRIENDS", () -> row.findViewById(R.id.subscribe).performClick());
		assertEquals("OTHER_USER", row.getWallItem().actual().getSubscribeType());
		assertTrue(me.subs.get(bob.id).on);
		wall.findViewById(R.id.tab_friends).performClick();
		WallItemView friend = row(tab(wall, "friends"), "by bob");
		andWait("FRIENDS", () -> friend.findViewById(R.id.subscribe).performClick());
		assertFalse(me.subs.get(bob.id).on);
		assertEquals(null, row(tab(wall, "friends"), "by bob"));
		andWait("CHANNELS", () -> {});
		wall.findViewById(R.id.tab_channels).performClick();
		assertEquals("NONE", row(tab(wall, "channels"), "by bob").getWallItem().actual().getSubscribeType());
	}

	@Test
	public void cancelUpload() {
		TabbedWallActivity wall = login("cancel@example.org");
		PostedDataItem item = new PostedDataItem("cancel", "");
		item.setComment("on its way");
		item.setContentType("image");
		UploadManager.getInstance().addUpload(new UploaderTask(item));
		BaseWallFragment my = tab(wall, "my");
		row(my, "on its way").findViewById(R.id.cancel).performClick();
		layout();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(wall.getString(R.string.confirm_cancel), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		layout();
		assertEquals(0, UploadManager.getInstance().getUploadsCount());
		assertEquals(null, row(my, "on its way"));
	}

	@Test
	public void rowPanelAvatarPreviewAndPictures() {
		TabbedWallActivity wall = wallWithPost("row@example.org");
		WallItemView row = row(tab(wall, "my"), "hello");
		row.findViewById(R.id.header_wrapper).performClick();
		layout();
		assertEquals(View.VISIBLE, row.getPanel().getVisibility());
		long t = SystemClock.uptimeMillis();
		wall.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		layout();
		assertEquals(View.INVISIBLE, row.getPanel().getVisibility());
		row.findViewById(R.id.icon).performClick();
		Intent profile = AppDriver.nextStarted(1000);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(row.getWallItem().getStrip_id(), profile.getStringExtra("strip_id"));
		row.findViewById(R.id.preview).performClick();
		Intent detail = AppDriver.nextStarted(1000);
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("ME", detail.getStringExtra("strip_type"));
		assertTrue(await(() -> row.getIcon().getDrawable() != null && row.getUserIcon().getDrawable() != null, 10000));
		assertTrue(new File(AppApplication.getInstance().getImageCache().getSavePath(row.getWallItem().getImg_url())).exists());
	}

	@Test
	public void cacheRules() {
		Backend.User ann = StubServer.addUser("ann-rules@example.org", "pw", "ann");
		StubServer.addPost(ann, "by ann", null);
		StubServer.addPost(StubServer.addUser("cid-rules@example.org", "pw", "cid"), "by cid", null);
		login("rules@example.org");
		Backend.User me = StubServer.findUserByEmail("rules@example.org");
		Backend.Sub sub = new Backend.Sub();
		sub.on = true;
		sub.type = "OTHER_USER";
		me.subs.put(ann.id, sub);
		for (int i = 1; i <= 25; i++)
			StubServer.addPost(me, "mine " + i, null);
		WallItemCache mine = WallItemCache.getCacheForType("ME"), friends = WallItemCache.getCacheForType("FRIENDS");
		andWait("ME", () -> mine.update(true));
		andWait("FRIENDS", () -> friends.update(true));
		andWait("CHANNELS", () -> WallItemCache.getCacheForType("CHANNELS").update(true));
		assertEquals("mine 25", mine.getCachedItems().get(0).getEntry_title());
		assertEquals(1, friends.getCachedItems().size());
		assertEquals("by ann", friends.getCachedItems().get(0).getEntry_title());
		assertEquals("CHANNELS", WallItemCache.getCacheForType("CHANNELS").getCachedItems().get(0).getStrip_type());
		// A page more, then a refresh keeps all loaded posts.
		andWait("ME", () -> mine.load());
		andWait("ME", () -> mine.update());
		assertEquals(25, mine.getCachedItems().size());
		// A locally changed post wins over the server's copy once.
		WallItem top = mine.getCachedItems().get(0);
		top.setLikes_count(7);
		mine.saveModifiedItem(top);
		andWait("ME", () -> mine.update());
		assertEquals(7, mine.getCachedItems().get(0).getLikes_count());
		andWait("ME", () -> mine.update());
		assertEquals(0, mine.getCachedItems().get(0).getLikes_count());
	}
}

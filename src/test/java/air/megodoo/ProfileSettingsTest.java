package air.megodoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.aviary.android.feather.FeatherActivity;

import stub.server.Backend;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

	static TabbedSettingsActivity settings(Activity from) {
		from.findViewById(R.id.click_settings).performClick();
		TabbedSettingsActivity s = AppDriver.follow(TabbedSettingsActivity.class, 3000);
		AppDriver.await(() -> false, 200);
		return s;
	}

	/** Taps the tab (in the action bar) with the given title. */
	static void tab(Activity a, int title) {
		((View) find(a.getWindow().getDecorView(), a.getString(title)).getParent()).performClick();
		AppDriver.await(() -> false, 300);
	}

	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}

	static void save(TabbedSettingsActivity s) {
		ShadowToast.reset();
		shadowOf(s).clickMenuItem(R.id.menu_save);
		AppDriver.await(() -> !s.progressDialog.isShowing(), 5000);
	}

	static boolean saved() {
		return s(R.string.settings_saved).equals(ShadowToast.getTextOfLatestToast());
	}

	static String s(int id) {
		return AppApplication.getInstance().getString(id);
	}

	@Test
	public void personalTabSavesPhotoNameAndPassword() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		TabbedSettingsActivity s = settings(AppDriver.onWallAs("pers@example.org", "secret"));
		save(s);
		assertNull(ShadowToast.getLatestToast());
		// Camera, then the editor, as ActionsHelper chains them.
		s.findViewById(R.id.image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(s).getNextStartedActivityForResult().intent;
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.getParentFile().mkdirs();
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(shot));
		shadowOf(s).receiveResult(camera, Activity.RESULT_OK, null);
		Intent edit = shadowOf(s).getNextStartedActivityForResult().intent;
		FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, edit).setup().get();
		shadowOf(s).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		((EditText) s.findViewById(R.id.display_name)).setText("Pers Renamed");
		((EditText) s.findViewById(R.id.new_password)).setText("newsecret");
		save(s);
		assertTrue(saved());
		Backend.User u = StubServer.findUserByEmail("pers@example.org");
		assertEquals("Pers Renamed", u.name);
		assertEquals("newsecret", u.password);
		assertTrue(u.photo.startsWith("http://media.example/"));
		// A restart logs in with the stored new password and shows the new name and photo.
		while (AppDriver.nextStarted(0) != null);
		AppApplication.getInstance().setCookie("");
		Robolectric.buildActivity(LoadingActivity.class).setup();
		TabbedSettingsActivity again = settings(AppDriver.follow(TabbedWallActivity.class, 8000));
		assertEquals("Pers Renamed", ((EditText) again.findViewById(R.id.display_name)).getText().toString());
		assertEquals(u.photo, again.findViewById(R.id.image).getTag());
	}

	@Test
	public void notificationsAndPrivacySendOnlyChangesAndReadBack() {
		TabbedSettingsActivity s = settings(AppDriver.onWallAs("notif@example.org", "secret"));
		Backend.User u = StubServer.findUserByEmail("notif@example.org");
		// Another device turns new-post notifications and geolocation off meanwhile.
		u.entryNotifs = 0;
		u.geolocOff = 1;
		tab(s, R.string.settings_tab_notifications);
		((CompoundButton) s.findViewById(R.id.notify_likes)).setChecked(false);
		save(s);
		assertTrue(saved());
		assertEquals(0, u.likesNotifs);
		assertEquals(0, u.entryNotifs);
		assertEquals(1, u.geolocOff);
		assertEquals(1, u.commentsNotifs);
		tab(s, R.string.settings_tab_sn);
		s.findViewById(R.id.privacy_rg_group).performClick();
		AppDriver.await(() -> u.privacyDefault == 1, 5000);
		assertEquals(1, AppApplication.getInstance().getMegodooUser().getPrivacyDefault());
		// The next start's session check reads the flags back.
		Robolectric.buildActivity(LoadingActivity.class).setup();
		TabbedSettingsActivity again = settings(AppDriver.follow(TabbedWallActivity.class, 8000));
		tab(again, R.string.settings_tab_notifications);
		assertTrue(!((CompoundButton) again.findViewById(R.id.notify_new_posts)).isChecked());
		assertTrue(!((CompoundButton) again.findViewById(R.id.notify_likes)).isChecked());
		assertTrue(((CompoundButton) again.findViewById(R.id.notify_comments)).isChecked());
	}

	@Test
	public void serverErrorOnSaveShowsTheMessage() {
		TabbedSettingsActivity s = settings(AppDriver.onWallAs("err@example.org", "secret"));
		((EditText) s.findViewById(R.id.display_name)).setText(" ");
		save(s);
		assertEquals("Empty name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("err", StubServer.findUserByEmail("err@example.org").name);
	}

	static Backend.Sub sub(Backend.User me, Backend.User u, boolean notifs) {
		Backend.Sub x = new Backend.Sub();
		x.on = true;
		x.notifs = notifs;
		x.type = "FRIENDS";
		me.subs.put(u.id, x);
		return x;
	}

	@Test
	public void channelsTabCouplesSwitchesAndSavesChanged() {
		int id = Backend.addChannel("News", "news");
		TabbedSettingsActivity s = settings(AppDriver.onWallAs("chan@example.org", "secret"));
		Backend.User me = StubServer.findUserByEmail("chan@example.org");
		tab(s, R.string.settings_tab_channels);
		ViewGroup rows = (ViewGroup) s.findViewById(R.id.channels);
		assertTrue(AppDriver.await(() -> find(rows, "News") != null, 5000));
		View row = find(rows, "News").getParent() instanceof ViewGroup ? (View) find(rows, "News").getParent() : null;
		CompoundButton subscr = (CompoundButton) row.findViewById(R.id.channel_subscr);
		CompoundButton notify = (CompoundButton) row.findViewById(R.id.channel_notify);
		notify.setChecked(true);
		assertTrue(subscr.isChecked());
		save(s);
		assertTrue(me.subs.get(id).on && me.subs.get(id).notifs);
		subscr.setChecked(false);
		assertTrue(!notify.isChecked());
		save(s);
		assertTrue(!me.subs.get(id).on && !me.subs.get(id).notifs);
	}

	@Test
	public void subscriptionsListFiltersOpensProfilesAndSavesToggles() {
		Backend.User b = StubServer.addUser("subb@example.org", "x", "Bob");
		Backend.User c = StubServer.addUser("subc@example.org", "x", "Carol");
		b.about = "About Bob";
		StubServer.linkNetwork(b, "vk", "b1");
		StubServer.addPost(b, "bob post", null);
		TabbedWallActivity wall = AppDriver.onWallAs("subs@example.org", "secret");
		Backend.User me = StubServer.findUserByEmail("subs@example.org");
		sub(me, b, true);
		sub(me, c, false);
		TabbedSettingsActivity s = settings(wall);
		tab(s, R.string.settings_tab_subscriptions);
		ViewGroup list = (ViewGroup) s.findViewById(R.id.subscribes);
		assertTrue(AppDriver.await(() -> list.getChildCount() == 8, 5000));
		assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.count_txt)).getText().toString());
		View bob = list.findViewWithTag("user_" + b.id);
		list.getChildAt(1).performClick();
		assertTrue(list.findViewWithTag("user_" + b.id) == null);
		list.getChildAt(1).performClick();
		assertTrue(list.findViewWithTag("user_" + b.id) != null);
		// Notify off on Bob keeps him; unsubscribing Carol is saved at once.
		View carol = list.findViewWithTag("user_" + c.id);
		carol.findViewById(R.id.notif_click_area).performClick();
		AppDriver.await(() -> !s.progressDialog.isShowing(), 5000);
		assertTrue(me.subs.get(c.id).on && me.subs.get(c.id).notifs);
		carol.findViewById(R.id.subscr_click_area).performClick();
		AppDriver.await(() -> !s.progressDialog.isShowing(), 5000);
		assertTrue(!me.subs.get(c.id).on && !me.subs.get(c.id).notifs);
		bob.performClick();
		ProfileActivity p = AppDriver.follow(ProfileActivity.class, 3000);
		assertTrue(AppDriver.await(() -> "About Bob".equals(((TextView) p.findViewById(R.id.about)).getText().toString()), 5000));
		assertEquals("Bob", ((TextView) p.findViewById(R.id.user_name)).getText().toString());
		assertEquals("1", ((TextView) p.findViewById(R.id.posts_count)).getText().toString());
		assertEquals(View.VISIBLE, p.findViewById(R.id.vk_con).getVisibility());
		p.findViewById(R.id.profile).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.profile_full).getVisibility());
		p.findViewById(R.id.notify).performClick();
		assertTrue(AppDriver.await(() -> !me.subs.get(b.id).notifs, 5000));
		p.findViewById(R.id.subscribe).performClick();
		assertTrue(AppDriver.await(() -> !me.subs.get(b.id).on, 5000));
		p.findViewById(R.id.subscribe).performClick();
		assertTrue(AppDriver.await(() -> me.subs.get(b.id).on && me.subs.get(b.id).notifs, 5000));
		BaseWallFragment posts = (BaseWallFragment) p.getSupportFragmentManager().findFragmentById(R.id.user_items);
		assertTrue(AppDriver.await(() -> posts.wallAdapter.getCache().getCachedItems().size() == 1, 5000));
	}

	@Test
	public void logoutConfirmedGoesToLogin() {
		TabbedSettingsActivity s = settings(AppDriver.onWallAs("out@example.org", "secret"));
		s.findViewById(R.id.logout_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.follow(RequestLoginActivity.class, 3000);
		assertTrue(s.isFinishing());
	}

	@Test
	public void ownPostAvatarOpensOwnProfileWithoutToggles() {
		TabbedWallActivity wall = AppDriver.onWallAs("own@example.org", "secret");
		StubServer.addPost(StubServer.findUserByEmail("own@example.org"), "mine", null);
		BaseWallFragment my = (BaseWallFragment) wall.getSupportFragmentManager().findFragmentByTag("my");
		long t = android.os.SystemClock.uptimeMillis();
		my.listView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 20; y <= 1500; y += 20)
			my.listView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 10, y, 0));
		my.listView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 10, 1500, 0));
		android.widget.ListView lv = my.listView.getRefreshableView();
		boolean ok = AppDriver.await(() -> lv.findViewById(R.id.icon) != null, 8000);
		System.out.println("DBG " + ok + " " + lv.getChildCount() + " " + my.wallAdapter.getCache().getCachedItems().size());
		lv.findViewById(R.id.icon).performClick();
		ProfileActivity p = AppDriver.follow(ProfileActivity.class, 3000);
		AppDriver.await(() -> false, 2000);
		System.out.println("DBG " + p.findViewById(R.id.subscribe).getVisibility() + " " + ((TextView) p.findViewById(R.id.user_name)).getText());
	}

	@Test
	public void profileThatCannotLoadCloses() {
		TabbedWallActivity wall = AppDriver.onWallAs("gone@example.org", "secret");
		ProfileActivity p = AppDriver.open(new Intent(wall, ProfileActivity.class).putExtra("strip_id", "9999").putExtra("strip_type", "ME"));
		assertTrue(AppDriver.await(p::isFinishing, 5000));
		assertEquals(s(R.string.can_not_load_user_profile), ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.open(new Intent(wall, ProfileActivity.class)).isFinishing());
	}
}

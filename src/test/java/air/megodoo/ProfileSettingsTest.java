/*
 * Checks the settings tabs and the profile screen against the stub server: each test logs in with
 * AppDriver.onWallAs, opens settings through the wall's button, switches tabs by tapping the tab
 * title and saves through the menu item. What reached the server is then read from the Backend
 * user records, and sub writes subscriptions straight into them so the lists show them once
 * loaded. Some tests also log out, restart from LoadingActivity or reopen settings to check that
 * values are read back from the server.
 */
package air.megodoo;

import static air.megodoo.AppDriver.await;
import static air.megodoo.AppDriver.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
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

import air.megodoo.widget.WallItemView;
import stub.server.Backend;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

	/**
	 * Taps the settings button and waits up to 3 s for the settings screen.
	 */
	static TabbedSettingsActivity settings(Activity from) {
		from.findViewById(R.id.click_settings).performClick();
		return follow(TabbedSettingsActivity.class, 3000);
	}

	/** Taps the action bar tab with that title. */
	static void tab(Activity a, int title) {
		((View) find(a.getWindow().getDecorView(), a.getString(title)).getParent()).performClick();
		// A predicate that is never true just waits 300 ms for the tab switch.
		await(() -> false, 300);
	}

	/**
	 * Depth-first search for a TextView with exactly that text, taking the first in child order;
	 * gives null when there is none.
	 */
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
		// Toasts are cleared first so showedToast and getLatestToast reflect only this save; the
		// wait for the progress dialog is capped at 5 s and its result is not checked.
		ShadowToast.reset();
		shadowOf(s).clickMenuItem(R.id.menu_save);
		await(() -> !s.progressDialog.isShowing(), 5000);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static CompoundButton sw(Activity a, int id) {
		return (CompoundButton) a.findViewById(id);
	}

	static void sub(Backend.User me, Backend.User u, boolean on) {
		Backend.Sub x = new Backend.Sub();
		// Subscription and notifications get the same value; any earlier entry for u.id is
		// replaced.
		x.on = x.notifs = on;
		x.type = "FRIENDS";
		me.subs.put(u.id, x);
	}

	@Test
	public void personalTabSavesPhotoNameAndPasswordOrShowsServerError() throws Exception {
		TabbedSettingsActivity s = settings(AppDriver.onWallAs("pers@example.org", "secret"));
		save(s);
		// Saving with nothing changed shows no toast.
		assertNull(ShadowToast.getLatestToast());
		((EditText) s.findViewById(R.id.display_name)).setText(" ");
		save(s);
		// A name of one space is refused with an "Empty name" dialog.
		assertEquals("Empty name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A shot that can't be opened gets a toast; then camera and editor, as ActionsHelper chains them.
		s.findViewById(R.id.image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The first shot cannot be opened; the second one is a real 64x64 JPEG at the camera's
		// output Uri, after which the app starts the image editor, whose result is passed back by
		// hand.
		NewPostTest.shot(s, shadowOf(s).getNextStartedActivityForResult().intent);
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
		assertTrue(ShadowToast.showedToast(s.getString(R.string.settings_saved)));
		Backend.User u = StubServer.findUserByEmail("pers@example.org");
		assertEquals("Pers Renamed", u.name);
		assertTrue(u.photo.length() > 0);
		// A restart without the session logs in with the stored new password.
		while (AppDriver.nextStarted(0) != null);
		AppApplication.getInstance().setCookie("");
		Robolectric.buildActivity(LoadingActivity.class).setup();
		TabbedSettingsActivity again = settings(follow(TabbedWallActivity.class, 8000));
		assertTrue(await(() -> StubServer.sessionUser(AppApplication.getInstance().getCookie()) == u, 5000));
		assertEquals("Pers Renamed", text(again, R.id.display_name));
		// The image view's tag holds the photo value the server stored.
		assertEquals(u.photo, again.findViewById(R.id.image).getTag());
	}

	@Test
	public void aRefusedSaveKeepsTheServersValuesAndTheNextSaveSendsTheChanges() {
		TabbedSettingsActivity s = settings(AppDriver.onWallAs("refused@example.org", "secret"));
		Backend.User u = StubServer.findUserByEmail("refused@example.org");
		((EditText) s.findViewById(R.id.display_name)).setText(" ");
		((EditText) s.findViewById(R.id.new_password)).setText("newsecret");
		tab(s, R.string.settings_tab_notifications);
		sw(s, R.id.notify_likes).setChecked(false);
		save(s);
		// After the refused save the app's user name and stored password keep their old values.
		assertEquals("Empty name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("refused secret", AppApplication.getInstance().getMegodooUser().getUserName() + " "
				+ AppApplication.getInstance().getStringValue(AppApplication.PASSWORD));
		tab(s, R.string.settings_tab_personal);
		((EditText) s.findViewById(R.id.display_name)).setText("Refused Renamed");
		save(s);
		assertTrue(ShadowToast.showedToast(s.getString(R.string.settings_saved)));
		// The next save carries the new name, the likes switch turned off before the refusal (0)
		// and the new password.
		assertEquals("Refused Renamed 0 newsecret", u.name + " " + u.likesNotifs + " " + u.password);
	}

	@Test
	public void notificationsAndPrivacySendOnlyChangesLogoutReadsBack() {
		TabbedSettingsActivity s = settings(AppDriver.onWallAs("notif@example.org", "secret"));
		Backend.User u = StubServer.findUserByEmail("notif@example.org");
		// Meanwhile another device turns these off.
		u.entryNotifs = 0;
		u.geolocOff = 1;
		tab(s, R.string.settings_tab_notifications);
		sw(s, R.id.notify_likes).setChecked(false);
		save(s);
		assertTrue(ShadowToast.showedToast(s.getString(R.string.settings_saved)));
		// Only the likes switch was sent: entry notifications stay 0, comments 1 and geolocation
		// off 1, so the server's own changes were not overwritten.
		assertEquals("0 0 1 1", u.likesNotifs + " " + u.entryNotifs + " " + u.commentsNotifs + " " + u.geolocOff);
		tab(s, R.string.settings_tab_sn);
		// An unlinked network shows "Sign in" in the place of "Sign out"; the radios scroll into view.
		View in = s.findViewById(R.id.facebook_login_button), out = s.findViewById(R.id.facebook_logout_button);
		// The sign-in button takes the sign-out button's place: same parent and same width.
		assertEquals(in.getParent() + " " + in.getWidth(), out.getParent() + " " + out.getWidth());
		View group = s.findViewById(R.id.privacy_rg_group);
		// The radio group is scrolled into view, then after 300 ms it must be visible on screen.
		assertTrue(group.requestRectangleOnScreen(new Rect(0, 0, group.getWidth(), group.getHeight()), true));
		await(() -> false, 300);
		assertTrue(group.getGlobalVisibleRect(new Rect()));
		group.performClick();
		// The privacy choice reaches the server without pressing save.
		assertTrue(await(() -> u.privacyDefault == 1, 5000));
		// Log out, log in again: the session check reads the flags back.
		tab(s, R.string.settings_tab_personal);
		s.findViewById(R.id.logout_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		follow(RequestLoginActivity.class, 3000).findViewById(R.id.login_button).performClick();
		LoginActivity login = follow(LoginActivity.class, 2000);
		((EditText) login.findViewById(R.id.email)).setText("notif@example.org");
		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.findViewById(R.id.login_button).performClick();
		TabbedSettingsActivity again = settings(follow(TabbedWallActivity.class, 10000));
		tab(again, R.string.settings_tab_notifications);
		// Read back after the new login: new posts off from the server's 0, likes off from the
		// save, comments still on.
		assertEquals("false false true", sw(again, R.id.notify_new_posts).isChecked() + " " + sw(again, R.id.notify_likes).isChecked() + " "
				+ sw(again, R.id.notify_comments).isChecked());
	}

	@Test
	public void channelsTabCouplesSwitchesAndSaveSendsThem() {
		// The returned channel id is the key of the channel's entry in the user's subs.
		int id = Backend.addChannel("Settings News", "setnews");
		TabbedSettingsActivity s = settings(AppDriver.onWallAs("chan@example.org", "secret"));
		Backend.User me = StubServer.findUserByEmail("chan@example.org");
		tab(s, R.string.settings_tab_channels);
		await(() -> find(s.findViewById(R.id.channels), "Settings News") != null, 5000);
		View row = (View) find(s.findViewById(R.id.channels), "Settings News").getParent();
		CompoundButton subscr = (CompoundButton) row.findViewById(R.id.channel_subscr);
		CompoundButton notify = (CompoundButton) row.findViewById(R.id.channel_notify);
		notify.setChecked(true);
		// Turning notifications on also turns the subscription on; turning the subscription off
		// below clears notifications.
		assertTrue(subscr.isChecked());
		save(s);
		assertTrue(me.subs.get(id).on && me.subs.get(id).notifs);
		subscr.setChecked(false);
		assertTrue(!notify.isChecked());
		save(s);
		assertTrue(!me.subs.get(id).on && !me.subs.get(id).notifs);
	}

	@Test
	public void subscriptionsListFiltersByNetworkAndSavesToggles() {
		Backend.User b = StubServer.addUser("subb@example.org", "x", "Bob");
		Backend.User c = StubServer.addUser("subc@example.org", "x", "Carol");
		TabbedWallActivity wall = AppDriver.onWallAs("subs@example.org", "secret");
		Backend.User me = StubServer.findUserByEmail("subs@example.org");
		sub(me, b, true);
		sub(me, c, false);
		TabbedSettingsActivity s = settings(wall);
		tab(s, R.string.settings_tab_subscriptions);
		ViewGroup list = (ViewGroup) s.findViewById(R.id.subscribes);
		// The first row contains the text "2", matching the two subscriptions added above.
		assertTrue(await(() -> list.getChildCount() == 8, 5000));
		assertTrue(find(list.getChildAt(0), "2") != null);
		// The fc caption shows only fc users (none); tapped again, all.
		list.getChildAt(1).performClick();
		// Bob, who has no fc account, is left out of the fc filter.
		assertNull(list.findViewWithTag("user_" + b.id));
		list.getChildAt(1).performClick();
		// Carol's toggles are saved at once: notify on subscribes, unsubscribing clears notify.
		View carol = list.findViewWithTag("user_" + c.id);
		carol.findViewById(R.id.notif_click_area).performClick();
		// Each toggle is sent at once, without save.
		assertTrue(await(() -> me.subs.get(c.id).on && me.subs.get(c.id).notifs, 5000));
		carol.findViewById(R.id.subscr_click_area).performClick();
		assertTrue(await(() -> !me.subs.get(c.id).on && !me.subs.get(c.id).notifs, 5000));
		// One row a user; reopened, the tab shows the server's state.
		assertEquals(0, ((ViewGroup) s.findViewById(R.id.channels)).getChildCount());
		s.finish();
		TabbedSettingsActivity again = settings(wall);
		tab(again, R.string.settings_tab_subscriptions);
		ViewGroup reopened = (ViewGroup) again.findViewById(R.id.subscribes);
		assertTrue(await(() -> reopened.getChildCount() == 8, 5000));
		// The overlay is hidden for Carol, now unsubscribed, and shown for Bob.
		assertEquals(View.INVISIBLE, reopened.findViewWithTag("user_" + c.id).findViewById(R.id.subscr_overlay).getVisibility());
		assertEquals(View.VISIBLE, reopened.findViewWithTag("user_" + b.id).findViewById(R.id.subscr_overlay).getVisibility());
		reopened.findViewWithTag("user_" + b.id).performClick();
		ProfileActivity p = follow(ProfileActivity.class, 3000);
		assertTrue(await(() -> "Bob".equals(text(p, R.id.user_name_full)), 5000));
	}

	@Test
	public void postAvatarOpensProfileWhoseTogglesChangeTheSubscription() {
		Backend.User b = StubServer.addUser("prob@example.org", "x", "Pro Bob");
		b.about = "About Bob";
		StubServer.linkNetwork(b, "vk", "b1");
		StubServer.addPost(b, "bob post", null);
		TabbedWallActivity wall = AppDriver.onWallAs("prof@example.org", "secret");
		Backend.User me = StubServer.findUserByEmail("prof@example.org");
		sub(me, b, true);
		wall.findViewById(R.id.tab_friends).performClick();
		BaseWallFragment f = (BaseWallFragment) wall.getSupportFragmentManager().findFragmentByTag("friends");
		// Pull to refresh, once the list is laid out.
		await(() -> f.listView.getHeight() > 0, 3000);
		// Touch events from y 0 to 1500 in steps of 20, all with time t: code 0 (down) first, 1
		// (up) at 1500 and 2 (move) between, a drag long enough to pull the list to refresh.
		long t = SystemClock.uptimeMillis();
		for (int y = 0; y <= 1500; y += 20)
			f.listView.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 0 ? 0 : y == 1500 ? 1 : 2, 10, y + 10, 0));
		assertTrue(await(() -> find(f.listView, "bob post") != null, 8000));
		View v = find(f.listView, "bob post");
		// Climbs from the text view to its WallItemView, whose icon opens the author's profile.
		while (!(v instanceof WallItemView))
			v = (View) v.getParent();
		v.findViewById(R.id.icon).performClick();
		ProfileActivity p = follow(ProfileActivity.class, 3000);
		assertTrue(await(() -> "About Bob".equals(text(p, R.id.about)), 5000));
		// One post and one subscriber, the logged-in user.
		assertEquals("Pro Bob 1 1", text(p, R.id.user_name) + " " + text(p, R.id.posts_count) + " " + text(p, R.id.subscribers_count));
		assertEquals("vk user b1", text(p, R.id.vk_name));
		p.findViewById(R.id.profile).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.profile_full).getVisibility());
		p.findViewById(R.id.notify).performClick();
		// The notify toggle turns notifications off while keeping the subscription.
		assertTrue(await(() -> me.subs.get(b.id).on && !me.subs.get(b.id).notifs, 5000));
		p.findViewById(R.id.subscribe).performClick();
		assertTrue(await(() -> !me.subs.get(b.id).on, 5000));
		p.findViewById(R.id.subscribe_full).performClick();
		// The full-view subscribe button turns both the subscription and notifications back on.
		assertTrue(await(() -> me.subs.get(b.id).on && me.subs.get(b.id).notifs, 5000));
		BaseWallFragment posts = (BaseWallFragment) p.getSupportFragmentManager().findFragmentById(R.id.user_items);
		// The profile's own wall fragment loads Bob's single post.
		assertTrue(await(() -> posts.wallAdapter.getCache().getCachedItems().size() == 1, 5000));
	}

	@Test
	public void profileHidesTogglesOnOwnAndClosesWhenItCannotLoad() {
		TabbedWallActivity wall = AppDriver.onWallAs("gone@example.org", "secret");
		Intent in = new Intent(wall, ProfileActivity.class);
		ProfileActivity own = AppDriver.open(new Intent(in).putExtra("user_id", StubServer.findUserByEmail("gone@example.org").id));
		// On the user's own profile the subscribe toggle is hidden.
		assertTrue(await(() -> own.findViewById(R.id.subscribe).getVisibility() == View.GONE, 5000));
		// An id the server does not know closes the profile with a can_not_load_user_profile
		// toast; so does a strip id it does not know, and an intent with no extras closes it at
		// once.
		ProfileActivity none = AppDriver.open(new Intent(in).putExtra("user_id", 99999));
		assertTrue(await(none::isFinishing, 5000));
		assertEquals(none.getString(R.string.can_not_load_user_profile), ShadowToast.getTextOfLatestToast());
		ProfileActivity p = AppDriver.open(new Intent(in).putExtra("strip_id", "9999").putExtra("strip_type", "ME"));
		assertTrue(await(p::isFinishing, 5000));
		assertEquals(p.getString(R.string.can_not_load_user_profile), ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.open(in).isFinishing());
	}
}

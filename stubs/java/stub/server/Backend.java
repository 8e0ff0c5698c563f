// A stand-in for the app's backend: the /api2/* endpoints, the media it serves back
// and a plain stand-in for Google's reverse geocoder. All state lives here while the JVM runs; every
// answer is computed from it. Callers hold the Backend.class lock (StubServer does).
package stub.server;

import static stub.server.StubServer.json;
import static stub.server.StubServer.obj;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import stub.server.StubServer.Req;
import stub.server.StubServer.Res;

public final class Backend {
	static final List<String> NETS = List.of("fc", "vk", "tw", "lj", "od");
	static final int BAD_INPUT = 1, BAD_LOGIN = 2, NOT_FOUND = 3, NOT_OWNER = 4, NO_SESSION = 5, TAKEN = 6;
	static final String MEDIA = "http://media.example";

	public static final class User {
		public int id;
		public String email, password, name, photo = "", about = "", token, nick;
		public boolean channel;
		public int entryNotifs = 1, likesNotifs = 1, commentsNotifs = 1, webcastNotifs = 1, privacyDefault, geolocOff;
		public final Map<String, Sn> sn = new LinkedHashMap<>();
		public final Map<Integer, Sub> subs = new LinkedHashMap<>();
	}

	/** A linked social network: present = isAuth 1. */
	public static final class Sn {
		public String key, userName, userPhoto = "", password;
		public int mustPost = 1;
	}

	public static final class Sub {
		public boolean on, notifs;
		public String type;
	}

	public static final class Post {
		public int id, owner, privacy, webcast, geoPrecision, rotates;
		public String title = "", type, img = "", file = "", city = "", street = "", house = "", geoName = "", ljText, locale;
		public double lat, lng;
		public long time = System.currentTimeMillis();
		public boolean live;
		public String converted = ""; // a video's converted MP4 name (served at /uploaded/videos/converted/<name>.mp4)
		public final Set<Integer> likes = new LinkedHashSet<>();
		public final List<Comment> comments = new ArrayList<>();
		public final Map<String, Integer> reposts = new HashMap<>();
	}

	public static final class Comment {
		public int id, user, replyTo;
		public String text;
		public long time = System.currentTimeMillis();
	}

	static final class Upload {
		String id, contentType = "", ext = "";
		int owner, size;
		byte[][] parts;
		final Map<String, String> meta = new HashMap<>();
		Post post;
	}

	static final Map<Integer, User> users = new TreeMap<>();
	static final Map<String, Integer> sessions = new HashMap<>();
	static final Map<String, Integer> identities = new HashMap<>(); // "net:key" -> user id
	static final Set<String> twTokens = new LinkedHashSet<>();
	static final Map<Integer, Post> posts = new TreeMap<>();
	static final Map<String, Upload> uploads = new HashMap<>();
	static final Map<String, byte[]> media = new ConcurrentHashMap<>();
	static final List<Map<String, String>> events = new ArrayList<>();
	static int seq, webcastSeq;
	/** When set, sn-get-tw-auth-url answers with this JSON instead (a test's failed or odd reply). */
	public static volatile String twAuthUrlReply;
	static final SecureRandom random = new SecureRandom();

	static synchronized void reset() {
		users.clear();
		sessions.clear();
		identities.clear();
		twTokens.clear();
		posts.clear();
		uploads.clear();
		media.clear();
		events.clear();
		seq = 0;
		webcastSeq = 0;
	}

	/** Creates a channel account (an account others subscribe to as SYSTEM); returns its id. */
	public static synchronized int addChannel(String name, String nick) {
		User c = newUser(null, null, name);
		c.channel = true;
		c.nick = nick;
		return c.id;
	}

	static Res handle(Req q) {
		if (q.path.startsWith("/api2/"))
			return api(q.path.substring(6).replaceAll("/+$", ""), q);
		if (q.path.equals("/maps/api/geocode/json"))
			return geocode(q);
		byte[] b = media.get(q.path);
		if (b == null)
			return new Res(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		return new Res(200, contentType(q.path), b);
	}

	static Res api(String name, Req q) {
		Matcher m = Pattern.compile("(?:^|;)\\s*SID=([0-9a-f]+)").matcher(q.header("cookie"));
		Integer uid = m.find() ? sessions.get(m.group(1)) : null;
		User me = uid == null ? null : users.get(uid);
		switch (name) {
		case "registration":
			return registration(q);
		case "auth":
		case "token-auth":
			return auth(q, name.equals("token-auth"));
		case "reset-password":
			return resetPassword(q);
		case "sn-auth":
			return snAuth(q, me);
		case "sn-get-tw-auth-url": {
			if (twAuthUrlReply != null)
				return new Res(200, "application/json; charset=utf-8", twAuthUrlReply.getBytes(StandardCharsets.UTF_8));
			String t = hex(16);
			twTokens.add(t);
			return ok(obj("url", "https://app.example/api2/sn-get-tw-auth-url?oauth_token=" + t + "&oauth_verifier=" + hex(8)));
		}
		case "event": {
			Map<String, String> e = new TreeMap<>(q.params);
			e.put("user_id", me == null ? "" : String.valueOf(me.id));
			events.add(e);
			return ok(obj());
		}
		case "logout":
			if (uid != null)
				sessions.remove(m.group(1));
			return ok(obj());
		}
		if (me == null) {
			if (name.equals("get-authstatus"))
				return fail(NO_SESSION, "Not logged in", null);
			Map<String, Object> data = errors("Not logged in");
			if (name.equals("get-stripall"))
				data.put("entries", List.of());
			return fail(NO_SESSION, "Not logged in", data);
		}
		switch (name) {
		case "get-authstatus":
			return ok(authStatus(me));
		case "get-stripall":
			return strip(q, me);
		case "like-entry":
		case "dislike-entry": {
			Post p = visible(q.i("entry_id", 0), me);
			if (p == null)
				return fail(NOT_FOUND, "Entry not found", errors("Entry not found"));
			if (name.equals("like-entry"))
				p.likes.add(me.id);
			else
				p.likes.remove(me.id);
			return ok(obj("likes_count", p.likes.size(), "liked_by_me", p.likes.contains(me.id) ? 1 : 0));
		}
		case "post-comment":
			return postComment(q, me);
		case "get-entry-likescomments": {
			Post p = visible(q.i("entry_id", 0), me);
			if (p == null)
				return fail(NOT_FOUND, "Entry not found", errors("Entry not found"));
			return ok(obj("comments", comments(p), "likes_count", p.likes.size(), "likes_string", likers(p, me)));
		}
		case "drop-entry":
		case "change-entry-settings":
		case "sn-add-entry":
		case "sn-drop-entry":
			return changeEntry(name, q, me);
		case "check-poststatus": {
			Post p = visible(q.i("stripId", 0), me);
			if (p == null)
				return fail(NOT_FOUND, "Entry not found", errors("Entry not found"));
			User owner = users.get(p.owner);
			p.reposts.replaceAll((net, s) -> s == 3 ? (owner.sn.containsKey(net) ? 1 : 0) : s);
			return ok(obj("statuses", statuses(p)));
		}
		case "sn-setpostingflag":
			for (String net : list(q.p("soc_nets_alowed")))
				if (me.sn.containsKey(net))
					me.sn.get(net).mustPost = 1;
			for (String net : list(q.p("soc_nets_not_alowed")))
				if (me.sn.containsKey(net))
					me.sn.get(net).mustPost = 0;
			return ok(obj());
		case "sn-logout":
			for (String net : list(q.p("soc_nets"))) {
				Sn s = me.sn.remove(net);
				if (s != null)
					identities.remove(net + ":" + s.key);
			}
			return ok(obj());
		case "get-user-profile":
			return profile(q, me);
		case "change-user-subscribe-settings":
		case "change-user-channel-settings":
			return subscribe(name, q, me);
		case "get-user-subscribes": {
			List<Object> l = new ArrayList<>();
			me.subs.forEach((id, s) -> {
				User u = users.get(id);
				if (u != null && !u.channel)
					l.add(obj("userId", u.id, "userName", u.name, "userPhoto", u.photo, "isSubscribe", s.on ? 1 : 0,
							"isSendNotifs", s.notifs ? 1 : 0, "subscribeType", s.on ? s.type : "NONE", "socNet", "md",
							"socNetUserName", u.name));
			});
			return ok(obj("subscribes", l));
		}
		case "get-user-channels": {
			List<Object> l = new ArrayList<>();
			for (User c : users.values())
				if (c.channel) {
					Sub s = me.subs.get(c.id);
					l.add(obj("channelId", c.id, "channelIsSubscribe", s != null && s.on ? 1 : 0, "channelLogoUrl", c.photo,
							"channelName", c.name, "channelNick", c.nick, "isSendNotifs", s != null && s.notifs ? 1 : 0));
				}
			return ok(obj("channels", l));
		}
		case "change-user-settings":
			return settings(q, me);
		case "add-webcasting": {
			Post p = newPost(me, q.p("comment").trim(), "live");
			p.webcast = ++webcastSeq;
			p.file = String.valueOf(p.webcast);
			p.live = true;
			return ok(obj("webcastingId", p.webcast, "strip_id", p.id));
		}
		case "set-webcasting-status": {
			int id = q.i("webcastingId", 0);
			for (Post p : posts.values())
				if (id > 0 && p.webcast == id) {
					if (p.owner != me.id)
						return fail(NOT_OWNER, "Not your webcast", errors("Not your webcast"));
					if (q.p("status").equals("1"))
						p.live = false;
				}
			return ok(obj());
		}
		case "upload-chunk":
			return uploadChunk(q, me);
		}
		return fail(BAD_INPUT, "Unknown method " + name, errors("Unknown method " + name));
	}

	// --- accounts ---

	static Res registration(Req q) {
		String email = q.p("email").trim(), pw = q.p("password");
		List<String> errs = new ArrayList<>();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			errs.add("Incorrect e-mail");
		else if (byEmail(email) != null)
			errs.add("This e-mail is already registered");
		if (pw.isEmpty())
			errs.add("Empty password");
		if (!errs.isEmpty())
			return fail(BAD_INPUT, "Registration failed", obj("errors", errs));
		User u = newUser(email, pw, email.substring(0, email.indexOf('@')));
		return login(ok(errors()), u);
	}

	static Res auth(Req q, boolean token) {
		User u = null;
		if (token) {
			for (User c : users.values())
				if (c.token.equals(q.p("megodoo_auth_token")))
					u = c;
		} else {
			u = byEmail(q.p("email").trim());
			if (u != null && !u.password.equals(q.p("password")))
				u = null;
		}
		if (u == null) {
			// A token that names no account is "not logged in" (5): the silent re-login
			// (AuthCheckerTask) logs out on that code.
			String msg = token ? "Invalid token" : "Wrong e-mail or password";
			return fail(token ? NO_SESSION : BAD_LOGIN, msg, errors(msg));
		}
		return login(ok(errors()), u);
	}

	static Res resetPassword(Req q) {
		User u = byEmail(q.p("user_email").trim());
		if (u == null)
			return fail(NOT_FOUND, "No account with this e-mail", errors("No account with this e-mail"));
		u.password = hex(4); // "sent" by e-mail: readable through StubServer.findUserByEmail
		return ok(errors());
	}

	static Res snAuth(Req q, User me) {
		String net = q.params.containsKey("soc_net") ? q.p("soc_net") : q.p("sn_auth");
		if (!NETS.contains(net))
			return fail(BAD_INPUT, "Unknown network", errors("Unknown network"));
		String key = q.p("auth_code"), pw = null;
		if (net.equals("lj")) {
			key = q.p("login");
			pw = q.p("password");
			if (pw.isEmpty())
				key = "";
		} else if (net.equals("tw")) {
			key = twTokens.remove(q.p("login")) ? q.p("password") : "";
		}
		if (key.isEmpty())
			return fail(BAD_LOGIN, "Authorization failed", errors("Authorization failed"));
		Integer ownerId = identities.get(net + ":" + key);
		User owner = ownerId == null ? null : users.get(ownerId);
		if (owner != null && pw != null && !pw.equals(owner.sn.get(net).password))
			return fail(BAD_LOGIN, "Wrong password", errors("Wrong password"));
		String snName = (net.equals("lj") ? "" : net + " user ") + key;
		if (snName.length() > 30)
			snName = snName.substring(0, 30);
		boolean created = false;
		if (q.p("use_for_megodoo_login").equals("1")) {
			if (owner == null) {
				owner = newUser(null, null, snName);
				created = true;
			}
			me = owner;
		} else if (me == null) {
			return fail(NO_SESSION, "Not logged in", errors("Not logged in"));
		} else if (owner != null && owner != me) {
			return fail(TAKEN, "This account is linked to another user", errors("This account is linked to another user"));
		}
		Sn old = me.sn.get(net);
		if (old != null)
			identities.remove(net + ":" + old.key);
		Sn s = new Sn();
		s.key = key;
		s.userName = old != null && old.key.equals(key) ? old.userName : snName;
		s.password = pw;
		me.sn.put(net, s);
		identities.put(net + ":" + key, me.id);
		if (q.p("use_sn_userdata").equals("1")) {
			me.name = s.userName;
			if (!s.userPhoto.isEmpty())
				me.photo = s.userPhoto;
		}
		// A known user signing in gets the token for token-auth; a new account gets its session
		// cookie here instead (the app keeps it only when is_registration is 1) and goes on.
		Res r = ok(obj("user_name", s.userName, "user_photo", s.userPhoto, "megodoo_auth_token",
				q.p("use_for_megodoo_login").equals("1") && !created ? me.token : "", "is_registration", created ? 1 : 0));
		return created ? login(r, me) : r;
	}

	static Map<String, Object> authStatus(User u) {
		List<Object> st = new ArrayList<>();
		for (String net : NETS) {
			Sn s = u.sn.get(net);
			st.add(obj("socNet", net, "mustPost", s == null ? 0 : s.mustPost, "isAuth", s == null ? 0 : 1, "userName",
					s == null ? "" : s.userName, "userPhoto", s == null ? "" : s.userPhoto));
		}
		return obj("user_photo", u.photo, "user_name", u.name, "user_email", u.email == null ? "" : u.email,
				"is_new_entry_notifs", u.entryNotifs, "is_new_likes_notifs", u.likesNotifs, "is_new_comments_notifs",
				u.commentsNotifs, "is_new_webcastings_notifs", u.webcastNotifs, "privacy_default", u.privacyDefault,
				"geoloc_off", u.geolocOff, "statuses", st);
	}

	static Res settings(Req q, User me) {
		String err = null;
		if (q.params.containsKey("user_name") && q.p("user_name").trim().isEmpty())
			err = "Empty name";
		else if (q.params.containsKey("new_password") && q.p("new_password").isEmpty())
			err = "Empty password";
		if (err != null)
			return fail(BAD_INPUT, err, obj("photoUrl", me.photo, "errors", List.of(err)));
		if (q.params.containsKey("user_name"))
			me.name = q.p("user_name").trim();
		if (q.params.containsKey("new_password"))
			me.password = q.p("new_password");
		me.entryNotifs = flag(q, "is_new_entry_notifs", me.entryNotifs);
		me.likesNotifs = flag(q, "is_new_likes_notifs", me.likesNotifs);
		me.commentsNotifs = flag(q, "is_new_comments_notifs", me.commentsNotifs);
		me.webcastNotifs = flag(q, "is_new_webcastings_notifs", me.webcastNotifs);
		me.privacyDefault = flag(q, "privacy_default", me.privacyDefault);
		me.geolocOff = flag(q, "geoloc_off", me.geolocOff);
		byte[] photo = q.files.get("photodata");
		if (photo != null && photo.length > 0) {
			String path = "/uploaded/avatars/u" + me.id + "_" + hex(4) + ".jpg";
			media.put(path, photo);
			me.photo = MEDIA + path;
		}
		return ok(obj("photoUrl", me.photo, "errors", List.of()));
	}

	static Res profile(Req q, User me) {
		User u = users.get(q.i("user_id", 0));
		if (!q.params.containsKey("user_id")) {
			Post p = visible(q.i("strip_id", 0), me);
			u = p == null ? null : users.get(p.owner);
		}
		if (u == null)
			return fail(NOT_FOUND, "User not found", errors("User not found"));
		List<Object> sn = new ArrayList<>();
		u.sn.forEach((net, s) -> sn.add(obj("socNet", net, "userName", s.userName, "userPhoto", s.userPhoto, "profileUrl",
				"https://" + Map.of("fc", "www.facebook.com/", "vk", "vk.com/", "tw", "twitter.com/", "lj", "livejournal.com/users/",
						"od", "ok.ru/").get(net) + s.key)));
		final User t = u;
		Sub s = me.subs.get(u.id);
		return ok(obj("user_id", u.id, "user_name", u.name, "user_photo", u.photo, "user_about", u.about, "sn_profiles", sn,
				"subscribers_count", users.values().stream().filter(x -> x.subs.containsKey(t.id) && x.subs.get(t.id).on).count(),
				"posts_count", posts.values().stream().filter(p -> p.owner == t.id && canSee(p, me)).count(),
				"subscribes_count", u.subs.values().stream().filter(x -> x.on).count(), "subscribe_type", relation(me, u),
				"is_send_notifs", s != null && s.on && s.notifs ? 1 : 0, "is_my_profile", u == me ? "true" : "false"));
	}

	static Res subscribe(String name, Req q, User me) {
		boolean channel = name.equals("change-user-channel-settings");
		User u = users.get(q.i(channel ? "channel_id" : "user_id", 0));
		if (u == null || channel && !u.channel)
			return fail(NOT_FOUND, "Not found", errors("Not found"));
		if (u == me)
			return fail(BAD_INPUT, "You cannot subscribe to yourself", errors("You cannot subscribe to yourself"));
		Sub s = me.subs.computeIfAbsent(u.id, k -> new Sub());
		s.on = q.p(channel ? "channel_is_subscribe" : "is_subscribe").equals("1");
		s.notifs = s.on && q.p("is_send_notifs").equals("1");
		String type = q.p("subscribe_type");
		s.type = u.channel ? "SYSTEM" : type.isEmpty() || type.equals("NONE") ? (s.type != null ? s.type : "OTHER_USER") : type;
		return ok(errors());
	}

	// --- entries ---

	static Res strip(Req q, User me) {
		String type = q.p("strip_type");
		int start = q.i("start_strip_id", 0), to = q.i("to_strip_id", 0), count = q.i("count", 10);
		List<Object> out = new ArrayList<>();
		if (type.isEmpty() && start > 0 && start == to) { // entry detail
			Post p = visible(start, me);
			if (p != null)
				out.add(entry(p, me, p.owner == me.id ? "ME" : relation(me, users.get(p.owner)).equals("NONE") ? "CHANNELS" : "FRIENDS", p.id));
			return ok(obj("entries", out));
		}
		if (type.isEmpty())
			type = "ALL";
		final String t = type;
		final int userId = q.i("user_id", 0);
		List<Post> l = posts.values().stream().filter(p -> canSee(p, me) && switch (t) {
		case "ME" -> p.owner == me.id;
		case "FRIENDS" -> p.owner != me.id && !relation(me, users.get(p.owner)).equals("NONE");
		case "TOP_COUNT" -> p.privacy == 2;
		case "USER" -> p.owner == userId;
		default -> true;
		}).collect(Collectors.toList());
		if (t.equals("TOP_COUNT")) {
			l.sort(Comparator.comparingInt((Post p) -> -score(p)).thenComparingInt(p -> -p.id));
			int from = Math.min(start, l.size());
			l = l.subList(from, Math.min(l.size(), from + (to > 0 ? to : start > 0 ? count : 20)));
		} else {
			l.sort(Comparator.comparingInt(p -> -p.id));
			if (start > 0)
				l = l.stream().filter(p -> p.id < start).limit(count).collect(Collectors.toList());
			else if (to > 0)
				l = l.stream().filter(p -> p.id >= to).collect(Collectors.toList());
			else
				l = l.subList(0, Math.min(20, l.size()));
		}
		for (Post p : l)
			out.add(entry(p, me, t.equals("TOP_COUNT") ? "CHANNELS" : t, t.equals("TOP_COUNT") ? score(p) : p.id));
		return ok(obj("entries", out));
	}

	static Map<String, Object> entry(Post p, User me, String stripType, int sort) {
		User a = users.get(p.owner);
		List<String> tags = new ArrayList<>();
		Matcher m = Pattern.compile("#([\\p{L}\\p{N}_]+)").matcher(p.title);
		while (m.find())
			if (!tags.contains(m.group(1)))
				tags.add(m.group(1));
		StringBuilder summary = new StringBuilder();
		for (Comment c : p.comments.subList(Math.max(0, p.comments.size() - 3), p.comments.size()))
			summary.append(summary.length() > 0 ? "<br/>" : "").append("<b>").append(html(users.get(c.user).name))
					.append("</b> ").append(html(c.text));
		int maxLikes = 0, maxComments = 0, maxReposts = 0;
		for (Post o : posts.values()) {
			maxLikes = Math.max(maxLikes, o.likes.size());
			maxComments = Math.max(maxComments, o.comments.size());
			maxReposts = Math.max(maxReposts, reposted(o));
		}
		Map<String, Object> e = obj("strip_id", String.valueOf(p.id), "user_id", a.id, "user_name", a.name, "user_photo", a.photo,
				"who_post", a == me ? "me" : a.name, "entry_title", p.title, "tags", tags, "post_type", p.type, "img_url", p.img,
				"filename", p.file, "converted_file_path", p.converted, "entry_time", (System.currentTimeMillis() - p.time) / 1000,
				"likes_count", p.likes.size(), "liked_by_me", p.likes.contains(me.id) ? 1 : 0, "likes_string", likers(p, me),
				"commets_count", p.comments.size(), "commented_by_me", p.comments.stream().anyMatch(c -> c.user == me.id) ? 1 : 0,
				"comments_string", summary.toString(), "comments_full_string", json(comments(p)));
		for (String net : NETS)
			e.put("is_" + net, p.reposts.getOrDefault(net, 0));
		e.putAll(obj("strip_type", stripType, "private_status", p.privacy, "subscribe_type", relation(me, a), "sort_field", sort,
				"likes_rate", rate(p.likes.size(), maxLikes), "comments_rate", rate(p.comments.size(), maxComments), "reposts_rate",
				rate(reposted(p), maxReposts), "city", p.city, "street", p.street, "house", p.house, "geo_fullname", p.geoName,
				"geo_precision", p.geoPrecision, "lat", p.lat, "long", p.lng));
		return e;
	}

	static List<Object> comments(Post p) {
		List<Object> l = new ArrayList<>();
		for (Comment c : p.comments) {
			User u = users.get(c.user);
			l.add(obj("commentId", c.id, "user_name", u.name, "photo_url", u.photo, "text", c.text, "comment_time_count",
					(System.currentTimeMillis() - c.time) / 1000, "soc_net", "md", "addit_soc_nets", ""));
		}
		return l;
	}

	static Res postComment(Req q, User me) {
		Post p = visible(q.i("post_id", 0), me);
		if (p == null)
			return fail(NOT_FOUND, "Entry not found", errors("Entry not found"));
		String text = q.p("comment_text").trim();
		int reply = q.i("reply_to_id", 0);
		if (text.isEmpty())
			return fail(BAD_INPUT, "Empty comment", errors("Empty comment"));
		if (reply != 0 && p.comments.stream().noneMatch(c -> c.id == reply))
			return fail(NOT_FOUND, "Comment not found", errors("Comment not found"));
		Comment c = new Comment();
		c.id = ++seq;
		c.user = me.id;
		c.text = text;
		c.replyTo = reply;
		p.comments.add(c);
		return ok(obj("commentId", c.id, "commets_count", p.comments.size()));
	}

	/** drop-entry, change-entry-settings, sn-add-entry, sn-drop-entry: the author's own entry. */
	static Res changeEntry(String name, Req q, User me) {
		Post p = visible(q.i("entry_id", 0), me);
		if (p == null)
			return fail(NOT_FOUND, "Entry not found", errors("Entry not found"));
		if (p.owner != me.id)
			return fail(NOT_OWNER, "Not your entry", errors("Not your entry"));
		switch (name) {
		case "drop-entry":
			posts.remove(p.id);
			break;
		case "change-entry-settings":
			int ps = q.i("private_status", 0);
			if (ps < 1 || ps > 3)
				return fail(BAD_INPUT, "Wrong privacy", errors("Wrong privacy"));
			p.privacy = ps;
			break;
		default:
			for (String net : list(q.p("soc_nets")))
				if (NETS.contains(net))
					p.reposts.put(net, name.equals("sn-add-entry") && me.sn.containsKey(net) ? 3 : 0);
		}
		return ok(errors());
	}

	// --- uploads ---

	static final List<String> UPLOAD_META = List.of("comment", "lj_text", "app_locale", "soc_nets", "soc_nets_cancel", "rotates",
			"private_status", "lat", "long", "city", "street", "house", "geo_fullname", "geo_precision");

	static Res uploadChunk(Req q, User me) {
		String id = q.p("upload_id");
		if (!id.matches("[0-9A-Za-z_-]{1,64}"))
			return fail(BAD_INPUT, "Bad upload_id", errors("Bad upload_id"));
		Upload u = uploads.get(id);
		int count = q.i("part_count", 0);
		if (u == null) {
			if (count < 1 || q.i("file_size", -1) < 0)
				return fail(BAD_INPUT, "Bad part_count or file_size", errors("Bad part_count or file_size"));
			u = new Upload();
			u.id = id;
			u.owner = me.id;
			u.size = q.i("file_size", 0);
			u.parts = new byte[count][];
			uploads.put(id, u);
		} else if (u.owner != me.id) {
			return fail(NOT_OWNER, "Not your upload", errors("Not your upload"));
		}
		if (u.post != null) // the last chunk again, e.g. after a resume
			return ok(complete(u));
		int index = q.i("part_index", -1);
		byte[] data = q.files.get("partdata");
		if (count != u.parts.length || index < 0 || index >= count || data == null)
			return fail(BAD_INPUT, "Bad chunk", errors("Bad chunk"));
		u.parts[index] = data;
		if (q.params.containsKey("content_type"))
			u.contentType = q.p("content_type");
		if (q.params.containsKey("file_ext"))
			u.ext = q.p("file_ext").toLowerCase(Locale.ROOT);
		for (String k : UPLOAD_META)
			if (q.params.containsKey(k))
				u.meta.put(k, q.p(k));
		int next = 0;
		while (next < count && u.parts[next] != null)
			next++;
		if (next < count)
			return ok(obj("next_part", next, "complete", 0));
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] b : u.parts)
			all.writeBytes(b);
		if (all.size() != u.size) {
			Arrays.fill(u.parts, null);
			return fail(BAD_INPUT, "File size mismatch, send again", obj("next_part", 0, "complete", 0, "errors", List.of("File size mismatch")));
		}
		boolean video = u.contentType.startsWith("video");
		String ext = u.ext.matches("[a-z0-9]{1,5}") ? u.ext : video ? "mp4" : "jpg";
		Map<String, String> mt = u.meta;
		Post p = newPost(me, mt.getOrDefault("comment", "").trim(), video ? "video" : "image");
		int ps = num(mt.get("private_status"));
		if (ps >= 1 && ps <= 3)
			p.privacy = ps;
		p.lat = dbl(mt.get("lat"));
		p.lng = dbl(mt.get("long"));
		p.geoPrecision = num(mt.get("geo_precision"));
		p.rotates = num(mt.get("rotates"));
		p.city = str(mt.get("city"));
		p.street = str(mt.get("street"));
		p.house = str(mt.get("house"));
		p.geoName = str(mt.get("geo_fullname"));
		p.ljText = mt.get("lj_text");
		p.locale = mt.get("app_locale");
		List<String> cancel = list(mt.getOrDefault("soc_nets_cancel", ""));
		for (String net : list(mt.getOrDefault("soc_nets", "")))
			if (NETS.contains(net) && !cancel.contains(net) && me.sn.containsKey(net))
				p.reposts.put(net, 3);
		String path = "/uploaded/" + (video ? "videos/" : "images/") + p.id;
		media.put(path + "." + ext, all.toByteArray());
		p.file = MEDIA + path + "." + ext;
		if (video) { // the stand-in's conversion serves the upload as it is
			p.converted = String.valueOf(p.id);
			media.put("/uploaded/videos/converted/" + p.id + ".mp4", all.toByteArray());
		}
		int[] wh = video ? null : size(all.toByteArray());
		if (wh != null) {
			media.put(path + "_size_" + wh[0] + "x" + wh[1] + "." + ext, all.toByteArray());
			p.img = MEDIA + path + "_size_" + wh[0] + "x" + wh[1] + "." + ext;
		} else if (!video) {
			p.img = p.file;
		}
		u.post = p;
		u.parts = new byte[count][]; // the file lives on as media
		return ok(complete(u));
	}

	static Map<String, Object> complete(Upload u) {
		return obj("next_part", u.parts.length, "complete", 1, "strip_id", u.post.id, "img_url", u.post.img, "filename", u.post.file,
				"statuses", statuses(u.post));
	}

	static int[] size(byte[] b) {
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(b))) {
			java.util.Iterator<ImageReader> it = ImageIO.getImageReaders(in);
			if (!it.hasNext())
				return null;
			ImageReader r = it.next();
			r.setInput(in);
			return new int[] { r.getWidth(0), r.getHeight(0) };
		} catch (Throwable e) {
			return null;
		}
	}

	// --- geocoder stand-in: the address is the coordinates themselves ---

	static Res geocode(Req q) {
		// Unlike Google's reverse geocoder, which answers latlng with street addresses, this stub
		// splits latlng at commas and never looks anything up: the coordinates are the address.
		String[] ll = q.p("latlng").split(",");
		Object body;
		try {
			double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
			// Each answer holds one result whose formatted_address is the two coordinates rounded
			// to five decimals, so latlng "55.7558,37.6173" gives "55.75580, 37.61730". Its
			// geometry.location holds the parsed numbers. Google's results also carry fields such
			// as address_components, place_id and types, which this stub leaves out.
			body = obj("results", List.of(obj("formatted_address", String.format(Locale.ROOT, "%.5f, %.5f", lat, lng), "geometry",
					obj("location", obj("lat", lat, "lng", lng)))), "status", "OK");
		} catch (RuntimeException e) {
			body = obj("results", List.of(), "status", "INVALID_REQUEST");
		}
		return new Res(200, "application/json; charset=utf-8", json(body).getBytes(StandardCharsets.UTF_8));
	}

	// --- helpers ---

	static User byEmail(String email) {
		for (User u : users.values())
			if (u.email != null && u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	static User newUser(String email, String password, String name) {
		User u = new User();
		u.id = ++seq;
		u.email = email;
		u.password = password;
		u.name = name;
		u.token = hex(16);
		users.put(u.id, u);
		return u;
	}

	static Post newPost(User owner, String title, String type) {
		Post p = new Post();
		p.id = ++seq;
		p.owner = owner.id;
		p.title = title;
		p.type = type;
		p.privacy = owner.privacyDefault == 1 ? 1 : 2;
		posts.put(p.id, p);
		return p;
	}

	/** Only me sees privacy 3; privacy 1 (friends) is seen by those subscribed to the author. */
	static boolean canSee(Post p, User me) {
		return p.owner == me.id || p.privacy == 2 || p.privacy == 1 && !relation(me, users.get(p.owner)).equals("NONE");
	}

	static Post visible(int id, User me) {
		Post p = posts.get(id);
		return p != null && canSee(p, me) ? p : null;
	}

	static String relation(User me, User u) {
		if (u == me)
			return "SELF";
		Sub s = me.subs.get(u.id);
		return s != null && s.on ? s.type : "NONE";
	}

	static String likers(Post p, User me) {
		return p.likes.stream().filter(id -> id != me.id).map(id -> users.get(id).name).collect(Collectors.joining(", "));
	}

	static List<Object> statuses(Post p) {
		List<Object> l = new ArrayList<>();
		for (String net : NETS)
			l.add(obj("socNet", net, "status", p.reposts.getOrDefault(net, 0)));
		return l;
	}

	static int reposted(Post p) {
		return (int) p.reposts.values().stream().filter(s -> s == 1).count();
	}

	static int score(Post p) {
		return p.likes.size() + p.comments.size() + reposted(p);
	}

	static int rate(int n, int max) {
		return max == 0 ? 0 : n * 100 / max;
	}

	static int flag(Req q, String name, int old) {
		return q.params.containsKey(name) ? (q.p(name).equals("1") ? 1 : 0) : old;
	}

	static List<String> list(String s) {
		List<String> l = new ArrayList<>();
		for (String x : s.split(","))
			if (!x.trim().isEmpty())
				l.add(x.trim());
		return l;
	}

	static int num(String s) {
		try {
			return (int) Math.round(Double.parseDouble(s.trim()));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static double dbl(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static String str(String s) {
		return s == null || s.equals("null") ? "" : s;
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static String contentType(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		return switch (ext) {
		case "jpg", "jpeg" -> "image/jpeg";
		case "png" -> "image/png";
		case "gif" -> "image/gif";
		case "mp4" -> "video/mp4";
		case "3gp" -> "video/3gpp";
		default -> "application/octet-stream";
		};
	}

	static Map<String, Object> errors(String... e) {
		return obj("errors", List.of(e));
	}

	/** Starts a session for u: one Set-Cookie with a lowercase expires attribute. */
	static Res login(Res r, User u) {
		String sid = hex(16);
		sessions.put(sid, u.id);
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		r.cookie = "SID=" + sid + "; expires=" + f.format(new Date(System.currentTimeMillis() + 365L * 86400000)) + "; path=/";
		return r;
	}

	static Res ok(Object data) {
		return envelope(true, 0, "", data);
	}

	static Res fail(int code, String msg, Object data) {
		return envelope(false, code, msg, data);
	}

	static Res envelope(boolean success, int code, String msg, Object data) {
		String s = json(obj("success", success, "errorCode", code, "errorMessage", msg, "data", data));
		return new Res(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}
}

// A stand-in for the app's backend server (app/service/api/webcast.example over https, media.example
// and the Google geocoder over http), because the real servers can't be had here. JDK only.
// A plain socket server rather than com.sun.net.httpserver, which rewrites "Set-Cookie" as
// "Set-cookie" (the app reads the name case-sensitively). Endpoints and state are in Backend.
package stub.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
	public static final String KEYSTORE = "stub.keystore";
	public static final String KEYSTORE_PASSWORD = "stub.keystore.password";

	/** For tests: a JSON answer the app asks gzip for goes plain (plain), or gzip with a line break after its "{" (lines). */
	public static volatile boolean plain, lines;

	private static final List<ServerSocket> sockets = new ArrayList<>();
	private static ExecutorService pool;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub server listening on 127.0.0.1:443 (https), :80 and :1935 (http)");
		Thread.currentThread().join();
	}

	/** Binds 127.0.0.1:443 (https, all API host names), :80 and :1935 (http, media and geocoder). */
	public static synchronized void start() throws Exception {
		if (pool != null)
			return;
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		try {
			listen(sslContext().getServerSocketFactory().createServerSocket(), 443);
			listen(new ServerSocket(), 80);
			listen(new ServerSocket(), 1935);
		} catch (Exception e) {
			stop();
			throw e;
		}
	}

	public static synchronized void stop() {
		for (ServerSocket s : sockets)
			try {
				s.close();
			} catch (IOException e) {
			}
		sockets.clear();
		if (pool != null)
			pool.shutdownNow();
		pool = null;
	}

	/** Forgets all accounts, sessions, entries, uploads, media and events. */
	public static void reset() {
		Backend.reset();
	}

	/** Creates an account as registration would, for a test that starts with an existing user. */
	public static Backend.User addUser(String email, String password, String name) {
		synchronized (Backend.class) {
			return Backend.newUser(email, password, name);
		}
	}

	public static Backend.User findUserByEmail(String email) {
		synchronized (Backend.class) {
			return Backend.byEmail(email);
		}
	}

	/** Links a network account (key: its sign-in code) to the user, as an earlier sn-auth would. */
	public static void linkNetwork(Backend.User u, String net, String key) {
		synchronized (Backend.class) {
			Backend.Sn s = new Backend.Sn();
			s.key = key;
			s.userName = net + " user " + key;
			u.sn.put(net, s);
			Backend.identities.put(net + ":" + key, u.id);
		}
	}

	/** The account whose live session the app's stored cookie ("SID=...;") names, or null. */
	public static Backend.User sessionUser(String cookie) {
		synchronized (Backend.class) {
			Integer id = Backend.sessions.get(cookie.replaceAll("^SID=|;$", ""));
			return id == null ? null : Backend.users.get(id);
		}
	}

	/** The user's posts, oldest first. */
	public static List<Backend.Post> postsOf(Backend.User u) {
		synchronized (Backend.class) {
			List<Backend.Post> l = new ArrayList<>();
			for (Backend.Post p : Backend.posts.values())
				if (p.owner == u.id)
					l.add(p);
			return l;
		}
	}

	public static Backend.Post findEntry(int stripId) {
		synchronized (Backend.class) {
			return Backend.posts.get(stripId);
		}
	}

	/** Adds a public image post by the user, as a finished upload would; png (may be null) is its preview. */
	public static Backend.Post addPost(Backend.User owner, String title, byte[] png) {
		synchronized (Backend.class) {
			Backend.Post p = Backend.newPost(owner, title, "image");
			if (png != null) {
				String path = "/uploaded/images/" + p.id + "_size_1x1.png";
				Backend.media.put(path, png);
				p.img = p.file = Backend.MEDIA + path;
			}
			return p;
		}
	}

	/** Adds a comment by the user to the post, as post-comment would. */
	public static Backend.Comment addComment(Backend.Post p, Backend.User by, String text) {
		synchronized (Backend.class) {
			Backend.Comment c = new Backend.Comment();
			c.id = ++Backend.seq;
			c.user = by.id;
			c.text = text;
			p.comments.add(c);
			return c;
		}
	}

	/** Adds a public post of the type by the user: "video" as a converted video upload, "live" as add-webcasting. */
	public static Backend.Post addMedia(Backend.User owner, String title, String type) {
		synchronized (Backend.class) {
			Backend.Post p = Backend.newPost(owner, title, type);
			if (type.equals("live")) {
				p.webcast = ++Backend.webcastSeq;
				p.file = String.valueOf(p.webcast);
				p.live = true;
			} else {
				p.file = Backend.MEDIA + "/uploaded/videos/" + p.id + ".mp4";
				p.converted = String.valueOf(p.id);
			}
			return p;
		}
	}

	public static List<Map<String, String>> events() {
		synchronized (Backend.class) {
			return new ArrayList<>(Backend.events);
		}
	}

	private static SSLContext sslContext() throws Exception {
		String path = System.getProperty(KEYSTORE, "target/stub-certs/server.p12");
		char[] pw = System.getProperty(KEYSTORE_PASSWORD, "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static void listen(ServerSocket ss, int port) throws IOException {
		ss.setReuseAddress(true);
		// Right after stop() the port may still be held while the old accept thread winds down.
		for (int tries = 1;; tries++) {
			try {
				ss.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), port), 50);
				break;
			} catch (java.net.BindException e) {
				if (tries == 30)
					throw e;
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		sockets.add(ss);
		ExecutorService p = pool;
		p.execute(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					try {
						p.execute(() -> serve(s));
					} catch (java.util.concurrent.RejectedExecutionException stopped) {
						// Taken in while stop() ran: close it, so the client fails at once.
						s.close();
					}
				} catch (Exception e) {
					if (ss.isClosed())
						return;
				}
			}
		});
	}

	/** One request per connection: read it, answer it, close. */
	private static void serve(Socket s) {
		try (s) {
			s.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			String line = readLine(in);
			if (line == null || line.isEmpty())
				return;
			String[] rl = line.split(" ");
			if (rl.length < 2)
				return;
			Req q = new Req();
			q.method = rl[0];
			String target = rl[1];
			int qm = target.indexOf('?');
			q.path = qm < 0 ? target : target.substring(0, qm);
			for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
				int c = h.indexOf(':');
				if (c > 0)
					q.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
			}
			if ("100-continue".equalsIgnoreCase(q.header("expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			byte[] body = readBody(in, q);
			if (qm >= 0)
				parseForm(target.substring(qm + 1), q.params);
			String type = q.header("content-type").toLowerCase(Locale.ROOT);
			if (type.startsWith("multipart/"))
				parseMultipart(body, q);
			else if (body.length > 0)
				parseForm(new String(body, StandardCharsets.ISO_8859_1), q.params);
			Res r;
			synchronized (Backend.class) {
				r = Backend.handle(q);
			}
			// The app asks for gzip where it unpacks a gzip answer by hand; such answers go gzip.
			if (!plain && q.header("accept-encoding").contains("gzip") && r.type.startsWith("application/json")) {
				if (lines)
					r.body = ("{\n" + new String(r.body, StandardCharsets.UTF_8).substring(1)).getBytes(StandardCharsets.UTF_8);
				r.gzip();
			}
			write(out, r, !"HEAD".equals(q.method));
		} catch (Exception e) {
		}
	}

	private static byte[] readBody(InputStream in, Req q) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(q.header("transfer-encoding"))) {
			for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0;) {
				b.write(in.readNBytes(n));
				readLine(in);
			}
			while (!readLine(in).isEmpty())
				;
		} else if (!q.header("content-length").isEmpty()) {
			b.write(in.readNBytes(Integer.parseInt(q.header("content-length"))));
		}
		return b.toByteArray();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0)
				return sb.length() == 0 ? null : sb.toString();
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	private static void write(OutputStream out, Res r, boolean withBody) throws IOException {
		StringBuilder h = new StringBuilder("HTTP/1.1 ").append(r.status).append(r.status == 200 ? " OK" : " Not Found")
				.append("\r\nContent-Type: ").append(r.type).append("\r\nContent-Length: ").append(r.body.length)
				.append("\r\nConnection: close\r\n");
		if (r.encoding != null)
			h.append("Content-Encoding: ").append(r.encoding).append("\r\n");
		if (r.cookie != null)
			h.append("Set-Cookie: ").append(r.cookie).append("\r\n");
		out.write(h.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		if (withBody)
			out.write(r.body);
		out.flush();
	}

	/** Form values are percent-decoded to bytes, read as UTF-8 and, if that fails, as Latin-1. */
	static void parseForm(String s, Map<String, String> into) {
		for (String kv : s.split("&")) {
			if (kv.isEmpty())
				continue;
			int e = kv.indexOf('=');
			into.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
		}
	}

	private static String decode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+')
				b.write(' ');
			else if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else
				b.write(c);
		}
		return text(b.toByteArray());
	}

	static String text(byte[] b) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	private static void parseMultipart(byte[] body, Req q) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(q.header("content-type"));
		if (!m.find())
			return;
		byte[] delim = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		// The first boundary has no CRLF before it.
		int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
		if (pos < 0)
			return;
		pos += delim.length - 2;
		while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int start = pos + 2;
			int next = indexOf(body, delim, start);
			int he = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || he < 0 || he > next)
				return;
			String heads = new String(body, start, he - start, StandardCharsets.UTF_8);
			Matcher n = NAME.matcher(heads), f = FILENAME.matcher(heads);
			if (n.find()) {
				byte[] data = Arrays.copyOfRange(body, he + 4, next);
				if (f.find())
					q.files.put(n.group(1), data);
				else
					q.params.put(n.group(1), text(data));
			}
			pos = next + delim.length;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** Compact one-line JSON of maps, collections, strings, numbers, booleans and null. */
	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		json(sb, o);
		return sb.toString();
	}

	private static void json(StringBuilder sb, Object o) {
		if (o instanceof String s) {
			sb.append('"');
			for (char c : s.toCharArray()) {
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20 || c == '\u2028' || c == '\u2029')
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		} else if (o instanceof Map<?, ?> m) {
			sb.append('{');
			for (Map.Entry<?, ?> e : m.entrySet()) {
				if (sb.charAt(sb.length() - 1) != '{')
					sb.append(',');
				json(sb, String.valueOf(e.getKey()));
				sb.append(':');
				json(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof Collection<?> c) {
			sb.append('[');
			for (Object v : c) {
				if (sb.charAt(sb.length() - 1) != '[')
					sb.append(',');
				json(sb, v);
			}
			sb.append(']');
		} else {
			sb.append(o); // numbers, booleans, null
		}
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** A parsed request: form, multipart and query fields in params, file parts in files. */
	static final class Req {
		String method, path;
		final Map<String, String> headers = new HashMap<>();
		final Map<String, String> params = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();

		String header(String name) {
			return headers.getOrDefault(name, "");
		}

		String p(String name) {
			return params.getOrDefault(name, "");
		}

		int i(String name, int def) {
			try {
				return Integer.parseInt(p(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	static final class Res {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		String cookie, encoding;

		Res(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		void gzip() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (GZIPOutputStream z = new GZIPOutputStream(b)) {
				z.write(body);
			}
			body = b.toByteArray();
			encoding = "gzip";
		}
	}
}

// Stands in for the app's backend server (wise_server_base): login, guest login, token check, SMS code, pages, upload, image list, update, sync and the users' messages, plus the captive-portal probe.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * The app's backend on the JDK's HTTP server. Users come from users.txt in the data folder; tokens,
 * uploads and sync state live for one run. Every reply of the API is the envelope
 * {"status":0,"message":"...","formData":...} that AbstractHttpService.fromResponse reads.
 *
 * Run: java -cp target/classes server.StubServer [--port 18089] [--gateway] (from the repository root)
 *  or: java stubs/server/StubServer.java [same options]
 */
public class StubServer {
	private final File dataDir;
	private final File uploadDir;
	private final boolean gateway;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	/** "userId|deviceId" to the token issued there */
	private final Map<String, String> tokens = new HashMap<String, String>();
	/** session token to its user */
	private final Map<String, User> sessions = new HashMap<String, User>();
	/** user name to the messages queued for that user and not yet fetched */
	private final Map<String, List<Object>> messages = new HashMap<String, List<Object>>();
	private final List<Map<String, Object>> uploads = new ArrayList<Map<String, Object>>();
	private final Sync sync = new Sync();
	private final Random random = new Random();

	public StubServer(File dataDir, boolean gateway) throws IOException {
		this.dataDir = dataDir;
		this.gateway = gateway;
		uploadDir = Files.createTempDirectory("wise-uploads").toFile();
		uploadDir.deleteOnExit();
		for (String line : Files.readAllLines(new File(dataDir, "users.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			User u = new User();
			u.userName = f[0];
			u.password = f[1];
			u.userId = f[2];
			u.fullName = f[3];
			u.mobile = f[4];
			u.avatar = f[5];
			users.put(u.userName, u);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 18089;
		boolean gateway = false;
		for (int i = 0; i < args.length; i++) {
			if ("--port".equals(args[i])) {
				port = Integer.parseInt(args[++i]);
			} else if ("--gateway".equals(args[i])) {
				gateway = true;
			}
		}
		final StubServer stub = new StubServer(new File("stubs/server"), gateway);
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		// The JDK server listens on a free port behind a small relay on the agreed one (see Relay).
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
		http.createContext("/", stub::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		ServerSocket front = new ServerSocket(port, 50, lo);
		System.out.println("StubServer listening on 127.0.0.1:" + port + (gateway ? " (gateway)" : "")
				+ ", uploads " + stub.uploadDir);
		while (true) {
			Thread t = new Thread(new Relay(front.accept(), http.getAddress().getPort()));
			t.setDaemon(true);
			t.start();
		}
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath();
			System.out.println(ex.getRequestMethod() + " " + uri);
			if (uri.getHost() != null) {
				proxied(ex);
			} else if (path.startsWith("/wise/pages/")) {
				file(ex, new File(dataDir, "pages"), path.substring("/wise/pages/".length()));
			} else if (path.startsWith("/wise/files/")) {
				String name = path.substring("/wise/files/".length());
				File f = new File(uploadDir, name);
				file(ex, f.isFile() ? uploadDir : new File(dataDir, "files"), name);
			} else if ("/wise/api/login".equals(path)) {
				login(ex, params(ex));
			} else if ("/wise/api/tourist".equals(path)) {
				tourist(ex, params(ex));
			} else if ("/wise/api/checkToken".equals(path)) {
				checkToken(ex, params(ex));
			} else if ("/wise/api/loginCode".equals(path)) {
				loginCode(ex, params(ex));
			} else if ("/wise/api/upload".equals(path)) {
				upload(ex);
			} else if ("/wise/api/images".equals(path)) {
				images(ex);
			} else if ("/wise/api/version".equals(path)) {
				version(ex);
			} else if ("/wise/api/sync".equals(path)) {
				sync(ex);
			} else if ("/wise/api/messages".equals(path)) {
				messages(ex);
			} else if ("/wise/admin/messages".equals(path)) {
				queueMessage(ex);
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** A request through this server as an HTTP proxy: the captive-portal probe. */
	void proxied(HttpExchange ex) throws IOException {
		String page;
		// Neither branch fetches anything from the requested site. In gateway mode, every proxied
		// request gets the same sign-in page, whatever its host. Otherwise, the reply is a page
		// whose title and body are only the requested host name, not that site's real page.
		if (gateway) {
			page = "<html><head><title>Wi-Fi sign in</title></head><body>Sign in to use this network.\n"
					+ "<!--\n<WISPAccessGatewayParam xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
					+ "<Redirect><MessageType>100</MessageType><ResponseCode>0</ResponseCode></Redirect>\n"
					+ "</WISPAccessGatewayParam>\n-->\n</body></html>\n";
		} else {
			page = "<html><head><title>" + ex.getRequestURI().getHost() + "</title></head><body>"
					+ ex.getRequestURI().getHost() + "</body></html>\n";
		}
		ex.getResponseHeaders().set("Connection", "close");
		send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	void file(HttpExchange ex, File dir, String name) throws IOException {
		File f = new File(dir, name);
		if (!name.matches("[A-Za-z0-9._-]+") || name.startsWith(".") || !f.isFile()) {
			send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String n = name.toLowerCase();
		String type = "application/octet-stream";
		if (n.endsWith(".html")) {
			type = "text/html; charset=utf-8";
		} else if (n.endsWith(".png")) {
			type = "image/png";
		} else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			type = "image/jpeg";
		} else if (n.endsWith(".gif")) {
			type = "image/gif";
		} else if (n.endsWith(".apk")) {
			type = "application/vnd.android.package-archive";
		}
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	synchronized void login(HttpExchange ex, Map<String, String> p) throws IOException {
		User u = users.get(p.get("userName"));
		if (u == null || !u.password.equalsIgnoreCase(String.valueOf(p.get("password")))) {
			reply(ex, 1, "Wrong user name or password", null);
			return;
		}
		String token = newToken();
		tokens.put(u.userId + "|" + p.get("deviceId"), token);
		replySession(ex, u, token);
	}

	/** Answers with the user, a fresh session (also as a cookie) and the token of this device. */
	private void replySession(HttpExchange ex, User u, String token) throws IOException {
		String session = newToken();
		sessions.put(session, u);
		Map<String, Object> form = map("userId", u.userId, "fullName", u.fullName, "mobile", u.mobile,
				"userAvator", u.avatar, "sessionToken", session, "token", token);
		ex.getResponseHeaders().add("Set-Cookie", "SessionToken=" + session + "; Path=/");
		reply(ex, 0, "OK", form);
	}

	/** A guest: a user of this run only, with a token of the device that checkToken renews. */
	synchronized void tourist(HttpExchange ex, Map<String, String> p) throws IOException {
		User u = new User();
		u.userId = "guest-" + newToken();
		u.userName = u.userId;
		u.password = newToken();
		u.fullName = "Guest";
		u.mobile = "";
		u.avatar = "";
		users.put(u.userName, u);
		String token = newToken();
		tokens.put(u.userId + "|" + p.get("DeviceId"), token);
		replySession(ex, u, token);
	}

	synchronized void checkToken(HttpExchange ex, Map<String, String> p) throws IOException {
		String token = tokens.get(p.get("UserId") + "|" + p.get("DeviceId"));
		User u = null;
		for (User x : users.values()) {
			if (x.userId.equals(p.get("UserId"))) {
				u = x;
			}
		}
		if (u == null || token == null || !token.equals(p.get("Token"))) {
			// a success reply with no sessionToken is what makes SplashActivity drop the stored
			// token; on a failure status (as on a network error) it keeps it
			reply(ex, 0, "Invalid token", map("sessionToken", ""));
			return;
		}
		replySession(ex, u, token);
	}

	synchronized void loginCode(HttpExchange ex, Map<String, String> p) throws IOException {
		String phone = p.get("Phone");
		if (phone == null || phone.trim().length() == 0) {
			reply(ex, 1, "Phone is required", null);
			return;
		}
		String code = String.format("%06d", random.nextInt(1000000));
		// no SMS gateway here: the code goes to the log
		System.out.println("Login code for " + phone + " (device " + p.get("DeviceId") + "): " + code);
		reply(ex, 0, "The code was sent", null);
	}

	synchronized void upload(HttpExchange ex) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String boundary = ct.replaceFirst("(?is).*boundary=\"?([^\";]+)\"?.*", "$1");
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		// the first delimiter has no CRLF before it
		int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
		while (pos >= 0) {
			int start = pos + delim.length - 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
			if (next < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			if (head.matches("(?is).*name=\"fileUpload\".*")) {
				String name = head.matches("(?is).*filename=\"([^\"]*)\".*")
						? head.replaceFirst("(?is).*filename=\"([^\"]*)\".*", "$1") : "";
				name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
						.replaceAll("[^A-Za-z0-9._-]", "_");
				if (name.length() == 0 || name.startsWith(".")) {
					name = "upload" + name;
				}
				String id = String.valueOf(uploads.size() + 1);
				name = id + "-" + name;
				File f = new File(uploadDir, name);
				Files.write(f.toPath(), Arrays.copyOfRange(body, headEnd + 4, next));
				f.deleteOnExit();
				String url = fileUrl(ex, name);
				uploads.add(map("ImageId", id, "ImageName", name, "ImageUrl", url));
				System.out.println("Stored upload " + f + " (" + f.length() + " bytes)");
				reply(ex, 0, "OK", new ArrayList<Object>(Arrays.asList(url)));
				return;
			}
			pos = next + 2;
		}
		reply(ex, 1, "No fileUpload part", null);
	}

	synchronized void images(HttpExchange ex) throws IOException {
		reply(ex, 0, "OK", new ArrayList<Object>(uploads));
	}

	void version(HttpExchange ex) throws IOException {
		Properties v = new Properties();
		try (Reader r = new InputStreamReader(Files.newInputStream(new File(dataDir, "version.properties").toPath()),
				StandardCharsets.UTF_8)) {
			v.load(r);
		}
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n");
		for (String k : new String[] { "AppName", "APKName", "VersionCode", "VersionName", "url", "updateTime",
				"updateContent" }) {
			String val = "url".equals(k) ? fileUrl(ex, v.getProperty("APKName", "")) : v.getProperty(k, "");
			b.append('<').append(k).append('>').append(val.replace("&", "&amp;").replace("<", "&lt;"))
					.append("</").append(k).append(">\n");
		}
		b.append("</root>\n");
		send(ex, 200, "text/xml; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The messages queued for the user of the session the app sends, each handed out once. */
	synchronized void messages(HttpExchange ex) throws IOException {
		User u = sessions.get(ex.getRequestHeaders().getFirst("SessionToken"));
		if (u == null) {
			reply(ex, 1, "Not signed in", null);
			return;
		}
		List<Object> mine = messages.remove(u.userName);
		reply(ex, 0, "OK", mine != null ? mine : new ArrayList<Object>());
	}

	/** POST /wise/admin/messages?user=NAME with a JSON object body queues that message for NAME. */
	synchronized void queueMessage(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		decode(q, ex.getRequestURI().getRawQuery());
		User u = users.get(q.get("user"));
		Object msg = Json.parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		if (u == null || !(msg instanceof Map)) {
			reply(ex, 1, "Unknown user, or the body is not a JSON object", null);
			return;
		}
		messages.computeIfAbsent(u.userName, k -> new ArrayList<Object>()).add(msg);
		reply(ex, 0, "Queued for " + u.userName, null);
	}

	@SuppressWarnings("unchecked")
	void sync(HttpExchange ex) throws IOException {
		Object req = Json.parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		Map<String, Object> info = req instanceof Map ? (Map<String, Object>) req : new HashMap<String, Object>();
		if (info.get("deviceId") == null) {
			info.put("deviceId", ex.getRequestHeaders().getFirst("DeviceID"));
		}
		Map<String, Object> page;
		synchronized (sync) {
			page = sync.exchange(info);
		}
		reply(ex, 0, "OK", new ArrayList<Object>(Arrays.asList(page)));
	}

	/**
	 * Keeps each entity type's objects by globalId and, for each device that has synced, the
	 * changes of other devices it has not acknowledged yet. An object is named by the globalId a
	 * change carries or, before its device knows that, by the device and its localId. Each object
	 * keeps the localId it was first sent with, and other devices get it with the object.
	 */
	static class Sync {
		final Map<String, Map<String, Object>> objects = new HashMap<String, Map<String, Object>>();
		/** syncId of every change received to the globalId it was stored under */
		final Map<String, String> received = new HashMap<String, String>();
		/** "deviceId|entityType|localId" to the globalId of that object */
		final Map<String, String> byLocalId = new HashMap<String, String>();
		final Map<String, List<Map<String, Object>>> pending = new LinkedHashMap<String, List<Map<String, Object>>>();

		@SuppressWarnings("unchecked")
		Map<String, Object> exchange(Map<String, Object> info) {
			String device = String.valueOf(info.get("deviceId"));
			int count = info.get("count") instanceof Number ? ((Number) info.get("count")).intValue() : 0;
			if (count <= 0) {
				count = 10;
			}
			List<Map<String, Object>> mine = pending.get(device);
			if (mine == null) {
				mine = new ArrayList<Map<String, Object>>();
				pending.put(device, mine);
			}
			// statuses for changes sent to this device before: acknowledged, so no longer pending
			for (Object o : list(info.get("response"))) {
				Object syncId = o instanceof Map ? ((Map<String, Object>) o).get("syncId") : null;
				for (int i = mine.size() - 1; i >= 0; i--) {
					if (mine.get(i).get("syncId").equals(syncId)) {
						mine.remove(i);
					}
				}
			}
			List<Object> statuses = new ArrayList<Object>();
			for (Object o : list(info.get("request"))) {
				if (o instanceof Map) {
					statuses.add(receive(device, (Map<String, Object>) o));
				}
			}
			List<Object> out = new ArrayList<Object>(mine.subList(0, Math.min(count, mine.size())));
			return map("deviceId", device, "completed", mine.isEmpty(), "response", statuses, "request", out,
					"count", count);
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> receive(String device, Map<String, Object> item) {
			String syncId = String.valueOf(item.get("syncId"));
			String type = String.valueOf(item.get("entityType"));
			String op = String.valueOf(item.get("operation"));
			Object e = item.get("entity");
			if (e instanceof String) {
				e = Json.parse((String) e);
			}
			Map<String, Object> entity = new LinkedHashMap<String, Object>();
			if (e instanceof Map) {
				entity.putAll((Map<String, Object>) e);
			}
			String localId = text(item.get("localId"));
			String local = device + "|" + type + "|" + localId;
			String gid = text(item.get("globalId"));
			if (gid.length() == 0 && localId.length() > 0) {
				gid = text(byLocalId.get(local));
			}
			Map<String, Object> store = objects.get(type);
			if (store == null) {
				store = new LinkedHashMap<String, Object>();
				objects.put(type, store);
			}
			if (received.containsKey(syncId)) {
				return map("syncId", syncId, "globalId", received.get(syncId), "status", 1);
			}
			if ("Add".equals(op) && store.containsKey(gid)) {
				received.put(syncId, gid);
				return map("syncId", syncId, "globalId", gid, "status", 1);
			}
			if (gid.length() == 0) {
				gid = UUID.randomUUID().toString();
			}
			if (localId.length() > 0) {
				byLocalId.put(local, gid);
			}
			Map<String, Object> known = (Map<String, Object>) store.get(gid);
			entity.put("localId", known != null ? known.get("localId") : localId);
			entity.put("globalId", gid);
			if ("Del".equals(op)) {
				store.remove(gid);
			} else {
				store.put(gid, entity);
			}
			received.put(syncId, gid);
			Map<String, Object> change = map("syncId", syncId, "globalId", gid, "entityType", type, "operation", op,
					"version", item.get("version") instanceof Number ? item.get("version") : 0, "entity", entity);
			for (Map.Entry<String, List<Map<String, Object>>> d : pending.entrySet()) {
				if (!d.getKey().equals(device)) {
					d.getValue().add(change);
				}
			}
			return map("syncId", syncId, "globalId", gid, "status", 0);
		}

		static List<?> list(Object o) {
			return o instanceof List ? (List<?>) o : new ArrayList<Object>();
		}

		static String text(Object o) {
			return o == null ? "" : String.valueOf(o);
		}
	}

	static class User {
		String userName;
		String password;
		String userId;
		String fullName;
		String mobile;
		String avatar;
	}

	String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static String fileUrl(HttpExchange ex, String name) {
		return "http://" + ex.getRequestHeaders().getFirst("Host") + "/wise/files/" + name;
	}

	/** Query and x-www-form-urlencoded body, UTF-8; the body wins. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		decode(p, ex.getRequestURI().getRawQuery());
		decode(p, new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		return p;
	}

	static void decode(Map<String, String> p, String s) {
		if (s == null) {
			return;
		}
		for (String kv : s.split("&")) {
			if (kv.length() > 0) {
				int eq = kv.indexOf('=');
				String k = eq < 0 ? kv : kv.substring(0, eq);
				String v = eq < 0 ? "" : kv.substring(eq + 1);
				p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
	}

	static void reply(HttpExchange ex, int status, String message, Object formData) throws IOException {
		Map<String, Object> env = map("status", status, "message", message);
		if (formData != null) {
			env.put("formData", formData);
		}
		send(ex, 200, "application/json; charset=utf-8", Json.write(env).getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			int j = 0;
			while (j < b.length && a[i + j] == b[j]) {
				j++;
			}
			if (j == b.length) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * One client connection passed on to the JDK server, which gets two things wrong for this app:
	 * a request line with an absolute URI and no path ("GET http://www.baidu.com HTTP/1.1", as
	 * HttpURLConnection asks a proxy) finds no context, so it gets its "/" (proxied replies close the
	 * connection, so only a connection's first line can be one); and the server writes "Set-cookie",
	 * while AbstractHttpService.fromResponse looks for "Set-Cookie" exactly, so each reply's head is
	 * spelled so (replies have a Content-length, never chunks).
	 */
	static class Relay implements Runnable {
		private final Socket client;
		private final int port;

		Relay(Socket client, int port) {
			this.client = client;
			this.port = port;
		}

		public void run() {
			try (Socket c = client; final Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
				c.setTcpNoDelay(true);
				s.setTcpNoDelay(true);
				InputStream in = c.getInputStream();
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) >= 0) {
					line.write(b);
					if (b == '\n') {
						break;
					}
				}
				String first = line.toString("ISO-8859-1").replaceFirst("^(\\S+ [A-Za-z]+://[^/?#\\s]+)([?#\\s])", "$1/$2");
				OutputStream out = s.getOutputStream();
				out.write(first.getBytes(StandardCharsets.ISO_8859_1));
				Thread back = new Thread(() -> replies(s, c));
				back.setDaemon(true);
				back.start();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				s.shutdownOutput();
				back.join();
			} catch (IOException | InterruptedException e) {
			}
		}

		static void replies(Socket from, Socket to) {
			try {
				InputStream in = new BufferedInputStream(from.getInputStream());
				OutputStream out = to.getOutputStream();
				while (true) {
					ByteArrayOutputStream head = new ByteArrayOutputStream();
					int b;
					int last = 0;
					while (last != 0x0d0a0d0a && (b = in.read()) >= 0) {
						head.write(b);
						last = last << 8 | b;
					}
					if (head.size() == 0) {
						break;
					}
					String h = head.toString("ISO-8859-1").replace("\r\nSet-cookie:", "\r\nSet-Cookie:");
					out.write(h.getBytes(StandardCharsets.ISO_8859_1));
					long left = h.matches("(?is).*\r\ncontent-length: *\\d+\r\n.*")
							? Long.parseLong(h.replaceFirst("(?is).*\r\ncontent-length: *(\\d+)\r\n.*", "$1")) : 0;
					byte[] buf = new byte[8192];
					int n;
					while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
						out.write(buf, 0, n);
						left -= n;
					}
				}
				to.shutdownOutput();
			} catch (IOException e) {
			}
		}
	}

	/** A small JSON reader (objects as LinkedHashMap, arrays as ArrayList, numbers as BigDecimal) and writer. */
	static class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json p = new Json(text);
			Object v = p.value();
			p.ws();
			if (p.i != p.s.length()) {
				throw p.error();
			}
			return v;
		}

		private Object value() {
			ws();
			if (i >= s.length()) {
				throw error();
			}
			char c = s.charAt(i);
			if (c == '{') {
				i++;
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				ws();
				if (!next('}')) {
					do {
						ws();
						String k = string();
						ws();
						expect(':');
						m.put(k, value());
						ws();
					} while (next(','));
					expect('}');
				}
				return m;
			} else if (c == '[') {
				i++;
				List<Object> l = new ArrayList<Object>();
				ws();
				if (!next(']')) {
					do {
						l.add(value());
						ws();
					} while (next(','));
					expect(']');
				}
				return l;
			} else if (c == '"') {
				return string();
			} else if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			} else if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			} else if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			try {
				return new BigDecimal(s.substring(start, i));
			} catch (NumberFormatException e) {
				throw error();
			}
		}

		private String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			while (true) {
				if (i >= s.length()) {
					throw error();
				}
				char c = s.charAt(i++);
				if (c == '"') {
					return b.toString();
				} else if (c != '\\') {
					b.append(c);
				} else {
					char e = s.charAt(i++);
					if (e == 'u') {
						b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
						i += 4;
					} else {
						int k = "bfnrt".indexOf(e);
						b.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : e);
					}
				}
			}
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private boolean next(char c) {
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!next(c)) {
				throw error();
			}
		}

		private IllegalArgumentException error() {
			return new IllegalArgumentException("Bad JSON at " + i);
		}

		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(b, v);
			return b.toString();
		}

		static void write(StringBuilder b, Object v) {
			if (v == null) {
				b.append("null");
			} else if (v instanceof Map) {
				b.append('{');
				String sep = "";
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					b.append(sep);
					quote(b, String.valueOf(e.getKey()));
					b.append(':');
					write(b, e.getValue());
					sep = ",";
				}
				b.append('}');
			} else if (v instanceof List) {
				b.append('[');
				String sep = "";
				for (Object o : (List<?>) v) {
					b.append(sep);
					write(b, o);
					sep = ",";
				}
				b.append(']');
			} else if (v instanceof Number || v instanceof Boolean) {
				b.append(v);
			} else {
				quote(b, v.toString());
			}
		}

		static void quote(StringBuilder b, String s) {
			b.append('"');
			for (int k = 0; k < s.length(); k++) {
				char c = s.charAt(k);
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			b.append('"');
		}
	}
}

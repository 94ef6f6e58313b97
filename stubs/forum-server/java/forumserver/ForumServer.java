/*
 * Stand-in for the forum server that a forum module points at: a small JDK HttpServer with the
 * members, threads and posts of stubs/forum-server/seed.txt. It answers the app's data store with
 * JSON objects ("success", then "data" or "message"): GET config, POST signin (username,
 * password), POST signout, GET statistics, counted from its data and its live sessions, and the
 * members' avatar pictures. Start it alone from the project's folder with:
 * java stubs/forum-server/java/forumserver/ForumServer.java [port]
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ForumServer {

	/** How long a guest counts as online after its last request. */
	static final long GUEST_MILLIS = 15 * 60 * 1000;

	public final Map<String, String> config = new LinkedHashMap<>();
	/** Member name to {id, password, avatar file}. */
	public final Map<String, String[]> members = new LinkedHashMap<>();
	public final Map<String, String> threads = new LinkedHashMap<>();
	/** Posts as {thread id, member id, text}. */
	public final List<String[]> posts = new ArrayList<>();
	/** Session token to member id. */
	public final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** Guest address to the time of its last request. */
	final Map<String, Long> guests = new ConcurrentHashMap<>();
	private final Path folder;
	private final HttpServer http;

	public ForumServer(Path folder, int port) throws IOException {
		this.folder = folder;
		for (String line : Files.readAllLines(folder.resolve("seed.txt"))) {
			String[] f = line.split(" ");
			if (f[0].equals("config")) {
				config.put(f[1], f[2]);
			} else if (f[0].equals("member")) {
				members.put(f[2], new String[] { f[1], f[3], f[4] });
			} else if (f[0].equals("thread")) {
				threads.put(f[1], line.split(" ", 3)[2]);
			} else if (f[0].equals("post")) {
				posts.add(Arrays.copyOfRange(line.split(" ", 4), 1, 4));
			}
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String sent = String.valueOf(exchange.getRequestHeaders().getFirst("Session"));
			String member = sessions.get(sent);
			String address = exchange.getRemoteAddress().getAddress().getHostAddress();
			if (member == null && !path.equals("/signin")) {
				guests.put(address, System.currentTimeMillis());
			}
			if (path.startsWith("/avatar/")) {
				send(exchange, "image/png", Files.readAllBytes(folder.resolve("avatars").resolve(path.substring(8))));
			} else if (path.equals("/config")) {
				answer(exchange, true, json(config), null);
			} else if (path.equals("/signin")) {
				Map<String, String> form = form(exchange);
				String[] found = members.get(form.get("username"));
				if (found == null || !found[1].equals(form.get("password"))) {
					answer(exchange, false, null, "Wrong username or password.");
					return;
				}
				String session = UUID.randomUUID().toString();
				sessions.put(session, found[0]);
				guests.remove(address);
				Map<String, String> user = new LinkedHashMap<>();
				user.put("session", session);
				user.put("userId", found[0]);
				user.put("userName", form.get("username"));
				user.put("avatarUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/avatar/" + found[2]);
				answer(exchange, true, json(user), null);
			} else if (path.equals("/signout")) {
				sessions.remove(sent);
				answer(exchange, true, null, null);
			} else if (path.equals("/statistics")) {
				if (member == null && "1".equals(config.get("restricted"))) {
					answer(exchange, false, null, "Only members can see this forum.");
					return;
				}
				answer(exchange, true, json(statistics()), null);
			} else {
				answer(exchange, false, null, "Unknown request " + path);
			}
		} finally {
			exchange.close();
		}
	}

	/** The counts: threads, posts, members, members who posted, users online, guests online. */
	Map<String, String> statistics() {
		Set<String> posters = new HashSet<>();
		for (String[] post : posts) {
			posters.add(post[1]);
		}
		long now = System.currentTimeMillis();
		guests.values().removeIf(seen -> now - seen > GUEST_MILLIS);
		int membersOnline = new HashSet<>(sessions.values()).size();
		Map<String, String> counts = new LinkedHashMap<>();
		counts.put("totalThreads", String.valueOf(threads.size()));
		counts.put("totalPosts", String.valueOf(posts.size()));
		counts.put("totalMembers", String.valueOf(members.size()));
		counts.put("activeMembers", String.valueOf(posters.size()));
		counts.put("totalOnline", String.valueOf(membersOnline + guests.size()));
		counts.put("guestOnline", String.valueOf(guests.size()));
		return counts;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** A flat JSON object of strings. */
	private static String json(Map<String, String> fields) {
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, String> field : fields.entrySet()) {
			json.append(json.length() > 1 ? "," : "").append(quote(field.getKey())).append(':').append(quote(field.getValue()));
		}
		return json.append('}').toString();
	}

	private static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	private static void answer(HttpExchange exchange, boolean success, String data, String message) throws IOException {
		String json = "{\"success\":" + success + (data != null ? ",\"data\":" + data : "")
				+ (message != null ? ",\"message\":" + quote(message) : "") + "}";
		send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		ForumServer server = new ForumServer(Path.of("stubs/forum-server"), args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Forum stand-in on http://127.0.0.1:" + server.port() + "/");
	}
}

/*
 * Stand-in for the Tumblr API and the media hosts, which no machine here reaches: a small HTTPS
 * server for the tests and the launcher. It answers the calls the app makes (blog info, blog
 * posts, tagged posts) from a data folder, one JSON file a blog ({"title": ..., "posts": [...]},
 * posts in the API's shape), and serves any other path as the file of that path in the folder.
 * The stubs/hosts file and the build's key point the app's names and trust at it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TumblrStandIn {

	/** The folder served: a system property, so that every class loader in the JVM sees the same. */
	private static final String SERVING = "standin.serving";
	private static final String BLOG_HOST = ".tumblr.com";
	private static final int TAGGED_LIMIT = 20;

	/**
	 * Serves the given folder from now on, starting the server on 127.0.0.1:443 if no one in this
	 * JVM has yet.
	 */
	public static synchronized void serve(File dataDir) throws Exception {
		System.setProperty(SERVING, dataDir.getAbsolutePath());
		if (Boolean.getBoolean("standin.started")) return;

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		char[] password = System.getProperty("standin.password").toCharArray();
		try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "tumblr-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", TumblrStandIn::handle);
		server.start();
		System.setProperty("standin.started", "true");
	}

	/** Serves the folder that the standin.data property names, by default the sample data. */
	public static void start() throws Exception {
		serve(new File(System.getProperty("standin.data", "stubs/data")));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			File data = new File(System.getProperty(SERVING));
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			// A posts path with a type segment, such as /posts/photo, splits into six parts. It
			// fails the check below and is looked up as a file, giving a plain-text 404, whereas
			// the Tumblr API would filter the posts by that type.
			String[] parts = path.split("/");

			// No api_key or OAuth signature is checked here, while the Tumblr API refuses these
			// calls without one.
			if (path.startsWith("/v2/blog/") && parts.length == 5) {
				String name = parts[3].endsWith(BLOG_HOST)
						? parts[3].substring(0, parts[3].length() - BLOG_HOST.length()) : parts[3];
				JsonObject blog = readBlog(data, name);
				if (blog == null) {
					reply(exchange, 404, "Not Found", new JsonArray());
				} else if (parts[4].equals("info")) {
					JsonObject response = new JsonObject();
					response.add("blog", blogInfo(name, blog));
					reply(exchange, 200, "OK", response);
				} else if (parts[4].equals("posts")) {
					List<JsonObject> posts = newestFirst(posts(name, blog));
					int offset = Math.min(intParam(query, "offset", 0), posts.size());
					// Any limit is taken as sent, while the Tumblr API accepts only 1 to 20.
					int limit = intParam(query, "limit", TAGGED_LIMIT);
					JsonObject response = new JsonObject();
					response.add("blog", blogInfo(name, blog));
					response.add("posts", array(posts.subList(offset, Math.min(posts.size(), offset + limit))));
					response.addProperty("total_posts", posts.size());
					reply(exchange, 200, "OK", response);
				} else {
					reply(exchange, 404, "Not Found", new JsonArray());
				}
			} else if (path.equals("/v2/tagged")) {
				String tag = query.get("tag");
				long before = query.containsKey("before") ? Long.parseLong(query.get("before")) : Long.MAX_VALUE;
				List<JsonObject> found = new ArrayList<>();
				File[] files = data.listFiles((dir, file) -> file.endsWith(".json"));
				for (File file : files) {
					String name = file.getName().substring(0, file.getName().length() - ".json".length());
					for (JsonObject post : posts(name, readBlog(data, name))) {
						if (post.get("timestamp").getAsLong() < before && hasTag(post, tag)) found.add(post);
					}
				}
				found = newestFirst(found);
				reply(exchange, 200, "OK", array(found.subList(0, Math.min(TAGGED_LIMIT, found.size()))));
			} else {
				serveFile(exchange, new File(data, path));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, "Internal Server Error", new JsonArray());
		} finally {
			exchange.close();
		}
	}

	private static JsonObject readBlog(File data, String name) throws IOException {
		File file = new File(data, name + ".json");
		if (!file.isFile()) return null;
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			return new JsonParser().parse(reader).getAsJsonObject();
		}
	}

	/**
	 * Only the name, title and post count are given, a small part of the blog object the Tumblr
	 * API returns.
	 */
	private static JsonObject blogInfo(String name, JsonObject blog) {
		JsonObject info = new JsonObject();
		info.addProperty("name", name);
		info.add("title", blog.get("title"));
		info.addProperty("posts", blog.getAsJsonArray("posts").size());
		return info;
	}

	/** The blog's posts, each told its blog's name. */
	private static List<JsonObject> posts(String name, JsonObject blog) {
		List<JsonObject> posts = new ArrayList<>();
		for (JsonElement element : blog.getAsJsonArray("posts")) {
			JsonObject post = element.getAsJsonObject();
			post.addProperty("blog_name", name);
			posts.add(post);
		}
		return posts;
	}

	private static List<JsonObject> newestFirst(List<JsonObject> posts) {
		posts.sort((a, b) -> Long.compare(b.get("timestamp").getAsLong(), a.get("timestamp").getAsLong()));
		return posts;
	}

	private static boolean hasTag(JsonObject post, String tag) {
		if (tag == null || !post.has("tags")) return false;
		for (JsonElement t : post.getAsJsonArray("tags")) {
			if (t.getAsString().equalsIgnoreCase(tag)) return true;
		}
		return false;
	}

	private static JsonArray array(List<JsonObject> items) {
		JsonArray array = new JsonArray();
		for (JsonObject item : items) array.add(item);
		return array;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<>();
		if (raw == null) return query;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
					URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return query;
	}

	private static int intParam(Map<String, String> query, String name, int otherwise) {
		return query.containsKey(name) ? Integer.parseInt(query.get(name)) : otherwise;
	}

	private static void reply(HttpExchange exchange, int status, String msg, JsonElement response) throws IOException {
		JsonObject meta = new JsonObject();
		meta.addProperty("status", status);
		meta.addProperty("msg", msg);
		JsonObject body = new JsonObject();
		body.add("meta", meta);
		body.add("response", response);
		send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void serveFile(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = file.getName(), type = "application/octet-stream";
		if (name.endsWith(".html")) type = "text/html";
		else if (name.endsWith(".png")) type = "image/png";
		else if (name.endsWith(".jpg")) type = "image/jpeg";
		else if (name.endsWith(".gif")) type = "image/gif";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

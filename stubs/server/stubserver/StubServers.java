/*
 * Stand-in servers for the app's outside servers (stubs/hosts points their names at 127.0.0.1).
 * Tests and the start call StubServers.start() in their own JVM; it listens on 127.0.0.1, ports 80 and 8088.
 *  - Static hosts (update check, media host, downloads): files under stubs/server/www/<host name>/.
 *  - Object storage (<bucket>.oss.example): files under <oss.root>/<bucket>/ (default java.io.tmpdir/oss),
 *    the folder the OSS replacement keeps its objects in.
 *  - /AlbumSystem/: a plain stand-in for the sign-in, billing and music-album rendering service, keeping
 *    accounts and albums in memory (album operation 2 deletes, any other makes or updates). Billing never
 *    takes a payment: BuyFlowServlet always answers "failed".
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServers {
	private static final Path WWW = Paths.get("stubs", "server", "www");
	private static final String ALBUM_SYSTEM = "http://www.album-service.example:8088/AlbumSystem/";
	private static final String[] PROFILE = { "name", "gender", "birthday", "telephone", "address", "photo" };
	private static final String[] ALBUM = { "phonema", "title", "createtime", "style", "music", "cover" };
	private static boolean started;

	// 账号：numbers(邮箱) -> MD5 密码；numbers -> 用户信息
	private static final Map<String, String> PASSWORDS = new HashMap<String, String>();
	private static final Map<String, Map<String, Object>> USERS = new HashMap<String, Map<String, Object>>();
	// 头像：<numbers>/headphoto/<photo> -> 图片
	private static final Map<String, byte[]> HEADERS = new HashMap<String, byte[]>();
	// 影集：phonema -> createtime -> 影集
	private static final Map<String, Map<String, Map<String, Object>>> ALBUMS = new HashMap<String, Map<String, Map<String, Object>>>();

	private StubServers() {
	}

	/** Starts the servers once; later calls do nothing. Their threads are daemons and never keep the JVM alive. */
	public static synchronized void start() throws IOException {
		// Each Robolectric sandbox loads this class anew; the JVM-wide property tells them the servers are up.
		if (started || System.getProperty("stubserver.started") != null) {
			return;
		}
		final IOException[] failure = new IOException[1];
		// A server made on a daemon thread gets a daemon dispatcher thread.
		Thread maker = new Thread(() -> {
			try {
				InetAddress local = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
				for (int port : new int[] { 80, 8088 }) {
					HttpServer server = HttpServer.create(new InetSocketAddress(local, port), 0);
					server.createContext("/", StubServers::staticFile);
					server.createContext("/AlbumSystem/", StubServers::albumSystem);
					server.setExecutor(Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "stub-server");
						t.setDaemon(true);
						return t;
					}));
					server.start();
				}
			} catch (IOException e) {
				failure[0] = e;
			}
		});
		maker.setDaemon(true);
		maker.start();
		try {
			maker.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		if (failure[0] != null) {
			throw failure[0];
		}
		started = true;
		System.setProperty("stubserver.started", "true");
	}

	/** 静态文件：按主机名取目录 */
	private static void staticFile(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		Path root = host.endsWith(".oss.example")
				? Paths.get(System.getProperty("oss.root", System.getProperty("java.io.tmpdir") + "/oss"), host.substring(0, host.indexOf('.')))
				: WWW.resolve(host);
		Path file = root.resolve(ex.getRequestURI().getPath().substring(1));
		String type = URLConnection.guessContentTypeFromName(file.toString());
		if (type == null) {
			type = "application/octet-stream";
		} else if (type.startsWith("text/")) {
			type += ";charset=UTF-8";
		}
		send(ex, Files.isRegularFile(file) ? Files.readAllBytes(file) : null, type);
	}

	/** AlbumSystem 的各个接口 */
	private static synchronized void albumSystem(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/AlbumSystem/".length());
		if (name.contains("/headphoto/")) {
			send(ex, HEADERS.get(name), "image/jpeg");
			return;
		}
		Map<String, String> form = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		byte[] body = ex.getRequestBody().readAllBytes();
		String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (contentType.startsWith("multipart/")) {
			multipart(contentType, body, form, files);
		} else {
			urlForm(new String(body, StandardCharsets.ISO_8859_1), form);
		}
		urlForm(ex.getRequestURI().getRawQuery(), form);

		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		switch (name) {
		case "RegisterServlet": {
			Map<String, Object> r = Json.object(form.get("register"));
			String numbers = String.valueOf(r.get("numbers"));
			if (PASSWORDS.containsKey(numbers)) {
				reply.put("message", "exist");
				break;
			}
			PASSWORDS.put(numbers, String.valueOf(r.get("pwd")));
			Map<String, Object> user = new LinkedHashMap<String, Object>();
			user.put("numbers", numbers);
			user.put("type", r.get("type"));
			for (String key : PROFILE) {
				user.put(key, "");
			}
			USERS.put(numbers, user);
			reply.put("message", "success");
			break;
		}
		case "LoginServlet": {
			Map<String, Object> r = Json.object(form.get("login"));
			String numbers = String.valueOf(r.get("numbers"));
			boolean ok = String.valueOf(r.get("pwd")).equals(PASSWORDS.get(numbers));
			reply.put("message", ok ? "success" : "failed");
			if (ok) {
				reply.putAll(USERS.get(numbers));
			}
			break;
		}
		case "MailServlet":
			// 替身不发邮件，只回答邮箱是否已注册
			reply.put("message", PASSWORDS.containsKey(form.get("email")) ? "success" : "no");
			break;
		case "UpdateInforServlet":
		case "updateinfor.action": {
			Map<String, Object> r = Json.object(form.get("updateinfor"));
			String numbers = String.valueOf(r.get("numbers"));
			USERS.computeIfAbsent(numbers, k -> new LinkedHashMap<String, Object>()).putAll(r);
			for (byte[] image : files.values()) {
				HEADERS.put(numbers + "/headphoto/" + r.get("photo"), image);
			}
			reply.put("message", "success");
			break;
		}
		case "SelectFlowSizeServlet":
			// 从不付款，所以每个账号都是免费空间（类型 0，无到期日）
			if (USERS.containsKey(form.get("numbers"))) {
				reply.put("message", "success");
				reply.put("cloud_space_type", 0);
				reply.put("cloud_space_date", "");
			} else {
				reply.put("message", "no");
			}
			break;
		case "BuyFlowServlet":
			reply.put("message", "failed");
			break;
		case "MakeMusicAlbumServlet": {
			Map<String, Object> r = Json.object(form.get("albumjson"));
			String phonema = String.valueOf(r.get("phonema"));
			String createtime = String.valueOf(r.get("createtime"));
			if (Long.valueOf(2).equals(r.get("operation"))) {
				// 操作 2：删除影集
				ALBUMS.getOrDefault(phonema, new HashMap<String, Map<String, Object>>()).remove(createtime);
				reply.put("message", "success");
				break;
			}
			Map<String, Object> album = ALBUMS.computeIfAbsent(phonema, k -> new LinkedHashMap<String, Map<String, Object>>())
					.computeIfAbsent(createtime, k -> new LinkedHashMap<String, Object>());
			for (String key : ALBUM) {
				album.put(key, r.get(key));
			}
			album.put("createtime", createtime);
			if (r.containsKey("imagejson")) {
				album.put("imagestring", Json.write(r.get("imagejson")));
			}
			album.putIfAbsent("imagestring", "[]");
			album.put("url", ALBUM_SYSTEM + "MusicAlbumPage?phonema=" + URLEncoder.encode(phonema, StandardCharsets.UTF_8)
					+ "&createtime=" + URLEncoder.encode(createtime, StandardCharsets.UTF_8));
			reply.put("message", "success");
			reply.putAll(album);
			break;
		}
		case "GetMusicAlbumByPhoneMaServlet": {
			Map<String, Object> r = Json.object(form.get("MusicAlbumPhoneMa"));
			reply.put("message", "success");
			reply.put("MusicAlbumJson", new ArrayList<Object>(ALBUMS.getOrDefault(String.valueOf(r.get("phonema")),
					Collections.emptyMap()).values()));
			break;
		}
		case "MusicAlbumPage":
			musicAlbumPage(ex, form);
			return;
		case "AdsTypeServlet":
			// 广告配置：0 不对应任何广告类型，所以不显示广告
			send(ex, "0".getBytes(StandardCharsets.UTF_8), "text/plain");
			return;
		default:
			send(ex, null, null);
			return;
		}
		send(ex, Json.write(reply).getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
	}

	/** 影集页面：标题和影集的图片 */
	private static void musicAlbumPage(HttpExchange ex, Map<String, String> form) throws IOException {
		Map<String, Object> album = ALBUMS.getOrDefault(form.get("phonema"),
				Collections.emptyMap()).get(form.get("createtime"));
		if (album == null) {
			send(ex, null, null);
			return;
		}
		String title = html(album.get("title"));
		StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
				.append(title).append("</title></head><body><h1>").append(title).append("</h1>\n");
		for (Object image : (List<?>) Json.parse((String) album.get("imagestring"))) {
			page.append("<p><img src=\"").append(html(((Map<?, ?>) image).get("images_url")))
					.append("\" style=\"max-width:100%\"></p>\n");
		}
		page.append("</body></html>\n");
		send(ex, page.toString().getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
	}

	private static String html(Object text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** 回复：body 为 null 时回 404 */
	private static void send(HttpExchange ex, byte[] body, String type) throws IOException {
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** application/x-www-form-urlencoded 或查询串 */
	private static void urlForm(String text, Map<String, String> form) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** multipart/form-data：文字段放进 form，文件段放进 files */
	private static void multipart(String contentType, byte[] body, Map<String, String> form, Map<String, byte[]> files) {
		byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim())
				.getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2; // 跳过 "\r\n"，最后一个分隔符后是 "--"
			int end = indexOf(body, delimiter, start);
			if (end < 0) {
				break;
			}
			int head = indexOf(body, blank, start);
			String headers = new String(body, start, head - start, StandardCharsets.ISO_8859_1);
			byte[] content = Arrays.copyOfRange(body, head + blank.length, end - 2);
			String name = attribute(headers, "name");
			if (attribute(headers, "filename") == null) {
				form.put(name, new String(content, StandardCharsets.UTF_8));
			} else {
				files.put(name, content);
			}
			at = end;
		}
	}

	private static String attribute(String headers, String name) {
		Matcher m = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}

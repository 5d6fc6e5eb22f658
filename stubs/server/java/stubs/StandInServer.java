package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the outside HTTP services the library names: the feedback platform
 * (api.feedback.platform.example), the terminal and mobile upgrade services
 * (terminal-upgrade.example, mobile-upgrade.example), the component upgrade and log services
 * (upgrade.component.example, log.component.example) and the package hosts with their mirror
 * lookup (packages.example and its mirrors). It listens on 127.0.0.1:80; the test JVM's
 * jdk.net.hosts.file maps those host names to 127.0.0.1 (src/test/resources/hosts).
 * Answers are computed from what is asked and from what the run registers here.
 */
public class StandInServer {
	public static final String PACKAGES = "http://packages.example";

	private static HttpServer sServer;

	/** path -> bytes served by every host (packages, node lists, speed payloads) */
	public static final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
	/** package name -> {version, status when newer ("5" or "6")} for the terminal and mobile upgrade services */
	public static final Map<String, String[]> packages = Collections.synchronizedMap(new HashMap<String, String[]>());
	/** appkey -> {version, file path, uptype, vername[, filemd5 when not the file's own]} for the component upgrade check */
	public static final Map<String, String[]> components = Collections.synchronizedMap(new HashMap<String, String[]>());
	/** appId -> commands handed out by /fb/init */
	public static final Map<String, JSONArray> feedbackCommands = Collections.synchronizedMap(new HashMap<String, JSONArray>());
	/** fbId -> uploaded zip */
	public static final Map<String, byte[]> uploads = Collections.synchronizedMap(new HashMap<String, byte[]>());
	/** every request: "METHOD host path?query" and its parameters (query and form body) */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public static final List<Map<String, String>> params = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public static final List<Map<String, List<String>>> headers = Collections.synchronizedList(new ArrayList<Map<String, List<String>>>());
	/** feedback init answer: upload period (s) and session length (ms) */
	public static int upPeriod = 60;
	public static long endTime = 3600000L;
	/** whether the mirror lookup answers */
	public static boolean mirrorLookup = true;

	private static final AtomicLong sFbIds = new AtomicLong(1000);

	public static synchronized void start() throws IOException {
		reset();
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			sServer.createContext("/", StandInServer::handle);
			sServer.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
			sServer.start();
		}
	}

	public static synchronized void reset() {
		files.clear();
		packages.clear();
		components.clear();
		feedbackCommands.clear();
		uploads.clear();
		requests.clear();
		params.clear();
		headers.clear();
		upPeriod = 60;
		endTime = 3600000L;
		mirrorLookup = true;
	}

	/** parameters of the last request whose line contains the text, or null */
	public static Map<String, String> lastParams(String text) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				if (requests.get(i).contains(text)) {
					return params.get(i);
				}
			}
		}
		return null;
	}

	public static int count(String text) {
		int n = 0;
		synchronized (requests) {
			for (String r : requests) {
				if (r.contains(text)) {
					n++;
				}
			}
		}
		return n;
	}

	public static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (body.length > 0 && body[0] == '{') {
				JSONObject json = new JSONObject(new String(body, "UTF-8"));
				for (java.util.Iterator<String> keys = json.keys(); keys.hasNext();) {
					String key = keys.next();
					p.put(key, json.optString(key));
				}
			} else if (type == null || !type.startsWith("multipart")) {
				p.putAll(parse(new String(body, "UTF-8")));
			}
			synchronized (requests) {
				requests.add(ex.getRequestMethod() + " " + host + ex.getRequestURI());
				params.add(p);
				headers.add(new HashMap<String, List<String>>(ex.getRequestHeaders()));
			}
			if (host.equals("api.feedback.platform.example")) {
				feedback(ex, path, body, p);
			} else if (host.equals("terminal-upgrade.example")) {
				upgrade(ex, p.get("terminalApplication"), p.get("installVersion"));
			} else if (host.equals("mobile-upgrade.example")) {
				upgrade(ex, p.get("terminalApplication"), p.get("appVersion"));
			} else if (host.equals("upgrade.component.example")) {
				componentCheck(ex, p);
			} else if (host.equals("log.component.example")) {
				send(ex, 200, "{\"code\":\"A000000\"}".getBytes("UTF-8"), null);
			} else if (path.equals("/redirect")) {
				ex.getResponseHeaders().add("Location", p.get("to"));
				send(ex, 302, new byte[0], null);
			} else if (path.equals("/echo")) {
				send(ex, 200, (ex.getRequestMethod() + " " + new String(body, "UTF-8") + " " + p).getBytes("UTF-8"), null);
			} else if ("1".equals(p.get("format")) && files.containsKey(path)) {
				mirrors(ex, path);
			} else {
				file(ex, path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e).getBytes("UTF-8"), null);
		}
	}

	/** /fb/init and /fb/logUpload, both signed with sign = md5(ts + random) */
	private static void feedback(HttpExchange ex, String path, byte[] body, Map<String, String> p) throws Exception {
		String ts = ex.getRequestHeaders().getFirst("ts");
		String random = ex.getRequestHeaders().getFirst("random");
		if (ts == null || random == null || !md5((ts + random).getBytes("UTF-8")).equals(ex.getRequestHeaders().getFirst("sign"))) {
			send(ex, 403, "{\"code\":\"403\"}".getBytes("UTF-8"), null);
			return;
		}
		if (path.equals("/fb/init")) {
			JSONObject request = new JSONObject(new String(body, "UTF-8"));
			JSONArray cmds = feedbackCommands.get(request.optString("appId"));
			if (cmds == null && request.optString("appId").equals("broken")) {
				send(ex, 200, "Parser me not".getBytes("UTF-8"), null);
				return;
			}
			long fbId = sFbIds.incrementAndGet();
			JSONObject data = new JSONObject().put("fbId", fbId).put("fbCode", "FB" + fbId).put("upPeriod", upPeriod)
					.put("endTime", endTime).put("cmdAry", cmds == null ? new JSONArray() : cmds);
			send(ex, 200, new JSONObject().put("code", "200").put("data", data).toString().getBytes("UTF-8"), null);
		} else if (path.equals("/fb/logUpload")) {
			String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
			byte[] file = multipartFile(body, boundary);
			if (p.get("fbid") == null || file == null) {
				send(ex, 200, "{\"code\":\"400\"}".getBytes("UTF-8"), null);
				return;
			}
			uploads.put(p.get("fbid"), file);
			send(ex, 200, "{\"code\":\"200\"}".getBytes("UTF-8"), null);
		} else {
			send(ex, 404, new byte[0], null);
		}
	}

	/** the content of the first part of a multipart body */
	private static byte[] multipartFile(byte[] body, String boundary) throws Exception {
		String text = new String(body, "ISO-8859-1");
		int start = text.indexOf("\r\n\r\n", text.indexOf("--" + boundary));
		int end = text.indexOf("\r\n--" + boundary + "--");
		if (start < 0 || end < start) {
			return null;
		}
		return text.substring(start + 4, end).getBytes("ISO-8859-1");
	}

	private static void upgrade(HttpExchange ex, String name, String version) throws Exception {
		String[] served = name == null ? null : packages.get(name);
		JSONObject data = new JSONObject().put("terminalUuid", "t-" + name).put("publishTime", "2026-01-01")
				.put("message", "ok");
		if (served != null && version != null && served[0].compareTo(version) > 0) {
			data.put("status", served[1]).put("versionName", served[0]).put("description", name + " " + served[0])
					.put("versionUrl", PACKAGES + "/" + name + "-" + served[0] + ".apk");
		} else {
			data.put("status", "7").put("versionName", version);
		}
		send(ex, 200, new JSONObject().put("resultStatus", 1).put("data", data).toString().getBytes("UTF-8"), null);
	}

	private static void componentCheck(HttpExchange ex, Map<String, String> p) throws Exception {
		String[] served = p.get("appkey") == null ? null : components.get(p.get("appkey"));
		if (p.get("pcode") == null || p.get("pcode").equals("-") || served == null) {
			send(ex, 200, "{\"code\":\"A000001\",\"timestamp\":1}".getBytes("UTF-8"), null);
			return;
		}
		boolean newer = p.get("appversion") == null || served[0].compareTo(p.get("appversion")) > 0;
		byte[] apk = files.get(served[1]);
		JSONObject data = new JSONObject().put("version", served[0]).put("upgrade", newer ? 1 : 0)
				.put("uptype", Integer.parseInt(served[2])).put("vername", served[3]).put("title", "new " + served[3])
				.put("desc", "upgrade to " + served[0]).put("filename", "app.apk").put("upurl", PACKAGES + served[1])
				.put("filemd5", served.length > 4 ? served[4] : apk == null ? "" : md5(apk)).put("promptinterval", 2);
		send(ex, 200, new JSONObject().put("code", "A000000").put("timestamp", System.currentTimeMillis()).put("data", data)
				.toString().getBytes("UTF-8"), null);
	}

	private static void mirrors(HttpExchange ex, String path) throws Exception {
		if (!mirrorLookup) {
			send(ex, 503, new byte[0], null);
			return;
		}
		JSONArray nodes = new JSONArray();
		for (int i = 1; i <= 2; i++) {
			nodes.put(new JSONObject().put("location", "http://mirror" + i + ".packages.example" + path));
		}
		send(ex, 200, new JSONObject().put("nodelist", nodes).toString().getBytes("UTF-8"), null);
	}

	/** a registered file; Range is honoured except under /norange/; /gzip/ paths are sent gzipped */
	private static void file(HttpExchange ex, String path) throws IOException {
		byte[] data = files.get(path);
		if (data == null) {
			send(ex, 404, new byte[0], null);
			return;
		}
		if (path.startsWith("/gzip/")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bos);
			gz.write(data);
			gz.close();
			send(ex, 200, bos.toByteArray(), "gzip");
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && !path.startsWith("/norange/")) {
			String[] r = range.replace("bytes=", "").split("-", -1);
			int from = Integer.parseInt(r[0]);
			int to = r.length > 1 && r[1].length() > 0 ? Math.min(Integer.parseInt(r[1]), data.length - 1) : data.length - 1;
			byte[] part = new byte[Math.max(0, to - from + 1)];
			System.arraycopy(data, from, part, 0, part.length);
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			send(ex, 206, part, null);
			return;
		}
		send(ex, 200, data, null);
	}

	/** bodies under /slow/ go out in 8 KiB pieces 20 ms apart; under /chunked/ without a length */
	private static void send(HttpExchange ex, int code, byte[] body, String encoding) throws IOException {
		if (encoding != null) {
			ex.getResponseHeaders().add("Content-Encoding", encoding);
		}
		boolean chunked = ex.getRequestURI().getPath().startsWith("/chunked/");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : chunked ? 0 : body.length);
		OutputStream os = ex.getResponseBody();
		boolean slow = ex.getRequestURI().getPath().startsWith("/slow/");
		for (int off = 0; off < body.length; off += 8192) {
			os.write(body, off, Math.min(8192, body.length - off));
			if (slow) {
				os.flush();
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		os.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		return bos.toByteArray();
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query == null || query.isEmpty()) {
			return map;
		}
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return map;
	}
}

// Stand-in for the watch platform's server (Mobileservice.asmx, PushMessage.ashx, the Record files and
// the TCP push port), run in-process on loopback by the tests and the start class. Its state lives in
// memory and starts from seed.json: one account, its watches, a stored track.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchServer {
	private static final String SEED_PATH = "stubs/server/stubs/server/seed.json";
	private static final String SERVICE = "/Server/Mobileservice.asmx/";
	private static final String RECORD = "/Server/Record/";
	private static final String COOKIE = "ASP.NET_SessionId";

	private static final Set<String> NAMES = new HashSet<String>(Arrays.asList(
			"Login", "SaveAndroidToken", "SetTimeZone", "GetPwd", "GetDeviceDetial", "GetMobileDevicAndLocation",
			"GetDeviceList", "SHX520SigleAddressQuery", "SHX520StartRecord", "SHX520FindDevice",
			"SHX520BluetoothControl", "SHX520SetManyPhoneConfig", "SHX520SetListenNo", "SHX520SetSleepTime",
			"SHX520RemotePowerSet", "UpdateDeviceName", "UpdatePassword", "SHX520Factory", "SHX520SendTextMsg",
			"GetDeviceTraceDataStr", "SearchDevice_Geography", "SaveOrUpdateGeography", "DeleteGeography",
			"GetTCPPopMsgAddress"));

	private static final String SEED = readSeed();
	/** The seed account: its login name is the first watch's serial number. */
	public static final String LOGIN_NAME;
	public static final String PASSWORD;
	/** The seed watches: the first a type 36 voice watch (online), the second a type 27 watch (offline). */
	public static final String FIRST_SERIAL;
	public static final String SECOND_SERIAL;

	static {
		try {
			JSONObject seed = new JSONObject(SEED);
			LOGIN_NAME = seed.getJSONObject("account").getString("LoginName");
			PASSWORD = seed.getJSONObject("account").getString("PassWord");
			FIRST_SERIAL = seed.getJSONArray("devices").getJSONObject(0).getString("Serialnumber");
			SECOND_SERIAL = seed.getJSONArray("devices").getJSONObject(1).getString("Serialnumber");
		} catch (JSONException e) {
			throw new IllegalStateException("bad seed.json", e);
		}
	}

	private static WatchServer instance;

	private final HttpServer http;
	private final PushPort pushPort;
	private final SecureRandom random = new SecureRandom();

	// In-memory state; reset() puts it back to the seed.
	private String loginName;
	private String password;
	private final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
	/** the seed Address of each watch, the base of the addresses a new fix gets */
	private final Map<String, String> places = new HashMap<String, String>();
	/** track points [GpsTime, lat, lng] by serial, oldest first */
	private final Map<String, JSONArray> tracks = new HashMap<String, JSONArray>();
	private final Map<String, JSONObject> geographies = new LinkedHashMap<String, JSONObject>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, JSONObject> lastRequests = new HashMap<String, JSONObject>();
	/** session id -> {LoginName, Token, offsetTime}; kept across reset() */
	private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	private int sequence;

	/** Starts the server once per JVM (class loader) and points the app at it. */
	public static synchronized WatchServer start() {
		if (instance == null) {
			try {
				instance = new WatchServer();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("safewatch.domain", instance.domain());
		return instance;
	}

	private WatchServer() throws IOException {
		reset();
		pushPort = new PushPort();
		// The build may have chosen the port already (system property safewatch.domain).
		String domain = System.getProperty("safewatch.domain");
		int port = domain == null ? 0 : Integer.parseInt(domain.substring(domain.lastIndexOf(':') + 1));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext(SERVICE, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				service(exchange);
			}
		});
		http.createContext("/Server/PushMessage.ashx", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				upload(exchange);
			}
		});
		http.createContext(RECORD, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				record(exchange);
			}
		});
		http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "watch-server-http");
				t.setDaemon(true);
				return t;
			}
		}));
		// The dispatcher thread takes the daemon flag of the thread that starts it, so a daemon
		// thread starts it: the server never keeps the JVM alive.
		Thread starter = new Thread(new Runnable() {
			public void run() {
				http.start();
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---- Java API for tests and the start class ----

	/** "127.0.0.1:<http port>", the value of ManbuConfig.S520WATCH_DOMAIN. */
	public String domain() {
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int tcpPort() {
		return pushPort.port();
	}

	/** Back to the seed: watches, track, password; no fences, files, requests, queued pushes or push connections. */
	public synchronized void reset() {
		try {
			JSONObject seed = new JSONObject(SEED);
			loginName = seed.getJSONObject("account").getString("LoginName");
			password = seed.getJSONObject("account").getString("PassWord");
			devices.clear();
			places.clear();
			JSONArray list = seed.getJSONArray("devices");
			for (int i = 0; i < list.length(); i++) {
				JSONObject device = list.getJSONObject(i);
				devices.put(device.getString("Serialnumber"), device);
				places.put(device.getString("Serialnumber"), device.optString("Address"));
			}
			tracks.clear();
			JSONObject seedTracks = seed.optJSONObject("tracks");
			if (seedTracks != null) {
				for (String serial : devices.keySet()) {
					if (seedTracks.optJSONArray(serial) != null) {
						tracks.put(serial, seedTracks.getJSONArray(serial));
					}
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException("bad seed.json", e);
		}
		geographies.clear();
		files.clear();
		lastRequests.clear();
		sequence = 0;
		if (pushPort != null) {
			pushPort.reset();
		}
	}

	/** The watch's live state (Device JSON as the server answers it), or null. Changes take effect at once. */
	public synchronized JSONObject device(String serial) {
		return devices.get(serial);
	}

	/** The account's current password (PASSWORD until UpdatePassword changes it). */
	public synchronized String password() {
		return password;
	}

	/**
	 * Queues a push row (MG_UserMsgM JSON) from the watch: missing _id, From, To, CreateTime, IsRead,
	 * SendState, MsgType, Title are filled in. It goes to the watch's owner (the account's login name) over
	 * the push port, now if connected, else when the owner logs in there.
	 */
	public synchronized void push(String serial, JSONObject row) {
		try {
			String user = devices.containsKey(serial) ? loginName : serial;
			if (!row.has("_id")) {
				row.put("_id", UUID.randomUUID().toString());
			}
			if (!row.has("From")) {
				row.put("From", serial);
			}
			if (!row.has("To")) {
				row.put("To", serial);
			}
			if (!row.has("UserId")) {
				row.put("UserId", user);
			}
			if (!row.has("CreateTime")) {
				row.put("CreateTime", format(new Date()));
			}
			if (!row.has("IsRead")) {
				row.put("IsRead", 0);
			}
			if (!row.has("SendState")) {
				row.put("SendState", 1);
			}
			if (!row.has("IIsSender")) {
				row.put("IIsSender", false);
			}
			if (!row.has("MsgType")) {
				row.put("MsgType", 3);
			}
			if (!row.has("Title") && devices.containsKey(serial)) {
				row.put("Title", devices.get(serial).optString("DeviecName"));
			}
			pushPort.queue(user, row);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The pushes queued for the user (login name) that no push connection has taken yet. */
	public JSONArray queued(String user) {
		return pushPort.queued(user);
	}

	/**
	 * The last request body received for an API name (Mobileservice name, or "PushMessage" for an upload:
	 * its text fields plus "filename" = the stored file name), or null.
	 */
	public synchronized JSONObject lastRequest(String name) {
		return lastRequests.get(name);
	}

	/** A file served under /Server/Record/ (an upload or a recording), or null. */
	public synchronized byte[] file(String name) {
		return files.get(name);
	}

	// ---- HTTP ----

	/** POST /Server/Mobileservice.asmx/<Name>, JSON body, answer {"d": ...}. */
	private void service(HttpExchange exchange) throws IOException {
		try {
			String name = exchange.getRequestURI().getPath().substring(SERVICE.length());
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
			if (!NAMES.contains(name)) {
				answer(exchange, 404, "text/plain", "Unknown web method " + name);
				return;
			}
			JSONObject request;
			try {
				request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
			} catch (JSONException e) {
				answer(exchange, 500, "text/plain", "Invalid JSON: " + e.getMessage());
				return;
			}
			Object d;
			synchronized (this) {
				lastRequests.put(name, request);
				JSONObject session = sessions.get(sessionId(exchange));
				if (session == null && !"Login".equals(name)) {
					answer(exchange, 401, "text/plain", "Authentication failed.");
					return;
				}
				try {
					d = call(name, request, session, exchange);
				} catch (Failure f) {
					answer(exchange, f.status, "text/plain", f.getMessage());
					return;
				}
			}
			JSONObject answer = new JSONObject();
			answer.put("d", d == null ? JSONObject.NULL : d);
			answer(exchange, 200, "application/json; charset=utf-8", answer.toString());
		} catch (Exception e) {
			answer(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	private Object call(String name, JSONObject req, JSONObject session, HttpExchange exchange) throws JSONException {
		if ("Login".equals(name)) {
			boolean ok = loginName.equals(req.optString("LoginName")) && password.equals(req.optString("PassWord"))
					&& req.optString("Key").length() > 0;
			if (ok) {
				String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
				JSONObject newSession = new JSONObject();
				newSession.put("LoginName", loginName);
				sessions.put(id, newSession);
				exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
			}
			return ok;
		}
		if ("SaveAndroidToken".equals(name)) {
			session.put("Token", req.optString("Token"));
			return "True";
		}
		if ("SetTimeZone".equals(name)) {
			// the user's clock: server time moved to the phone's offset (minutes east of UTC)
			int offset = req.optInt("offsetTime");
			session.put("offsetTime", offset);
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			f.setTimeZone(new java.util.SimpleTimeZone(offset * 60000, "user"));
			return f.format(new Date());
		}
		if ("GetPwd".equals(name)) {
			watch(req.optString("Serialnumber"));
			return password;
		}
		if ("GetDeviceDetial".equals(name)) {
			String serial = req.has("SerialNumber") ? req.optString("SerialNumber") : req.optString("Serialnumber");
			return copy(devices.get(serial));
		}
		if ("GetMobileDevicAndLocation".equals(name)) {
			return copy(devices.get(req.optString("Serialnumber")));
		}
		if ("GetDeviceList".equals(name)) {
			JSONObject opt = req.optJSONObject("Opt");
			if (opt == null) {
				opt = new JSONObject();
			}
			JSONArray all = new JSONArray();
			if (loginName.equals(opt.optString("LoginName", session.optString("LoginName")))) {
				for (JSONObject device : devices.values()) {
					all.put(copy(device));
				}
			}
			int size = opt.optInt("PageSize") > 0 ? opt.optInt("PageSize") : all.length();
			int first = (Math.max(opt.optInt("PageIndex", 1), 1) - 1) * size;
			JSONArray rows = new JSONArray();
			for (int i = first; i < all.length() && i < first + size; i++) {
				rows.put(all.get(i));
			}
			JSONObject set = new JSONObject();
			set.put("total", all.length());
			set.put("rows", rows);
			return set;
		}
		if ("GetTCPPopMsgAddress".equals(name)) {
			return "127.0.0.1:" + pushPort.port();
		}
		if ("GetDeviceTraceDataStr".equals(name)) {
			return trace(req.optString("Sreialnumber"), time(req.optString("StartTime")), time(req.optString("EndTime")));
		}
		if ("SearchDevice_Geography".equals(name)) {
			JSONObject found = null;
			for (JSONObject g : geographies.values()) {
				if (req.optString("Serialnumber").equals(g.optString("Serialnumber"))) {
					found = g;
				}
			}
			return copy(found);
		}
		if ("SaveOrUpdateGeography".equals(name)) {
			JSONObject g = req.optJSONObject("geography");
			if (g == null) {
				throw new Failure(500, "geography missing");
			}
			g = copy(g);
			if (g.optString("_id").length() == 0) {
				g.put("_id", UUID.randomUUID().toString());
			}
			geographies.remove(g.getString("_id"));
			geographies.put(g.getString("_id"), g);
			return "0";
		}
		if ("DeleteGeography".equals(name)) {
			return geographies.remove(req.optString("GeographyId")) != null ? "0" : "1";
		}
		if ("UpdatePassword".equals(name)) {
			if (!loginName.equals(req.optString("LoginName")) || !password.equals(req.optString("old_pwd"))) {
				throw new Failure(500, "The old password is wrong.");
			}
			password = req.optString("new_pwd");
			return "Password changed";
		}

		// the rest name one watch
		JSONObject device = watch(req.optString("Serialnumber"));
		JSONObject config = device.getJSONObject("SHX520Device_Config");
		boolean online = device.optInt("DeviceOnLineState") == 0;
		String serial = device.getString("Serialnumber");
		if ("SHX520SigleAddressQuery".equals(name)) {
			if (online) {
				locate(device);
			}
			return online ? "0" : "1";
		}
		if ("SHX520StartRecord".equals(name)) {
			if (online) {
				String file = "rec_" + serial + "_" + (++sequence) + ".wav";
				files.put(file, tone());
				JSONObject row = new JSONObject();
				row.put("Desc", "[SHX520_434B_Voice]");
				row.put("MsgType", 5);
				row.put("Context", file);
				push(serial, row);
			}
			return online ? "0" : "1";
		}
		if ("SHX520FindDevice".equals(name)) {
			return online ? "0" : "1";
		}
		if ("SHX520BluetoothControl".equals(name)) {
			if (online) {
				// without Flag the call switches the state over
				config.put("BluetoothState", String.valueOf(req.has("Flag") ? req.optBoolean("Flag")
						: !config.optBoolean("BluetoothState")));
			}
			return online ? "0" : "1";
		}
		if ("SHX520SetManyPhoneConfig".equals(name)) {
			for (String key : new String[] { "ButtonNo1", "ButtonNo2", "SOSNo", "ListenNo" }) {
				config.put(key, req.optString(key));
			}
			return "Set successfully";
		}
		if ("SHX520SetListenNo".equals(name)) {
			config.put("ListenNo", req.optString("ListenNo"));
			return "Set successfully";
		}
		if ("SHX520SetSleepTime".equals(name)) {
			config.put("PowerState", req.optInt("flag"));
			config.put("PowerOnTime", req.optInt("OpenHour") + ":" + String.format(Locale.US, "%02d", req.optInt("OpenMin")));
			config.put("PowerOffTime", req.optInt("CloseHour") + ":" + String.format(Locale.US, "%02d", req.optInt("CloseMin")));
			return "Set successfully";
		}
		if ("SHX520RemotePowerSet".equals(name)) {
			if (!online) {
				return "The watch is offline";
			}
			if (req.optInt("power") == 0) {
				device.put("DeviceOnLineState", 1);
				return "The watch is shutting down";
			}
			return "The watch is restarting";
		}
		if ("UpdateDeviceName".equals(name)) {
			device.put("DeviecName", req.optString("DeviceName"));
			return "Set successfully";
		}
		if ("SHX520Factory".equals(name)) {
			for (String key : new String[] { "ButtonNo1", "ButtonNo2", "SOSNo", "ListenNo", "PowerOnTime", "PowerOffTime" }) {
				config.put(key, "");
			}
			config.put("PowerState", 0);
			config.put("WorkMode", 1);
			config.put("BluetoothState", "false");
			return "Set successfully";
		}
		if ("SHX520SendTextMsg".equals(name)) {
			return online ? "Sent" : "The watch is offline";
		}
		throw new Failure(404, "Unknown web method " + name);
	}

	/** Moves the watch a little (a new GPS fix), keeps the point in its track and pushes the location. */
	private void locate(JSONObject device) throws JSONException {
		double[][] steps = { { 0.0004, 0.0003 }, { -0.0002, 0.0005 }, { -0.0004, -0.0003 }, { 0.0002, -0.0005 } };
		double[] step = steps[(sequence++) % steps.length];
		String serial = device.getString("Serialnumber");
		double lat = Math.round((device.getDouble("OffsetLat") + step[0]) * 1e6) / 1e6;
		double lng = Math.round((device.getDouble("OffsetLng") + step[1]) * 1e6) / 1e6;
		String now = format(new Date());
		device.put("OffsetLat", lat);
		device.put("OffsetLng", lng);
		device.put("GpsTime", now);
		device.put("Lty", 1);
		device.put("Address", String.format(Locale.US, "%s (%.5f, %.5f)", places.get(serial), lat, lng));
		JSONArray track = tracks.get(serial);
		if (track == null) {
			track = new JSONArray();
			tracks.put(serial, track);
		}
		track.put(new JSONArray().put(now).put(lat).put(lng));
		JSONObject row = new JSONObject();
		row.put("Desc", "[SHX520_004_Location]");
		row.put("MsgType", 3);
		row.put("Context", device.optString("DeviecName") + ": " + device.getString("Address"));
		row.put("ContextData", lat + "," + lng);
		row.put("CreateTime", now);
		push(serial, row);
	}

	/** "id,time,lat,lng;..." of the points with start <= GpsTime <= end. */
	private String trace(String serial, Date start, Date end) throws JSONException {
		StringBuilder text = new StringBuilder();
		JSONArray track = tracks.get(serial);
		for (int i = 0; track != null && i < track.length(); i++) {
			JSONArray point = track.getJSONArray(i);
			Date at = time(point.getString(0));
			if (!at.before(start) && !at.after(end)) {
				if (text.length() > 0) {
					text.append(';');
				}
				text.append(i + 1).append(',').append(point.getString(0)).append(',')
						.append(point.getDouble(1)).append(',').append(point.getDouble(2));
			}
		}
		return text.toString();
	}

	/** POST /Server/PushMessage.ashx, multipart: stores the file part, answers {"d": "<stored name>"}. */
	private void upload(HttpExchange exchange) throws IOException {
		try {
			String boundary = Multipart.boundary(exchange.getRequestHeaders().getFirst("Content-Type"));
			byte[] body = readAll(exchange.getRequestBody());
			if (boundary == null) {
				answer(exchange, 400, "text/plain", "multipart/form-data expected");
				return;
			}
			JSONObject fields = new JSONObject();
			String stored = "";
			synchronized (this) {
				for (Multipart part : Multipart.parse(body, boundary)) {
					if (part.fileName != null) {
						stored = "U" + (++sequence) + "_" + part.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
						files.put(stored, part.data);
					} else {
						fields.put(part.name, part.text());
					}
				}
				fields.put("filename", stored);
				lastRequests.put("PushMessage", fields);
			}
			JSONObject answer = new JSONObject();
			answer.put("d", stored);
			answer(exchange, 200, "application/json; charset=utf-8", answer.toString());
		} catch (Exception e) {
			answer(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	/** GET /Server/Record/<name>: a stored upload or recording. */
	private void record(HttpExchange exchange) throws IOException {
		String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(RECORD.length()), "UTF-8");
		readAll(exchange.getRequestBody());
		byte[] data;
		synchronized (this) {
			data = files.get(name);
		}
		if (data == null) {
			answer(exchange, 404, "text/plain", "Not found: " + name);
			return;
		}
		exchange.getResponseHeaders().add("Content-Type", name.endsWith(".wav") ? "audio/wav" : "application/octet-stream");
		exchange.sendResponseHeaders(200, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	// ---- helpers ----

	private static final class Failure extends RuntimeException {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private JSONObject watch(String serial) {
		JSONObject device = devices.get(serial);
		if (device == null) {
			throw new Failure(500, "No such device: " + serial);
		}
		return device;
	}

	private static String sessionId(HttpExchange exchange) {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String cookie : header.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && COOKIE.equals(pair[0])) {
						return pair[1];
					}
				}
			}
		}
		return null;
	}

	private static JSONObject copy(JSONObject o) throws JSONException {
		return o == null ? null : new JSONObject(o.toString());
	}

	private static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}

	/** Reads the times the app sends: "yyyy-MM-dd HH:mm[:ss]" and the history screen's "MMM d, yyyy HH:mm:ss". */
	private static Date time(String text) {
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "MMM d, yyyy HH:mm:ss",
				"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm" }) {
			SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
			f.setLenient(false);
			ParsePosition at = new ParsePosition(0);
			Date date = f.parse(text.trim(), at);
			if (date != null && at.getIndex() == text.trim().length()) {
				return date;
			}
		}
		throw new Failure(500, "String was not recognized as a valid DateTime: " + text);
	}

	/** Half a second of a 880 Hz tone: 8 kHz, 16 bit, mono PCM WAV. */
	static byte[] tone() {
		int rate = 8000;
		int samples = rate / 2;
		int dataSize = samples * 2;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + dataSize).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
		for (int i = 0; i < samples; i++) {
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * 880 * i / rate)));
		}
		return b.array();
	}

	/** JSON with every non-ASCII character as \\uXXXX, so a reader in any ASCII-based charset gets it right. */
	static String ascii(String json) {
		StringBuilder out = new StringBuilder(json.length());
		for (char c : json.toCharArray()) {
			if (c < 0x80) {
				out.append(c);
			} else {
				out.append(String.format("\\u%04x", (int) c));
			}
		}
		return out.toString();
	}

	private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] data = ascii(text).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** seed.json from the class path, else from the project (searched upwards from the working directory and from this class). */
	private static String readSeed() {
		try {
			InputStream in = WatchServer.class.getResourceAsStream("seed.json");
			if (in == null) {
				File found = null;
				List<File> starts = new ArrayList<File>();
				starts.add(new File(System.getProperty("user.dir")).getAbsoluteFile());
				if (WatchServer.class.getProtectionDomain().getCodeSource() != null) {
					starts.add(new File(WatchServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
				}
				for (File start : starts) {
					for (File dir = start; dir != null && found == null; dir = dir.getParentFile()) {
						if (new File(dir, SEED_PATH).isFile()) {
							found = new File(dir, SEED_PATH);
						}
					}
				}
				if (found == null) {
					throw new IllegalStateException("seed.json not found");
				}
				in = new FileInputStream(found);
			}
			return new String(readAll(in), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("cannot read seed.json", e);
		}
	}
}

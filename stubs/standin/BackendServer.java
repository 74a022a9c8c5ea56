// Stand-in for the app's backend (/api/v1/msee/ on api.clipservice.example and api.videoservice.example)
// and a plain file server (downloads.example, updates.example, video files): TLS on 443, plain HTTP on
// 80, state in memory. Featured rule: the 20 most viewed public finished videos (one view or more).
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start with {@link #start()} (once; later calls return the running one) or {@link #main}. The
 * key store is the file named by javax.net.ssl.trustStore (the build makes it with keytool), so
 * the JVM trusts what the server presents. Sessions are the "session" cookie; replies use the
 * app's envelope with "status" last, right after "pkg".
 */
public class BackendServer implements HttpHandler {

	static class Device {
		String deviceId, deviceIdRaw, status = "U";
		Long timeCreated, timeUpdated;
		transient String regId;
		transient Account anonymous;
	}

	static class Identity {
		String name, socialType, email, profileUrl, profileImageUrl;
		Long connections;
		Boolean defaultIdentity = false;
		transient String serviceUserId;
		transient Account owner;
	}

	static class Account {
		String id, username, status, email, fullName, passwordHash, lastDeviceUsed;
		Long timeCreated, timeUpdated, lastLoginTime;
		List<Device> videoDevices = new ArrayList<Device>();
		List<Identity> socialIdentities = new ArrayList<Identity>();
		transient String salt;
	}

	static class Clip {
		String clipId, projectId, urlBase, thumbnailFile;
		Long timeCreated, videoLength, captureTimeOffsetMin;
		Double geoLat, geoLong, altitude;
		Boolean ready = false;
		Integer clipOrder;
		transient String filename;
	}

	static class Video {
		String id, projectId, deviceId, userId, title, viewingUrl, videoFile, urlBase, thumbnailFile, venueId, venueTitle;
		Double venueGeoLat, venueGeoLong;
		Long timeCreated, timeUpdated, timeEdited, viewCount = 0L;
		Boolean ready = false, finished = false;
		List<Clip> clips = new ArrayList<Clip>();
		List<Long> timestamps;
		List<Identity> socialIdentities;
		transient boolean limited;
		transient List<String> posts = new ArrayList<String>();
		transient Account owner;
	}

	static class Fail extends RuntimeException {
		final String status;

		Fail(String status, String error) {
			super(error);
			this.status = status;
		}
	}

	private static final String[] SOCIAL = { "", "Twitter", "Facebook", "Google", "Tumblr" };
	private static BackendServer running;

	/** Served as-is under "/" (video and clip files live in p/<projectId>/). */
	public final Path root;
	/** Device ids whose registration answers downloadLog: true, until their log arrives (kept in logs/). */
	public final Set<String> downloadLog = ConcurrentHashMap.newKeySet();
	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> tokens = new HashMap<String, Account>();
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	private final Map<String, Device> devices = new HashMap<String, Device>();
	private final Map<String, Video> videos = new LinkedHashMap<String, Video>();
	private long lastTime;

	// the request being handled (one at a time)
	private HttpExchange ex;
	private Map<String, String> q;
	private Map<String, byte[]> files;
	private String message, session, deviceCookie;

	public static synchronized BackendServer start() {
		// ports 443 and 80 are the machine's: another run holding them is waited for, 10 min at most
		for (int i = 0; running == null; i++) {
			try {
				running = new BackendServer();
			} catch (java.net.BindException e) {
				if (i == 600) {
					throw new IllegalStateException(e);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException stop) {
					throw new IllegalStateException(stop);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return running;
	}

	public static void main(String[] args) {
		System.out.println("stand-in backend on 443 and 80, files in " + start().root);
	}

	private BackendServer() throws Exception {
		char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/standin.p12"))) {
			store.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Robolectric loads this class once per sandbox: a copy that another sandbox started gives way.
		HttpServer[] old = (HttpServer[]) System.getProperties().get("standin.servers");
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].stop(0);
		}
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		} catch (java.net.BindException e) {
			https.stop(0);
			throw e;
		}
		HttpServer[] servers = { https, http };
		root = Files.createTempDirectory("standin");
		OAuthHosts oauth = new OAuthHosts();
		for (HttpServer s : servers) {
			oauth.register(s);
			s.createContext("/api/v1/msee/", this);
			s.createContext("/", this::serveFile);
			s.start();
		}
		System.getProperties().put("standin.servers", servers);
	}

	/** Adds a finished video of the account with that email (made if missing), with clips of those ms; returns its id. */
	public synchronized String addVideo(String email, String title, boolean limited, long views, long... clipMs) {
		Account a = accounts.get(email.toLowerCase());
		if (a == null) {
			a = newAccount(email, "V");
		}
		Video v = newVideo(a, "p" + hex(8), null, "api.videoservice.example");
		v.title = title;
		v.limited = limited;
		v.viewCount = views;
		for (long ms : clipMs) {
			Clip c = clip(v, "1|c|c" + v.clips.size() + ".mp4||||0|" + ms);
			c.clipOrder = v.clips.size();
			c.ready = true;
			c.thumbnailFile = c.filename + ".jpg";
			v.clips.add(c);
		}
		finish(v, null);
		return v.id;
	}

	/** The push (GCM) registration id the device sent with its registration. */
	public synchronized String regId(String deviceId) {
		return devices.get(deviceId).regId;
	}

	/** The networks that the video of that project was posted to (publish's sn_posts, then postsn). */
	public synchronized List<String> posts(String projectId) {
		return videos.get(projectId).posts;
	}

	/** The link the validation mail for this email would carry. */
	public synchronized String validationLink(String email) {
		for (Map.Entry<String, Account> t : tokens.entrySet()) {
			if (t.getValue().email.equalsIgnoreCase(email)) {
				return "mixbit://validate/" + t.getKey();
			}
		}
		return null;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		long t0 = System.nanoTime();
		Object pkg = null;
		String status = "success", error = null;
		synchronized (this) {
			ex = exchange;
			message = null;
			try {
				readRequest();
				pkg = route(ex.getRequestURI().getPath().substring("/api/v1/msee/".length()).split("/"));
			} catch (Fail f) {
				status = f.status;
				error = f.getMessage();
			} catch (Exception e) {
				status = "error";
				error = e.toString();
			}
			String body = "{\"message\":" + gson.toJson(message) + ",\"error\":" + gson.toJson(error) + ",\"delta_ms\":"
					+ (System.nanoTime() - t0) / 1000000 + ",\"pkg\":" + gson.toJson(pkg) + ",\"status\":\"" + status + "\"}";
			reply(200, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		}
	}

	private Object route(String[] p) throws IOException {
		String a = p[0] + "/" + (p.length > 1 ? p[1] : "");
		switch (a) {
		case "account/registerm":
			return register(q.get("email"), q.get("password"));
		case "account/login": {
			Account u = accounts.get(String.valueOf(q.get("email")).toLowerCase());
			String pw = q.get("password");
			if (u == null || pw == null || u.salt == null || !(hash(u.salt + pw).equals(u.passwordHash) || pw.equals(u.passwordHash))) {
				throw new Fail("invalid_credentials", "Wrong email address or password.");
			}
			message = "Welcome back to MixBit.";
			return signIn(u);
		}
		case "account/loginservice": {
			Identity i = findIdentity();
			if (i == null) {
				throw new Fail("not_found", "This " + SOCIAL[Integer.parseInt(socialType(q.get("social_network")))] + " account is not connected to a MixBit account.");
			}
			Account u = i.owner;
			connect(u);
			message = "Signed in.";
			return signIn(u);
		}
		case "account/logout": {
			Account u = me();
			sessions.remove(session);
			ex.getResponseHeaders().add("Set-Cookie", "session=; Max-Age=0; Path=/");
			return u;
		}
		case "account/validate_email": {
			Account u = tokens.remove(p[2]);
			if (u == null) {
				throw new Fail("not_found", "This validation link is not valid or was used already.");
			}
			u.status = "V";
			message = "Your email address is validated.";
			return signIn(u);
		}
		case "account/registerandroiddevice": {
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			device().regId = q.get("reg_id");
			// names the device for publisher() on requests that carry no device id (cancel_publish)
			ex.getResponseHeaders().add("Set-Cookie", "device=" + device().deviceIdRaw + "; Path=/");
			info.put("status", device().status);
			info.put("proxyUploads", true);
			info.put("downloadLog", downloadLog.contains(device().deviceIdRaw));
			if (sessions.get(session) != null) {
				info.put("socialIdentities", me().socialIdentities);
			}
			return info;
		}
		case "account/upload_log": {
			Path log = root.resolve("logs/" + device().deviceId + ".txt");
			Files.createDirectories(log.getParent());
			Files.write(log, new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(q.get("log")))).readAllBytes());
			downloadLog.remove(device().deviceIdRaw);
			return "success";
		}
		case "account/registersn":
			connect(me());
			return me().socialIdentities;
		case "account/deregistersn":
			me().socialIdentities.removeIf(i -> i.socialType.equals(socialType(q.get("social_network")))
					&& first(q.get("service_user_id"), i.serviceUserId).equals(i.serviceUserId));
			return me().socialIdentities;
		case "account/create": {
			List<String> chosen = new ArrayList<String>();
			for (String s : q.getOrDefault("identity", "").split(",")) {
				chosen.add(socialType(s));
			}
			for (Identity i : me().socialIdentities) {
				i.defaultIdentity = chosen.contains(i.socialType);
			}
			return me().socialIdentities;
		}
		case "videos/recent":
			return list(publicVideos(q.get("project_tag"), ""), true);
		case "videos/featured": {
			List<Video> f = publicVideos(null, "");
			f.removeIf(v -> v.viewCount < 1);
			f.sort(Comparator.comparing((Video v) -> -v.viewCount));
			return list(new ArrayList<Video>(f.subList(0, Math.min(20, f.size()))), true);
		}
		case "videos/by_account": {
			Account u = me();
			return list(videos.values().stream().filter(v -> v.owner == u).collect(Collectors.toList()), false);
		}
		case "search/videos":
			if (!p[2].equals("project")) {
				throw new Fail("not_found", "Only videos are searched.");
			}
			return list(publicVideos(q.get("hash"), q.getOrDefault("q", "")), true);
		case "video/publish2":
			return publish();
		case "video/change_status":
		case "video/cancel_publish": {
			Video v = own(p[2]);
			videos.remove(v.projectId);
			return v;
		}
		case "video/postsn":
		case "video/upload_to_youtube": {
			// a post of the video on one of the signer's connected networks (Google's for YouTube), recorded on the video
			Video v = find(p[2]);
			String type = p[1].equals("postsn") ? socialType(q.get("social_network")) : "3";
			if (me().socialIdentities.stream().noneMatch(i -> i.socialType.equals(type))) {
				throw new Fail("invalid_permissions", "Please connect your " + SOCIAL[Integer.parseInt(type)] + " account first.");
			}
			v.posts.add(p[1].equals("postsn") ? SOCIAL[Integer.parseInt(type)] : "YouTube");
			return "\"" + v.title + "\" is shared on " + String.join(", ", v.posts) + ".";
		}
		case "video/track_view": {
			Video v = find(p[2]);
			v.viewCount++;
			return v;
		}
		case "clip/publish2":
			return publishClip();
		case "venue/lookup":
		case "venue/autocomplete":
			return Venues.find(q.get("loc"), q.get("query"), number("limit", 20));
		case "clip/upload": {
			publisher();
			Path in = root.resolve("in/" + q.get("key")).normalize();
			Files.createDirectories(in.getParent());
			Files.write(in, files.get("clip"));
			return "success";
		}
		default:
			if (p[0].equals("video") && p.length == 2) {
				return find(p[1]);
			}
			throw new Fail("not_found", "Unknown request " + a);
		}
	}

	private Account register(String email, String password) {
		device();
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Fail("validation_failed", "Please enter a valid email address.");
		}
		if (password == null || password.length() < 8) {
			throw new Fail("validation_failed", "Please choose a password of 8 characters or more.");
		}
		if (accounts.containsKey(email.toLowerCase())) {
			throw new Fail("duplicate_entry", "This email address is registered already.");
		}
		Account u = newAccount(email, "U");
		u.salt = hex(16);
		u.passwordHash = hash(u.salt + password);
		String token = hex(16);
		tokens.put(token, u);
		System.out.println("validation mail to " + email + ": mixbit://validate/" + token);
		message = "Please open the email to complete your account registration.";
		return signIn(u);
	}

	private Account newAccount(String name, String status) {
		Account u = new Account();
		u.id = hex(8);
		u.username = name;
		u.status = status;
		u.timeCreated = u.timeUpdated = now();
		if (name != null && name.contains("@")) {
			u.email = name;
		}
		accounts.put(u.email != null ? name.toLowerCase() : "social:" + u.id, u);
		return u;
	}

	/** Opens a session for the account on the device of the request. */
	private Account signIn(Account u) {
		Device d = device();
		if (!u.videoDevices.contains(d)) {
			u.videoDevices.add(d);
		}
		if ("V".equals(u.status)) {
			d.status = "V";
		}
		u.lastLoginTime = now();
		u.lastDeviceUsed = d.deviceIdRaw;
		session = hex(16);
		sessions.put(session, u);
		ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
		return u;
	}

	private Device device() {
		String id = ex.getRequestHeaders().getFirst("X-AVOS-MSEE-ID1");
		if (id == null || id.isEmpty() || id.equals("null")) {
			throw new Fail("validation_failed", "The device id is missing.");
		}
		Device d = devices.get(id);
		if (d == null) {
			d = new Device();
			d.deviceIdRaw = id;
			d.deviceId = hash(id).substring(0, 16);
			d.timeCreated = now();
			devices.put(id, d);
		}
		d.timeUpdated = now();
		return d;
	}

	/** The signed-in account, else the device's own account (publishing without one): the device by its cookie, else its id. */
	private Account publisher() {
		if (sessions.get(session) != null) {
			return me();
		}
		Device d = devices.containsKey(deviceCookie) ? devices.get(deviceCookie) : device();
		if (d.anonymous == null) {
			d.anonymous = newAccount(null, "U");
		}
		return d.anonymous;
	}

	private Account me() {
		Account u = sessions.get(session);
		if (u == null) {
			throw new Fail("expired_session", "Please sign in again.");
		}
		return u;
	}

	private Identity findIdentity() {
		for (Account u : accounts.values()) {
			for (Identity i : u.socialIdentities) {
				if (i.socialType.equals(socialType(q.get("social_network"))) && i.serviceUserId.equals(q.get("service_user_id"))) {
					return i;
				}
			}
		}
		return null;
	}

	/** Adds or updates the posted social identity on the account (a new one is a default publish identity). */
	private void connect(Account u) {
		Identity i = findIdentity();
		if (i != null && i.owner != u) {
			throw new Fail("duplicate_entry", "This " + SOCIAL[Integer.parseInt(i.socialType)] + " account is connected to another MixBit account.");
		}
		if (i == null) {
			i = new Identity();
			i.socialType = socialType(q.get("social_network"));
			i.serviceUserId = q.get("service_user_id");
			i.owner = u;
			i.defaultIdentity = true;
			u.socialIdentities.add(i);
		}
		i.name = first(q.get("service_full_name"), q.get("service_username"));
		i.email = q.get("service_account_identifier");
		i.profileUrl = q.get("profile_url");
		i.profileImageUrl = q.get("profile_image_url");
		i.connections = q.containsKey("social_connections") ? Long.valueOf(q.get("social_connections")) : null;
	}

	/** The backend's number of a network given as number or name. */
	private static String socialType(String s) {
		for (int i = 1; i < SOCIAL.length; i++) {
			if (SOCIAL[i].equalsIgnoreCase(s)) {
				return String.valueOf(i);
			}
		}
		return s;
	}

	private Video publish() throws IOException {
		Account u = publisher();
		Video v = videos.get(q.get("project_id"));
		if (v == null) {
			v = newVideo(u, q.get("project_id"), device().deviceIdRaw, ex.getRequestHeaders().getFirst("Host"));
		} else if (v.owner != u) {
			throw new Fail("invalid_permissions", "This project belongs to another account.");
		}
		v.title = q.get("project_title");
		v.limited = "true".equals(q.get("limited"));
		List<Clip> clips = new ArrayList<Clip>();
		for (String s : q.getOrDefault("clips", "").split(",")) {
			if (!s.isEmpty()) {
				Clip c = clip(v, s);
				c.clipOrder = clips.size();
				clips.add(c);
			}
		}
		v.clips = clips;
		int cover = Arrays.asList(q.getOrDefault("clips", "").split(",")).indexOf(q.get("selected_thumb"));
		v.thumbnailFile = cover >= 0 && clips.get(cover).thumbnailFile != null ? clips.get(cover).thumbnailFile : "thumb.jpg";
		if (q.containsKey("venue_id")) {
			v.venueId = q.get("venue_id");
			v.venueTitle = q.get("venue_title");
			v.venueGeoLat = q.containsKey("venue_geo_lat") ? Double.valueOf(q.get("venue_geo_lat")) : null;
			v.venueGeoLong = q.containsKey("venue_geo_long") ? Double.valueOf(q.get("venue_geo_long")) : null;
		}
		saveFile(v, "thumb.jpg");
		if ("true".equals(q.get("finalize"))) {
			finish(v, q.get("identity"));
			for (String s : q.getOrDefault("sn_posts", "").split(",")) {
				if (!s.isEmpty()) {
					v.posts.add(SOCIAL[Integer.parseInt(socialType(s))]);
				}
			}
		}
		return v;
	}

	private Video newVideo(Account u, String projectId, String deviceId, String host) {
		Video v = new Video();
		v.id = hex(6);
		v.projectId = projectId;
		v.owner = u;
		v.userId = u.id;
		v.deviceId = deviceId;
		v.timeCreated = v.timeUpdated = now();
		v.urlBase = "https://" + host + "/p/" + projectId + "/";
		v.viewingUrl = "//" + host + "/v/" + v.id;
		v.thumbnailFile = "thumb.jpg";
		videos.put(projectId, v);
		return v;
	}

	/**
	 * Final publish: the uploaded clips joined into video.mp4, the clips' start times (and the end) in it from their
	 * durations, and the identities it is posted as.
	 */
	private void finish(Video v, String identities) {
		List<Path> files = new ArrayList<Path>();
		for (Clip c : v.clips) {
			Path f = root.resolve("p/" + v.projectId + "/" + c.filename);
			if (Files.exists(f)) {
				c.videoLength = Media.duration(f);
				files.add(f);
			}
		}
		if (!files.isEmpty()) {
			Media.join(files, root.resolve("p/" + v.projectId + "/video.mp4"));
		}
		v.finished = true;
		v.timeEdited = v.timeUpdated = now();
		v.videoFile = "video.mp4";
		v.timestamps = new ArrayList<Long>();
		long t = 0;
		v.ready = true;
		for (Clip c : v.clips) {
			v.timestamps.add(t);
			t += c.videoLength;
			v.ready &= c.ready;
		}
		v.timestamps.add(t);
		List<String> chosen = new ArrayList<String>();
		for (String s : String.valueOf(identities).split(",")) {
			chosen.add(socialType(s));
		}
		v.socialIdentities = v.owner.socialIdentities.stream().filter(i -> chosen.contains(i.socialType)).collect(Collectors.toList());
	}

	/** A serialized clip "1|c|file|lat|lon|alt|tzMinutes|durationMs" as a clip of the video. */
	private Clip clip(Video v, String s) {
		String[] f = s.split("\\|", -1);
		Clip c = null;
		for (Clip o : v.clips) {
			c = o.filename.equals(f[2]) ? o : c;
		}
		if (c == null) {
			c = new Clip();
			c.clipId = hex(6);
			c.filename = f[2];
			c.projectId = v.projectId;
			c.urlBase = v.urlBase;
			c.timeCreated = now();
		}
		c.geoLat = f[3].isEmpty() ? null : Double.valueOf(f[3]);
		c.geoLong = f[4].isEmpty() ? null : Double.valueOf(f[4]);
		c.altitude = f[5].isEmpty() ? null : Double.valueOf(f[5]);
		c.captureTimeOffsetMin = Long.valueOf(f[6]);
		c.videoLength = Long.valueOf(f[7]);
		return c;
	}

	/** The clip's bytes (one upload, or chunks "<key>.0", "<key>.1", ...) become p/<projectId>/<file>. */
	private Video publishClip() throws IOException {
		Video v = own(q.get("project_id"));
		Clip c = clip(v, q.get("clips"));
		if (!v.clips.contains(c)) {
			c.clipOrder = v.clips.size();
			v.clips.add(c);
		}
		String dev = device().deviceIdRaw;
		Path in = root.resolve("in/" + dev.substring(0, 2) + "/" + dev + "/" + v.projectId.toLowerCase() + "/" + c.filename);
		Path out = root.resolve("p/" + v.projectId + "/" + c.filename), part = Paths.get(in + ".0");
		Files.createDirectories(out.getParent());
		if (Files.exists(in)) {
			Files.move(in, out, StandardCopyOption.REPLACE_EXISTING);
		} else if (Files.exists(part)) {
			try (OutputStream o = Files.newOutputStream(out)) {
				for (int n = 1; Files.exists(part); part = Paths.get(in + "." + n++)) {
					Files.copy(part, o);
					Files.delete(part);
				}
			}
		} else if (!Files.exists(out)) {
			throw new Fail("validation_failed", "The clip " + c.filename + " has not been uploaded.");
		}
		c.ready = true;
		c.thumbnailFile = c.filename + ".jpg";
		saveFile(v, c.thumbnailFile);
		return v;
	}

	private void saveFile(Video v, String name) throws IOException {
		if (files.containsKey("thumbnail")) {
			Path f = root.resolve("p/" + v.projectId + "/" + name);
			Files.createDirectories(f.getParent());
			Files.write(f, files.get("thumbnail"));
		}
	}

	private Video find(String id) {
		for (Video v : videos.values()) {
			if (v.id.equals(id) || v.projectId.equals(id)) {
				return v;
			}
		}
		throw new Fail("not_found", "There is no video " + id + ".");
	}

	private Video own(String id) {
		Video v = find(id);
		if (v.owner != publisher()) {
			throw new Fail("invalid_permissions", "This video belongs to another account.");
		}
		return v;
	}

	/** Public finished videos whose title has the #tag (when given) and the text. */
	private List<Video> publicVideos(String tag, String text) {
		Pattern hash = Pattern.compile(tag == null || tag.isEmpty() ? "" : "(?i)#" + Pattern.quote(tag) + "\\b");
		return videos.values().stream().filter(v -> !v.limited && v.finished && hash.matcher(String.valueOf(v.title)).find()
				&& String.valueOf(v.title).toLowerCase().contains(text.toLowerCase())).collect(Collectors.toList());
	}

	/** Newest first (by time edited or created), not newer than "anchor", from "start", at most "limit". */
	private Map<String, Object> list(List<Video> vs, boolean edited) {
		long anchor = number("anchor", Long.MAX_VALUE), start = number("start", 0), limit = number("limit", Long.MAX_VALUE);
		List<Video> items = vs.stream().filter(v -> (edited ? v.timeEdited : v.timeCreated) <= anchor)
				.sorted(Comparator.comparing((Video v) -> -(edited ? v.timeEdited : v.timeCreated)))
				.skip(start).limit(limit).collect(Collectors.toList());
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("limit", limit == Long.MAX_VALUE ? null : limit);
		m.put("start", start);
		m.put("numItems", items.size());
		m.put("items", items);
		return m;
	}

	private long number(String key, long otherwise) {
		String s = q.get(key);
		return s == null || s.isEmpty() ? otherwise : Long.parseLong(s);
	}

	/** Query and body fields into q (urlencoded or multipart), file parts into files; the session cookie. */
	private void readRequest() throws IOException {
		q = new HashMap<String, String>();
		files = new HashMap<String, byte[]>();
		decode(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			String all = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : all.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
				int h = part.indexOf("\r\n\r\n");
				Matcher m = Pattern.compile("; name=\"([^\"]*)\"").matcher(part);
				if (h > 0 && m.find()) {
					byte[] value = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
					if (part.substring(0, h).contains("filename=")) {
						files.put(m.group(1), value);
					} else {
						q.put(m.group(1), new String(value, StandardCharsets.UTF_8));
					}
				}
			}
		} else {
			decode(new String(body, StandardCharsets.UTF_8));
		}
		Matcher m = Pattern.compile("(?:^|;\\s*)session=([^;]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
		session = m.find() ? m.group(1) : null;
		m = Pattern.compile("(?:^|;\\s*)device=([^;]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
		deviceCookie = m.find() ? m.group(1) : null;
	}

	private void decode(String form) {
		for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		synchronized (this) {
			ex = exchange;
			Path f = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
			boolean found = f.startsWith(root) && Files.isRegularFile(f);
			reply(found ? 200 : 404, found ? Files.readAllBytes(f) : new byte[0], Files.probeContentType(f));
		}
	}

	private void reply(int code, byte[] body, String type) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Wall-clock ms, strictly increasing, so every item has its own place in the lists. */
	private long now() {
		lastTime = Math.max(lastTime + 1, Instant.now().toEpochMilli());
		return lastTime;
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
	}

	private static String hash(String s) {
		try {
			return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String first(String a, String b) {
		return a != null && !a.isEmpty() ? a : b;
	}
}

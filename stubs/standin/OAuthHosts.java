// Stand-in for the Twitter and Tumblr sign-in services (api.twitter.com, www.tumblr.com, api.tumblr.com), served by
// BackendServer: a sign-in service stand-in that signs in one stand-in user on each, Twitter's @standin_tweeter
// (id 2900000001) and Tumblr's "standin-tumblr". OAuth 1.0a as twitter4j and signpost speak it (request token, an
// authorize page that allows at once and redirects to the callback with a verifier, access token), then the user
// calls twitter4j (users/show) and jumblr (user/info, blog followers) make. Tokens are checked, signatures are not.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class OAuthHosts implements HttpHandler {
	private static final long TWITTER_ID = 2900000001L;
	private static final String TWITTER_NAME = "standin_tweeter", TUMBLR_NAME = "standin-tumblr";
	// who follows the stand-in user (on Twitter) and its blog (on Tumblr)
	private static final int FOLLOWERS = 3; // named follower-1, follower-2, ...

	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	// request token -> { service, secret, callback, verifier (once authorized) }
	private final Map<String, String[]> requests = new HashMap<String, String[]>();
	// access token -> service ("api.twitter.com" or "tumblr.com") that issued it
	private final Map<String, String> access = new HashMap<String, String>();

	void register(HttpServer s) {
		for (String path : new String[] { "/oauth/", "/1.1/", "/v2/" }) {
			s.createContext(path, this);
		}
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
		String path = ex.getRequestURI().getPath().replaceAll("/$", "");
		boolean twitter = host.equals("api.twitter.com");
		String service = twitter ? host : "tumblr.com";
		String token = p.get("oauth_token");
		String[] req = requests.get(token);
		// Only the presence of oauth_consumer_key is checked, so any key gets a request token,
		// whereas Twitter and Tumblr refuse consumer keys they did not issue.
		if (path.equals("/oauth/request_token") && p.containsKey("oauth_consumer_key") && p.containsKey("oauth_callback")) {
			String t = hex(), s = hex();
			requests.put(t, new String[] { service, s, p.get("oauth_callback"), null });
			reply(ex, 200, "oauth_token=" + t + "&oauth_token_secret=" + s + "&oauth_callback_confirmed=true");
		} else if ((path.equals("/oauth/authorize") || path.equals("/oauth/authenticate")) && req != null && req[0].equals(service)) {
			req[3] = hex();
			ex.getResponseHeaders().set("Location", req[2] + (req[2].contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + req[3]);
			reply(ex, 302, "");
		} else if (path.equals("/oauth/access_token")) {
			if (req == null || !req[0].equals(service) || req[3] == null || !req[3].equals(p.get("oauth_verifier"))) {
				reply(ex, 401, "Invalid request token or verifier.");
				return;
			}
			requests.remove(token);
			String t = (twitter ? TWITTER_ID + "-" : "") + hex();
			access.put(t, service);
			reply(ex, 200, "oauth_token=" + t + "&oauth_token_secret=" + hex() + (twitter ? "&user_id=" + TWITTER_ID + "&screen_name=" + TWITTER_NAME : ""));
		} else if (!service.equals(access.get(token))) {
			reply(ex, 401, twitter ? "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}" : tumblr(401, "Not Authorized", null));
		} else if (twitter && path.equals("/1.1/users/show.json") && String.valueOf(TWITTER_ID).equals(p.get("user_id"))) {
			reply(ex, 200, gson.toJson(Map.of("id", TWITTER_ID, "id_str", String.valueOf(TWITTER_ID), "name", "Stand-in Tweeter",
					"screen_name", TWITTER_NAME, "followers_count", FOLLOWERS, "created_at", "Sat Jan 04 12:00:00 +0000 2014",
					"profile_image_url_https", "https://api.twitter.com/profile_images/" + TWITTER_ID + "/standin_normal.png")));
		} else if (twitter) {
			reply(ex, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		} else if (path.equals("/v2/user/info")) {
			Map<String, Object> blog = Map.of("name", TUMBLR_NAME, "title", "Stand-in Tumblr", "url", "http://" + TUMBLR_NAME + ".tumblr.com/",
					"followers", FOLLOWERS, "posts", 0, "updated", 0, "primary", true);
			reply(ex, 200, tumblr(200, "OK", Map.of("user", Map.of("name", TUMBLR_NAME, "likes", 0, "following", 0,
					"default_post_format", "html", "blogs", List.of(blog)))));
		} else if (path.equals("/v2/blog/" + TUMBLR_NAME + ".tumblr.com/followers")) {
			List<Object> users = new ArrayList<Object>();
			for (int i = 1; i <= FOLLOWERS; i++) {
				users.add(Map.of("name", "follower-" + i, "following", false, "url", "http://follower-" + i + ".tumblr.com", "updated", 0));
			}
			reply(ex, 200, tumblr(200, "OK", Map.of("total_users", users.size(), "users", users)));
		} else {
			reply(ex, 404, tumblr(404, "Not Found", null));
		}
	}

	/** Tumblr's envelope: {"meta":{"status":..,"msg":..},"response":..} ([] when there is nothing). */
	private String tumblr(int status, String msg, Object response) {
		return gson.toJson(Map.of("meta", Map.of("status", status, "msg", msg), "response", response == null ? List.of() : response));
	}

	/** The query, the form body and the OAuth parameters of the Authorization header, decoded. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String form : new String[] { ex.getRequestURI().getRawQuery(), body }) {
			for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
				String[] kv = pair.split("=", 2);
				p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		Matcher m = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
		while (m.find()) {
			p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		return p;
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (body.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8");
		ex.sendResponseHeaders(code, b.length > 0 ? b.length : -1);
		ex.getResponseBody().write(b);
		ex.close();
	}

	private String hex() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return String.format("%032x", new BigInteger(1, b));
	}
}

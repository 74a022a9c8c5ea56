/*
 * Builds and sends HTTP requests to a JSON web service for video projects, clips, accounts, social
 * networks, venues and search, and turns each JSON reply into a typed result. Each public method
 * assembles an ApiHttpRequest with a URL, POST fields and headers, often signing a path-and-query
 * string with HMAC-SHA256. It then hands the request to executeAsyncImpl or executeSyncImpl. Both
 * executors use one persistent cookie store, so a session cookie set by a login carries over to
 * later calls. Both unwrap the reply envelope through parseResponseWithJsonObjectForPackage and
 * deserialize its "pkg" part into the request's type. Async calls made off the main thread are
 * queued on a single-thread executor, so they are dispatched one at a time in submission order.
 */
package com.avos.mixbit.serverconnection;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.avos.mixbit.AvosBaseActivity;
import com.avos.mixbit.api.datalayer.ApiHttpRequest;
import com.avos.mixbit.api.datalayer.ApiHttpRequest.HttpVerb;
import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.ApiResponse.ResultCode;
import com.avos.mixbit.api.datalayer.ApiServiceCallback;
import com.avos.mixbit.api.datalayer.ApiSyncHttpClient;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandler;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandlerWithMessage;
import com.avos.mixbit.api.datalayer.GlobalGson;
import com.avos.mixbit.api.domain.DeviceRegistrationInfo;
import com.avos.mixbit.api.domain.FoursquareVenueLookup;
import com.avos.mixbit.api.domain.SocialIdentity;
import com.avos.mixbit.api.domain.SocialType;
import com.avos.mixbit.api.domain.VideoClipList;
import com.avos.mixbit.api.domain.VideoProject;
import com.avos.mixbit.api.domain.VideoProjectList;
import com.avos.mixbit.api.domain.VideoUser;
import com.avos.mixbit.utils.DateUtils;
import com.avos.mixbit.utils.LogUtils;
import com.avos.mixbit.utils.UrlUtils;
import com.avos.mixbit.utils.Utils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Contexter;
import com.loopj.android.http.PersistentCookieStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One instance holds the base URL, user agent and cookie store that every request uses.
 * isAuthenticated is only a flag: callers set it, and it is cleared by resetCookies and by
 * expired-session or invalid-credential replies to async calls.
 */
public class MixbitApi {

	/**
	 * The string being signed is encoded with this fixed charset, so the HMAC input bytes do not
	 * depend on the platform default encoding.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");
	
	
	private static final String TAG = MixbitApi.class.getName();
	private static final String HTTP_PROTOCOL = "http://";
	private static final String HTTPS_PROTOCOL = "https://";
	/**
	 * When true, request lines, some POST parameter maps, response bodies and timing figures go to
	 * the debug log. Nothing in this class assigns it after initialization.
	 */
	private boolean logHttp = true;
	/**
	 * Only takes effect when logHttp is also true. The response is then re-parsed into a map and
	 * logged indented, and the async success path also shows a toast with server, client, parse
	 * and pretty-print timings.
	 */
	private boolean logPrettyJson = false;

	private String userAgent;
	/**
	 * The base URL always carries a scheme, after the constructor's normalization. Every method
	 * appends an "/api/v1/msee/..." path to it.
	 */
	private String server;
	private AsyncHttpClient httpClient;
	private JsonParser jsonParser;
	private final PersistentCookieStore cookieStore;
	/**
	 * Cleared here on expired-session or invalid-credential replies and by resetCookies. It is set
	 * only through setAuthenticated, so it reflects what callers reported and is never checked
	 * against the server.
	 */
	private boolean isAuthenticated;
	/**
	 * One core thread, one maximum thread and an unbounded queue, so queued dispatches run
	 * strictly one after another in the order they were submitted.
	 */
	private final ThreadPoolExecutor executor;
	/**
	 * Supplies the Context for the persistent cookie store and the currently active screen that
	 * the timing toast is shown on.
	 */
	private Contexter contexter;
	
	public MixbitApi(String server, String userAgent, boolean useHttps, Contexter contexter)
	{
		this.userAgent = userAgent;
		this.contexter = contexter;
		
		if(!server.startsWith(HTTP_PROTOCOL) && !server.startsWith(HTTPS_PROTOCOL)){
			this.server = String.format("http://%s", server);
		}
		else{
			this.server =  server;
		}
		
		if(useHttps && this.server.startsWith(HTTP_PROTOCOL)){
			this.server = HTTPS_PROTOCOL+this.server.substring(HTTP_PROTOCOL.length());
		}

		httpClient = new AsyncHttpClient();
		jsonParser = new JsonParser();
		executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		
		// Cookies are persisted through the Contexter, so they survive restarts. This same store
		// is passed to each per-request client in the executors, which is how a login session
		// reaches later calls.
		cookieStore = new PersistentCookieStore(this.contexter);
		httpClient.setCookieStore(cookieStore);
	}
	
	/**
	 * These hold the callbacks that receive a request which failed with an expired session
	 * (silent) or invalid credentials (full). When a callback is null, that failure goes to the
	 * request's own handler instead.
	 */
	private ApiServiceCallback silentReauthCallback;
	private ApiServiceCallback fullReauthCallback;

	/**
	 * Drops every stored cookie, so the next request carries no session. The authentication flag
	 * is lowered to match.
	 */
	public void resetCookies(){
		cookieStore.clear();
		
		isAuthenticated = false;
	}
	
	
	/**
	 * Sends a project publish to "video/publish2". preparePublishProjectRequest collects the
	 * fields, signs the request and attaches the device header. projectId must be non-null,
	 * because the signing step calls toString on it.
	 */
	public void publishProjectAsync(String projectTitle, String projectId, Boolean limited, Boolean finalize,
			String[] clips, String selectedClipForVideoThumbnail, String deviceId, Long version,
			File thumbnail, String venueId, String venueTitle, Double venueGeoLat, Double venueGeoLong,
			List<SocialType> snPosts, List<SocialType> socialIdentities,
			AsyncApiResponseHandler<VideoProject> asyncHandler)
	{
		final ApiHttpRequest<VideoProject> request = preparePublishProjectRequest("video/publish2", projectTitle, projectId, limited,
				finalize, clips, selectedClipForVideoThumbnail, deviceId,
				version, thumbnail,
				venueId, venueTitle, venueGeoLat, venueGeoLong,
				snPosts, socialIdentities,
				asyncHandler);
		executeAsyncImpl(request);
	}
	
	/**
	 * Blocks the calling thread until the reply is parsed. It returns null on a non-success
	 * status, a pkg parse failure or a runtime error, so null alone does not say which of these
	 * happened.
	 */
	public VideoProject publishProjectSync(String projectTitle, String projectId, Boolean limited, Boolean finalize,
			String[] clips, String selectedClipForVideoThumbnail, String deviceId, Long version,
			File thumbnail, String venueId, String venueTitle, Double venueGeoLat, Double venueGeoLong,
			List<SocialType> snPosts, List<SocialType> socialIdentities)
	{
		final ApiHttpRequest<VideoProject> request = preparePublishProjectRequest("video/publish2", projectTitle, projectId, limited,
				finalize, clips, selectedClipForVideoThumbnail, deviceId,
				version, thumbnail,
				venueId, venueTitle, venueGeoLat, venueGeoLong,
				snPosts, socialIdentities,
				null);
		return executeSyncImpl(request, VideoProject.class);
	}
	
	
	/**
	 * Reuses the project builder against "clip/publish2" with title, venue and social fields set
	 * to null and both flags false. The signed string therefore carries an empty title and "false"
	 * for limited and finalize.
	 */
	public void publishClipAsync(String projectId, Long version,
			String[] clips, String deviceId, File thumbnail,
			AsyncApiResponseHandler<VideoProject> asyncHandler)
	{
		final ApiHttpRequest<VideoProject> request = preparePublishProjectRequest("clip/publish2", null, projectId, false,
				false, clips, null, deviceId,
				version, thumbnail,
				null, null, null, null,
				null, null,
				asyncHandler);
		executeAsyncImpl(request);
	}
	
	
	/**
	 * A GET whose signature covers exactly the URL tail after the server, so the server can
	 * recompute it. For project "abc" with sourceValue 3, the signed string is
	 * "/api/v1/msee/video/postsn/abc?social_network=3". projectId is inserted without URL
	 * encoding.
	 */
	public void postSocialNetworkAsync(String projectId, SocialType socialType, String deviceId, final AsyncApiResponseHandler<String> asyncHandler)
	{
		final String url = String.format("%s/api/v1/msee/video/postsn/%s?social_network=%d", server, projectId, socialType.sourceValue());
		final ApiHttpRequest<String> request = new ApiHttpRequest<String>(HttpVerb.GET, url, asyncHandler);

		String xheader = secretHashImpl(String.format("/api/v1/msee/video/postsn/%s?social_network=%d", projectId, socialType.sourceValue()));
		request.addXHeader("X-AVOSAPI-KEY-A", xheader);
		request.addXHeader("X-AVOS-MSEE-ID1", deviceId);
		
		if(logHttp)
		{
			Log.d(TAG, String.format("%s %s", request.getVerb().toString(), request.getUrl()));
		}
		
		executeAsyncImpl(request);
	}
	
	/**
	 * Device facts are read from the given Context inside prepareRegisterDeviceRequest, so the
	 * Context must be able to provide telephony and window services.
	 */
	public void registerAndroidDeviceAsync(String gcmRegId, String deviceId,
			Context context, final AsyncApiResponseHandler<DeviceRegistrationInfo> asyncHandler)
	{
		final ApiHttpRequest<DeviceRegistrationInfo> request = prepareRegisterDeviceRequest(gcmRegId, deviceId, context, asyncHandler);
		executeAsyncImpl(request);
	}
	
	/**
	 * This is the blocking form of device registration. It returns null when the status is not
	 * success or when the pkg cannot be parsed.
	 */
	public DeviceRegistrationInfo registerAndroidDeviceSync(String gcmRegId, String deviceId, Context context)
	{
		final ApiHttpRequest<DeviceRegistrationInfo> request = prepareRegisterDeviceRequest(gcmRegId, deviceId, context, null);
		return executeSyncImpl(request, DeviceRegistrationInfo.class);
	}
	
	/**
	 * The text is gzipped and base64-encoded, then sent as the POST field "log". The signed string
	 * embeds the same encoded value as a query parameter, even though the request is a POST.
	 */
	public void uploadLogAsync(String log, String deviceId, final AsyncApiResponseHandler<String> asyncHandler)
	{
		try
		{
			String gzipBase64Log = Utils.gzipBase64(log);
			
			final String url = String.format("%s/api/v1/msee/account/upload_log", server);
			final ApiHttpRequest<String> request = new ApiHttpRequest<String>(HttpVerb.POST, url, asyncHandler);
			request.addPostVariable("log", gzipBase64Log);

			String xheader = secretHashImpl(String.format("/api/v1/msee/account/upload_log?log=%s", gzipBase64Log));
			request.addXHeader("X-AVOSAPI-KEY-A", xheader);
			request.addXHeader("X-AVOS-MSEE-ID1", deviceId);
			
			if(logHttp)
			{
				Log.d(TAG, String.format("%s %s", request.getVerb().toString(), request.getUrl()));
			}
			
			executeAsyncImpl(request);
		}
		catch(IOException ex){
			Log.e(TAG, LogUtils.getStackTrace(ex));
		}
	}
	
	/**
	 * Uses the current tick count as a nonce, so each signed string differs from the last. The
	 * same nonce goes into both the URL and the signature.
	 */
	public void uploadVideoToYouTubeAsync(String projectId, String deviceId, final AsyncApiResponseHandler<String> asyncHandler)
	{
		final String nonce = String.valueOf(DateUtils.nowAsTicks());
		
		final String url = String.format("%s/api/v1/msee/video/upload_to_youtube/%s?nonce=%s", server, projectId, nonce);
		final ApiHttpRequest<String> request = new ApiHttpRequest<String>(HttpVerb.GET, url, asyncHandler);

		String xheader = secretHashImpl(String.format("/api/v1/msee/video/upload_to_youtube/%s?nonce=%s", projectId, nonce));
		request.addXHeader("X-AVOSAPI-KEY-A", xheader);
		request.addXHeader("X-AVOS-MSEE-ID1", deviceId);
		
		// Overrides the client timeout with 60 000 ms (60 × 1000) for this request alone.
		request.setTimeoutOverrideMs(60*1000);
		
		executeAsyncImpl(request);
	}
	
	/**
	 * Each argument is optional, and a null or empty one is simply left out of the POST body. This
	 * request is neither signed nor tagged with a device header.
	 */
	public void autocompleteVenueAsync(Double lat, Double lng, String query, Long limit, final AsyncApiResponseHandler<FoursquareVenueLookup> asyncHandler)
	{
		final String url = String.format("%s/api/v1/msee/venue/autocomplete", server);
		final ApiHttpRequest<FoursquareVenueLookup> request = new ApiHttpRequest<FoursquareVenueLookup>(HttpVerb.POST, url, asyncHandler);

		// "loc" is sent only when both coordinates are present, as "lat,lng" built from the
		// fixed-format strings that Utils produces.
		if(lat != null && lng !=null){
			request.addPostVariable("loc", String.format(Locale.US, "%s,%s",Utils.asFixedDoubleForMobile(lat), Utils.asFixedDoubleForMobile(lng)));
		}
		if(!Utils.isNullOrEmptyString(query)){
			request.addPostVariable("query", query);
		}
		if(limit != null){
			request.addPostVariable("limit", limit.toString());
		}
		executeAsyncImpl(request);
	}
	
	/**
	 * This is the same venue request as autocompleteVenueAsync, but without a query string.
	 */
	public void lookupVenueAsync(Double lat, Double lng, Long limit, final AsyncApiResponseHandler<FoursquareVenueLookup> asyncHandler)
	{
		final String url = String.format("%s/api/v1/msee/venue/lookup", server);
		final ApiHttpRequest<FoursquareVenueLookup> request = new ApiHttpRequest<FoursquareVenueLookup>(HttpVerb.POST, url, asyncHandler);

		if(lat != null && lng !=null){
			request.addPostVariable("loc", String.format(Locale.US, "%s,%s",Utils.asFixedDoubleForMobile(lat), Utils.asFixedDoubleForMobile(lng)));
		}
		if(limit != null){
			request.addPostVariable("limit", limit.toString());
		}
		executeAsyncImpl(request);
	}
	
	/**
	 * A plain password is preferred over the hash. If both are null or empty, no "password" field
	 * is sent at all. isReauth must be non-null, because it is unboxed when a failure is handled.
	 * When true, an expired or invalid reply goes straight to the handler instead of starting
	 * another reauthentication.
	 */
	public void loginAsync(String email, String password, String passwordHash, String deviceId,
			Boolean isReauth, final AsyncApiResponseHandlerWithMessage<VideoUser> asyncHandler)
	{
		final String url = String.format("%s/api/v1/msee/account/login", server);
		final ApiHttpRequest<VideoUser> request = new ApiHttpRequest<VideoUser>(HttpVerb.POST, url, asyncHandler);

		request.addPostVariable("email", email);
		if(!Utils.isNullOrEmptyString(password)) {
			request.addPostVariable("password", password);
		} else if(!Utils.isNullOrEmptyString(passwordHash)) {
			request.addPostVariable("password", passwordHash);
		}
		// Login is not signed. Only the device header is attached.
		request.addXHeader("X-AVOS-MSEE-ID1", deviceId);
		
		if(logHttp)
		{
			Log.d(TAG, String.format("%s %s", request.getVerb().toString(), request.getUrl()));
		}
		
		executeAsyncImpl(request, isReauth);
	}
	
	/**
	 * The signature covers only the path. In that path the network type is formatted with %s, so
	 * it uses the enum's toString, while the POST field carries the numeric sourceValue.
	 * serviceUserId appears in the path without encoding.
	 */
	public void loginServiceAsync(SocialType socialNetworkType, String serviceUserId, String serviceUsername,
			String serviceFullName, String serviceAccountIdentifier, String profileUrl, String profileImageUrl,
			Long socialConnections, String token, String secret,
			String deviceId, final AsyncApiResponseHandlerWithMessage<VideoUser> asyncHandler)
	{
		final String path = String.format("/api/v1/msee/account/loginservice/%s/%s", socialNetworkType, serviceUserId);
		final String url = String.format("%s%s",
				 server,
				 path);

		final ApiHttpRequest<VideoUser> request = new ApiHttpRequest<VideoUser>(HttpVerb.POST, url, asyncHandler);

		String xheader = secretHashImpl(path);
		request.addXHeader("X-AVOSAPI-KEY-A", xheader);
		request.addXHeader("X-AVOS-MSEE-ID1", deviceId);
		
		// The query string returned by the helper is not used here, because this request signs
		// only its path.
		addSocialNetworkParams(request,
				socialNetworkType, serviceUserId, serviceUsername,
				serviceFullName, serviceAccountIdentifier,
				profileUrl, profileImageUrl,
				socialConnections, token, secret);
		
		if(logHttp)
		{
			Log.d(TAG, String.format("%s %s", request.getVerb().toString(), request.getUrl()));
		}
		
		executeAsyncImpl(request);
	}	
	
	/**
	 * Passed as a reauthentication request, so an expired-session reply to logout goes to the
	 * handler and is not routed to the reauth callbacks.
	 */
	public void logoutAsync(final AsyncApiResponseHandler<VideoUser> asyncHandler) {

		final String url = String.format("%s/api/v1/msee/account/logout", server);
		final ApiHttpRequest<VideoUser> request = new ApiHttpRequest<VideoUser>(HttpVerb.GET, url, asyncHandler);

		executeAsyncImpl(request, true);
	}
	
	/**
	 * Adds each non-null field as a POST variable. At the same time it builds a query string of
	 * the same fields in a fixed order, with string values URL-encoded and numbers printed as
	 * decimals. With only serviceUserId "u1" and token "t" set, it returns
	 * "service_user_id=u1&token=t". With every field null, it returns the empty string.
	 */
	private String addSocialNetworkParams(ApiHttpRequest<?> request, SocialType socialNetworkType, String serviceUserId, String serviceUsername,
			String serviceFullName, String serviceAccountIdentifier, String profileUrl, String profileImageUrl,
			Long socialConnections, String token, String secret)
	{
		final StringBuilder sb = new StringBuilder();
		
		if(socialNetworkType != null){
			request.addPostVariable("social_network", String.valueOf(socialNetworkType.sourceValue()));
			sb.append(String.format("&social_network=%d", socialNetworkType.sourceValue()));
		}
		
		if(serviceUserId != null){
			request.addPostVariable("service_user_id", serviceUserId);
			sb.append(String.format("&service_user_id=%s", UrlUtils.encode(serviceUserId)));
		}
		
		if(serviceUsername != null){
			request.addPostVariable("service_username", serviceUsername);
			sb.append(String.format("&service_username=%s", UrlUtils.encode(serviceUsername)));
		}

		if(serviceFullName != null){
			request.addPostVariable("service_full_name", serviceFullName);
			sb.append(String.format("&service_full_name=%s", UrlUtils.encode(serviceFullName)));
		}

		if(serviceAccountIdentifier != null){
			request.addPostVariable("service_account_identifier", serviceAccountIdentifier);
			sb.append(String.format("&service_account_identifier=%s", UrlUtils.encode(serviceAccountIdentifier)));
		}

		if(profileUrl != null){
			request.addPostVariable("profile_url", profileUrl);
			sb.append(String.format("&profile_url=%s", UrlUtils.encode(profileUrl)));
		}

		if(profileImageUrl != null){
			request.addPostVariable("profile_image_url", profileImageUrl);
			sb.append(String.format("&profile_image_url=%s", UrlUtils.encode(profileImageUrl)));
		}

		if(socialConnections != null){
			request.addPostVariable("social_connections", String.valueOf(socialConnections));
			sb.append(String.format("&social_connections=%d", socialConnections));
		}

		if(token != null){
			request.addPostVariable("token", token);
			sb.append(String.format("&token=%s", UrlUtils.encode(token)));
		}

		if(secret != null){
			request.addPostVariable("secret", secret);
			sb.append(String.format("&secret=%s", UrlUtils.encode(secret)));
		}
		
		// Each fragment is prefixed with '&', so the first one is stripped to give a bare query
		// string.
		return sb.toString().startsWith("&") ? sb.toString().substring(1) : sb.toString();
	}
	
	
	/**
	 * A plain email account with no social identity. Every social field is passed as null, so the
	 * full overload adds none of them.
	 */
	public void registerAccountAsync(String email,
			String password, String deviceId,
			final AsyncApiResponseHandler<VideoUser> asyncHandler)
	{
		registerAccountAsync(email, password, deviceId,
				null, null, null, null, null, null, null, null, null, null,
				asyncHandler);
	}
	
	/**
	 * A null password becomes the empty string in both the POST body and the signature. Email and
	 * password are placed into the signed string without URL encoding. The social fields are
	 * posted but are not part of the signature.
	 */
	public void registerAccountAsync(String email,
			String password, String deviceId, SocialType serviceNetworkType, String serviceUserId, String serviceUsername,
			String serviceFullName, String serviceAccountIdentifier, String profileUrl, String profileImageUrl,
			Long socialConnections, String token, String secret,
			final AsyncApiResponseHandler<VideoUser> asyncHandler)
	{
		final String url = String.format("%s/api/v1/msee/account/registerm", server);
		final ApiHttpRequest<VideoUser> request = new ApiHttpRequest<VideoUser>(HttpVerb.POST, url, asyncHandler);

		request.addPostVariable("email", email);
		if(password == null){
			password = "";
		}
		request.addPostVariable("password", password);
		String path = String.format("/api/v1/msee/account/registerm?email=%s&password=%s", email, password);
		String xheader = secretHashImpl(path);
		request.addXHeader("X-AVOSAPI-KEY-A", xheader);
		request.addXHeader("X-AVOS-MSEE-ID1", deviceId);
		
		addSocialNetworkParams(request,
				serviceNetworkType, serviceUserId, serviceUsername,
				serviceFullName, serviceAccountIdentifier,
				profileUrl, profileImageUrl,
				socialConnections, token, secret);
		
		if(logHttp){
			Log.d(TAG, String.format("%s %s", request.getVerb().toString(), request.getUrl()));
		}
		
		executeAsyncImpl(request);
	}
	
	
	/**
	 * Unlike the other social calls, "social_network" is sent as the enum's name rather than its
	 * numeric sourceValue. This request carries no signature and no device header.
	 */
	public void unregisterSocialNetworkAsync(SocialType socialNetworkType, String serviceUserId,
			final AsyncApiResponseHandlerWithMessage<SocialIdentity[]> asyncHandler) {
		final String url = String.format("%s/api/v1/msee/account/deregistersn", server);
		final ApiHttpRequest<SocialIdentity[]> request = new ApiHttpRequest<SocialIdentity[]>(HttpVerb.POST, url, asyncHandler);
		
		if(socialNetworkType != null){
			request.addPostVariable("social_network", socialNetworkType.name());
		}
		if(serviceUserId != null) {
			request.addPostVariable("service_user_id", serviceUserId);
		}
		request.addPostVariable("getsi", "true");  // "get social identities"
		if(logHttp){
			Log.d(TAG, String.format("%s %s", request.getVerb().toString(), request.getUrl()));
			Log.d(TAG, request.getRequestPostParams().toString());
		}
		
		executeAsyncImpl(request);
	}
	
	
	/**
	 * The signature covers the path plus the social query string returned by
	 * addSocialNetworkParams. "getsi" is posted after that string is built, so it is not signed.
	 */
	public void registerSocialNetworkAsync(SocialType socialNetworkType, String serviceUserId, String serviceUsername,
			String serviceFullName, String serviceAccountIdentifier, String profileUrl, String profileImageUrl,
			Long socialConnections, String token, String secret, String deviceId,
			final AsyncApiResponseHandlerWithMessage<SocialIdentity[]> asyncHandler)
	{
		final String url = String.format("%s/api/v1/msee/account/registersn", server);
		final ApiHttpRequest<SocialIdentity[]> request = new ApiHttpRequest<SocialIdentity[]>(HttpVerb.POST, url, asyncHandler);
		
		String proposedParams = addSocialNetworkParams(request,
				socialNetworkType, serviceUserId, serviceUsername,
				serviceFullName, serviceAccountIdentifier,
				profileUrl, profileImageUrl,
				socialConnections, token, secret);
		
		request.addPostVariable("getsi", "true");  // "get social identities"
		
		// TODO: Validate URL encoding.
		String xheader = secretHashImpl("/api/v1/msee/account/registersn?"+proposedParams);
		request.addXHeader("X-AVOSAPI-KEY-A", xheader);
		request.addXHeader("X-AVOS-MSEE-ID1", deviceId);
		
		if(logHttp){
			Log.d(TAG, String.format("%s %s", request.getVerb().toString(), request.getUrl()));
		}
		
		executeAsyncImpl(request);
	}
	
	public void getSocialNetworksAsync(final AsyncApiResponseHandler<SocialType[]> asyncHandler){
		final String url = String.format("%s/api/v1/msee/account/getsn", server);
		final ApiHttpRequest<SocialType[]> request = new ApiHttpRequest<SocialType[]>(HttpVerb.GET, url, asyncHandler);
		executeAsyncImpl(request);
	}
	
	public void getSocialIdentitiesAsync(final AsyncApiResponseHandler<SocialIdentity[]> asyncHandler){
		final String url = String.format("%s/api/v1/msee/account/social_identities", server);
		final ApiHttpRequest<SocialIdentity[]> request = new ApiHttpRequest<SocialIdentity[]>(HttpVerb.GET, url, asyncHandler);
		if (logHttp) {
			Log.d(TAG, String.format("%s %s", request.getVerb().toString(), request.getUrl()));
		}
		executeAsyncImpl(request);
	}
	
	/**
	 * The list is joined by Utils.asStringList and placed straight into the query string without
	 * further encoding.
	 */
	public void setDefaultSocialIdentitiesAsync(final List<SocialType> identityList, final AsyncApiResponseHandler<SocialIdentity[]> asyncHandler){
		final String url = String.format("%s/api/v1/msee/account/create/identities?identity=%s", server, Utils.asStringList(identityList));
		final ApiHttpRequest<SocialIdentity[]> request = new ApiHttpRequest<SocialIdentity[]>(HttpVerb.GET, url, asyncHandler);
		if (logHttp) {
			Log.d(TAG, String.format("%s %s", request.getVerb().toString(), request.getUrl()));
		}
		executeAsyncImpl(request);
	}
	
	/**
	 * The token becomes a path segment as given, without URL encoding.
	 */
	public void validateEmailTokenAsync(final String token, final String deviceId, final AsyncApiResponseHandler<VideoUser> asyncHandler){
		final String url = String.format("%s/api/v1/msee/account/validate_email/%s", server, token);
		final ApiHttpRequest<VideoUser> request = new ApiHttpRequest<VideoUser>(HttpVerb.GET, url, asyncHandler);
		request.addXHeader("X-AVOS-MSEE-ID1", deviceId);
		executeAsyncImpl(request);
	}
	
	/**
	 * Every query parameter is always present. A null argument becomes an empty value, so a null
	 * anchor yields "anchor=". Only projectTag is URL-encoded.
	 */
	public void getPublicStreamAsync(Long anchor, Long limit, String projectTag,
			AsyncApiResponseHandler<VideoProjectList> asyncHandler) {
		
		final String url = String.format("%s/api/v1/msee/videos/recent?anchor=%s&limit=%s&project_tag=%s",
				server,
				anchor != null ? String.valueOf(anchor) : "",
				limit != null ? String.valueOf(limit) : "",
				projectTag != null ? UrlUtils.encode(projectTag) : ""
				);
		
		final ApiHttpRequest<VideoProjectList> request = new ApiHttpRequest<VideoProjectList>(HttpVerb.GET, url, asyncHandler);
		
		executeAsyncImpl(request);
	}
	
	/**
	 * The signature covers the path and query including any empty values. With a null anchor and a
	 * limit of 20, the signed string is "/api/v1/msee/videos/featured?anchor=&limit=20".
	 */
	public void getPublicFeaturedStreamAsync(Long anchor, Long limit, String deviceId,
			AsyncApiResponseHandler<VideoProjectList> asyncHandler) {
		
		final String path = String.format("/api/v1/msee/videos/featured?anchor=%s&limit=%s",
				anchor != null ? String.valueOf(anchor) : "",
				limit != null ? String.valueOf(limit) : ""
				);
		
		final String url = String.format("%s%s",
				server,
				path);
		
		final ApiHttpRequest<VideoProjectList> request = new ApiHttpRequest<VideoProjectList>(HttpVerb.GET, url, asyncHandler);
		
		String xheader = secretHashImpl(path);
		request.addXHeader("X-AVOSAPI-KEY-A", xheader);
		request.addXHeader("X-AVOS-MSEE-ID1", deviceId);
		
		executeAsyncImpl(request);
	}
	
	/**
	 * Null anchor or limit become empty query values. The device header is attached, but no
	 * signature.
	 */
	public void getVideosByAccountAsync(Long anchor, Long limit, String deviceId, AsyncApiResponseHandler<VideoProjectList> asyncHandler){
		final String url = String.format("%s/api/v1/msee/videos/by_account?anchor=%s&limit=%s", server,
				anchor != null ? String.valueOf(anchor) : "",
				limit != null ? String.valueOf(limit) : ""
				);
		final ApiHttpRequest<VideoProjectList> request = new ApiHttpRequest<VideoProjectList>(HttpVerb.GET, url, asyncHandler);
		request.addXHeader("X-AVOS-MSEE-ID1", deviceId);
		executeAsyncImpl(request);
	}
	
	public void getVideoProjectAsync(String projectId, AsyncApiResponseHandler<VideoProject> asyncHandler) {
		final String url = String.format("%s/api/v1/msee/video/%s", server, projectId);
		final ApiHttpRequest<VideoProject> request = new ApiHttpRequest<VideoProject>(HttpVerb.GET, url, asyncHandler);
		executeAsyncImpl(request);
	}
	
	/**
	 * Empty strings and null values are left out. "private" is sent only when priv is true, so
	 * false or null sends no privacy field. Coordinates use the same fixed formatting as
	 * publishing.
	 */
	public void updateVideoAsync(String videoId, String deviceId, String projectTitle, Boolean priv, String venueId, String venueTitle,
			Double venueGeoLat, Double venueGeoLong,
			AsyncApiResponseHandler<VideoProject> asyncHandler) {
		final String url = String.format("%s/api/v1/msee/video/update/%s", server, videoId);
		final ApiHttpRequest<VideoProject> request = new ApiHttpRequest<VideoProject>(HttpVerb.POST, url, asyncHandler);

		if(!Utils.isNullOrEmptyString(projectTitle)){
			request.addPostVariable("project_title", projectTitle);
		}
		if(priv != null && priv){
			request.addPostVariable("private", String.valueOf(priv));
		}
		if(!Utils.isNullOrEmptyString(venueId)){
			request.addPostVariable("venue_id", venueId);
		}
		if(!Utils.isNullOrEmptyString(venueTitle)){
			request.addPostVariable("venue_title", venueTitle);
		}
		if(venueGeoLat != null){
			request.addPostVariable("venue_geo_lat", Utils.asFixedDoubleForMobile(venueGeoLat));
		}
		if(venueGeoLong != null){
			request.addPostVariable("venue_geo_long", Utils.asFixedDoubleForMobile(venueGeoLong));
		}
		request.addXHeader("X-AVOS-MSEE-ID1", deviceId);
		
		executeAsyncImpl(request);
	}
	
	/**
	 * Sent as a GET to the status-change endpoint. The reply is parsed as a VideoProject.
	 */
	public void deleteVideoAsync(final String videoId, final AsyncApiResponseHandler<VideoProject> asyncHandler) {
		final String url = String.format("%s/api/v1/msee/video/change_status/%s", server, videoId);
		final ApiHttpRequest<VideoProject> request = new ApiHttpRequest<VideoProject>(HttpVerb.GET, url, asyncHandler);
		executeAsyncImpl(request);
	}
	
	public void incrementVideoViewCountAsync(final String videoId, final AsyncApiResponseHandler<VideoProject> asyncHandler) {
		final String url = String.format("%s/api/v1/msee/video/track_view/%s", server, videoId);
		final ApiHttpRequest<VideoProject> request = new ApiHttpRequest<VideoProject>(HttpVerb.GET, url, asyncHandler);
		executeAsyncImpl(request);
	}
	
	public void cancelPublishProjectAsync(String projectId, AsyncApiResponseHandler<VideoProject> asyncHandler){
		final String url = String.format("%s/api/v1/msee/video/cancel_publish/%s", server, projectId);
		final ApiHttpRequest<VideoProject> request = new ApiHttpRequest<VideoProject>(HttpVerb.GET, url, asyncHandler);
		executeAsyncImpl(request);
	}
	
	/**
	 * Blocking variant built with no handler. It returns the parsed project, or null on any
	 * non-success or error.
	 */
	public VideoProject cancelPublishProjectSync(String projectId) {
		final String url = String.format("%s/api/v1/msee/video/cancel_publish/%s", server, projectId);
		final ApiHttpRequest<VideoProject> request = new ApiHttpRequest<VideoProject>(HttpVerb.GET, url, null);
		return executeSyncImpl(request, VideoProject.class);
	}
	
	/**
	 * The stream is attached as the multipart part "clip". The signature covers only the key and a
	 * tick-based nonce, never the stream's bytes. The result is the pkg deserialized as a String,
	 * or null.
	 */
	public String uploadClipSync(String deviceId, String key, InputStream is)
	{
		final String url = String.format("%s/api/v1/msee/clip/upload", server);
		final ApiHttpRequest<String> request = new ApiHttpRequest<String>(HttpVerb.POST, url, null);

		request.addPostVariable("key", key);
		request.addInputStream("clip", is);
		
		String nonce = String.valueOf(DateUtils.nowAsTicks());
		request.addPostVariable("nonce", nonce);

		String xheader = secretHashImpl(String.format("/api/v1/msee/clip/upload?key=%s&nonce=%s", key, nonce));
		request.addXHeader("X-AVOSAPI-KEY-A", xheader);
		request.addXHeader("X-AVOS-MSEE-ID1", deviceId);
		
		return executeSyncImpl(request, String.class);
	}
	
	public void searchForVideosAsync(String query, Long start, Long limit, AsyncApiResponseHandler<VideoProjectList> asyncHandler){
		final String url = generateSearchForVideosOrClipsAsync("project", query, start, limit);
		final ApiHttpRequest<VideoProjectList> request = new ApiHttpRequest<VideoProjectList>(HttpVerb.GET, url, asyncHandler);
		if(logHttp){
			Log.d(TAG, String.format("%s %s", request.getVerb().toString(), request.getUrl()));
		}
		executeAsyncImpl(request);
	}
	
	public void searchForClipsAsync(String query, Long start, Long limit, AsyncApiResponseHandler<VideoClipList> asyncHandler){
		final String url = generateSearchForVideosOrClipsAsync("clip", query, start, limit);
		final ApiHttpRequest<VideoClipList> request = new ApiHttpRequest<VideoClipList>(HttpVerb.GET, url, asyncHandler);
		if(logHttp){
			Log.d(TAG, String.format("%s %s", request.getVerb().toString(), request.getUrl()));
		}
		executeAsyncImpl(request);
	}
	
	/**
	 * A query that starts with '#' becomes a hashtag search. For example, "#cats" gives q="" and
	 * hash="cats", while "cats" gives q="cats" and hash="". Both parameters always appear,
	 * URL-encoded. Null start or limit become empty values.
	 */
	private String generateSearchForVideosOrClipsAsync(String projectOrClip, String query, Long start, Long limit){
		String q = "", h = "";
		if(!Utils.isNullOrEmptyString(query)){
			if(query.startsWith("#")){
				h = query.substring(1);
			}
			else{
				q = query;
			}
		}
		
		final String url = String.format("%s/api/v1/msee/search/videos/%s?q=%s&hash=%s&start=%s&limit=%s", server, projectOrClip,
				UrlUtils.encode(q), UrlUtils.encode(h),
				start != null ? String.valueOf(start) : "",
				limit != null ? String.valueOf(limit) : "");
		
		return url;
	}
	
	public void searchForRelatedVideosAsync(String videoId, Long start, Long limit, AsyncApiResponseHandler<VideoProjectList> asyncHandler){
		final String url = generateSearchForRelatedVideosOrClipsAsync("project", videoId, start, limit);
		final ApiHttpRequest<VideoProjectList> request = new ApiHttpRequest<VideoProjectList>(HttpVerb.GET, url, asyncHandler);
		if(logHttp){
			Log.d(TAG, String.format("%s %s", request.getVerb().toString(), request.getUrl()));
		}
		executeAsyncImpl(request);
	}
	
	public void searchForRelatedClipsAsync(String clipId, Long start, Long limit, AsyncApiResponseHandler<VideoClipList> asyncHandler){
		final String url = generateSearchForRelatedVideosOrClipsAsync("clip", clipId, start, limit);
		final ApiHttpRequest<VideoClipList> request = new ApiHttpRequest<VideoClipList>(HttpVerb.GET, url, asyncHandler);
		if(logHttp){
			Log.d(TAG, String.format("%s %s", request.getVerb().toString(), request.getUrl()));
		}
		executeAsyncImpl(request);
	}
	
	/**
	 * The id is inserted without URL encoding, while null start or limit become empty values.
	 */
	private String generateSearchForRelatedVideosOrClipsAsync(String projectOrClip, String videoOrClipId, Long start, Long limit){
		final String url = String.format("%s/api/v1/msee/search/related/%s?id=%s&start=%s&limit=%s", server, projectOrClip,
				videoOrClipId,
				start != null ? String.valueOf(start) : "",
				limit != null ? String.valueOf(limit) : "");
		
		return url;
	}
	
	/**
	 * This is an unsigned GET with no device header. Null paging arguments become empty query
	 * values.
	 */
	public void getMySavedClipsAsync(Long anchor, Long limit, AsyncApiResponseHandler<VideoClipList> asyncHandler){
		final String url = String.format("%s/api/v1/msee/clips/saved?anchor=%s&limit=%s", server,
				anchor != null ? String.valueOf(anchor) : "",
				limit != null ? String.valueOf(limit) : ""
				);
		final ApiHttpRequest<VideoClipList> request = new ApiHttpRequest<VideoClipList>(HttpVerb.GET, url, asyncHandler);
		if(logHttp){
			Log.d(TAG, String.format("%s %s", request.getVerb().toString(), request.getUrl()));
		}
		executeAsyncImpl(request);
	}
	
	public void getClipsByAccountAsync(Long anchor, Long limit, AsyncApiResponseHandler<VideoClipList> asyncHandler){
		final String url = String.format("%s/api/v1/msee/clips/by_account?anchor=%s&limit=%s", server,
				anchor != null ? String.valueOf(anchor) : "",
				limit != null ? String.valueOf(limit) : ""
				);
		final ApiHttpRequest<VideoClipList> request = new ApiHttpRequest<VideoClipList>(HttpVerb.GET, url, asyncHandler);
		if(logHttp){
			Log.d(TAG, String.format("%s %s", request.getVerb().toString(), request.getUrl()));
		}
		executeAsyncImpl(request);
	}
	

	public boolean isAuthenticated(){
		return isAuthenticated;
	}

	public void setAuthenticated(boolean isAuthenticated){
		this.isAuthenticated = isAuthenticated;
	}

	// Cuts the raw "pkg" JSON out of the response so it can be deserialized later against the request's type.
	private ApiResponse parseResponseWithJsonObjectForPackage(String response)
	{
		int l1 = Utils.isNullOrEmptyString(response) ? -1 : response.indexOf("\"pkg\":");
		// When "pkg" is missing, or the response starts with it, l2 is forced to -1, which sends
		// parsing to the tree-based fallback.
		int l2 = l1 <= 0 ? -1 : response.lastIndexOf(",\"status\":");
		ApiResponse api;
		if((l1 >= 0) && (l2 > 0) && (l2 > l1)){
			// Adding 6 skips the six characters of "pkg": so that the substring starts at the
			// payload's first character.
			String pkgResponse = response.substring(l1+6, l2);
			String responsePrime = new StringBuilder(response.substring(0, l1+6)).append("null").append(response.substring(l2)).toString();
			api = GlobalGson.getGson().fromJson(responsePrime, ApiResponse.class);
			api.setPkg(pkgResponse);
		}
		else{
			// Fallback: parse the whole body as a tree, detach pkg, and map the rest onto
			// ApiResponse. A JSON null pkg becomes a Java null. Any exception, including a null
			// body or a top-level value that is not an object, yields a connection_failure
			// response.
			try {
				JsonObject o = (JsonObject) jsonParser.parse(response);
				JsonElement pkg = null;
				if(o.has("pkg")){
					pkg = o.get("pkg");
					if(pkg.isJsonNull()){
						pkg = null;
					}
					o.remove("pkg");
				}
				api = GlobalGson.getGson().fromJson(o, ApiResponse.class);
				api.setPkg(pkg);
			} catch (Exception e) {
				api = new ApiResponse();
				api.setStatus(ResultCode.connection_failure);
				api.setError("We've detected a break in the internet connection.  Please try your request again.");
			}
			
		}
		return api;
	}
	
	/**
	 * Only calls that are not reauthentications are routed to reauthentication. An expired session
	 * goes to the silent callback and invalid credentials go to the full callback. Either status
	 * also clears the flag, even when no callback is set.
	 */
	private <T> void handleNonSuccessfulResponse(ApiResponse api, String response, Boolean isReauth,
			final ApiHttpRequest<T> finalInflightRequest)
	{
		boolean handled = false;
		
		if(!isReauth){
			if(api.getStatus() == ResultCode.expired_session){
				isAuthenticated = false;

				if(silentReauthCallback != null){
					Log.d(TAG, String.format("%s expired; attempting silent reauth...", finalInflightRequest.getUrl()));
					silentReauthCallback.handle(finalInflightRequest);
					handled = true;
				}
			}
			else if(api.getStatus() == ResultCode.invalid_credentials){
				isAuthenticated = false;

				if(fullReauthCallback != null){
					Log.d(TAG, String.format("%s incorrect credentials; initiating full reauth...", finalInflightRequest.getUrl()));
					fullReauthCallback.handle(finalInflightRequest);
					handled = true;
				}
			}
		}
		
		// If no callback took the request, the handler receives the envelope and the raw body.
		// When the handler is null, the failure is dropped.
		if(!handled && (finalInflightRequest.getAsyncHandler() != null)){
			finalInflightRequest.getAsyncHandler().onFail(api, response);
		}
	}

	
	/**
	 * On the main thread the request is dispatched immediately. From any other thread it is queued
	 * on the single-thread executor, so off-main-thread requests are dispatched in submission
	 * order. Requests always run with isReauth false.
	 */
	@SuppressWarnings("unchecked")
	public <T> void executeAsyncImpl(final ApiHttpRequest<T> request) {
		
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			executeAsyncImpl(request, false);
		}
		else{
			executor.execute(new Runnable(){
				public void run(){
					executeAsyncImpl(request, false);
				}
			});
		}
	}
	
	/**
	 * Each request gets its own client, built with the shared user agent and cookie store. Success
	 * and failure are split into HTTP-level and envelope-level outcomes. Only GET and POST are
	 * dispatched. Any other verb sends nothing and never calls the handler.
	 */
	private <T> void executeAsyncImpl(final ApiHttpRequest<T> request, final Boolean isReauth) {
		
		final Long requestStartTs = DateUtils.nowAsTicks();
		AsyncHttpClient client = request.createAsyncHttpClient(userAgent, cookieStore);
		// This token is used only to pretty-print the response for logging.
		final TypeToken<Map<String, Object>> typeToken = new TypeToken<Map<String, Object>>() {};

		AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
			
		    @SuppressWarnings("unchecked")
			public void onSuccess(String response) {
		    	
		    	long prettyJsonTime = 0, nowTs = 0;
		    	
		    	// Any exception while logging is caught, so a body that cannot be mapped never
		    	// stops the response from being processed.
		    	if(logHttp){
		    		try{
		    			
		    			if(logPrettyJson){
		    				nowTs = DateUtils.nowAsTicks();
		    				Type stringStringMap = typeToken.getType();
			    			Map<String, String> map = GlobalGson.getGson().fromJson(response, stringStringMap);
			    			String prettyJson = GlobalGson.getPrettyGson().toJson(map);
			    			Log.d(TAG, String.format("%s took %dms to execute with response = %s", request.getPath(), (DateUtils.nowAsTicks()-requestStartTs), prettyJson));
			    			prettyJsonTime = (DateUtils.nowAsTicks()-nowTs);
		    			}
		    			else{ 
		    				Log.d(TAG, String.format("%s took %dms to execute with response = %s", request.getPath(), (DateUtils.nowAsTicks()-requestStartTs), response));
		    			}
		    			
		    		}
		    		catch(Exception e){
		    			Log.e(TAG, String.format("Could not pretty print response = %s", response));
		    		}
		    	}
		    	
	    		Long startTs = DateUtils.nowAsTicks();

		    	ApiResponse api = parseResponseWithJsonObjectForPackage(response);

		    	Long delta1Ts = DateUtils.nowAsTicks();
		    	
		    	// On success with a null handler, the payload is not deserialized at all.
		    	if(api.getStatus() == ResultCode.success){
		    		if(request.getAsyncHandler() != null){

		    			Object pkgObj = api.getPkg();
		    			T t = null;
		    			try
		    			{
		    				// pkg is a raw String from the fast path or a JsonElement from the
		    				// tree fallback. A null pkg falls through to the String branch, where
		    				// the library returns null for null input.
		    				if(pkgObj instanceof JsonElement){
		    					t = GlobalGson.getGson().fromJson((JsonElement)pkgObj, request.getClazz());
		    				}
		    				else{
		    					t = GlobalGson.getGson().fromJson((String)pkgObj, request.getClazz());
		    				}
		    			}
		    			catch(Exception ex){ 
		    				Log.d(TAG, LogUtils.getStackTrace(ex));
		    			}
		    			
		    			if(logHttp && (contexter.getActiveContext() != null)){
		    				long delta2Ts = DateUtils.nowAsTicks();
		    				Log.d(TAG, String.format("Gson parse for class=%s took %dms total; %dms for ApiResponse and %dms for pkg", request.getClazz().getName(),
		    						(delta2Ts-startTs), (delta1Ts-startTs), (delta2Ts-delta1Ts)));
		    				
		    				// Showing the toast casts the active context to AvosBaseActivity, so
		    				// pretty logging requires the active screen to be of that type.
		    				if(logPrettyJson){
		    					((AvosBaseActivity)contexter.getActiveContext()).showToast(String.format("Server Time = %dms\nClient Observed Time = %dms\nGson Parse Time = %dms\nPretty Json Time = %dms",
		    							api.getDelta_ms(), (DateUtils.nowAsTicks()-requestStartTs), (delta2Ts-startTs), prettyJsonTime));
		    				}
		    			}

	    		    	AsyncApiResponseHandler<T> handler = request.getAsyncHandler();
	    		    	// Handlers that accept a message also receive the server's message text
	    		    	// alongside the result.
	    		    	if(handler instanceof AsyncApiResponseHandlerWithMessage){
	    		    		((AsyncApiResponseHandlerWithMessage<T>)handler).onSuccess(t, api.getMessage());
	    		    	}
	    		    	else{
	    		    		handler.onSuccess(t);
	    		    	}
		    		}
		    	}
		    	else{
		    		handleNonSuccessfulResponse(api, response, isReauth, request);
		    	}
		    }
		    
		    // This is a transport-level failure with no parsed envelope. It is reported as status
		    // error with the exception text and stack, and it never goes to the reauthentication
		    // callbacks.
		    public void onFailure(Throwable error, String content) {
		    	
		    	String stack = LogUtils.getStackTrace(error);
		    	Log.d(TAG, "error = "+error);
		    	Log.d(TAG, "content = "+content);

		    	ApiResponse api = new ApiResponse();
		    	api.setStatus(ResultCode.error);
				api.setError(error.toString());
				api.setStacktrace(stack);
				if(request.getAsyncHandler() != null) {
					request.getAsyncHandler().onFail(api, content);
				}
		    }
		};
		
		if(request.getVerb() == HttpVerb.GET){
			client.get(request.getUrl(), asyncHttpResponseHandler);
		}
		else if(request.getVerb() == HttpVerb.POST){
			client.post(request.getUrl(), request.getRequestPostParams(), asyncHttpResponseHandler);
		}
	}
	
	/**
	 * Runs on the calling thread and never calls the request's handler. It returns the
	 * deserialized pkg only when the status is success and clazz is non-null. Every other outcome,
	 * including a caught RuntimeException, ends in null.
	 */
	private <T> T executeSyncImpl(final ApiHttpRequest<T> request, Class<T> clazz) {
		
		final Long requestStartTs = DateUtils.nowAsTicks();
		ApiSyncHttpClient client = request.createSyncHttpClient(userAgent, cookieStore);
		try {
			
			String responseJson = null;

			if(request.getVerb() == HttpVerb.GET){
				responseJson = client.get(request.getUrl());
			}
			else if(request.getVerb() == HttpVerb.POST){
				responseJson = client.post(request.getUrl(), request.getRequestPostParams());
			}
		
			if(logHttp){
				Log.d(TAG, String.format("%s took %dms to execute", request.getPath(), (DateUtils.nowAsTicks()-requestStartTs)));
			}
			
    		Long startTs = DateUtils.nowAsTicks();

    		// A null body, from a verb other than GET or POST, is turned into a connection_failure
    		// envelope by the parser.
    		ApiResponse api = parseResponseWithJsonObjectForPackage(responseJson);

	    	Long delta1Ts = DateUtils.nowAsTicks();
	    	
	    	if(api.getStatus() == ResultCode.success){
	    		if(clazz != null){
	    			Object pkgObj = api.getPkg();
	    			T t = null;
	    			try
	    			{
	    				if(pkgObj instanceof JsonElement){
	    					t = GlobalGson.getGson().fromJson((JsonElement)pkgObj, clazz);
	    				}
	    				else{
	    					t = GlobalGson.getGson().fromJson((String)pkgObj, clazz);	
	    				}
	    			}
	    			catch(Exception ex){ 
	    				Log.d(TAG, LogUtils.getStackTrace(ex));
	    			}

	    			if(logHttp){
	    				long delta2Ts = DateUtils.nowAsTicks();
	    				Log.d(TAG, String.format("Gson parse for class=%s took %dms total; %dms for ApiResponse and %dms for pkg", clazz.getName(),
	    						(delta2Ts-startTs), (delta1Ts-startTs), (delta2Ts-delta1Ts)));
	    			}

	    			// A payload parse failure leaves t null, so the caller sees null just as for a
	    			// failed request.
	    			return t;
	    		}
	    	}
	    	else{
	    		Log.d(TAG, "Non-successful response = "+responseJson);
	    	}
		} 
		catch (RuntimeException error) {

			String stack = LogUtils.getStackTrace(error);
			Log.e(TAG, "error = "+error);
			
			ApiResponse api = new ApiResponse();
			api.setStatus(ResultCode.error);
			api.setError(error.toString());
			api.setStacktrace(stack);
		}

		return null;
	}
	
	
	/**
	 * Fields are posted only when meaningful: non-empty strings, true flags, non-null numbers, and
	 * non-empty arrays or lists. The thumbnail goes as a file part. The signed string always has
	 * the same fixed set of keys, whatever was actually posted.
	 */
	private ApiHttpRequest<VideoProject> preparePublishProjectRequest(String command,
			String projectTitle, String projectId, Boolean limited, Boolean finalize,
			String[] clips, String selectedClipForVideoThumbnail, String deviceId, Long version,
			File thumbnail, String venueId, String venueTitle, Double venueGeoLat, Double venueGeoLong,
			List<SocialType> snPosts, List<SocialType> socialIdentities,
			AsyncApiResponseHandler<VideoProject> asyncHandler)
	{
		final String url = String.format("%s/api/v1/msee/%s", server, command);
		final ApiHttpRequest<VideoProject> request = new ApiHttpRequest<VideoProject>(HttpVerb.POST, url, asyncHandler);

		if(!Utils.isNullOrEmptyString(projectTitle)){
			request.addPostVariable("project_title", projectTitle);
		}
		
		if(!Utils.isNullOrEmptyString(projectId)){
			request.addPostVariable("project_id", projectId);
		}
		
		if((limited != null) && limited){
			request.addPostVariable("limited", String.valueOf(limited));
		}

		if((finalize != null) && finalize){
			request.addPostVariable("finalize", String.valueOf(finalize));
		}
		
		if(!Utils.isNullOrEmptyArray(clips)){
			request.addPostVariable("clips", Utils.toStringList(clips));
		}
		
		if(!Utils.isNullOrEmptyString(selectedClipForVideoThumbnail)){
			request.addPostVariable("selected_thumb", selectedClipForVideoThumbnail);
		}
		
		if(version != null){
			request.addPostVariable("version", String.valueOf(version));
		}
		
		if(thumbnail != null){
			request.addPostFile("thumbnail", thumbnail);
		}

		if(!Utils.isNullOrEmptyString(venueId)){
			request.addPostVariable("venue_id", venueId);
		}
		
		if(!Utils.isNullOrEmptyString(venueTitle)){
			request.addPostVariable("venue_title", venueTitle);
		}
		
		if(venueGeoLat != null){
			request.addPostVariable("venue_geo_lat", Utils.asFixedDoubleForMobile(venueGeoLat));
		}

		if(venueGeoLong != null){
			request.addPostVariable("venue_geo_long", Utils.asFixedDoubleForMobile(venueGeoLong));
		}

		if(!Utils.isNullOrEmptyList(snPosts)){
			request.addPostVariable("sn_posts", Utils.asStringList(snPosts));
		}
		
		if(!Utils.isNullOrEmptyList(socialIdentities)){
			request.addPostVariable("identity", Utils.asStringList(socialIdentities));
		}
		
		// In the signed string, a null title becomes "", projectId is lowercased, flags print
		// "true" or "false", and a null version prints as "null" through %d. The three venue slots
		// are filled with empty strings regardless of the venue arguments.
		String xheader = secretHashImpl(String.format("/api/v1/msee/%s?project_title=%s&project_id=%s&limited=%s&finalize=%s&version=%d&clips=%s&venue_geo_lat=%s&venue_geo_long=%s&venue_title=%s",
				command, (projectTitle == null) ? "" : projectTitle, projectId.toString().toLowerCase(Locale.US),
				((limited != null) && limited) ? "true" : "false",
				((finalize != null) && finalize) ? "true" : "false",
				version,
				Utils.toStringList(clips),
				"",
				"",
				""
				)
				);
		
		request.addXHeader("X-AVOSAPI-KEY-A", xheader);
		request.addXHeader("X-AVOS-MSEE-ID1", deviceId);
		
		if(logHttp){
			Log.d(TAG, String.format("%s %s", request.getVerb().toString(), request.getUrl()));
			Log.d(TAG, request.getRequestPostParams().toString());
		}
		
		return request;
	}
	
	/**
	 * Gathers device and display facts from the Context and posts them all. The "carrier" field
	 * holds the build's brand, and the minor version is always 0. The signature omits reg_id and
	 * density_dpi even though both are posted.
	 */
	private ApiHttpRequest<DeviceRegistrationInfo> prepareRegisterDeviceRequest(String gcmRegId,
			String deviceId, Context context, AsyncApiResponseHandler<DeviceRegistrationInfo> asyncHandler)
	{
		TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = android.os.Build.BRAND;
		String carrierCountryNetwork = tel.getNetworkOperator();
		String os = Utils.getAndroidOsString();
		String fullVersion = android.os.Build.VERSION.RELEASE;
		Integer majorVersion = android.os.Build.VERSION.SDK_INT;
		Integer minorVersion = 0;
		String model = android.os.Build.MODEL;
		String manufacturer = android.os.Build.MANUFACTURER;
		 
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		Integer densityDpi = metrics.densityDpi;
		
		String appVersion = Utils.getMixBitVersion(context);
		 
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		// The display size is read in pixels from the default display and sent as width and
		// height.
		display.getSize(size);

		Integer screenWidth = size.x;
		Integer screenHeight = size.y;
		
		final String url = String.format("%s/api/v1/msee/account/registerandroiddevice", server);
		final ApiHttpRequest<DeviceRegistrationInfo> request = new ApiHttpRequest<DeviceRegistrationInfo>(HttpVerb.POST, url, asyncHandler);

		request.addPostVariable("reg_id", gcmRegId);
		request.addPostVariable("carrier", carrier);
		request.addPostVariable("carrier_country_network", carrierCountryNetwork);
		request.addPostVariable("os", os);
		request.addPostVariable("full_version", fullVersion);
		request.addPostVariable("major_version", String.valueOf(majorVersion));
		request.addPostVariable("minor_version", String.valueOf(minorVersion));
		request.addPostVariable("model", model);
		request.addPostVariable("manufacturer", manufacturer);
		request.addPostVariable("screen_width", String.valueOf(screenWidth));
		request.addPostVariable("screen_height", String.valueOf(screenHeight));
		request.addPostVariable("density_dpi", String.valueOf(densityDpi));
		request.addPostVariable("app_version", appVersion);
		
		String xheader = secretHashImpl(String.format("/api/v1/msee/account/registerandroiddevice?carrier=%s&carrier_country_network=%s&os=%s&full_version=%s&major_version=%d&minor_version=%d&model=%s&manufacturer=%s&screen_width=%d&screen_height=%d&app_version=%s",
				carrier,
				carrierCountryNetwork,
				os,
				fullVersion,
				majorVersion,
				minorVersion,
				model,
				manufacturer,
				screenWidth,
				screenHeight,
				appVersion
				));
		
		request.addXHeader("X-AVOSAPI-KEY-A", xheader);
		request.addXHeader("X-AVOS-MSEE-ID1", deviceId);
		
		if(logHttp){
			Log.d(TAG, String.format("%s %s", request.getVerb().toString(), request.getUrl()));
			Log.d(TAG, request.getRequestPostParams().toString());
		}
		
		return request;
	}

	/**
	 * Returns an HMAC-SHA256 of data under the configured key, base64-encoded. '+' becomes '-',
	 * '/' becomes '_', and all whitespace is removed, but '=' padding is kept. A 32-byte digest
	 * gives 44 characters ending in one '='. On any exception it returns a marker string instead
	 * of throwing, so the request still goes out with that marker as the header.
	 */
	private String secretHashImpl(String data)
	{
		String ret;
		
		try {
			Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
			SecretKeySpec  secret_key = new SecretKeySpec (ApiConfig.APP_CFG_SECURITY_SHA_256_KEY.getBytes(), "HmacSHA256");
			sha256_HMAC.init(secret_key);
			
			byte[] hash = sha256_HMAC.doFinal(data.getBytes(UTF8));
			if((hash == null) || (hash.length <= 0)){
				ret = String.format("empty.hash; key-length=%s", !Utils.isNullOrEmptyString(ApiConfig.APP_CFG_SECURITY_SHA_256_KEY) ? String.valueOf(ApiConfig.APP_CFG_SECURITY_SHA_256_KEY.length()) : "???");
			}
			else{
				// Base64.DEFAULT inserts line breaks and a trailing newline, which the whitespace
				// removal strips so the value fits on a single header line.
				ret = android.util.Base64.encodeToString(hash, Base64.DEFAULT).replace('+', '-').replace('/', '_').replaceAll("\\s", "");
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, LogUtils.getStackTrace(ex));
			// Spaces in the exception message become dots, so the marker stays a single token in
			// the header.
			ret = String.format("ExMsg %s", ex.getMessage()).replace(" ", ".");
		}
		
		return ret;
	}
	
	/**
	 * Installing a callback makes expired-session failures on async calls that are not
	 * reauthentications go to it instead of the request's own handler.
	 */
	public void setSilentReauthCallback(ApiServiceCallback silentReauthCallback) {
		this.silentReauthCallback = silentReauthCallback;
	}
}

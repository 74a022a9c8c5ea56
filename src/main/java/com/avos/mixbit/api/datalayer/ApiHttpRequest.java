/*
 * Holds everything needed for one HTTP API call: the verb, the URL, form fields, file and stream
 * uploads, extra headers, an optional timeout, and the handler that receives the typed result.
 * Callers fill it through the add methods, which create each map on first use, so a getter returns
 * null until something has been added to it. The two factory methods then build either an
 * asynchronous or a blocking client. Each client carries the user agent, the cookie store, the
 * language and encoding headers, these extra headers and the timeout. getRequestPostParams turns
 * the stored fields into body parameters.
 */
package com.avos.mixbit.api.datalayer;

import com.avos.mixbit.utils.UrlUtils;
import com.avos.mixbit.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class ApiHttpRequest<T> {

	public enum HttpVerb {
		GET, POST
	};

	private HttpVerb verb;
	private String url;
	private AsyncApiResponseHandler<T> asyncHandler;
	private Map<String, String> postParams;
	private Map<String, File> fileParams;
	private Map<String, InputStream> inputStreamParams;
	private Map<String, String> xheaders;
	/**
	 * When this is null, the client keeps its default timeout.
	 */
	private Integer timeoutOverrideMs;
	
	
	private static final String ACCEPT_ENCODING = "compress, gzip";
	
	public ApiHttpRequest(HttpVerb v, String u, AsyncApiResponseHandler<T> h) {
		verb = v;
		url = u;
		asyncHandler = h;
	}

	public HttpVerb getVerb() {
		return verb;
	}

	public String getUrl() {
		return url;
	}
	
	public String getPath() {
		String path;
		try {
			URL u = new URL(url);
			path = u.getPath();
		} catch (MalformedURLException e) {
			path = url;
		} 
		return path;
	}
	
	
	public AsyncApiResponseHandler<T> getAsyncHandler() {
		return asyncHandler;
	}
	
	/**
	 * Delegates to the handler, so the handler must be non-null when this is called.
	 */
	public Class<T> getClazz() {
		return asyncHandler.getClazz();
	}
	
	public Map<String, String> getPostParams() {
		return postParams;
	}

	public Map<String, File> getFileParams() {
		return fileParams;
	}
	public Map<String, InputStream> getInputStreamParams() {
		return inputStreamParams;
	}
	
	public Map<String, String> getXheaders(){
		return xheaders;
	}
	
	public void addPostVariable(String key, String val) {
		if (postParams == null) {
			// LinkedHashMap keeps fields in insertion order, which is also the order used for
			// logging. Adding a key twice replaces its value.
			postParams = new LinkedHashMap<String, String>();
		}
		postParams.put(key, val);
	}
	
	public void addPostFile(String key, File val) {
		if (fileParams == null) {
			fileParams = new LinkedHashMap<String, File>();
		}
		fileParams.put(key, val);
	}
	public void addInputStream(String key, InputStream val){
		if (inputStreamParams == null) {
			inputStreamParams = new LinkedHashMap<String, InputStream>();
		}
		inputStreamParams.put(key, val);
		
	}
	
	public void addXHeader(String key, String value){
		
		if(xheaders == null){
			// A plain HashMap, so headers are added in no set order.
			xheaders = new HashMap<String, String>();
		}
		xheaders.put(key, value);
	}

	public AsyncHttpClient createAsyncHttpClient(String userAgent,
			PersistentCookieStore cookieStore) {

		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent(userAgent);
		if (cookieStore != null) {
			client.setCookieStore(cookieStore);
		}
		// Sends only the language code of the default locale, such as "en".
		client.addHeader("Accept-Language", Locale.getDefault().getLanguage());
		client.addHeader("Accept-Encoding", ACCEPT_ENCODING);
		if (xheaders != null){
			for (String key : xheaders.keySet()) {
				client.addHeader(key, xheaders.get(key));
			}
		}
		if (timeoutOverrideMs != null){
			client.setTimeout(timeoutOverrideMs);
		}
		return client;
	}
	
	/**
	 * Same setup as the async client. ApiSyncHttpClient throws a RuntimeException when the request
	 * fails instead of reporting the failure to a callback.
	 */
	public ApiSyncHttpClient createSyncHttpClient(String userAgent,
			PersistentCookieStore cookieStore) {

		ApiSyncHttpClient client = new ApiSyncHttpClient();
		client.setUserAgent(userAgent);
		if (cookieStore != null) {
			client.setCookieStore(cookieStore);
		}
		client.addHeader("Accept-Language", Locale.getDefault().getLanguage());
		client.addHeader("Accept-Encoding", ACCEPT_ENCODING);
		if (xheaders != null){
			for (String key : xheaders.keySet()) {
				client.addHeader(key, xheaders.get(key));
			}
		}
		if (timeoutOverrideMs != null){
			client.setTimeout(timeoutOverrideMs);
		}
		return client;
	}

	public RequestParams getRequestPostParams() {
		// Stays null, and is returned as null, when no fields, files or streams were added.
		RequestParams params = null;
		if (postParams != null) {
			params = new RequestParams(postParams);	
		}
		// Only reached when there are files or streams but no form fields. It makes sure params is
		// non-null in the loops below.
		if (params == null && (fileParams != null || inputStreamParams != null)) {
			params = new RequestParams();
		}
		if (fileParams != null){
			for(String key : fileParams.keySet()){				
				try {
					params.put(key, fileParams.get(key));
				} catch (FileNotFoundException e) {
					// A missing file is logged and left out, and the other parameters are still
					// returned.
					e.printStackTrace();
				}
				
			}
	
		}
		if(inputStreamParams !=null){
			for (String key : inputStreamParams.keySet()){
				params.put(key, inputStreamParams.get(key));
			}
		}
		return params;
	}
	
	/**
	 * returns the path + the query: ie "/videos?foo=42"
	 */
	public String getPathAndQueryForLogging(){
		// Post fields are appended as if they were query parameters, with their values
		// URL-encoded. For example, "/videos?foo=42" with field a=b gives "/videos?foo=42&a=b". A
		// malformed URL gives null.
		try {
			URL u = new URL(url);
			StringBuilder sb = new StringBuilder();		
			Boolean sawQ = false;
			sb.append(u.getPath());
			if (!Utils.isNullOrEmptyString(u.getQuery())){
				sb.append("?");
				sb.append(u.getQuery());
				sawQ = true;
			}
			if (postParams != null && postParams.size() > 0){
				sb.append(sawQ ? '&' : '?');
				for (String key : postParams.keySet()) {
					sb.append(String.format("%s=%s&", key, UrlUtils.encode(postParams.get(key))));
				}
				sb.setLength(sb.length()-1);  // remove last delim
			}
			return sb.toString();
			
		 } catch (MalformedURLException e) {
		      e.printStackTrace();
		    }
		
		return null;
	}

	public void setTimeoutOverrideMs(Integer timeoutOverrideMs) {
		this.timeoutOverrideMs = timeoutOverrideMs;
	}
	
}

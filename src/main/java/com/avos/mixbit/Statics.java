/*
 * Holds process-wide mutable flags and strings set by one screen or service and read by others.
 * The Boolean fields are boxed and start as null, so unboxing one before it is assigned throws
 * NullPointerException.
 */
package com.avos.mixbit;

/** Process-wide state shared between screens and the upload service. */
public class Statics {
	public static Boolean POST_PUBLISH_POST_TO_WALL;
	public static Boolean POST_PUBLISH_TWEET;
	public static Boolean POST_PUBLISH_TUMBLR;
	public static Boolean INITIALIZATION_COMPLETE;
	public static Boolean SHOW_ALERTS;
	public static Boolean PROXY_UPLOADS;
	public static String DEVICE_STATUS;
	public static String LAST_TUMBLR_OAUTH_URL;
	public static String IMAGE_CACHE_SERVER_URL_OVERRIDE;

	/** Decodes nothing: hands the stored key string back as it is. */
	public static String convertString(String s, boolean decode) {
		// Returns s unchanged, whatever decode is.
		return s;
	}
}

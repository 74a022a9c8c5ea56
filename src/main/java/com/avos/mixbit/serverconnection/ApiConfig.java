/*
 * Holds the app's request and sign-in keys in static fields that stay null until code assigns them
 * at start.
 */
package com.avos.mixbit.serverconnection;

/**
 * The keys the app signs and signs in with; MainActivity fills the empty ones from its string
 * resources.
 */
public class ApiConfig {
	public static String APP_CFG_SECURITY_SHA_256_KEY;
	public static String TWITTER_CONSUMER_KEY;
	public static String TWITTER_CONSUMER_SECRET;
	public static String GOOGLE_APPS_SENDER_ID;
	public static String TUMBLR_CONSUMER_KEY;
	public static String TUMBLR_CONSUMER_SECRET;
}

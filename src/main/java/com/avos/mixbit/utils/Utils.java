/*
 * Static, stateless helpers shared by the app. They cover null-or-empty checks, list and
 * comma-string conversions, locale-independent number and URL formatting, device and app identity,
 * and version comparison. They also check the network as the upload setting asks and copy clip
 * files into the public camera folder. Two of them read the same preferences file the settings
 * screens use, and getCachedUrl reads Statics.IMAGE_CACHE_SERVER_URL_OVERRIDE on every call.
 */
package com.avos.mixbit.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import com.avos.mixbit.Statics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class Utils {

	public static boolean isNullOrEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmptyList(List<?> list) {
		return list == null || list.isEmpty();
	}

	public static <T> boolean isNullOrEmptyArray(T[] array) {
		return array == null || array.length == 0;
	}

	/** A new mutable list of the items; null gives an empty list. */
	@SafeVarargs
	public static <T> List<T> asList(T... items) {
		// The copy lets callers add and remove items, which the fixed-size Arrays.asList view
		// would refuse.
		return items == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(items));
	}

	/**
	 * Joins the items' strings with "," ("Twitter,Facebook"); SocialType.parseStringList reads
	 * it back. Items must not hold commas.
	 */
	public static String asStringList(List<?> list) {
		StringBuilder sb = new StringBuilder();
		for (Object o : list) {
			// An empty list gives "", and a null item prints as "null".
			sb.append(sb.length() == 0 ? "" : ",").append(o);
		}
		return sb.toString();
	}

	/** The same "," join for an array (serialized clips use "|" inside, so "," keeps them apart). */
	public static String toStringList(String[] items) {
		return asStringList(Arrays.asList(items));
	}

	/** Six decimals with "." whatever the locale; null gives "". */
	public static String asFixedDoubleForMobile(Double d) {
		// Example: 1.5 gives "1.500000". Locale.US keeps a decimal comma out of the value.
		return d == null ? "" : String.format(Locale.US, "%.6f", d);
	}

	/** Trims and folds repeated "/" (from joining a base and a file) except after the scheme's ":". */
	public static String cleanUrl(String url) {
		return url.trim().replaceAll("(?<!:)/{2,}", "/");
	}

	public static String getAndroidUDID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getUserAgent(Context context) {
		// The result has the form "MixBit/versionName.versionCode (Android release; model)".
		return String.format("MixBit/%s (Android %s; %s)", getMixBitVersion(context), Build.VERSION.RELEASE, Build.MODEL);
	}

	/** UTF-8 bytes, gzipped, as Base64 without line breaks. */
	public static String gzipBase64(String s) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(s.getBytes("UTF-8"));
		// Closing the gzip stream writes its trailer, so the bytes are read only after that.
		gzip.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	public static String getAndroidOsString() {
		return "Android";
	}

	/** "versionName.versionCode", the form MainActivity builds from the published manifest. */
	public static String getMixBitVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		// Example: versionName "1.2" and versionCode 7 give "1.2.7".
		return info.versionName + "." + info.versionCode;
	}

	public static int getAppVersion(Context context) {
		return getPackageInfo(context).versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Turns the checked lookup failure into an unchecked one, so callers need no handler.
			throw new RuntimeException(e);
		}
	}

	/** Compares dot-separated numbers part by part (missing or non-numeric parts count as 0): >0 when a is newer. */
	public static int compareVersion(String a, String b) {
		// Example: "1.10" against "1.9" gives 1, because 10 > 9 as numbers, and "1.2" against
		// "1.2.0" gives 0.
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long d = versionPart(pa, i) - versionPart(pb, i);
			if (d != 0) {
				return d > 0 ? 1 : -1;
			}
		}
		return 0;
	}

	private static long versionPart(String[] parts, int i) {
		// Only the digits of a part count. Example: "2rc1" becomes 21, and "b" becomes 0.
		String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
		return digits.length() == 0 ? 0 : Long.parseLong(digits);
	}

	public static boolean isWifiConnected(Context context) {
		// getNetworkInfo(TYPE_WIFI) returns null on devices without Wi-Fi, which counts as not
		// connected.
		NetworkInfo info = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public static boolean isNetworkConnected(Context context) {
		// A null active network means the device is offline.
		NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static ConnectivityManager getConnectivityManager(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Wi-Fi only when the "wifi_upload" setting is on, else any network. */
	public static boolean isConnectedBasedOnPreferences(Context context) {
		// Defaults to false when the setting was never saved, so any network is then allowed.
		boolean wifiOnly = context.getSharedPreferences("com.avos.mixbit.MainActivity", Context.MODE_PRIVATE)
				.getBoolean("wifi_upload", false);
		return wifiOnly ? isWifiConnected(context) : isNetworkConnected(context);
	}

	public static void copyFile(File src, File dst) throws IOException {
		// The nested finally blocks close the output before the input, and each one closes even
		// when the copy or the other close throws.
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				StreamUtils.writeStreamToStream(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Copies srcFilePaths[i] into the public DCIM/Camera folder as destFileNames[i] (".mp4" names),
	 * numbered "-1", "-2", ... when taken, and registers each copy with the media store.
	 */
	public static void saveClipFilesExternally(Context context, String[] srcFilePaths, String[] destFileNames)
			throws IOException {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		// The result of mkdirs is not checked; a folder that already exists also gives false.
		dir.mkdirs();
		for (int i = 0; i < srcFilePaths.length; i++) {
			String name = destFileNames[i];
			File dst = new File(dir, name);
			// Each candidate is built from the original name. Example: with "clip.mp4" taken the
			// loop tries "clip-1.mp4", then "clip-2.mp4".
			for (int counter = 1; dst.exists(); counter++) {
				dst = new File(dir, String.format(Locale.US, "%s-%d.mp4",
						name.substring(0, name.length() - ".mp4".length()), counter));
			}
			copyFile(new File(srcFilePaths[i]), dst);
			// Scanning registers the copy with the media store, so gallery apps list it without
			// waiting for a rescan.
			MediaScannerConnection.scanFile(context, new String[] { dst.getPath() }, null, null);
		}
	}

	/**
	 * The url through the image cache server with size and version, when the backend named one
	 * (Statics.IMAGE_CACHE_SERVER_URL_OVERRIDE); else the url itself.
	 */
	public static String getCachedUrl(String url, int width, int height, Long version) {
		if (isNullOrEmptyString(url) || isNullOrEmptyString(Statics.IMAGE_CACHE_SERVER_URL_OVERRIDE)) {
			return url;
		}
		// Example: width 100, height 50 and a null version give "<server>?url=<encoded
		// url>&w=100&h=50&v=", with v left empty.
		return String.format(Locale.US, "%s?url=%s&w=%d&h=%d&v=%s", Statics.IMAGE_CACHE_SERVER_URL_OVERRIDE,
				UrlUtils.encode(url), width, height, version == null ? "" : version);
	}
}

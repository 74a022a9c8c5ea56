/*
 * Holds app-wide constants: the push notification extra key and the segment colours that
 * ClipItemsGraph cycles through.
 */
package com.avos.mixbit;

public class Constants {
	/** Intent extra holding a push notification's JSON. */
	public static final String GCM_NOTIFICATION_DATA = "com.avos.mixbit.GCM_NOTIFICATION_DATA";
	/** Clip colours in turn: blue, orange, green, red, purple. */
	public static final int[] CLIP_COLORS = { 0xFF2A9FD6, 0xFFFF8800, 0xFF77B300, 0xFFE53935, 0xFF9933CC };
}

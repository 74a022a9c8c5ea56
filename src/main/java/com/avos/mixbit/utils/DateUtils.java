/*
 * Gives the current wall-clock time in milliseconds since the epoch.
 */
package com.avos.mixbit.utils;

public class DateUtils {
	/** Epoch milliseconds. */
	public static long nowAsTicks() {
		return System.currentTimeMillis();
	}
}

/*
 * Turns a throwable's printed stack trace, causes included, into one string for logging.
 */
package com.avos.mixbit.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils {
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}

package com.fennonex.headsup.util;

import android.util.Log;

public class Logger {

	// Only errors are logged; the other levels do nothing.
	public static void log(Object context, Object message) {
	}

	/**
	 * Only errors reach android.util.Log, with context as the tag.
	 */
	public static void logWarning(Object context, Object message) {
	}

	public static void logInfo(String context, String message) {
	}

	public static void logError(String context, String message) {
		Log.e(context, message);
	}

}

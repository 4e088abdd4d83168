/*
 * Static logging entry points keyed by a tag. The throwable-only logError forwards to the
 * three-argument form with the fixed text "msg".
 */
package com.pellarix.util;

/**
 * Logging calls are no-ops in this build.
 */
public class Logger {

	public static void logInfo(String tag, String msg) {
	}

	public static void logDebug(String tag, String msg) {
	}

	public static void logWarning(String tag, String msg) {
	}

	public static void logError(String tag, Throwable tr) {
		logError(tag, "msg", tr);
	}

	public static void logError(String tag, String msg, Throwable tr) {
	}
}

package com.obradex.hexamobrecoverylite.c;

import android.util.Log;

/**
 * Logs a caught error under the caller's tag.
 */
public class ErrorLogger {
	public static void log(String tag, Exception e) {
		Log.e(tag, String.valueOf(e.getMessage()), e);
	}
}

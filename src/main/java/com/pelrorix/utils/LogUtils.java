package com.pelrorix.utils;

import android.os.Environment;
import android.util.Log;

import com.pelrorix.debug.DebugSettings;

import java.io.File;
import java.io.IOException;

/**
 * The file log: with DebugSettings.USE_FILE_LOG the log is copied to a file on external storage
 * from init() until exit().
 */
public class LogUtils {

	private static final String LOG_TAG = "LogUtils";
	private static final String LOG_FILE = "pelrorix.log";

	private static Process sLogcat;

	public static synchronized void init() {
		if (DebugSettings.USE_FILE_LOG && sLogcat == null) {
			File file = new File(Environment.getExternalStorageDirectory(), LOG_FILE);
			try {
				sLogcat = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time", "-f", file.getPath() });
			} catch (IOException e) {
				Log.e(LOG_TAG, "No file log: " + e.getMessage());
			}
		}
	}

	public static synchronized void exit() {
		if (sLogcat != null) {
			sLogcat.destroy();
			sLogcat = null;
		}
	}
}

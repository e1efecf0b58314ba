/*
 * Every log call goes through log(). log() drops lines above LOG_LEVEL, prints the rest to logcat,
 * and appends them to a per-day file while sFileLog is set. sFileLog stays false until init reads
 * the developer setting, so lines logged before that go to logcat only.
 */
package com.obvonix.xiaoyuantong.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.obvonix.xiaoyuantong.DeveloperToolsActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log over android.util.Log. While the developer tools' file-log switch is on, each line
 * also goes to a file in the ibaby folder on external storage.
 */
public class Log {

	/**
	 * Lines of a level above this one are dropped.
	 */
	private static final int LOG_LEVEL = LogLevel.LOWER;

	public static final String LOG_FOLDER = "ibaby";

	/**
	 * Written by the preference listener and read on every log call.
	 */
	private static boolean sFileLog;

	// Preferences keep their listeners weakly, so the listener is held here.
	private static SharedPreferences.OnSharedPreferenceChangeListener sFileLogListener;

	/**
	 * Reads the file-log switch and follows its changes.
	 */
	public static void init(Context context) {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = context.getSharedPreferences(DeveloperToolsActivity.DEVELOPER_SETTING, 0);
		sFileLog = settings.getBoolean(DeveloperToolsActivity.FILE_LOG, false);
		sFileLogListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
				if (DeveloperToolsActivity.FILE_LOG.equals(key)) {
					sFileLog = sp.getBoolean(key, false);
				}
			}
		};
		settings.registerOnSharedPreferenceChangeListener(sFileLogListener);
	}

	public static void d(String tag, String msg) {
		// d passes LogLevel.LOWER, the same level LOG_LEVEL holds, so debug lines always pass the
		// level check.
		log(LogLevel.LOWER, android.util.Log.DEBUG, tag, msg);
	}

	public static void i(String tag, String msg) {
		log(LogLevel.LOW, android.util.Log.INFO, tag, msg);
	}

	public static void w(String tag, String msg) {
		log(LogLevel.MEDIUM, android.util.Log.WARN, tag, msg);
	}

	public static void e(String tag, String msg) {
		log(LogLevel.HIGH, android.util.Log.ERROR, tag, msg);
	}

	/**
	 * Logs a throwable with its stack trace as an error.
	 */
	public static void t(String tag, Throwable tr) {
		e(tag, android.util.Log.getStackTraceString(tr));
	}

	private static void log(int level, int priority, String tag, String msg) {
		if (level > LOG_LEVEL) {
			return;
		}
		// Turns a null message into the text "null", since android.util.Log.println rejects a null
		// message.
		msg = String.valueOf(msg);
		android.util.Log.println(priority, tag, msg);
		if (sFileLog) {
			writeToFile(tag, msg);
		}
	}

	/**
	 * Synchronized so that lines from several threads are appended one at a time instead of mixing
	 * in the file.
	 */
	private static synchronized void writeToFile(String tag, String msg) {
		Date now = new Date();
		File folder = new File(Environment.getExternalStorageDirectory(), LOG_FOLDER);
		folder.mkdirs();
		// One file per day, named log_ followed by the date as yyyyMMdd and then .txt, appended to
		// on each line. The folder is created first when it is missing.
		File file = new File(folder, "log_" + new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(now) + ".txt");
		FileWriter writer = null;
		try {
			writer = new FileWriter(file, true);
			writer.write(DatesUtils.formatDatetime(now) + " " + tag + ": " + msg + "\n");
		} catch (IOException e) {
			// Failures go straight to android.util.Log, not through log(), so a failing file write
			// cannot lead back into writeToFile.
			android.util.Log.e("Log", "cannot write " + file, e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					android.util.Log.e("Log", "cannot close " + file, e);
				}
			}
		}
	}
}

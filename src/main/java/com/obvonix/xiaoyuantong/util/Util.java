/*
 * Helpers for the app's screens and files: a network check, a dialog builder that climbs to the
 * top activity, date rows inserted into a message list, and zipping a folder. addTimestamp changes
 * the list it is given in place. zipFolder writes a flat archive and closes every stream it opens,
 * even when a step throws.
 */
package com.obvonix.xiaoyuantong.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obvonix.xiaoyuantong.model.IMessage;
import com.obvonix.xiaoyuantong.model.TimeLineInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Util {

	public static boolean IsNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * A screen shown inside the main screen's tabs has no window of its own, so its dialogs are
	 * built on the activity that hosts it.
	 */
	public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
		// Climbs through every level of nesting, so a tab inside a tab still reaches the outermost
		// activity. A context that is not an Activity is used as it is.
		while (context instanceof Activity && ((Activity) context).getParent() != null) {
			context = ((Activity) context).getParent();
		}
		return new AlertDialog.Builder(context);
	}

	/**
	 * Inserts a date row before the first message of each day. The list must be sorted by
	 * MessageTimestampComparator.
	 */
	public static void addTimestamp(ArrayList<IMessage> messages) {
		String lastDay = null;
		for (int i = 0; i < messages.size(); i++) {
			String date = messages.get(i).getDate();
			if (date == null || date.length() < 10) {
				continue;
			}
			// The day is the first ten characters, so "2014-10-15 08:00:00" gives "2014-10-15".
			// Dates shorter than that are skipped above and get no row.
			String day = date.substring(0, 10);
			if (!day.equals(lastDay)) {
				// The inserted row shifts the current message to i+1, and i++ steps past it. For
				// messages dated A, A, B the list becomes [row A, A, A, row B, B].
				messages.add(i, new TimeLineInfo(day + " 00:00:00"));
				i++;
				lastDay = day;
			}
		}
	}

	/**
	 * Zips the files of a folder, or a single file, into zipPath.
	 */
	public static void zipFolder(String source, String zipPath) throws IOException {
		File sourceFile = new File(source);
		// listFiles gives null when the folder cannot be read. That case is turned into an
		// IOException before the zip file is created.
		File[] files = sourceFile.isDirectory() ? sourceFile.listFiles() : new File[] { sourceFile };
		if (files == null) {
			throw new IOException("cannot read " + source);
		}
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			byte[] buffer = new byte[4096];
			for (File file : files) {
				// Subfolders are skipped, not descended into. Entries take only the file's name,
				// so every entry sits at the top of the archive.
				if (!file.isFile()) {
					continue;
				}
				zip.putNextEntry(new ZipEntry(file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					int length;
					while ((length = in.read(buffer)) != -1) {
						zip.write(buffer, 0, length);
					}
				} finally {
					in.close();
				}
				zip.closeEntry();
			}
		} finally {
			zip.close();
		}
	}
}

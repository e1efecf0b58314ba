/*
 * Stand-in for the Umeng update SDK, which no public registry serves: the latest version is the
 * online parameter "latestVersion" (see MobclickAgent); nothing is downloaded.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.umeng.analytics.MobclickAgent;

/**
 * forceUpdate decides locally, comparing the "latestVersion" parameter with the installed
 * versionName, and downloads nothing. Umeng instead asks its server, and its dialog offers the
 * download, not a plain OK alert.
 */
public class UmengUpdateAgent {

	private static final int STATUS_UPDATE = 0;
	private static final int STATUS_NO_UPDATE = 1;

	private static boolean sAutoPopup = true;
	private static UmengUpdateListener sListener;

	public static void setUpdateAutoPopup(boolean autoPopup) {
		sAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	/**
	 * Compares the installed version with the latest one and answers on the main thread: to the
	 * listener when one is set, otherwise with a dialog when auto popup is on and a newer version
	 * is out.
	 */
	public static void forceUpdate(final Context context) {
		final String latest = MobclickAgent.getConfigParams(context, "latestVersion");
		String installed;
		try {
			installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			installed = "";
		}
		final int status = compareVersions(latest, installed) > 0 ? STATUS_UPDATE : STATUS_NO_UPDATE;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UpdateResponse response = new UpdateResponse(latest);
				if (sListener != null) {
					sListener.onUpdateReturned(status, status == STATUS_UPDATE ? response : null);
				} else if (sAutoPopup && status == STATUS_UPDATE) {
					showUpdateDialog(context, response);
				}
			}
		});
	}

	public static void showUpdateDialog(Context context, UpdateResponse response) {
		new AlertDialog.Builder(context).setTitle("New version").setMessage("Version " + response.version
				+ " is out.").setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Compares dotted version numbers part by part; a missing or unreadable part counts as 0.
	 */
	private static int compareVersions(String a, String b) {
		String[] left = a.split("\\.");
		String[] right = b.split("\\.");
		for (int i = 0; i < Math.max(left.length, right.length); i++) {
			int difference = part(left, i) - part(right, i);
			if (difference != 0) {
				return difference;
			}
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

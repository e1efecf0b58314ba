/*
 * Stand-in for the Umeng analytics SDK, which no public registry serves: it keeps error reports
 * in the log and answers the online parameters from umeng_online_config.properties beside it.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * onResume and onPause do nothing and reportError only logs, unlike Umeng, which sends sessions
 * and error reports to its servers.
 */
public class MobclickAgent {

	private static final String TAG = "MobclickAgent";
	private static final String CONFIG = "umeng_online_config.properties";
	private static Properties sConfig;

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void reportError(Context context, String error) {
		Log.e(TAG, "error report: " + error);
	}

	/**
	 * The online parameter, "" when there is none.
	 */
	public static synchronized String getConfigParams(Context context, String key) {
		if (sConfig == null) {
			sConfig = new Properties();
			InputStream in = MobclickAgent.class.getClassLoader().getResourceAsStream(CONFIG);
			try {
				if (in != null) {
					sConfig.load(in);
					in.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "cannot read " + CONFIG, e);
			}
		}
		return sConfig.getProperty(key, "");
	}
}

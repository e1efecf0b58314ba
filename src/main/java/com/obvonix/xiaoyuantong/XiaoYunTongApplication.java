/*
 * Holds the logged-in user and the selected tab for the whole process, and on process start
 * initialises the map SDK and logging and sets the REST base URL from the saved developer server
 * setting, with an empty string when none is saved.
 */
package com.obvonix.xiaoyuantong;

import android.app.Application;
import android.content.SharedPreferences;

import com.baidu.mapapi.SDKInitializer;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.network.RestClient;
import com.obvonix.xiaoyuantong.util.Log;

public class XiaoYunTongApplication extends Application {

	public UserInfo userInfo;
	public int currentTab = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		SDKInitializer.initialize(this);
		// The developer tools' file-log switch and server choice last across starts.
		Log.init(this);
		SharedPreferences settings = getSharedPreferences(DeveloperToolsActivity.DEVELOPER_SETTING, 0);
		RestClient.setOnlineBaseUrl(settings.getString(DeveloperToolsActivity.DEVELOPER_SERVER_SETTING, ""));
		RestClient.updateUrl();
	}

	/**
	 * Called from logout flows; the tab resets to 0 so the next login starts on the first tab.
	 */
	public void logout() {
		userInfo = null;
		currentTab = 0;
	}
}

package com.obvonix.xiaoyuantong;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;
import com.obvonix.xiaoyuantong.model.UserInfo;

/**
 * Process-wide holder for the logged-in user and the selected tab, shared by all activities.
 */
public class XiaoYunTongApplication extends Application {

	public UserInfo userInfo;
	public int currentTab = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// Initializes the map SDK once per process, before any map view is created.
		SDKInitializer.initialize(this);
	}

	/**
	 * Resets the session state to its initial values. userInfo is null until the next login sets
	 * it.
	 */
	public void logout() {
		userInfo = null;
		currentTab = 0;
	}
}

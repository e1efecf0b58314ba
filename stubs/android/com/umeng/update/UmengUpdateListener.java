/*
 * Stand-in for the Umeng update SDK's listener, which no public registry serves.
 */
package com.umeng.update;

public interface UmengUpdateListener {

	/**
	 * @param updateStatus 0 when a newer version is out, 1 when there is none
	 */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}

/*
 * Runs one background thread that walks the message history backwards. Each pass asks the server
 * for the ten days ending at the oldest stored notice, and likewise for leave messages. It stores
 * what came and checks whether the oldest stored timestamp moved. The thread repeats every five
 * seconds while either kind moves, and the service stops itself when a pass brings nothing or
 * onDestroy interrupts the thread.
 */
package com.obvonix.xiaoyuantong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obvonix.xiaoyuantong.dao.CampusNoticeDao;
import com.obvonix.xiaoyuantong.dao.LeaveMessageDao;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.PermissionUserInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.network.JSONParser;
import com.obvonix.xiaoyuantong.network.RequstMessage;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.util.DatesUtils;
import com.obvonix.xiaoyuantong.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/**
 * Fetches the history of messages, as HomeWorkService does for homework: the notices and leave
 * messages older than those stored, ten days at a time, until a window brings nothing. Each window
 * that brings something is announced with MESSAGE_UPDATED.
 */
public class LocalService extends Service {

	public static final String MESSAGE_UPDATED = "com.obvonix.xiaoyuantong.MESSAGE_UPDATED";
	private static final String TAG = "LocalService";
	private static final int HISTORY_DAYS = 10;
	/**
	 * Pause between windows, in milliseconds.
	 */
	private static final long PERIOD = 5000;

	private UserInfo mCurrentUserInfo;
	private RequstMessage mRequstMessage;
	private HistoryThread mThread;

	@Override
	public void onCreate() {
		mCurrentUserInfo = ((XiaoYunTongApplication) getApplication()).userInfo;
		// Without a logged-in user there is nothing to fetch; the service stops, and
		// onStartCommand starts no thread.
		if (mCurrentUserInfo != null) {
			mRequstMessage = new RequstMessage(this, mCurrentUserInfo.id);
		} else {
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A second start while the thread exists does nothing, so only one walk runs at a time.
		if (mCurrentUserInfo != null && mThread == null) {
			mThread = new HistoryThread();
			mThread.start();
		}
		// The system does not recreate the service after killing it. The next start resumes from
		// the oldest stored entries, since each pass reads them afresh.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (mThread != null) {
			mThread.interrupt();
		}
	}

	/**
	 * Fetches one window of history before the oldest stored notice and leave message; false when
	 * nothing older came.
	 */
	private boolean getHistory() {
		String studentId = null;
		if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
			studentId = ((ParentInfo) mCurrentUserInfo).defalutChild.id;
		}
		boolean found = false;
		if (mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.MESSAGE_ID)) {
			CampusNoticeDao noticeDao = new CampusNoticeDao(this, mCurrentUserInfo.id);
			String oldest = noticeDao.oldestNoticeTimestamp(studentId);
			Date end = DatesUtils.getStartTime(DatesUtils.getStartOfTody(), oldest, 0);
			// The request covers the HISTORY_DAYS before end up to end; for example, an end on the
			// 20th gives a start on the 10th at the same time of day.
			ResponseMessage response = mRequstMessage.requestNotice(mCurrentUserInfo, startOf(end),
					DatesUtils.formatDatetime(end));
			try {
				if (response.code == ResponseMessage.RESULT_TAG_SUCCESS) {
					noticeDao.updateCampusNoticeDatabase(mCurrentUserInfo, JSONParser.praseCampusNotice(response.body));
					// Progress means the oldest stored timestamp moved after saving, not that the
					// response had rows, so a window of entries already stored counts as nothing
					// found.
					found = !oldest.equals(noticeDao.oldestNoticeTimestamp(studentId));
				}
			} catch (JSONException e) {
				Log.t(TAG, e);
			} finally {
				noticeDao.colseDb();
			}
		}
		if (mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.LEAVE_ID)) {
			LeaveMessageDao leaveMessageDao = new LeaveMessageDao(this, mCurrentUserInfo.id);
			String oldest = leaveMessageDao.oldestMessageTimestamp();
			Date end = DatesUtils.getStartTime(DatesUtils.getStartOfTody(), oldest, 0);
			ResponseMessage response = mRequstMessage.requestMessage(mCurrentUserInfo, "0", startOf(end),
					DatesUtils.formatDatetime(end));
			try {
				if (response.code == ResponseMessage.RESULT_TAG_SUCCESS) {
					leaveMessageDao.updateLeaveMessageDatabase(mCurrentUserInfo,
							JSONParser.praseLeaveMessage(response.body));
					// With |= the walk goes on while either kind still brings older entries.
					found |= !oldest.equals(leaveMessageDao.oldestMessageTimestamp());
				}
			} catch (JSONException e) {
				Log.t(TAG, e);
			} finally {
				leaveMessageDao.colseDb();
			}
		}
		if (found) {
			sendBroadcast(new Intent(MESSAGE_UPDATED).setPackage(getPackageName()));
		}
		return found;
	}

	/**
	 * Calendar carries the subtraction across month ends; for example, March 5 minus 10 days gives
	 * February 23, or February 24 in a leap year.
	 */
	private static String startOf(Date end) {
		Calendar start = Calendar.getInstance(Locale.CHINA);
		start.setTime(end);
		start.add(Calendar.DAY_OF_MONTH, -HISTORY_DAYS);
		return DatesUtils.formatDatetime(start.getTime());
	}

	private class HistoryThread extends Thread {
		@Override
		public void run() {
			setName("GetMessageHistory");
			try {
				// The interrupt from onDestroy ends the loop at the latest at the next sleep,
				// which throws when the thread's interrupt flag is set.
				while (getHistory()) {
					sleep(PERIOD);
				}
			} catch (InterruptedException e) {
				Log.d(TAG, "history stopped");
			}
			// Runs whether the walk ended on its own or was interrupted.
			stopSelf();
		}
	}
}

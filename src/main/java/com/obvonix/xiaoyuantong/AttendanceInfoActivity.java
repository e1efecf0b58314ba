/*
 * Shows today's attendance for the class in "fkClassId" by reusing the search-result screen it
 * extends. Before the parent class starts, it rewrites its own intent so the result screen gets a
 * window from the start to the end of today, with type -1. It then marks the class's stored
 * punches read. It also builds a search panel that the title bar opens, and whose cancel and
 * confirm buttons hide the panel or run its search.
 */
package com.obvonix.xiaoyuantong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obvonix.xiaoyuantong.dao.AttendanceInfoDao;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.util.DatesUtils;
import com.obvonix.xiaoyuantong.view.SearchAttendanceFloatView;

/**
 * Opened from an attendance row of the messages: today's arrivals and leavings of the row's class
 * (a parent's: of the child), marked read, with the attendance search in the title bar.
 */
public class AttendanceInfoActivity extends SearchAttendanceInfoResultActivity {

	private SearchAttendanceFloatView mSearchView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String classId = getIntent().getStringExtra("fkClassId");
		// The result screen reads the window from "attTime" and "aid", and the kind from "type".
		Intent today = new Intent(getIntent());
		today.putExtra("attTime", DatesUtils.formatDatetime(DatesUtils.getStartOfTody()));
		today.putExtra("aid", DatesUtils.endOfTodayDatetime());
		today.putExtra("type", -1);
		setIntent(today);
		super.onCreate(savedInstanceState);

		UserInfo user = ((XiaoYunTongApplication) getApplication()).userInfo;
		AttendanceInfoDao attendanceInfoDao = new AttendanceInfoDao(this, user.id);
		// The DAO serves only this update, so it is closed straight away.
		attendanceInfoDao.updateAttendanceInfoToRead(classId);
		attendanceInfoDao.colseDb();

		String studentId = null;
		// Only a parent passes a student id, that of the default child; a teacher passes null.
		if (user.roleType == UserInfo.UserType.ROLE_PARENT) {
			studentId = ((ParentInfo) user).defalutChild.id;
		}
		mSearchView = new SearchAttendanceFloatView(this, findViewById(R.id.search_attendance), user, classId,
				studentId);
		initTitleBar(findViewById(R.id.title_bar), R.drawable.title_attendance_info_bmp, null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLeftAndRightButton(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mSearchView.setVisibility(View.GONE);
							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mSearchView.onPositiveClicked();
							}
						}, R.string.cancel, R.string.confirm, R.drawable.title_attendance_info_bmp);
						mSearchView.setVisibility(View.VISIBLE);
					}
				});
	}

	/**
	 * Called by the search panel when it hides.
	 */
	public void floatViewHided() {
		showAddAndSearchButton();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open search panel, and leaves the screen only when no panel is
		// open.
		if (mSearchView.isVisible()) {
			mSearchView.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
}

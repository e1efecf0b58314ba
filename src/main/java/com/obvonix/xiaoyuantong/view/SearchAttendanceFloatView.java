/*
 * Drives a floating search panel for attendance records, built on SearchFloatView, whose fields it
 * fills and reads. The user picks a student from a list dialog, unless a student id was given up
 * front. The user then picks an attendance type, and a start and end time unless the type needs
 * none. onPositiveClicked runs checkText and, if it passes, packs the picks into a Bundle, starts
 * SearchAttendanceInfoResultActivity and hides the panel. Hiding clears the picks and calls back
 * into the host, so the Context must be an AttendanceInfoActivity.
 */
package com.obvonix.xiaoyuantong.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.obvonix.xiaoyuantong.AttendanceInfoActivity;
import com.obvonix.xiaoyuantong.R;
import com.obvonix.xiaoyuantong.SearchAttendanceInfoResultActivity;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.Util;

public class SearchAttendanceFloatView extends SearchFloatView implements IFloatView{
	public static final String TAG = "SearchAttendanceFloatView";
	// -2: nothing selected, -1: all, 1..3: selected attendance type
	public int mAttType;
	
	/**
	 * Grade is fixed to "0" because the grade and class pickers do nothing here. A non-empty
	 * studentId hides the student picker, which locks the search to that student.
	 */
	public SearchAttendanceFloatView(Context context, View floatView,
			UserInfo userInfo, String classId, String studentId) {
		super(context, floatView, userInfo);
		mGradeId = "0";
		mClassId = classId;
		mStudentId = studentId;
		if(!TextUtils.isEmpty(mStudentId)) {
			mSelectStudentView.setVisibility(View.GONE);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// Every show or hide resets the type to -2, so checkText rejects a search until a type is
		// picked again.
		mAttType = -2;
		if(visibility == View.GONE) {
			// A student given up front stays, since its picker is hidden.
			if(mSelectStudentView.getVisibility() == View.VISIBLE) {
				mStudentId = null;
			}
			mStartTime = null;
			mEndTime = null;
			mType = null;
			mStudentNameText.setText(R.string.select_student);
			mStartTimeText.setText(R.string.select_start_time);
			mEndTimeText.setText(R.string.select_end_time);
			mMessageTypeText.setText(R.string.select_message_type);
			
			mSelectStartTimeView.setVisibility(View.VISIBLE);
			mSelectEndTimeView.setVisibility(View.VISIBLE);
			((AttendanceInfoActivity)mContext).floatViewHided();
		}
		mRootView.setVisibility(visibility);
	}
	

	@Override
	protected void showSelectGradeDialog() {
		//don't show grade name.
	}

	@Override
	protected void showSelectClassDialog() {
		// don't show class name.
	}
		
	@Override
	protected void showSelectStudentDialog() {
		// With no loaded student list, the tap does nothing. The index which is used on
		// mStudentInfoList, so mStudentNameList must list the same students in the same order.
		if(mStudentInfoList != null && mStudentInfoList.size() > 0) {
			AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
			builder.setTitle(R.string.select_student).setItems(mStudentNameList, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "which " + which);
					mStudentId = mStudentInfoList.get(which).id;
					mStudentNameText.setText(mStudentInfoList.get(which).stuName);
					Log.d(TAG, "selected studuent:" + mStudentInfoList.get(which).stuName + " id:" + mStudentInfoList.get(which).id);
				}
			});
			builder.create().show();
		}
	}
	
	@Override
	protected void showSelectTypeDialog() {
		AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
		builder.setTitle(R.string.select_send_type).setItems(R.array.atendance_type, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int visibility = View.VISIBLE;
				String[] attTypes = mContext.getResources().getStringArray(R.array.atendance_type);
				if(which >=0 && which < attTypes.length) {
					mMessageTypeText.setText(attTypes[which]);
				}

				// Dialog positions map to types as 0 to 1, 1 to 2, 2 to 3 and 3 to -1 (all). Any
				// other position leaves mAttType as it was, while the time pickers are still
				// shown.
				switch(which) {
				case 0:
					mAttType = 1;
					break;
				case 1:
					mAttType = 2;
					break;
				case 2:
					// type 3 needs no time range
					mAttType = 3;
					visibility = View.GONE;
					break;
				case 3:
					mAttType = -1;
					break;
				}
				// Picking any type but 3 shows the time pickers again, so switching away from type
				// 3 brings them back.
				mSelectStartTimeView.setVisibility(visibility);
				mSelectEndTimeView.setVisibility(visibility);
				// Clearing the times here keeps an earlier range from reaching the bundle along
				// with type 3.
				if(visibility == View.GONE) {
					mStartTime = null;
					mStartTimeText.setText(R.string.select_start_time);
					mEndTime = null;
					mEndTimeText.setText(R.string.select_end_time);
				}
			}
		});
		builder.create().show();
	}

	@Override
	protected boolean checkText() {
		boolean result = false;
		// Only teachers must pick a student; other roles pass with no student id. The checks run
		// in order and stop at the first missing value, so one toast at most is shown.
		if(TextUtils.isEmpty(mStudentId) && mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
			showToast(R.string.select_student);
		} else if(mAttType == -2) {
			showToast(R.string.select_search_type);
		} else if(mAttType != 3){
			if(TextUtils.isEmpty(mStartTime)) {
				showToast(R.string.select_start_time);
			} else if(TextUtils.isEmpty(mEndTime)) {
				showToast(R.string.select_end_time);
			} else {
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public void onPositiveClicked() {
		if(checkText()) {
			Intent intent = new Intent(mContext, SearchAttendanceInfoResultActivity.class);
			Bundle bundle = new Bundle();
			Log.d(TAG, String.format("class:%s, student:%s,type:%s", mClassId, mStudentId, mAttType));
			bundle.putString("fkGradeId", mGradeId);
			bundle.putString("fkClassId", mClassId);
			bundle.putString("fkStudentId", mStudentId);
			// The end time goes under the key "aid". For type 3, both time values are null.
			bundle.putString("attTime", mStartTime);
			bundle.putString("aid", mEndTime);
			bundle.putInt("type", mAttType);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
			// Hiding after the launch clears the picks for the next search.
			setVisibility(View.GONE);
		}
	}

	/**
	 * Left empty, so a listener passed in is never stored or called.
	 */
	@Override
	public void setOnSendStateListener(FloatView.SendStateListener listener) {
	}

	@Override
	public boolean isVisible() {
		// Reads the root view's own flag, so a panel inside a hidden parent still reports visible.
		return (mRootView.getVisibility() == View.VISIBLE);
	}

}

/*
 * Writes homework rows into a SQLite database reached through a helper built with the user id, and
 * reads single values back from it. Each method opens its own database handle from the shared
 * helper and closes it before returning, so calls need no set order; colseDb releases the helper
 * itself.
 */
package com.obvonix.xiaoyuantong.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvonix.xiaoyuantong.db.XiaoyuantongDbHelper;
import com.obvonix.xiaoyuantong.model.HomeWorkInfo;
import com.obvonix.xiaoyuantong.model.HomeWorkInfo.HomeWorkEntry;

public class UserInfoDao {

	Context mContext;
	XiaoyuantongDbHelper mDbHelper;
	
	public UserInfoDao(Context context, String userId) {
		mContext = context;
		// The user id is handed to the helper at construction, so one instance serves one user id.
		mDbHelper = new XiaoyuantongDbHelper(mContext, userId);
	}
	
	public long addHomeWork(HomeWorkInfo homeWork, String userId){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(HomeWorkEntry.COLUMN_NAME_ENTRY_ID, homeWork.id);
		values.put(HomeWorkEntry.COLUMN_NAME_CONTENT,homeWork.content);
		values.put(HomeWorkEntry.COLUMN_NAME_OPT_TIME, homeWork.optTime);
		values.put(HomeWorkEntry.COLUMN_NAME_GRADE_ID, homeWork.fkGradeId);
		values.put(HomeWorkEntry.COLUMN_NAME_STATUS, homeWork.status);
		values.put(HomeWorkEntry.COLUMN_NAME_CLASS_ID, homeWork.fkClassId);
		values.put(HomeWorkEntry.COLUMN_NAME_SUBJECT_ID, homeWork.fkSubjectId);
		values.put(HomeWorkEntry.COLUMN_NAME_SMS_TYPE, homeWork.smsType);
		values.put(HomeWorkEntry.COLUMN_NAME_SCHOOL_ID, homeWork.fkSchoolId);
		values.put(HomeWorkEntry.COLUMN_NAME_CLASS_NAME, homeWork.className);
		values.put(HomeWorkEntry.COLUMN_NAME_SEND_TYPE, homeWork.sendType);
		values.put(HomeWorkEntry.COLUMN_NAME_STUDDENT_ID, homeWork.fkStudentId);
		values.put(HomeWorkEntry.COLUMN_NAME_SEND_NAME, homeWork.sendName);
		// The user_id column takes the userId argument, not homeWork.userId.
		values.put(HomeWorkEntry.COLUMN_NAME_USER_ID, userId);
		values.put(HomeWorkEntry.COLUMN_NAME_IS_READ, homeWork.isRead);
		values.put(HomeWorkEntry.COLUMN_NAME_SUBJECT_NAME, homeWork.subjectName);
		values.put(HomeWorkEntry.COLUMN_NAME_TITLE, homeWork.title);
		// insert returns the new row id, or -1 when the insert fails; every key above is always
		// put, even with a null value, so values is never empty.
		long rowId = db.insert(
				HomeWorkEntry.TABLE_NAME,
				HomeWorkEntry.COLUMN_NAME_NULLABLE,
				values);
		if (null != db) {
			db.close();
		}
		return rowId;
	}
	
	/**
	 * The first value that the query answers, "" when there is none.
	 */
	String firstValue(String sql, String[] args) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, args);
		try {
			// Reads column 0 of the first row; a query with no rows, or a first row whose column 0
			// is NULL, yields "".
			return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
		} finally {
			cursor.close();
			db.close();
		}
	}

	public void colseDb(){
		if (null != mDbHelper) {
			mDbHelper.close();
		}
	}
}

/*
 * Reads, inserts and updates rows of the attendance table through the helper from UserInfoDao,
 * opening the database in each call and closing it before returning.
 */
package com.obvonix.xiaoyuantong.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvonix.xiaoyuantong.model.AttendanceInfo;
import com.obvonix.xiaoyuantong.model.AttendanceInfo.AttendanceInfoEntry;

/**
 * The attendance punches a user has seen, so that their read flags last across refreshes.
 */
public class AttendanceInfoDao extends UserInfoDao {

	public AttendanceInfoDao(Context context, String userId) {
		super(context, userId);
	}

	/**
	 * The stored punch with this id, or null.
	 */
	public AttendanceInfo queryAttendanceInfobyID(String id) {
		// Matches on the entry id; if several rows share it, the first row the cursor gives wins.
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cursor = db.query(AttendanceInfoEntry.TABLE_NAME, null,
				AttendanceInfoEntry.COLUMN_NAME_ENTRY_ID + " = ?", new String[] { id }, null, null, null);
		// finally closes the cursor and the database on every path, the null return included.
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			AttendanceInfo info = new AttendanceInfo();
			// The id comes from the argument and is not read back from the row.
			info.id = id;
			info.stuName = cursor.getString(cursor.getColumnIndexOrThrow(AttendanceInfoEntry.COLUMN_NAME_STUDENT_NAME));
			info.fkClassId = cursor.getString(cursor.getColumnIndexOrThrow(AttendanceInfoEntry.COLUMN_NAME_CLASS_ID));
			info.attTime = cursor.getString(cursor.getColumnIndexOrThrow(AttendanceInfoEntry.COLUMN_NAME_ATT_TIME));
			info.type = cursor.getInt(cursor.getColumnIndexOrThrow(AttendanceInfoEntry.COLUMN_NAME_TYPE));
			info.direc = cursor.getInt(cursor.getColumnIndexOrThrow(AttendanceInfoEntry.COLUMN_NAME_DIREC));
			info.isRead = cursor.getInt(cursor.getColumnIndexOrThrow(AttendanceInfoEntry.COLUMN_NAME_IS_READ));
			return info;
		} finally {
			cursor.close();
			db.close();
		}
	}

	/**
	 * Returns the new row id, or -1 when the insert fails. No check is made for an existing id, so
	 * a repeated id adds a second row unless the table forbids it.
	 */
	public long addAttendanceInfo(AttendanceInfo info) {
		ContentValues values = new ContentValues();
		values.put(AttendanceInfoEntry.COLUMN_NAME_ENTRY_ID, info.id);
		values.put(AttendanceInfoEntry.COLUMN_NAME_STUDENT_NAME, info.stuName);
		values.put(AttendanceInfoEntry.COLUMN_NAME_CLASS_ID, info.fkClassId);
		values.put(AttendanceInfoEntry.COLUMN_NAME_ATT_TIME, info.attTime);
		values.put(AttendanceInfoEntry.COLUMN_NAME_TYPE, info.type);
		values.put(AttendanceInfoEntry.COLUMN_NAME_DIREC, info.direc);
		values.put(AttendanceInfoEntry.COLUMN_NAME_IS_READ, info.isRead);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		long rowId = db.insert(AttendanceInfoEntry.TABLE_NAME, null, values);
		db.close();
		return rowId;
	}

	/**
	 * Marks every stored punch of the class read.
	 */
	public int updateAttendanceInfoToRead(String classId) {
		ContentValues values = new ContentValues();
		values.put(AttendanceInfoEntry.COLUMN_NAME_IS_READ, AttendanceInfo.READ);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Returns the number of rows changed, 0 when the class has no stored punches.
		int updated = db.update(AttendanceInfoEntry.TABLE_NAME, values,
				AttendanceInfoEntry.COLUMN_NAME_CLASS_ID + " = ?", new String[] { classId });
		db.close();
		return updated;
	}
}

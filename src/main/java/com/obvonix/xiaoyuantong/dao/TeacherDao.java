/*
 * Reads and updates the "home_work" table for a teacher, through the helper inherited from
 * UserInfoDao. Every method opens a database, runs one statement and closes the database on the
 * normal path before returning. Rows are selected by user_id only, with no student filter.
 */
package com.obvonix.xiaoyuantong.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvonix.xiaoyuantong.model.HomeWorkInfo;

public class TeacherDao extends UserInfoDao {

	public TeacherDao(Context context, String user_id) {
		super(context, user_id);
	}

	/**
	 * Updates rows whose hid equals rowId and returns the number of rows changed, 0 when none
	 * match.
	 */
	public int updateHomeWorkById(ContentValues values, String rowId) {
		int affectedRows = 0;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		String selection = "hid = ?";
		String[] selectionArgs = { rowId };

		affectedRows = db.update("home_work", values,
				selection, selectionArgs);

		if (db != null) {
			db.close();
		}

		return affectedRows;
	}

	/**
	 * Returns the row with the highest hid for this user, or null when the user has none.
	 */
	public HomeWorkInfo queryHomeWorkByUserId(String user_id) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		String[] projection = { "hid",
				"title",
				"content",
				"fkStudentId",
				"optTime",
				"is_read" };

		String selection = "user_id = ?";
		String[] selectionArgs = { user_id };

		String sortOrder = "hid DESC";

		Cursor cursor = db.query("home_work", projection,
				selection, selectionArgs, null, null, sortOrder);

		HomeWorkInfo homeWorkInfo = null;

		// The object is created only when rows exist, so an empty result gives null.
		if (cursor != null && cursor.getCount() > 0) {
			homeWorkInfo = new HomeWorkInfo();
			// One moveToNext from the before-first position reads the first row, which is the
			// newest because of the "hid DESC" sort.
			if (cursor.moveToNext()) {
				homeWorkInfo.id = cursor.getString(cursor
						.getColumnIndexOrThrow("hid"));
				homeWorkInfo.content = cursor
						.getString(cursor
								.getColumnIndexOrThrow("content"));
				homeWorkInfo.optTime = cursor.getString(cursor
						.getColumnIndexOrThrow("optTime"));
				homeWorkInfo.fkStudentId = cursor
						.getString(cursor
								.getColumnIndexOrThrow("fkStudentId"));
				homeWorkInfo.isRead = cursor
						.getInt(cursor
								.getColumnIndexOrThrow("is_read"));
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		if (db != null) {
			db.close();
		}

		return homeWorkInfo;
	}

	/**
	 * Counts this user's rows whose is_read is 0; the cursor's row count is the result, and 0 when
	 * nothing matches.
	 */
	public int queryNotReadHomeWorkCountByUserId(String user_id) {
		int count = 0;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		String[] projection = { "hid",
				"title",
				"content",
				"optTime" };

		String selection = "is_read = ? AND user_id = ?";
		String[] selectionArgs = { String.valueOf(0), user_id };

		String sortOrder = "hid DESC";

		Cursor c = db.query("home_work", projection,
				selection, selectionArgs, null, null, sortOrder);

		if (c != null && c.getCount() > 0) {
			count = c.getCount();
		}

		if (c != null) {
			c.close();
		}

		if (db != null) {
			db.close();
		}

		return count;
	}
}

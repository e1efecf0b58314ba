/*
 * Reads and updates the "home_work" table for a parent, through the helper inherited from
 * UserInfoDao. Every method opens a database, runs one statement and closes the database on the
 * normal path before returning, so no connection is held between calls. The query returns only the
 * newest row for a user and student, and the count returns the number of unread rows.
 */
package com.obvonix.xiaoyuantong.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvonix.xiaoyuantong.model.HomeWorkInfo;

public class ParentDao extends UserInfoDao {

	public ParentDao(Context context, String user_id) {
		super(context, user_id);
	}

	/**
	 * Matches rows by hid alone and returns how many rows were changed, 0 when no row has that
	 * hid.
	 */
	public int updateHomeWorkByHomeWorkIdAndStudentId(ContentValues values,
			String rowId, String StudentId) {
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
	 * Returns the row with the highest hid for this user and student, or null when there is none.
	 */
	public HomeWorkInfo queryHomeWorkByUserIdAndStudentId(String user_id,
			String StudentId) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		String[] projection = { "hid",
				"title",
				"content",
				"fkStudentId",
				"optTime",
				"is_read",
				"subjectName" };

		String selection = "user_id = ? AND fkStudentId = ? ";
		String[] selectionArgs = { user_id, StudentId };

		String sortOrder = "hid DESC";

		Cursor cursor = db.query("home_work", projection,
				selection, selectionArgs, null, null, sortOrder);

		HomeWorkInfo homeWorkInfo = null;

		// A HomeWorkInfo is created only when at least one row matched, so callers get null rather
		// than an empty object.
		if (cursor != null && cursor.getCount() > 0) {
			homeWorkInfo = new HomeWorkInfo();
			// A fresh cursor sits before the first row, so one moveToNext lands on the first row,
			// which is the highest hid because of the DESC sort.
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
				homeWorkInfo.subjectName = cursor
						.getString(cursor
								.getColumnIndexOrThrow("subjectName"));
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
	 * Counts rows whose is_read is 0 for this user and student; the projection and sort do not
	 * change the count.
	 */
	public int queryNotReadHomeWorkCountByUserIdAndStudentId(String user_id,
			String StudentId) {
		int count = 0;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		String[] projection = { "hid",
				"title",
				"content",
				"optTime" };

		String selection = "is_read = ? AND user_id = ? AND fkStudentId = ?";
		String[] selectionArgs = { String.valueOf(0), user_id, StudentId };

		String sortOrder = "hid DESC";

		Cursor c = db.query("home_work", projection,
				selection, selectionArgs, null, null, sortOrder);

		if (c != null && c.getCount() > 0) {
			// Equals the number of matching rows, and stays 0 when the cursor is null or empty.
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

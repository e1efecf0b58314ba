/*
 * Reads and writes the campus notice table of the per-user database through the mDbHelper
 * inherited from UserInfoDao. A row is keyed by the server's entry id together with a student id,
 * so one notice can be stored once per child. studentIdOf picks that student id, and HomeWorkDao
 * uses the same helper. Writes upsert inside one transaction. All reads go through one private
 * query that takes the newest rows and returns them oldest first. Every method opens and closes
 * its own database handle.
 */
package com.obvonix.xiaoyuantong.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obvonix.xiaoyuantong.model.CampusNotice;
import com.obvonix.xiaoyuantong.model.CampusNotice.CampusNoticeEntry;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Campus notices of one user. A parent's notices are kept apart per child; a teacher's have an
 * empty student id.
 */
public class CampusNoticeDao extends UserInfoDao {

	/**
	 * Rows are ordered by comparing the opt_time strings, so "newest" holds only while every date
	 * is written in one format that sorts as text.
	 */
	private static final String NEWEST_FIRST = CampusNoticeEntry.COLUMN_NAME_OPT_TIME + " DESC";

	public CampusNoticeDao(Context context, String userId) {
		super(context, userId);
	}

	/**
	 * Stores new notices and updates known ones, keeping their read flag.
	 */
	public void updateCampusNoticeDatabase(UserInfo user, ArrayList<CampusNotice> notices) {
		// For a parent this casts to ParentInfo and reads defalutChild; a teacher gets "", the
		// same value the teacher queries below pass as student id.
		String studentId = studentIdOf(user);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// All rows of this call commit together; an exception before setTransactionSuccessful
		// makes endTransaction roll back every update and insert already made.
		db.beginTransaction();
		try {
			for (CampusNotice notice : notices) {
				ContentValues values = new ContentValues();
				values.put(CampusNoticeEntry.COLUMN_NAME_CONTENT, notice.content);
				values.put(CampusNoticeEntry.COLUMN_NAME_SENDER, notice.sender);
				values.put(CampusNoticeEntry.COLUMN_NAME_SENDER_ID, notice.senderId);
				values.put(CampusNoticeEntry.COLUMN_NAME_RECEIVER, notice.receiver);
				values.put(CampusNoticeEntry.COLUMN_NAME_OPT_TIME, notice.optTime);
				// At this point values holds only the server fields, so updating a known row never
				// touches its entry id, student id, user id or read flag. For example, a notice
				// marked read by updateCampusNoticeToRead stays read after the next sync.
				int updated = db.update(CampusNoticeEntry.TABLE_NAME, values,
						CampusNoticeEntry.COLUMN_NAME_ENTRY_ID + " = ? AND "
								+ CampusNoticeEntry.COLUMN_NAME_STUDENT_ID + " = ?",
						new String[] { notice.id, studentId });
				// No row exists for this id and child, so the key columns and the incoming read
				// flag are added before the insert. The same notice id under a second child makes
				// a second row.
				if (updated == 0) {
					values.put(CampusNoticeEntry.COLUMN_NAME_ENTRY_ID, notice.id);
					values.put(CampusNoticeEntry.COLUMN_NAME_STUDENT_ID, studentId);
					values.put(CampusNoticeEntry.COLUMN_NAME_USER_ID, user.id);
					values.put(CampusNoticeEntry.COLUMN_NAME_IS_READ, notice.isRead);
					db.insert(CampusNoticeEntry.TABLE_NAME, null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// The handle is closed after endTransaction, so the commit or rollback finishes on an
			// open database.
			db.close();
		}
	}

	public String latestNoticeTimestamp(String studentId) {
		return timestamp(studentId, "MAX");
	}

	public String oldestNoticeTimestamp(String studentId) {
		return timestamp(studentId, "MIN");
	}

	/**
	 * The newest or oldest notice date of the child, or of a teacher when studentId is null; ""
	 * when there is none.
	 */
	private String timestamp(String studentId, String function) {
		// Only the student id filters this query, not the user. When nothing matches, the
		// aggregate still yields one row, holding NULL. A null studentId becomes "", which selects
		// teacher rows.
		return firstValue("SELECT " + function + "("
				+ CampusNoticeEntry.COLUMN_NAME_OPT_TIME + ") FROM " + CampusNoticeEntry.TABLE_NAME
				+ " WHERE " + CampusNoticeEntry.COLUMN_NAME_STUDENT_ID + " = ?",
				new String[] { studentId == null ? "" : studentId });
	}

	/**
	 * A teacher's newest notices, at most count of them, oldest first.
	 */
	public ArrayList<CampusNotice> queryCampusNoticeByCount(String count, String userId) {
		// Passes "" as the student id, matching the rows updateCampusNoticeDatabase stores for a
		// teacher.
		return queryCampusNoticeByCount(count, userId, "");
	}

	/**
	 * A parent's newest notices for the child, at most count of them, oldest first.
	 */
	public ArrayList<CampusNotice> queryCampusNoticeByCount(String count, String userId, String studentId) {
		// The count string goes straight into LIMIT; null returns every match.
		return query(CampusNoticeEntry.COLUMN_NAME_USER_ID + " = ? AND "
				+ CampusNoticeEntry.COLUMN_NAME_STUDENT_ID + " = ?", new String[] { userId, studentId }, count);
	}

	public ArrayList<CampusNotice> queryCampusNoticeByTimestamp(String userId, String startTime, String endTime) {
		return queryCampusNoticeByTimestamp(userId, "", startTime, endTime);
	}

	public ArrayList<CampusNotice> queryCampusNoticeByTimestamp(String userId, String studentId,
			String startTime, String endTime) {
		return query(CampusNoticeEntry.COLUMN_NAME_USER_ID + " = ? AND "
				+ CampusNoticeEntry.COLUMN_NAME_STUDENT_ID + " = ? AND "
				+ CampusNoticeEntry.COLUMN_NAME_OPT_TIME + " BETWEEN ? AND ?",
				new String[] { userId, studentId, startTime, endTime }, null);
	}

	/**
	 * The user's notices in the time window; only the student's when studentId is not empty.
	 */
	public ArrayList<CampusNotice> searchCampusNoticeByStudentId(String userId, String studentId,
			String startTime, String endTime) {
		if (TextUtils.isEmpty(studentId)) {
			return query(CampusNoticeEntry.COLUMN_NAME_USER_ID + " = ? AND "
					+ CampusNoticeEntry.COLUMN_NAME_OPT_TIME + " BETWEEN ? AND ?",
					new String[] { userId, startTime, endTime }, null);
		}
		// A non-empty student id takes the exact-child query. BETWEEN includes both ends of the
		// window.
		return queryCampusNoticeByTimestamp(userId, studentId, startTime, endTime);
	}

	/**
	 * The child's newest notices from one sender, at most limit of them, oldest first.
	 */
	public ArrayList<CampusNotice> queryCampusNoticeBySender(String studentId, String senderId, int limit) {
		return query(CampusNoticeEntry.COLUMN_NAME_STUDENT_ID + " = ? AND "
				+ CampusNoticeEntry.COLUMN_NAME_SENDER_ID + " = ?", new String[] { studentId, senderId },
				String.valueOf(limit));
	}

	/**
	 * A teacher's newest notices with this title, the receivers they went to.
	 */
	public ArrayList<CampusNotice> queryCampusNoticeByTitle(String userId, String title, int limit) {
		// The title argument is compared against the receiver column.
		return query(CampusNoticeEntry.COLUMN_NAME_USER_ID + " = ? AND "
				+ CampusNoticeEntry.COLUMN_NAME_RECEIVER + " = ?", new String[] { userId, title },
				String.valueOf(limit));
	}

	public CampusNotice queryCampusNoticeByID(String entryId, String userId) {
		// With limit "1" and newest-first order, an entry id stored for several children returns
		// its newest row.
		ArrayList<CampusNotice> notices = query(CampusNoticeEntry.COLUMN_NAME_ENTRY_ID + " = ? AND "
				+ CampusNoticeEntry.COLUMN_NAME_USER_ID + " = ?", new String[] { entryId, userId }, "1");
		return notices.isEmpty() ? null : notices.get(0);
	}

	/**
	 * Marks the child's notices from this sender read.
	 */
	public int updateCampusNoticeToRead(String senderId, String studentId) {
		ContentValues values = new ContentValues();
		values.put(CampusNoticeEntry.COLUMN_NAME_IS_READ, CampusNotice.READ);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Matches on sender and student id only, with no user filter. Returns the number of rows
		// changed, 0 when none match.
		int updated = db.update(CampusNoticeEntry.TABLE_NAME, values,
				CampusNoticeEntry.COLUMN_NAME_SENDER_ID + " = ? AND "
						+ CampusNoticeEntry.COLUMN_NAME_STUDENT_ID + " = ?",
				new String[] { senderId, studentId });
		db.close();
		return updated;
	}

	/**
	 * The newest matching notices, at most limit of them (all when null), oldest first.
	 */
	private ArrayList<CampusNotice> query(String selection, String[] args, String limit) {
		ArrayList<CampusNotice> notices = new ArrayList<CampusNotice>();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// A null column list fetches every column, and a null limit leaves out the LIMIT clause.
		Cursor cursor = db.query(CampusNoticeEntry.TABLE_NAME, null,
				selection, args, null, null, NEWEST_FIRST, limit);
		try {
			while (cursor.moveToNext()) {
				CampusNotice notice = new CampusNotice();
				notice.id = cursor.getString(cursor.getColumnIndexOrThrow(CampusNoticeEntry.COLUMN_NAME_ENTRY_ID));
				notice.content = cursor.getString(cursor.getColumnIndexOrThrow(CampusNoticeEntry.COLUMN_NAME_CONTENT));
				notice.sender = cursor.getString(cursor.getColumnIndexOrThrow(CampusNoticeEntry.COLUMN_NAME_SENDER));
				notice.senderId = cursor.getString(cursor.getColumnIndexOrThrow(CampusNoticeEntry.COLUMN_NAME_SENDER_ID));
				notice.receiver = cursor.getString(cursor.getColumnIndexOrThrow(CampusNoticeEntry.COLUMN_NAME_RECEIVER));
				notice.optTime = cursor.getString(cursor.getColumnIndexOrThrow(CampusNoticeEntry.COLUMN_NAME_OPT_TIME));
				notice.studentId = cursor.getString(cursor.getColumnIndexOrThrow(CampusNoticeEntry.COLUMN_NAME_STUDENT_ID));
				notice.isRead = cursor.getInt(cursor.getColumnIndexOrThrow(CampusNoticeEntry.COLUMN_NAME_IS_READ));
				notices.add(notice);
			}
		} finally {
			cursor.close();
			// The cursor is closed before the handle it reads from.
			db.close();
		}
		// Turns newest-first into oldest-first. For example, rows dated 1 to 5 with limit "3" come
		// from the cursor as 5, 4, 3 and are returned as 3, 4, 5.
		Collections.reverse(notices);
		return notices;
	}

	/**
	 * The default child of a parent, "" for a teacher.
	 */
	static String studentIdOf(UserInfo user) {
		if (user.roleType == UserInfo.UserType.ROLE_PARENT) {
			return ((ParentInfo) user).defalutChild.id;
		}
		return "";
	}
}

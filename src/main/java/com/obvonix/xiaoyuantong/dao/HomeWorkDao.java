/*
 * Stores and reads homework in the per-user database. Selections are built from the string
 * constants below. Each argument array must list its values in the same order as the placeholders
 * of the fragments it joins. Writes go through updateHomeWorkDatabase, which updates a row or else
 * hands it to addHomeWork, and through setRead. Reads go through one private query that serves
 * both the homework table and the grouped view; when the view's unread_count column is present,
 * the read flag comes from it. Every call opens and closes its own handle.
 */
package com.obvonix.xiaoyuantong.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvonix.xiaoyuantong.model.HomeWorkInfo;
import com.obvonix.xiaoyuantong.model.HomeWorkInfo.HomeWorkEntry;
import com.obvonix.xiaoyuantong.model.UserInfo;

import java.util.ArrayList;

/**
 * Homework of one user. A parent's homework is kept apart per child (fkStudentId); a teacher's has
 * an empty student id. The title of a homework is the classes it went to.
 */
public class HomeWorkDao extends UserInfoDao {

	/**
	 * Orders by the opt_time strings. Because query never reverses, every list in this class stays
	 * newest first.
	 */
	private static final String NEWEST_FIRST = HomeWorkEntry.COLUMN_NAME_OPT_TIME + " DESC";
	/**
	 * Takes two placeholders, user id then student id. FROM_SENDER appends the sender as the
	 * third.
	 */
	private static final String OF_CHILD = HomeWorkEntry.COLUMN_NAME_USER_ID + " = ? AND "
			+ HomeWorkEntry.COLUMN_NAME_STUDDENT_ID + " = ?";
	private static final String FROM_SENDER = OF_CHILD + " AND " + HomeWorkEntry.COLUMN_NAME_SEND_NAME + " = ?";
	/**
	 * Has no student filter, so it matches the rows of every child of the user.
	 */
	private static final String WITH_TITLE = HomeWorkEntry.COLUMN_NAME_USER_ID + " = ? AND "
			+ HomeWorkEntry.COLUMN_NAME_TITLE + " = ?";
	/**
	 * This fragment and IN_WINDOW begin with " AND ", so they can only follow one of the base
	 * selections. IN_WINDOW takes the start time, then the end time, both inclusive.
	 */
	private static final String OF_SUBJECT = " AND " + HomeWorkEntry.COLUMN_NAME_SUBJECT_NAME + " = ?";
	private static final String IN_WINDOW = " AND " + HomeWorkEntry.COLUMN_NAME_OPT_TIME + " BETWEEN ? AND ?";

	public HomeWorkDao(Context context, String userId) {
		super(context, userId);
	}

	public long addHomeWork(HomeWorkInfo homeWork, String userId, String studentId) {
		// Writes studentId into the caller's object before delegating, so the object keeps that
		// value afterwards.
		homeWork.fkStudentId = studentId;
		return addHomeWork(homeWork, userId);
	}

	/**
	 * The stored homework with this id for the user and child, or null.
	 */
	public HomeWorkInfo queryHomeWorkByUserIdAndStudentId(String homeWorkId, String userId, String studentId) {
		// With no limit and several matches, the first element is still the newest one.
		ArrayList<HomeWorkInfo> list = query(HomeWorkEntry.TABLE_NAME, HomeWorkEntry.COLUMN_NAME_ENTRY_ID + " = ? AND "
				+ OF_CHILD, new String[] { homeWorkId, userId, studentId }, null);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The stored homework with this id for the user, or null.
	 */
	public HomeWorkInfo queryHomeWorkByUserId(String homeWorkId, String userId) {
		ArrayList<HomeWorkInfo> list = query(HomeWorkEntry.TABLE_NAME, HomeWorkEntry.COLUMN_NAME_ENTRY_ID + " = ? AND "
				+ HomeWorkEntry.COLUMN_NAME_USER_ID + " = ?", new String[] { homeWorkId, userId }, null);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Stores new homework and updates known homework, keeping its read flag.
	 */
	public void updateHomeWorkDatabase(UserInfo user, ArrayList<HomeWorkInfo> homeWorks) {
		// Uses the same choice of child as campus notices: the parent's default child, or "" for a
		// teacher.
		String studentId = CampusNoticeDao.studentIdOf(user);
		for (HomeWorkInfo homeWork : homeWorks) {
			ContentValues values = new ContentValues();
			values.put(HomeWorkEntry.COLUMN_NAME_TITLE, homeWork.title);
			values.put(HomeWorkEntry.COLUMN_NAME_CONTENT, homeWork.content);
			values.put(HomeWorkEntry.COLUMN_NAME_OPT_TIME, homeWork.optTime);
			values.put(HomeWorkEntry.COLUMN_NAME_RECEIVER, homeWork.receiver);
			values.put(HomeWorkEntry.COLUMN_NAME_SEND_NAME, homeWork.sendName);
			values.put(HomeWorkEntry.COLUMN_NAME_SUBJECT_NAME, homeWork.subjectName);
			// Each homework opens and closes its own writable handle, and no transaction wraps the
			// loop, so items stored before a failing one stay stored.
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			// is_read is never in values, so an update leaves the read flag of a stored homework
			// unchanged.
			int updated = db.update(HomeWorkEntry.TABLE_NAME, values,
					HomeWorkEntry.COLUMN_NAME_ENTRY_ID + " = ? AND " + OF_CHILD,
					new String[] { homeWork.id, user.id, studentId });
			db.close();
			if (updated == 0) {
				// The three-argument overload sets fkStudentId on the object before adding it.
				addHomeWork(homeWork, user.id, studentId);
			}
		}
	}

	/**
	 * The oldest stored homework date, "" when there is none.
	 */
	public String oldestHomeWorkTimestamp() {
		// With no filter, this returns the oldest date across all users and children in this
		// database file.
		return firstValue("SELECT MIN("
				+ HomeWorkEntry.COLUMN_NAME_OPT_TIME + ") FROM " + HomeWorkEntry.TABLE_NAME, null);
	}

	/**
	 * The rows of the homework tab: the newest homework of each sender and title for the child
	 * ("" for a teacher), newest first, read only when the whole group is read.
	 */
	public ArrayList<HomeWorkInfo> queryHomeWorkList(String userId, String studentId) {
		// The view groups rows by user, student, sender and title, so each row returned stands for
		// one group; OF_CHILD selects the groups of the child.
		return query(HomeWorkEntry.VIEW_NAME, OF_CHILD, new String[] { userId, studentId }, null);
	}

	public ArrayList<HomeWorkInfo> queryHomeWorkBySender(String userId, String studentId, String sender,
			String startTime, String endTime, int limit) {
		// Arguments follow FROM_SENDER + IN_WINDOW: user, student, sender, start, end.
		return query(HomeWorkEntry.TABLE_NAME, FROM_SENDER + IN_WINDOW,
				new String[] { userId, studentId, sender, startTime, endTime }, String.valueOf(limit));
	}

	public ArrayList<HomeWorkInfo> queryHomeWorkBySenderAndSubject(String userId, String studentId, String sender,
			String subjectName, String startTime, String endTime, int limit) {
		// The subject name sits between the sender and the window, matching where OF_SUBJECT is
		// placed.
		return query(HomeWorkEntry.TABLE_NAME, FROM_SENDER + OF_SUBJECT + IN_WINDOW,
				new String[] { userId, studentId, sender, subjectName, startTime, endTime }, String.valueOf(limit));
	}

	public ArrayList<HomeWorkInfo> queryHomeWorkByTitle(String userId, String title, String startTime,
			String endTime, int limit) {
		// Uses a title in place of a student and sender, with the user id, title, start and end in
		// that order.
		return query(HomeWorkEntry.TABLE_NAME, WITH_TITLE + IN_WINDOW,
				new String[] { userId, title, startTime, endTime }, String.valueOf(limit));
	}

	public ArrayList<HomeWorkInfo> queryHomeWorkByTitleAndSubject(String userId, String title, String subjectName,
			String startTime, String endTime, int limit) {
		return query(HomeWorkEntry.TABLE_NAME, WITH_TITLE + OF_SUBJECT + IN_WINDOW,
				new String[] { userId, title, subjectName, startTime, endTime }, String.valueOf(limit));
	}

	public int updateHomeWorkToReadNotSubject(String userId, String studentId, String sender) {
		// The overloads differ by arguments: user, student and sender for a parent's group, or
		// user and title for a title group across all children. The HasSubject pair below follows
		// the same split.
		return setRead(FROM_SENDER, new String[] { userId, studentId, sender });
	}

	public int updateHomeWorkToReadNotSubject(String userId, String title) {
		return setRead(WITH_TITLE, new String[] { userId, title });
	}

	public int updateHomeWorkToReadHasSubject(String userId, String studentId, String sender, String subjectName) {
		return setRead(FROM_SENDER + OF_SUBJECT, new String[] { userId, studentId, sender, subjectName });
	}

	public int updateHomeWorkToReadHasSubject(String userId, String title, String subjectName) {
		return setRead(WITH_TITLE + OF_SUBJECT, new String[] { userId, title, subjectName });
	}

	private int setRead(String selection, String[] args) {
		ContentValues values = new ContentValues();
		values.put(HomeWorkEntry.COLUMN_NAME_IS_READ, HomeWorkInfo.READ);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Returns the number of rows changed.
		int updated = db.update(HomeWorkEntry.TABLE_NAME, values, selection, args);
		db.close();
		return updated;
	}

	/**
	 * The newest matching rows of the table or view, at most limit of them (all when null), newest
	 * first.
	 */
	private ArrayList<HomeWorkInfo> query(String table, String selection, String[] args, String limit) {
		ArrayList<HomeWorkInfo> list = new ArrayList<HomeWorkInfo>();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cursor = db.query(table, null, selection, args, null, null,
				NEWEST_FIRST, limit);
		try {
			// getColumnIndex gives -1 when the column is absent, as it is in the plain table, so
			// -1 means the flag is read from is_read.
			int unread = cursor.getColumnIndex("unread_count");
			while (cursor.moveToNext()) {
				HomeWorkInfo homeWork = new HomeWorkInfo();
				homeWork.id = cursor.getString(cursor.getColumnIndexOrThrow(HomeWorkEntry.COLUMN_NAME_ENTRY_ID));
				homeWork.title = cursor.getString(cursor.getColumnIndexOrThrow(HomeWorkEntry.COLUMN_NAME_TITLE));
				homeWork.content = cursor.getString(cursor.getColumnIndexOrThrow(HomeWorkEntry.COLUMN_NAME_CONTENT));
				homeWork.optTime = cursor.getString(cursor.getColumnIndexOrThrow(HomeWorkEntry.COLUMN_NAME_OPT_TIME));
				homeWork.receiver = cursor.getString(cursor.getColumnIndexOrThrow(HomeWorkEntry.COLUMN_NAME_RECEIVER));
				homeWork.sendName = cursor.getString(cursor.getColumnIndexOrThrow(HomeWorkEntry.COLUMN_NAME_SEND_NAME));
				homeWork.subjectName = cursor.getString(cursor.getColumnIndexOrThrow(HomeWorkEntry.COLUMN_NAME_SUBJECT_NAME));
				homeWork.fkStudentId = cursor.getString(cursor.getColumnIndexOrThrow(HomeWorkEntry.COLUMN_NAME_STUDDENT_ID));
				homeWork.userId = cursor.getString(cursor.getColumnIndexOrThrow(HomeWorkEntry.COLUMN_NAME_USER_ID));
				// For a view row, unread_count 0 gives READ and anything else gives UNREAD. For
				// example, a group of three homeworks with one still at is_read 0 has unread_count
				// 1 and shows as UNREAD.
				homeWork.isRead = unread >= 0 ? (cursor.getInt(unread) == 0 ? HomeWorkInfo.READ : HomeWorkInfo.UNREAD)
						: cursor.getInt(cursor.getColumnIndexOrThrow(HomeWorkEntry.COLUMN_NAME_IS_READ));
				list.add(homeWork);
			}
		} finally {
			cursor.close();
			db.close();
		}
		return list;
	}
}

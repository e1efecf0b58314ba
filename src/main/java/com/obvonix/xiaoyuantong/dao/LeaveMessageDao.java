/*
 * Keeps leave messages and their replies in the per-user database. Unlike notices and homework, a
 * message is keyed by its entry id alone and brings its own student id from the server.
 * updateLeaveMessageDatabase upserts inside one transaction. The timestamp methods give the newest
 * and oldest message date and the newest reply date. The reads share one private query that
 * fetches rows in a given order and reverses them, and setRead marks a conversation read. Each
 * call opens and closes its own handle.
 */
package com.obvonix.xiaoyuantong.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obvonix.xiaoyuantong.model.LeaveMessage;
import com.obvonix.xiaoyuantong.model.LeaveMessage.LeaveMessageEntry;
import com.obvonix.xiaoyuantong.model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Leave messages of one user with their replies, each about one student.
 */
public class LeaveMessageDao extends UserInfoDao {

	private static final String NEWEST_FIRST = LeaveMessageEntry.COLUMN_NAME_DATE + " DESC";

	public LeaveMessageDao(Context context, String userId) {
		super(context, userId);
	}

	/**
	 * Stores new messages and updates known ones with their replies, keeping their read flag.
	 */
	public void updateLeaveMessageDatabase(UserInfo user, ArrayList<LeaveMessage> messages) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (LeaveMessage msg : messages) {
				ContentValues values = new ContentValues();
				values.put(LeaveMessageEntry.COLUMN_NAME_CONTENT, msg.content);
				values.put(LeaveMessageEntry.COLUMN_NAME_SENDER, msg.sender);
				values.put(LeaveMessageEntry.COLUMN_NAME_SENDER_ID, msg.senderId);
				values.put(LeaveMessageEntry.COLUMN_NAME_RECEIVER, msg.receiver);
				values.put(LeaveMessageEntry.COLUMN_NAME_RECEIVER_ID, msg.receiverId);
				values.put(LeaveMessageEntry.COLUMN_NAME_STUDENT_ID, msg.studentId);
				values.put(LeaveMessageEntry.COLUMN_NAME_STUDENT, msg.student);
				values.put(LeaveMessageEntry.COLUMN_NAME_DATE, msg.date);
				values.put(LeaveMessageEntry.COLUMN_NAME_REPLY, msg.reply);
				values.put(LeaveMessageEntry.COLUMN_NAME_REPLY_DATETIME, msg.replyDatetime);
				// The update matches on the entry id only, not the user. It rewrites the reply
				// fields, so a reply that arrives later lands on the stored message, while the
				// user id and read flag stay as they were.
				int updated = db.update(LeaveMessageEntry.TABLE_NAME, values,
						LeaveMessageEntry.COLUMN_NAME_ENTRY_ID + " = ?", new String[] { msg.id });
				// Only a new message gets its entry id, user id and the incoming read flag.
				if (updated == 0) {
					values.put(LeaveMessageEntry.COLUMN_NAME_ENTRY_ID, msg.id);
					values.put(LeaveMessageEntry.COLUMN_NAME_USER_ID, user.id);
					values.put(LeaveMessageEntry.COLUMN_NAME_IS_READ, msg.isRead);
					db.insert(LeaveMessageEntry.TABLE_NAME, null, values);
				}
			}
			// Without this call, endTransaction rolls back every row of the batch.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	public String latestMessageTimestamp() {
		return timestamp("MAX", LeaveMessageEntry.COLUMN_NAME_DATE);
	}

	public String oldestMessageTimestamp() {
		return timestamp("MIN", LeaveMessageEntry.COLUMN_NAME_DATE);
	}

	public String latestReplyTimestamp() {
		return timestamp("MAX", LeaveMessageEntry.COLUMN_NAME_REPLY_DATETIME);
	}

	/**
	 * The newest or oldest non-empty value of the column, "" when there is none.
	 */
	private String timestamp(String function, String column) {
		// The `<> ''` filter drops empty values and also NULLs, because a comparison with NULL is
		// not true. Messages with no reply therefore cannot make latestReplyTimestamp empty while
		// any reply exists.
		return firstValue("SELECT " + function + "(" + column
				+ ") FROM " + LeaveMessageEntry.TABLE_NAME + " WHERE " + column + " <> ''", null);
	}

	public LeaveMessage queryLatestReplyLeaveMessage(String userId) {
		// Orders by reply time rather than message date, so the newest reply wins even when it
		// sits on an older message.
		ArrayList<LeaveMessage> messages = query(LeaveMessageEntry.COLUMN_NAME_USER_ID + " = ? AND "
				+ LeaveMessageEntry.COLUMN_NAME_REPLY_DATETIME + " <> ''", new String[] { userId },
				LeaveMessageEntry.COLUMN_NAME_REPLY_DATETIME + " DESC", "1");
		return messages.isEmpty() ? null : messages.get(0);
	}

	/**
	 * A teacher's newest messages, at most count of them, oldest first.
	 */
	public ArrayList<LeaveMessage> queryLeaveMessageByCount(String userId, String count) {
		// The count string goes straight into LIMIT; null returns every message of the user.
		return query(LeaveMessageEntry.COLUMN_NAME_USER_ID + " = ?", new String[] { userId }, NEWEST_FIRST, count);
	}

	/**
	 * A parent's newest messages about the child, at most count of them, oldest first.
	 */
	public ArrayList<LeaveMessage> queryLeaveMessageByCount(String userId, String studentId, String count) {
		return query(LeaveMessageEntry.COLUMN_NAME_USER_ID + " = ? AND "
				+ LeaveMessageEntry.COLUMN_NAME_STUDENT_ID + " = ?", new String[] { userId, studentId },
				NEWEST_FIRST, count);
	}

	/**
	 * The user's messages in the time window; only the student's when studentId is not empty.
	 */
	public ArrayList<LeaveMessage> searchLeaveMessageByTimestamp(String userId, String studentId,
			String startTime, String endTime) {
		// This selection ends with the window, so the student filter is appended after it and
		// studentId goes last in the arguments.
		String selection = LeaveMessageEntry.COLUMN_NAME_USER_ID + " = ? AND "
				+ LeaveMessageEntry.COLUMN_NAME_DATE + " BETWEEN ? AND ?";
		// TextUtils.isEmpty treats null and "" alike; both search across all of the user's
		// students.
		if (TextUtils.isEmpty(studentId)) {
			return query(selection, new String[] { userId, startTime, endTime }, NEWEST_FIRST, null);
		}
		return query(selection + " AND " + LeaveMessageEntry.COLUMN_NAME_STUDENT_ID + " = ?",
				new String[] { userId, startTime, endTime, studentId }, NEWEST_FIRST, null);
	}

	/**
	 * A teacher's conversation about the student: the newest messages, at most limit of them.
	 */
	public ArrayList<LeaveMessage> queryLeaveMessageByStudent(String studentId, int limit) {
		// Filters on the student id only, across all users in this file.
		return query(LeaveMessageEntry.COLUMN_NAME_STUDENT_ID + " = ?", new String[] { studentId },
				NEWEST_FIRST, String.valueOf(limit));
	}

	/**
	 * A parent's conversation with the teacher about the child: the newest messages, at most limit
	 * of them.
	 */
	public ArrayList<LeaveMessage> queryLeaveMessageByTeacher(String teacherId, String studentId, int limit) {
		// teacherId is passed twice, once for the sender placeholder and once for the receiver
		// placeholder, so messages in both directions come back.
		return query(BY_TEACHER, new String[] { teacherId, teacherId, studentId }, NEWEST_FIRST,
				String.valueOf(limit));
	}

	/**
	 * Instance methods run only after class initialisation, so declaring this constant below its
	 * users makes no difference. The parentheses keep the OR together before the AND with the
	 * student id.
	 */
	private static final String BY_TEACHER = "(" + LeaveMessageEntry.COLUMN_NAME_SENDER_ID + " = ? OR "
			+ LeaveMessageEntry.COLUMN_NAME_RECEIVER_ID + " = ?) AND "
			+ LeaveMessageEntry.COLUMN_NAME_STUDENT_ID + " = ?";

	public LeaveMessage queryLeaveMessageByID(String entryId) {
		ArrayList<LeaveMessage> messages = query(LeaveMessageEntry.COLUMN_NAME_ENTRY_ID + " = ?",
				new String[] { entryId }, null, "1");
		return messages.isEmpty() ? null : messages.get(0);
	}

	public int setReadByStudentId(String studentId) {
		return setRead(LeaveMessageEntry.COLUMN_NAME_STUDENT_ID + " = ?", new String[] { studentId });
	}

	public int setReadByTeacherId(String teacherId, String studentId) {
		return setRead(BY_TEACHER, new String[] { teacherId, teacherId, studentId });
	}

	private int setRead(String selection, String[] args) {
		ContentValues values = new ContentValues();
		values.put(LeaveMessageEntry.COLUMN_NAME_IS_READ, LeaveMessage.READ);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Returns the number of rows changed, 0 when none match.
		int updated = db.update(LeaveMessageEntry.TABLE_NAME, values, selection, args);
		db.close();
		return updated;
	}

	/**
	 * The first matching messages in the given order, at most limit of them (all when null),
	 * oldest first.
	 */
	private ArrayList<LeaveMessage> query(String selection, String[] args, String orderBy, String limit) {
		ArrayList<LeaveMessage> messages = new ArrayList<LeaveMessage>();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cursor = db.query(LeaveMessageEntry.TABLE_NAME, null,
				selection, args, null, null, orderBy, limit);
		try {
			while (cursor.moveToNext()) {
				LeaveMessage msg = new LeaveMessage();
				msg.id = cursor.getString(cursor.getColumnIndexOrThrow(LeaveMessageEntry.COLUMN_NAME_ENTRY_ID));
				msg.content = cursor.getString(cursor.getColumnIndexOrThrow(LeaveMessageEntry.COLUMN_NAME_CONTENT));
				msg.sender = cursor.getString(cursor.getColumnIndexOrThrow(LeaveMessageEntry.COLUMN_NAME_SENDER));
				msg.senderId = cursor.getString(cursor.getColumnIndexOrThrow(LeaveMessageEntry.COLUMN_NAME_SENDER_ID));
				msg.receiver = cursor.getString(cursor.getColumnIndexOrThrow(LeaveMessageEntry.COLUMN_NAME_RECEIVER));
				msg.receiverId = cursor.getString(cursor.getColumnIndexOrThrow(LeaveMessageEntry.COLUMN_NAME_RECEIVER_ID));
				msg.studentId = cursor.getString(cursor.getColumnIndexOrThrow(LeaveMessageEntry.COLUMN_NAME_STUDENT_ID));
				msg.student = cursor.getString(cursor.getColumnIndexOrThrow(LeaveMessageEntry.COLUMN_NAME_STUDENT));
				msg.date = cursor.getString(cursor.getColumnIndexOrThrow(LeaveMessageEntry.COLUMN_NAME_DATE));
				msg.reply = cursor.getString(cursor.getColumnIndexOrThrow(LeaveMessageEntry.COLUMN_NAME_REPLY));
				msg.replyDatetime = cursor.getString(cursor.getColumnIndexOrThrow(LeaveMessageEntry.COLUMN_NAME_REPLY_DATETIME));
				msg.isRead = cursor.getInt(cursor.getColumnIndexOrThrow(LeaveMessageEntry.COLUMN_NAME_IS_READ));
				messages.add(msg);
			}
		} finally {
			cursor.close();
			db.close();
		}
		// With a newest-first order this gives oldest first. For example, limit 3 over messages
		// dated 1 to 5 returns 3, 4, 5. A single row, as in queryLatestReplyLeaveMessage, is
		// unaffected.
		Collections.reverse(messages);
		return messages;
	}
}

/*
 * Opens the database that the DAOs share: one file per user, named from the user id, at version 1.
 * onCreate builds three tables keyed by an autoincrement _id, the homework view that groups
 * homework into list rows, and the attendance table, whose aid column is unique. Entry ids in the
 * other tables are plain TEXT, so keeping them single rests on the DAOs updating before they
 * insert.
 */
package com.obvonix.xiaoyuantong.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvonix.xiaoyuantong.model.AttendanceInfo.AttendanceInfoEntry;
import com.obvonix.xiaoyuantong.model.CampusNotice.CampusNoticeEntry;
import com.obvonix.xiaoyuantong.model.HomeWorkInfo.HomeWorkEntry;
import com.obvonix.xiaoyuantong.model.LeaveMessage.LeaveMessageEntry;

/**
 * One database per user, file "<userId>_xiaoyuantong.db", holding the user's notices, leave
 * messages, homework and the read flags of attendance.
 */
public class XiaoyuantongDbHelper extends SQLiteOpenHelper {

	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME_SUFFIX = "_xiaoyuantong.db";

	public XiaoyuantongDbHelper(Context context, String userId) {
		// A user id "u1" opens the file "u1_xiaoyuantong.db". The null factory means the default
		// cursors are used.
		super(context, userId + DATABASE_NAME_SUFFIX, null, DATABASE_VERSION);
	}

	/**
	 * Each DAO has a helper of its own, so two of them may create the tables at once.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every table gives is_read a default of 0, so a row inserted without the flag starts at
		// 0.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CampusNoticeEntry.TABLE_NAME + " ("
				+ CampusNoticeEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ CampusNoticeEntry.COLUMN_NAME_ENTRY_ID + " TEXT, "
				+ CampusNoticeEntry.COLUMN_NAME_CONTENT + " TEXT, "
				+ CampusNoticeEntry.COLUMN_NAME_SENDER + " TEXT, "
				+ CampusNoticeEntry.COLUMN_NAME_SENDER_ID + " TEXT, "
				+ CampusNoticeEntry.COLUMN_NAME_RECEIVER + " TEXT, "
				+ CampusNoticeEntry.COLUMN_NAME_OPT_TIME + " TEXT, "
				+ CampusNoticeEntry.COLUMN_NAME_STUDENT_ID + " TEXT, "
				+ CampusNoticeEntry.COLUMN_NAME_IS_READ + " INTEGER DEFAULT 0, "
				+ CampusNoticeEntry.COLUMN_NAME_USER_ID + " TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + LeaveMessageEntry.TABLE_NAME + " ("
				+ LeaveMessageEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ LeaveMessageEntry.COLUMN_NAME_ENTRY_ID + " TEXT, "
				+ LeaveMessageEntry.COLUMN_NAME_CONTENT + " TEXT, "
				+ LeaveMessageEntry.COLUMN_NAME_SENDER + " TEXT, "
				+ LeaveMessageEntry.COLUMN_NAME_SENDER_ID + " TEXT, "
				+ LeaveMessageEntry.COLUMN_NAME_RECEIVER + " TEXT, "
				+ LeaveMessageEntry.COLUMN_NAME_RECEIVER_ID + " TEXT, "
				+ LeaveMessageEntry.COLUMN_NAME_STUDENT_ID + " TEXT, "
				+ LeaveMessageEntry.COLUMN_NAME_STUDENT + " TEXT, "
				+ LeaveMessageEntry.COLUMN_NAME_DATE + " TEXT, "
				+ LeaveMessageEntry.COLUMN_NAME_REPLY + " TEXT, "
				+ LeaveMessageEntry.COLUMN_NAME_REPLY_DATETIME + " TEXT, "
				+ LeaveMessageEntry.COLUMN_NAME_IS_READ + " INTEGER DEFAULT 0, "
				+ LeaveMessageEntry.COLUMN_NAME_USER_ID + " TEXT)");
		// The view created after this table selects *, so it exposes every homework column plus
		// latest_time and unread_count. Because MAX is in the select, SQLite takes the bare
		// columns from the row holding the largest opt_time; that is what makes each view row the
		// newest homework of its group.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + HomeWorkEntry.TABLE_NAME + " ("
				+ HomeWorkEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ HomeWorkEntry.COLUMN_NAME_ENTRY_ID + " TEXT, "
				+ HomeWorkEntry.COLUMN_NAME_STUDDENT_ID + " TEXT, "
				+ HomeWorkEntry.COLUMN_NAME_TITLE + " TEXT, "
				+ HomeWorkEntry.COLUMN_NAME_CONTENT + " TEXT, "
				+ HomeWorkEntry.COLUMN_NAME_OPT_TIME + " TEXT, "
				+ HomeWorkEntry.COLUMN_NAME_RECEIVER + " TEXT, "
				+ HomeWorkEntry.COLUMN_NAME_STATUS + " TEXT, "
				+ HomeWorkEntry.COLUMN_NAME_SEND_NAME + " TEXT, "
				+ HomeWorkEntry.COLUMN_NAME_SEND_TYPE + " INTEGER, "
				+ HomeWorkEntry.COLUMN_NAME_SMS_TYPE + " INTEGER, "
				+ HomeWorkEntry.COLUMN_NAME_IS_READ + " INTEGER DEFAULT 0, "
				+ HomeWorkEntry.COLUMN_NAME_USER_ID + " TEXT, "
				+ HomeWorkEntry.COLUMN_NAME_CLASS_NAME + " TEXT, "
				+ HomeWorkEntry.COLUMN_NAME_SUBJECT_ID + " INTEGER, "
				+ HomeWorkEntry.COLUMN_NAME_CLASS_ID + " INTEGER, "
				+ HomeWorkEntry.COLUMN_NAME_GRADE_ID + " INTEGER, "
				+ HomeWorkEntry.COLUMN_NAME_SCHOOL_ID + " INTEGER, "
				+ HomeWorkEntry.COLUMN_NAME_SUBJECT_NAME + " TEXT)");
		// The newest homework of each sender and title, per child, with the unread count of the
		// group: the rows of the homework tab.
		db.execSQL("CREATE VIEW IF NOT EXISTS " + HomeWorkEntry.VIEW_NAME + " AS SELECT *, MAX("
				+ HomeWorkEntry.COLUMN_NAME_OPT_TIME + ") AS latest_time, SUM("
				+ HomeWorkEntry.COLUMN_NAME_IS_READ + " = 0) AS unread_count FROM "
				+ HomeWorkEntry.TABLE_NAME + " GROUP BY " + HomeWorkEntry.COLUMN_NAME_USER_ID + ", "
				+ HomeWorkEntry.COLUMN_NAME_STUDDENT_ID + ", " + HomeWorkEntry.COLUMN_NAME_SEND_NAME
				+ ", " + HomeWorkEntry.COLUMN_NAME_TITLE);
		// aid is UNIQUE, so a plain insert of an already stored punch fails instead of adding a
		// duplicate.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + AttendanceInfoEntry.TABLE_NAME + " ("
				+ AttendanceInfoEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ AttendanceInfoEntry.COLUMN_NAME_ENTRY_ID + " TEXT UNIQUE, "
				+ AttendanceInfoEntry.COLUMN_NAME_STUDENT_NAME + " TEXT, "
				+ AttendanceInfoEntry.COLUMN_NAME_CLASS_ID + " TEXT, "
				+ AttendanceInfoEntry.COLUMN_NAME_ATT_TIME + " TEXT, "
				+ AttendanceInfoEntry.COLUMN_NAME_TYPE + " INTEGER, "
				+ AttendanceInfoEntry.COLUMN_NAME_DIREC + " INTEGER, "
				+ AttendanceInfoEntry.COLUMN_NAME_IS_READ + " INTEGER DEFAULT 0)");
	}

	/**
	 * This method does nothing, so opening the file after DATABASE_VERSION is raised leaves the
	 * existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

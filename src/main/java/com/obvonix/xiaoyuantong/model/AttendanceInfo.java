/*
 * Holds one attendance record and presents it through IMessage, so attendance can be listed beside
 * other message types. The student name stands in as sender, the class name as receiver and title,
 * the punch time as date, and direc as content. The read state lives in isRead, which starts at
 * UNREAD and is changed only by setRead.
 */
package com.obvonix.xiaoyuantong.model;

import android.provider.BaseColumns;

/**
 * One attendance punch. direc 1 is an arrival and 2 a leaving; type 0 is late, 1 on time, 2 an
 * early leaving, 3 an absence and 4 the summary row of a day without exceptions.
 */
public class AttendanceInfo extends Notice implements IMessage {

	public String stuName;
	public String className;
	public String fkClassId;
	public String attTime;
	public int type;
	public int direc;
	public int isRead = UNREAD;

	@Override
	public String getSender() {
		return stuName;
	}

	@Override
	public String getSender(String id) {
		return stuName;
	}

	@Override
	public String getReceiver() {
		return className;
	}

	@Override
	public String getReceiver(String id) {
		return className;
	}

	@Override
	public String getDate() {
		return attTime;
	}

	@Override
	public String getTitle() {
		return className;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * "1" for an arrival, the direction's number otherwise.
	 */
	@Override
	public String getContent() {
		return String.valueOf(direc);
	}

	@Override
	public boolean isRead() {
		// Any value other than UNREAD counts as read.
		return isRead != UNREAD;
	}

	@Override
	public void setRead() {
		isRead = READ;
	}

	@Override
	public MessageType getType() {
		return MessageType.MSG_ATTENDENCE;
	}

	/**
	 * Table and column names for attendance_info, which keeps the read flag of each punch.
	 */
	public static abstract class AttendanceInfoEntry implements BaseColumns {
		/**
		 * Rows of this table are what the UNIQUE aid column in XiaoyuantongDbHelper keeps to one
		 * per punch.
		 */
		public static final String TABLE_NAME = "attendance_info";
		public static final String COLUMN_NAME_ENTRY_ID = "aid";
		public static final String COLUMN_NAME_STUDENT_NAME = "stu_name";
		public static final String COLUMN_NAME_CLASS_ID = "class_id";
		public static final String COLUMN_NAME_ATT_TIME = "att_time";
		public static final String COLUMN_NAME_TYPE = "type";
		public static final String COLUMN_NAME_DIREC = "direc";
		public static final String COLUMN_NAME_IS_READ = "is_read";
	}
}

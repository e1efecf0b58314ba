/*
 * A campus notice, one of the app's IMessage kinds. JSONParser.praseCampusNotice fills it from the
 * school service, and it is stored in the campus_notice table named by CampusNoticeEntry. Its read
 * state lives in isRead, which starts as UNREAD and changes only through setRead.
 */
package com.obvonix.xiaoyuantong.model;

import android.provider.BaseColumns;

/**
 * Campus notice. A teacher's notices are the ones the teacher sent; a parent's are kept per child
 * (studentId). The title of a notice is the receivers it went to.
 */
public class CampusNotice extends Notice implements IMessage {

	public String sender;
	public String senderId;
	public String receiver;
	public String optTime;
	public String studentId;
	/**
	 * isRead() counts any value other than UNREAD as read, so a stored value that is neither READ
	 * nor UNREAD still shows as read.
	 */
	public int isRead = UNREAD;

	@Override
	public String getSender() {
		return sender;
	}

	/**
	 * The id is ignored because a notice has one sender for every viewer, unlike LeaveMessage,
	 * where the answer depends on who is looking.
	 */
	@Override
	public String getSender(String id) {
		return sender;
	}

	@Override
	public String getReceiver() {
		return receiver;
	}

	@Override
	public String getReceiver(String id) {
		return receiver;
	}

	@Override
	public String getDate() {
		return optTime;
	}

	@Override
	public String getTitle() {
		return receiver;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public boolean isRead() {
		return isRead != UNREAD;
	}

	@Override
	public void setRead() {
		isRead = READ;
	}

	@Override
	public MessageType getType() {
		return MessageType.MSG_CAMPUS_NOTICE;
	}

	/**
	 * Table and column names for campus_notice.
	 */
	public static abstract class CampusNoticeEntry implements BaseColumns {
		/**
		 * BaseColumns adds the _ID column, and COLUMN_NAME_ENTRY_ID keeps the service's own notice
		 * id separate from it.
		 */
		public static final String TABLE_NAME = "campus_notice";
		public static final String COLUMN_NAME_ENTRY_ID = "cid";
		public static final String COLUMN_NAME_CONTENT = "content";
		public static final String COLUMN_NAME_SENDER = "sender";
		public static final String COLUMN_NAME_SENDER_ID = "sender_id";
		public static final String COLUMN_NAME_RECEIVER = "receiver";
		public static final String COLUMN_NAME_OPT_TIME = "opt_time";
		public static final String COLUMN_NAME_STUDENT_ID = "student_id";
		public static final String COLUMN_NAME_IS_READ = "is_read";
		public static final String COLUMN_NAME_USER_ID = "user_id";
	}
}

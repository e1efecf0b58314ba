/*
 * A parent–teacher leave message with its reply, filled by JSONParser.praseLeaveMessage and stored
 * in leave_message. The getters that take an id name the other party for the viewing user. A list
 * can then show who a message is with, whether the user sent it or received it.
 */
package com.obvonix.xiaoyuantong.model;

import android.provider.BaseColumns;

/**
 * Leave message between a parent and a teacher about one student, with its reply.
 */
public class LeaveMessage extends Notice implements IMessage {

	public String sender;
	public String senderId;
	public String receiver;
	public String receiverId;
	public String studentId;
	public String student;
	/**
	 * Holds the service's optTime, which JSONParser maps into this field.
	 */
	public String date;
	public String reply;
	public String replyDatetime;
	/**
	 * Starts as UNREAD. isRead() treats every other value as read, and setRead stores READ.
	 */
	public int isRead = UNREAD;

	@Override
	public String getSender() {
		return sender;
	}

	/**
	 * The other side of the conversation for the user with this id.
	 */
	@Override
	public String getSender(String id) {
		return getReceiver(id);
	}

	@Override
	public String getReceiver() {
		return receiver;
	}

	/**
	 * The other side of the conversation for the user with this id.
	 */
	@Override
	public String getReceiver(String id) {
		// Example: with senderId "7", id "7" gives receiver, while id "9" or null gives sender.
		// Only senderId is compared, so a viewer who matches neither side also gets sender.
		return id != null && id.equals(senderId) ? receiver : sender;
	}

	@Override
	public String getDate() {
		return date;
	}

	@Override
	public String getTitle() {
		return student;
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
		return MessageType.MSG_LEAVE_MSG;
	}

	/**
	 * Table and column names for leave_message.
	 */
	public static abstract class LeaveMessageEntry implements BaseColumns {
		public static final String TABLE_NAME = "leave_message";
		public static final String COLUMN_NAME_ENTRY_ID = "lid";
		public static final String COLUMN_NAME_CONTENT = "content";
		public static final String COLUMN_NAME_SENDER = "sender";
		public static final String COLUMN_NAME_SENDER_ID = "sender_id";
		public static final String COLUMN_NAME_RECEIVER = "receiver";
		public static final String COLUMN_NAME_RECEIVER_ID = "receiver_id";
		public static final String COLUMN_NAME_STUDENT_ID = "student_id";
		public static final String COLUMN_NAME_STUDENT = "student";
		public static final String COLUMN_NAME_DATE = "date";
		public static final String COLUMN_NAME_REPLY = "reply";
		public static final String COLUMN_NAME_REPLY_DATETIME = "reply_datetime";
		public static final String COLUMN_NAME_IS_READ = "is_read";
		public static final String COLUMN_NAME_USER_ID = "user_id";
	}
}

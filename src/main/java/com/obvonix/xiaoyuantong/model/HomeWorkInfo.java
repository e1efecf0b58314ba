/*
 * Homework message model: id and content inherited from Notice plus homework fields, exposed
 * through IMessage, with HomeWorkEntry naming the table, view and columns that UserInfoDao writes.
 * isRead is kept as an Integer 0 or 1 so it maps straight onto the is_read column.
 */
package com.obvonix.xiaoyuantong.model;

import android.provider.BaseColumns;

public class HomeWorkInfo extends Notice implements IMessage{

	private static final long serialVersionUID = -5452191060956188291L;
	public String optTime;
	public String status;
	public String sendName;
	public Integer sendType;
	public Integer smsType;
	public Integer fkSubjectId;
	public Integer fkClassId;
	public Integer fkGradeId;
	public Integer fkSchoolId;
	/**
	 * Starts unread; must stay non-null because isRead() unboxes it.
	 */
	public Integer isRead = 0;
	public String title;
	public String className;
	public String subjectName;
	public String userId;
	
	public String receiver;
	public String fkStudentId;

	/**
	 * The id argument is ignored; both sender overloads return sendName.
	 */
	@Override
	public String getSender(String id) {
		return sendName;
	}

	@Override
	public String getSender() {
		return sendName;
	}

	@Override
	public String getReceiver() {
		return receiver;
	}

	/**
	 * Returns null whatever id is given.
	 */
	@Override
	public String getReceiver(String id) {
		return null;
	}

	@Override
	public String getDate() {
		return optTime;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getContent() {
		return content;
	}

	/**
	 * Any non-zero value counts as read, so 2 would also give true.
	 */
	@Override
	public boolean isRead() {
		return isRead != 0;
	}

	@Override
	public void setRead() {
		isRead = 1;
	}

	/**
	 * Returns null rather than a MessageType, so a switch on it throws unless guarded.
	 */
	@Override
	public com.obvonix.xiaoyuantong.model.IMessage.MessageType getType() {
		return null;
	}
	
	/**
	 * Schema constants; BaseColumns adds _ID, so the record's own id is kept separately under hid.
	 */
	public static abstract class HomeWorkEntry implements BaseColumns {

		public static final String TABLE_NAME = "home_work";
		public static final String VIEW_NAME = "home_work_view";
		
		public static final String COLUMN_NAME_ENTRY_ID = "hid";
		public static final String COLUMN_NAME_STUDDENT_ID = "fkStudentId";
		public static final String COLUMN_NAME_TITLE = "title";
		public static final String COLUMN_NAME_CONTENT = "content";
		public static final String COLUMN_NAME_OPT_TIME = "optTime";
		public static final String COLUMN_NAME_RECEIVER = "receiver";
		public static final String COLUMN_NAME_STATUS = "status";
		/**
		 * sendName is stored under the user_name column.
		 */
		public static final String COLUMN_NAME_SEND_NAME = "user_name";
		public static final String COLUMN_NAME_SEND_TYPE = "sendType";
		public static final String COLUMN_NAME_SMS_TYPE = "smsType";
		public static final String COLUMN_NAME_IS_READ = "is_read";
		public static final String COLUMN_NAME_USER_ID = "user_id";

		// 班级名字
		public static final String COLUMN_NAME_CLASS_NAME = "className";
		// 科目ID
		public static final String COLUMN_NAME_SUBJECT_ID = "fkSubjectId";
		// 班级ID
		public static final String COLUMN_NAME_CLASS_ID = "fkClassId";
		// 年级ID
		public static final String COLUMN_NAME_GRADE_ID = "fkGradeId";
		// 学校ID
		public static final String COLUMN_NAME_SCHOOL_ID = "fkSchoolId";
		public static final String COLUMN_NAME_SUBJECT_NAME = "subjectName";
		/**
		 * Passed as insert's nullColumnHack; null means an empty row cannot be inserted.
		 */
		public static final String COLUMN_NAME_NULLABLE = null;

	}
}

package com.obvonix.xiaoyuantong.model;

/**
 * Accessors shared by every message kind.
 */
public interface IMessage {

	/**
	 * 
	 * @return 发送人
	 */
	String getSender();
	
	/**
	 * Takes an id, but implementations may ignore it.
	 */
	String getSender(String id);
	
	/**
	 * 
	 * @return 接收人
	 */
	String getReceiver();
	
	String getReceiver(String id);
	
	/**
	 * 
	 * @return 时间
	 */
	String getDate();
	
	/**
	 * 
	 * @return 标题
	 */
	String getTitle();
	
	/**
	 * 
	 * @return Id
	 */
	String getId();
	
	/**
	 * 
	 * @return 消息内容
	 */
	String getContent();
	
	/**
	 * 是否已读
	 */
	boolean isRead();
	
	void setRead();
	
	MessageType getType();
	
	enum MessageType{
		MSG_INNER_MSG,
		MSG_CAMPUS_NOTICE,
		MSG_HOMEWORK,
		MSG_LEAVE_MSG,
		MSG_ATTENDENCE,
		MSG_TIMELINE,
		MSG_ALL;
	}
}

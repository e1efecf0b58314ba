/*
 * A date marker placed among messages. The constructor stores the date string in content, which
 * getContent and getDate both return, so MessageList sorts it by that date. It reports the campus
 * notice type and is always read, with no sender, receiver or title.
 */
package com.obvonix.xiaoyuantong.model;

public class TimeLineInfo extends Notice implements IMessage{
	public static final String TAG = "CampusNotice";

	public TimeLineInfo(String date) {
		this.content = date;
	}

	@Override
	public String getId() {
		return this.id;
	}
	@Override
	public String getSender() {
		return null;
	}

	@Override
	public String getSender(String teacherName) {
		return null;
	}


	@Override
	public String getReceiver() {
		return null;
	}

	@Override
	public String getReceiver(String name) {
		return null;
	}

	@Override
	public String getContent() {
		return this.content;
	}

	@Override
	public String getDate() {
		return this.content;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public MessageType getType() {
		return MessageType.MSG_CAMPUS_NOTICE;
	}

	@Override
	public boolean isRead() {
	
		return true;
	}

	/**
	 * Nothing is stored, since isRead always reports true.
	 */
	@Override
	public void setRead() {
		
	}
	

}

/*
 * Base for message types: an id, a text body and the UNREAD and READ flag values.
 */
package com.obvonix.xiaoyuantong.model;

public abstract class Notice {
	public static final int UNREAD = 0;
	public static final int READ = 1;	
	public String id;
	public String content;
}

/*
 * Plain holder for a subject's id and name.
 */
package com.obvonix.xiaoyuantong.model;

public class SubjectInfo {
	public String id;
	public String name;	
}

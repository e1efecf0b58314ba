/*
 * Plain holder for a school's id and name.
 */
package com.obvonix.xiaoyuantong.model;

public class SchoolInfo {
	public String id;
	public String name;
}

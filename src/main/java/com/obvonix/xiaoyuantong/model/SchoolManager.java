/*
 * Plain holder for a school manager's id and name.
 */
package com.obvonix.xiaoyuantong.model;

public class SchoolManager {
	public String id;
	public String name;
}

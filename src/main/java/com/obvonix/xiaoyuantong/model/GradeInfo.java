/*
 * Plain holder pairing a grade id with its name.
 */
package com.obvonix.xiaoyuantong.model;

public class GradeInfo {
	
	public String 	id;
	public String 	name;
}

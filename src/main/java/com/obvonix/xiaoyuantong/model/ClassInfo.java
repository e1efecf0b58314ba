/*
 * Plain holder pairing a class id with its name.
 */
package com.obvonix.xiaoyuantong.model;

public class ClassInfo {

	public String id;
	public String name;
}

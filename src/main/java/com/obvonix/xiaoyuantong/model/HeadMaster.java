/*
 * Plain holder of a head master's id and name.
 */
package com.obvonix.xiaoyuantong.model;

public class HeadMaster {
	
	public String id;
	public String name;
}

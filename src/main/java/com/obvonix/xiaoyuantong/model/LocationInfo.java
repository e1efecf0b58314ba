/*
 * Location sample: time, latitude, longitude and address, all as strings.
 */
package com.obvonix.xiaoyuantong.model;

public class LocationInfo {

	public String optTime;
	public String lat;
	public String lng;
	public String address;
	
}

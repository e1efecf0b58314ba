/*
 * Contact details record, every field a public string.
 */
package com.obvonix.xiaoyuantong.model;

public class ContactUSInfo {

	public String contacts;
	public String mobilePhone;
	public String zipCode;
	public String address;
	public String email;
	public String qq;
	public String website;
	public String telePhone;
	/**
	 * Reports empty from email alone; email must be non-null.
	 */
	public boolean isEmpty() {
		if (email.isEmpty()) {
			return true;
		}
		return false;
	}

}

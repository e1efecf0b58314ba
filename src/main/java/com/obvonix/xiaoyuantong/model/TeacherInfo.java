/*
 * A teacher user; defalutClass maps class id to class name, and each entry gets one attendance
 * row.
 */
package com.obvonix.xiaoyuantong.model;

import java.util.HashMap;
import java.util.List;

public class TeacherInfo extends UserInfo {
	
	public String defalutSchoolId;
	public HashMap<String, String> defalutClass = new HashMap<String, String>();
	public String defalutClassId;
	public List<ClassInfo> classList;
}

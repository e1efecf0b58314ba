/*
 * Child record: school, class and grade ids, device IMEI and permissions.
 */
package com.obvonix.xiaoyuantong.model;

public class ChildInfo {
	
	public String fkSchoolId;
	public String id;
	public String name;
	public String fkClassId;
	public String fkGradeId;
	public String imei;

	public PermissionUserInfo permission ;
}

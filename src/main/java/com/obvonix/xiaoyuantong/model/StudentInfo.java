/*
 * Plain student record with school, grade, class and permission fields.
 */
package com.obvonix.xiaoyuantong.model;

public class StudentInfo {
	public String id;
	public String stuName;
	public String fkSchoolId;
	public String fkGradeId;
	public String fkClassId;
	public String imei;
	public String permissionId;
	public String permissionName;
}

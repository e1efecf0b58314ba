/*
 * Holds the logged-in user's id, session ticket, school, role and permissions, filled by
 * JSONParser.parseUserInfo as a TeacherInfo or ParentInfo.
 */
package com.obvonix.xiaoyuantong.model;

/**
 * The logged-in user. ParentInfo and TeacherInfo extend it; roleType.toString() is the role that
 * the school service receives.
 */
public class UserInfo {

	public enum UserType {
		ROLE_PARENT, ROLE_TEACHER
	}

	public String id;
	public String name;
	public String ticket;
	public UserType roleType;
	public String fkSchoolId;
	public PermissionUserInfo permission;
}

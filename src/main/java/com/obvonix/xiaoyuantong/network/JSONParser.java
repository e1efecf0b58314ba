/*
 * Turns answer bodies from the school service into model objects. The list parsers all go through
 * rows() and build one object per row in order, so each list keeps the service's order. Every row
 * must carry "id", which is read with getString and throws JSONException when missing. All other
 * fields use optString or optInt, which give "" or 0 instead. parseParentInfo alone takes
 * ResponseMessage.datas rather than a whole body, and parseUserInfo builds a ParentInfo or
 * TeacherInfo depending on the role.
 */
package com.obvonix.xiaoyuantong.network;

import com.obvonix.xiaoyuantong.model.AttendanceInfo;
import com.obvonix.xiaoyuantong.model.CampusNotice;
import com.obvonix.xiaoyuantong.model.ChildInfo;
import com.obvonix.xiaoyuantong.model.ClassInfo;
import com.obvonix.xiaoyuantong.model.ContactUSInfo;
import com.obvonix.xiaoyuantong.model.GradeInfo;
import com.obvonix.xiaoyuantong.model.HomeWorkInfo;
import com.obvonix.xiaoyuantong.model.LeaveMessage;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.PermissionUserInfo;
import com.obvonix.xiaoyuantong.model.StudentInfo;
import com.obvonix.xiaoyuantong.model.SubjectInfo;
import com.obvonix.xiaoyuantong.model.TeacherInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the school service's answers: {"code":..,"message":..,"total":..,"rows":[..]}.
 */
public class JSONParser {

	/**
	 * Parses the whole body on every call. A missing tag throws JSONException, and so does a value
	 * that getInt cannot read as a number.
	 */
	public static int getIntByTag(String json, String tag) throws JSONException {
		return new JSONObject(json).getInt(tag);
	}

	public static String getStringByTag(String json, String tag) throws JSONException {
		return new JSONObject(json).getString(tag);
	}

	/**
	 * optJSONArray gives null when "rows" is missing or is not an array. Replacing that null with
	 * an empty array makes every list parser return an empty list instead of failing. A body that
	 * is not JSON at all still throws from the JSONObject constructor.
	 */
	private static JSONArray rows(String body) throws JSONException {
		JSONArray rows = new JSONObject(body).optJSONArray("rows");
		return rows == null ? new JSONArray() : rows;
	}

	public static ArrayList<CampusNotice> praseCampusNotice(String body) throws JSONException {
		ArrayList<CampusNotice> list = new ArrayList<CampusNotice>();
		JSONArray rows = rows(body);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			CampusNotice notice = new CampusNotice();
			notice.id = row.getString("id");
			notice.content = row.optString("content");
			notice.sender = row.optString("sender");
			notice.senderId = row.optString("senderId");
			notice.receiver = row.optString("receiver");
			notice.optTime = row.optString("optTime");
			// The service names the student column fkStudentId here. isRead is not read from the
			// answer, so every parsed notice starts UNREAD.
			notice.studentId = row.optString("fkStudentId");
			list.add(notice);
		}
		return list;
	}

	public static ArrayList<LeaveMessage> praseLeaveMessage(String body) throws JSONException {
		ArrayList<LeaveMessage> list = new ArrayList<LeaveMessage>();
		JSONArray rows = rows(body);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			LeaveMessage msg = new LeaveMessage();
			msg.id = row.getString("id");
			msg.content = row.optString("content");
			msg.sender = row.optString("sender");
			msg.senderId = row.optString("senderId");
			msg.receiver = row.optString("receiver");
			msg.receiverId = row.optString("receiverId");
			msg.studentId = row.optString("studentId");
			msg.student = row.optString("student");
			// optTime and replyTime land in date and replyDatetime. A message with no reply gets
			// empty strings, because optString gives "" for missing keys.
			msg.date = row.optString("optTime");
			msg.reply = row.optString("reply");
			msg.replyDatetime = row.optString("replyTime");
			list.add(msg);
		}
		return list;
	}

	public static ArrayList<HomeWorkInfo> praseHomeWorks(String body) throws JSONException {
		// Leaves userId null on every parsed homework.
		return praseHomeWorks(body, null);
	}

	public static ArrayList<HomeWorkInfo> praseHomeWorks(String body, String userId) throws JSONException {
		ArrayList<HomeWorkInfo> list = new ArrayList<HomeWorkInfo>();
		JSONArray rows = rows(body);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			HomeWorkInfo homeWork = new HomeWorkInfo();
			homeWork.id = row.getString("id");
			homeWork.title = row.optString("title");
			homeWork.content = row.optString("content");
			homeWork.optTime = row.optString("optTime");
			homeWork.receiver = row.optString("receiver");
			homeWork.sendName = row.optString("sendName");
			homeWork.subjectName = row.optString("subjectName");
			homeWork.className = row.optString("className");
			homeWork.status = row.optString("status");
			homeWork.fkStudentId = row.optString("fkStudentId");
			// optInt gives 0 when a key is missing or holds something it cannot read as a number,
			// so 0 in these fields also means absent.
			homeWork.fkSubjectId = row.optInt("fkSubjectId");
			homeWork.fkClassId = row.optInt("fkClassId");
			homeWork.fkGradeId = row.optInt("fkGradeId");
			homeWork.fkSchoolId = row.optInt("fkSchoolId");
			homeWork.sendType = row.optInt("sendType");
			homeWork.smsType = row.optInt("smsType");
			// The same caller-given userId goes on every row, since the answer itself carries
			// none.
			homeWork.userId = userId;
			list.add(homeWork);
		}
		return list;
	}

	public static ArrayList<AttendanceInfo> praseAttendanceInfo(String body) throws JSONException {
		ArrayList<AttendanceInfo> list = new ArrayList<AttendanceInfo>();
		JSONArray rows = rows(body);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			AttendanceInfo info = new AttendanceInfo();
			info.id = row.getString("id");
			info.stuName = row.optString("stuName");
			info.className = row.optString("className");
			// Kept as a string here, while HomeWorkInfo reads fkClassId with optInt.
			info.fkClassId = row.optString("fkClassId");
			info.attTime = row.optString("attTime");
			info.type = row.optInt("type");
			info.direc = row.optInt("direc");
			list.add(info);
		}
		return list;
	}

	public static ArrayList<GradeInfo> toParserGradeInfoList(String body) throws JSONException {
		ArrayList<GradeInfo> list = new ArrayList<GradeInfo>();
		JSONArray rows = rows(body);
		for (int i = 0; i < rows.length(); i++) {
			GradeInfo grade = new GradeInfo();
			grade.id = rows.getJSONObject(i).getString("id");
			grade.name = rows.getJSONObject(i).optString("name");
			list.add(grade);
		}
		return list;
	}

	public static ArrayList<ClassInfo> toParserCalssInfoList(String body) throws JSONException {
		ArrayList<ClassInfo> list = new ArrayList<ClassInfo>();
		JSONArray rows = rows(body);
		for (int i = 0; i < rows.length(); i++) {
			ClassInfo classInfo = new ClassInfo();
			classInfo.id = rows.getJSONObject(i).getString("id");
			classInfo.name = rows.getJSONObject(i).optString("name");
			list.add(classInfo);
		}
		return list;
	}

	public static ArrayList<SubjectInfo> toParserSubjectInfoList(String body) throws JSONException {
		ArrayList<SubjectInfo> list = new ArrayList<SubjectInfo>();
		JSONArray rows = rows(body);
		for (int i = 0; i < rows.length(); i++) {
			SubjectInfo subject = new SubjectInfo();
			subject.id = rows.getJSONObject(i).getString("id");
			subject.name = rows.getJSONObject(i).optString("name");
			list.add(subject);
		}
		return list;
	}

	public static ArrayList<StudentInfo> toParserStudentInfoList(String body) throws JSONException {
		ArrayList<StudentInfo> list = new ArrayList<StudentInfo>();
		JSONArray rows = rows(body);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			StudentInfo student = new StudentInfo();
			student.id = row.getString("id");
			student.stuName = row.optString("stuName");
			student.fkSchoolId = row.optString("fkSchoolId");
			student.fkGradeId = row.optString("fkGradeId");
			student.fkClassId = row.optString("fkClassId");
			student.imei = row.optString("imei");
			list.add(student);
		}
		return list;
	}

	public static ArrayList<StudentInfo> parseStudentList(String body) throws JSONException {
		return toParserStudentInfoList(body);
	}

	public static ArrayList<TeacherInfo> parseTeacherInfo(String body) throws JSONException {
		ArrayList<TeacherInfo> list = new ArrayList<TeacherInfo>();
		JSONArray rows = rows(body);
		for (int i = 0; i < rows.length(); i++) {
			TeacherInfo teacher = new TeacherInfo();
			teacher.id = rows.getJSONObject(i).getString("id");
			teacher.name = rows.getJSONObject(i).optString("name");
			list.add(teacher);
		}
		return list;
	}

	/**
	 * @param datas the rows of an answer, as ResponseMessage.datas holds them
	 */
	public static ArrayList<ParentInfo> parseParentInfo(String datas) throws JSONException {
		ArrayList<ParentInfo> list = new ArrayList<ParentInfo>();
		// Unlike the other list parsers, this one expects the bare rows array. Passing a whole
		// body makes the JSONArray constructor throw JSONException.
		JSONArray rows = new JSONArray(datas);
		for (int i = 0; i < rows.length(); i++) {
			ParentInfo parent = new ParentInfo();
			parent.id = rows.getJSONObject(i).getString("id");
			parent.name = rows.getJSONObject(i).optString("name");
			list.add(parent);
		}
		return list;
	}

	public static ContactUSInfo toParseContactInfo(String body) throws JSONException {
		// Only the first row is read. An answer with no rows throws JSONException here, because
		// rows() then gives an empty array and getJSONObject(0) has nothing to return.
		JSONObject row = rows(body).getJSONObject(0);
		ContactUSInfo contact = new ContactUSInfo();
		contact.contacts = row.optString("contacts");
		contact.mobilePhone = row.optString("mobilePhone");
		contact.telePhone = row.optString("telePhone");
		contact.zipCode = row.optString("zipCode");
		contact.address = row.optString("address");
		contact.email = row.optString("email");
		contact.qq = row.optString("qq");
		contact.website = row.optString("website");
		return contact;
	}

	/**
	 * The user of a login answer: a TeacherInfo, or a ParentInfo with the children and each
	 * child's permissions. The default child is left to the caller.
	 */
	public static UserInfo parseUserInfo(String body) throws JSONException {
		JSONObject row = rows(body).getJSONObject(0);
		// valueOf needs the exact enum name, ROLE_PARENT or ROLE_TEACHER. Any other text throws
		// IllegalArgumentException, and a missing roleType throws JSONException.
		UserInfo.UserType role = UserInfo.UserType.valueOf(row.getString("roleType"));
		UserInfo user;
		if (role == UserInfo.UserType.ROLE_PARENT) {
			ParentInfo parent = new ParentInfo();
			parent.childList = new ArrayList<ChildInfo>();
			parent.nameList = new ArrayList<String>();
			// A parent answer must carry "children", because getJSONArray throws JSONException
			// when the key is missing.
			JSONArray children = row.getJSONArray("children");
			for (int i = 0; i < children.length(); i++) {
				JSONObject childRow = children.getJSONObject(i);
				ChildInfo child = new ChildInfo();
				child.id = childRow.getString("id");
				child.name = childRow.optString("name");
				child.fkSchoolId = childRow.optString("fkSchoolId");
				child.fkGradeId = childRow.optString("fkGradeId");
				child.fkClassId = childRow.optString("fkClassId");
				child.imei = childRow.optString("imei");
				child.permission = parsePermission(childRow);
				parent.childList.add(child);
				// nameList is appended together with childList, so index i names child i in both
				// lists.
				parent.nameList.add(child.name);
			}
			user = parent;
		} else {
			TeacherInfo teacher = new TeacherInfo();
			teacher.permission = parsePermission(row);
			user = teacher;
		}
		// These fields are shared by both roles, so they are set once after the branch. roleType
		// holds the parsed enum, not the raw text.
		user.id = row.getString("id");
		user.name = row.optString("name");
		user.ticket = row.optString("ticket");
		user.fkSchoolId = row.optString("fkSchoolId");
		user.roleType = role;
		return user;
	}

	/**
	 * Copies each key of the row's "permission" object into a map of strings. When that object is
	 * missing or is not an object, the map stays empty, so the result is never null.
	 */
	private static PermissionUserInfo parsePermission(JSONObject row) throws JSONException {
		HashMap<String, String> idMap = new HashMap<String, String>();
		JSONObject permission = row.optJSONObject("permission");
		if (permission != null) {
			Iterator<String> keys = permission.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				idMap.put(key, permission.getString(key));
			}
		}
		return new PermissionUserInfo(idMap);
	}
}

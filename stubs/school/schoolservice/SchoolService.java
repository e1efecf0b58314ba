/*
 * A small working replacement of the school's web service, for tests and tries on this machine.
 * It answers each call that network.RestClient makes, as a form POST to "/XiaoYuanTongService/<call>",
 * with the JSON text inside an XML string element. Its school, people, permissions, contact details
 * and attendance punches come from a seed file (seed.json beside this file); what the add and reply
 * calls send is kept in memory for as long as it runs.
 * Start: SchoolService [port] [seed file], port 8090 and stubs/school/seed.json by default.
 */
package schoolservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolService {

	public static final String PATH = "/XiaoYuanTongService";

	// The answer codes of network.ResponseMessage.
	static final int FAILED = 0;
	static final int SUCCESS = 1;
	static final int PERMISSION_DENIED = 2;
	static final int LOGGED_IN_ELSEWHERE = 3;

	static final String NOTICE = "11";
	static final String LEAVE = "12";
	static final String ATTENDANCE_EXCEPTIONS = "18";
	static final String ATTENDANCE = "27";

	private final JSONObject seed;
	private final Map<String, JSONObject> teachers = new HashMap<>();
	private final Map<String, JSONObject> parents = new HashMap<>();
	private final Map<String, JSONObject> students = new HashMap<>();
	private final Map<String, JSONObject> classes = new HashMap<>();
	private final Map<String, String> subjects = new HashMap<>();
	private final Map<String, String> tickets = new HashMap<>();
	private final List<JSONObject> notices = new ArrayList<>();
	private final List<JSONObject> leaveMessages = new ArrayList<>();
	private final List<JSONObject> homework = new ArrayList<>();
	private final List<JSONObject> punches = new ArrayList<>();
	private int nextId = 1;
	private HttpServer server;

	public SchoolService(String seedText) throws JSONException {
		seed = new JSONObject(seedText);
		index("teachers", teachers);
		index("parents", parents);
		index("students", students);
		index("classes", classes);
		JSONArray subjectRows = seed.getJSONArray("subjects");
		for (int i = 0; i < subjectRows.length(); i++) {
			subjects.put(subjectRows.getJSONObject(i).getString("id"), subjectRows.getJSONObject(i).getString("name"));
		}
		for (JSONObject row : list(seed, "notices")) {
			addNotice(row.getString("senderId"), dated(row), row.optString("gradeId"), ids(row, "classes"),
					ids(row, "students"), row.getString("content"));
		}
		for (JSONObject row : list(seed, "leaveMessages")) {
			JSONObject message = addLeaveMessage(row.getString("senderId"), row.getString("receiverId"),
					row.getString("studentId"), row.getString("content"), dated(row));
			if (row.has("reply")) {
				message.put("reply", row.getString("reply"));
				message.put("replyTime", day(row.getInt("daysAgo")) + " " + row.getString("replyTime"));
			}
		}
		for (JSONObject row : list(seed, "homework")) {
			addHomework(row.getString("senderId"), dated(row), row.optString("gradeId"), ids(row, "classes"),
					ids(row, "students"), row.getString("subjectId"), row.getString("content"));
		}
		for (JSONObject row : list(seed, "punches")) {
			addPunch(row.getString("studentId"), dated(row), row.getInt("direc"), row.getInt("type"));
		}
		for (JSONObject row : list(seed, "absences")) {
			addPunch(row.getString("studentId"), day(row.getInt("daysAgo")) + " 00:00:00", 0, 3);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		String seedFile = args.length > 1 ? args[1] : "stubs/school/seed.json";
		SchoolService service = new SchoolService(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
		service.start(port);
		System.out.println("school service at " + service.url());
	}

	/**
	 * Serves on this port of the loopback address; 0 takes a free one.
	 */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH + "/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The URL that RestClient.setOnlineBaseUrl takes.
	 */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + PATH;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring(PATH.length() + 1);
		Map<String, String> form = parseForm(read(exchange.getRequestBody()));
		String json;
		try {
			synchronized (this) {
				json = answer(call, form).toString();
			}
		} catch (JSONException | RuntimeException e) {
			json = result(FAILED, "bad request: " + e).toString();
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">"
				+ json.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</string>";
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	JSONObject answer(String call, Map<String, String> form) throws JSONException {
		String userId = form.getOrDefault("userId", "");
		// A call that carries a ticket must carry the one of the user's latest login.
		if (form.containsKey("ticket") && !form.get("ticket").equals(tickets.get(userId))) {
			return result(LOGGED_IN_ELSEWHERE, "账号已在别处登录");
		}
		if (form.containsKey("userId") && form.containsKey("roleId") && !roleOf(userId).equals(form.get("roleId"))) {
			return result(PERMISSION_DENIED, "角色不符");
		}
		String infoText = form.getOrDefault("info", "");
		JSONObject info = new JSONObject(infoText.isEmpty() ? "{}" : infoText);
		String start = form.getOrDefault("startTime", "");
		String end = form.getOrDefault("endTime", "");
		int limit = form.containsKey("limit") && !form.get("limit").isEmpty() ? Integer.parseInt(form.get("limit")) : 0;
		switch (call) {
		case "login":
			return login(form.get("userName"), form.get("password"));
		case "getMessageInfos":
		case "getMessageInfosCount": {
			JSONObject denied = checkPermission(userId, info.optString("fkStudentId"), NOTICE);
			if (denied != null) {
				return denied;
			}
			// A parent's notices are the child's; a teacher's, those the teacher sent, of the grade,
			// class and student when given.
			String studentId = info.optString("fkStudentId");
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject notice : notices) {
				if (inWindow(notice.getString("optTime"), start, end)
						&& (isParent(userId) || notice.getString("senderId").equals(userId))
						&& (studentId.isEmpty() ? !isParent(userId) : reaches(notice, studentId))
						&& matches(info, "gradeId", notice.getString("gradeId"))
						&& (info.optString("classId").isEmpty() || ids(notice, "classes").contains(info.getString("classId")))) {
					found.add(isParent(userId) ? new JSONObject(notice.toString()).put("fkStudentId", studentId) : notice);
				}
			}
			return rows(found, call.endsWith("Count") ? -1 : limit);
		}
		case "addMessageInfos": {
			JSONObject denied = checkTeacher(userId, NOTICE);
			if (denied != null) {
				return denied;
			}
			List<String> classIds = ids(info, "fkClassId");
			if (classIds.isEmpty()) {
				for (JSONObject classRow : classes.values()) {
					if (classRow.getString("gradeId").equals(info.optString("fkGradeId"))) {
						classIds.add(classRow.getString("id"));
					}
				}
			}
			if (classIds.isEmpty() || info.optString("content").trim().isEmpty()) {
				return result(FAILED, "没有接收人或内容");
			}
			addNotice(userId, now(), info.optString("fkGradeId"), classIds, ids(info, "fkStudentId"),
					info.getString("content"));
			return result(SUCCESS, "发送成功");
		}
		case "getLeaveMessages": {
			JSONObject denied = checkPermission(userId, info.optString("studentId"), LEAVE);
			if (denied != null) {
				return denied;
			}
			String sOrR = form.getOrDefault("sOrR", "0");
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject message : leaveMessages) {
				boolean sent = message.getString("senderId").equals(userId) && !"2".equals(sOrR);
				boolean received = message.getString("receiverId").equals(userId) && !"1".equals(sOrR);
				if ((sent || received) && about(message, info)
						&& (inWindow(message.getString("optTime"), start, end)
								|| inWindow(message.optString("replyTime"), start, end))) {
					found.add(message);
				}
			}
			return rows(found, limit);
		}
		case "getLeaveMessagesCount": {
			int count = 0;
			for (JSONObject message : leaveMessages) {
				if (message.getString("receiverId").equals(userId) && about(message, info)
						&& inWindow(message.getString("optTime"), start, end)) {
					count++;
				}
			}
			return result(SUCCESS, "").put("total", count);
		}
		case "addLeaveMessage": {
			String studentId = form.getOrDefault("studentId", "");
			JSONObject denied = checkPermission(userId, isParent(userId) ? studentId : "", LEAVE);
			if (denied != null) {
				return denied;
			}
			String content = form.getOrDefault("content", "").trim();
			String[] receivers = form.getOrDefault("receiverIds", "").split(",");
			if (content.isEmpty() || !students.containsKey(studentId) || receivers[0].isEmpty()) {
				return result(FAILED, "没有接收人或内容");
			}
			for (String receiverId : receivers) {
				if (!teachers.containsKey(receiverId) && !parents.containsKey(receiverId)) {
					return result(FAILED, "没有接收人" + receiverId);
				}
			}
			for (String receiverId : receivers) {
				addLeaveMessage(userId, receiverId, studentId, content, now());
			}
			return result(SUCCESS, "发送成功");
		}
		case "replyLeaveMessage": {
			for (JSONObject message : leaveMessages) {
				if (message.getString("id").equals(form.get("messageId"))) {
					if (!message.getString("receiverId").equals(userId)) {
						return result(PERMISSION_DENIED, "只能回复发给自己的留言");
					}
					if (!message.optString("reply").isEmpty()) {
						return result(FAILED, "该留言已回复");
					}
					message.put("reply", form.getOrDefault("content", ""));
					message.put("replyTime", now());
					return result(SUCCESS, "回复成功");
				}
			}
			return result(FAILED, "没有这条留言");
		}
		case "getAttendanceInfos":
		case "getAttendanceExceptionInfos":
		case "getAbsenceInfos": {
			String studentOfParent = isParent(userId) ? first(ids(info, "fkStudentId")) : "";
			JSONObject denied = checkPermission(userId, studentOfParent, ATTENDANCE_EXCEPTIONS);
			if (denied != null && checkPermission(userId, studentOfParent, ATTENDANCE) != null) {
				return denied;
			}
			List<String> classIds = ids(info, "fkClassId");
			if (classIds.isEmpty() && !isParent(userId)) {
				classIds = ids(teachers.get(userId), "classes");
			}
			List<String> studentIds = ids(info, "fkStudentId");
			int status = info.optInt("status", -1);
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject punch : punches) {
				int type = punch.getInt("type");
				boolean kind = call.equals("getAbsenceInfos") ? type == 3
						: call.equals("getAttendanceExceptionInfos") ? type == 0 || type == 2 : type == 1;
				if (kind && (status < 1 || status > 2 || punch.getInt("direc") == status)
						&& (studentIds.isEmpty() ? classIds.contains(punch.getString("fkClassId"))
								: studentIds.contains(punch.getString("fkStudentId")))
						&& inWindow(punch.getString("attTime"), start, end)) {
					found.add(punch);
				}
			}
			return rows(found, limit);
		}
		case "getHomeWorks":
		case "getHomeWorkInfosCount": {
			String studentId = info.optString("fkStudentId");
			if (isParent(userId) && childOf(parents.get(userId), studentId) == null) {
				return result(PERMISSION_DENIED, "没有权限");
			}
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject work : homework) {
				if (inWindow(work.getString("optTime"), start, end)
						&& (isParent(userId) ? reaches(work, studentId) : work.getString("senderId").equals(userId))
						&& (studentId.isEmpty() || reaches(work, studentId))
						&& matches(info, "fkSubjectId", work.getString("fkSubjectId"))
						&& matches(info, "fkGreade", work.getString("fkGradeId"))
						&& (info.optString("fkClassId").isEmpty() || ids(work, "classes").contains(info.getString("fkClassId")))) {
					found.add(isParent(userId) ? new JSONObject(work.toString()).put("fkStudentId", studentId) : work);
				}
			}
			return rows(found, call.endsWith("Count") ? -1 : limit);
		}
		case "addHomeWorks": {
			JSONObject denied = checkTeacher(userId, null);
			if (denied != null) {
				return denied;
			}
			List<String> classIds = ids(info, "fkClassId");
			if (classIds.isEmpty() || !subjects.containsKey(info.optString("fkSubjectId"))
					|| info.optString("content").trim().isEmpty()) {
				return result(FAILED, "没有班级、科目或内容");
			}
			addHomework(userId, now(), info.optString("fkGradeId"), classIds, ids(info, "fkStudentId"),
					info.getString("fkSubjectId"), info.getString("content"));
			return result(SUCCESS, "发送成功");
		}
		case "getGradeInfos":
			return rows(list(seed, "grades"), 0);
		case "getClassInfos": {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject classRow : list(seed, "classes")) {
				if (classRow.getString("gradeId").equals(form.get("gradeId"))) {
					found.add(classRow);
				}
			}
			return rows(found, 0);
		}
		case "getClsByTeacher": {
			List<JSONObject> found = new ArrayList<>();
			JSONObject teacher = teachers.get(form.get("teacherId"));
			for (String classId : teacher == null ? new ArrayList<String>() : ids(teacher, "classes")) {
				found.add(classes.get(classId));
			}
			return rows(found, 0);
		}
		case "getStudentByClass":
		case "getStudentInfos": {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject student : list(seed, "students")) {
				if (student.getString("classId").equals(form.get("classId"))) {
					found.add(studentRow(student.getString("id")));
				}
			}
			return rows(found, 0);
		}
		case "getParentsByStudentId": {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject parent : parents.values()) {
				if (childOf(parent, form.get("studentId")) != null) {
					found.add(new JSONObject().put("id", parent.getString("id")).put("name", parent.getString("name")));
				}
			}
			return rows(found, 0);
		}
		case "getTeacherByStudentId": {
			List<JSONObject> found = new ArrayList<>();
			JSONObject student = students.get(form.get("studentId"));
			for (JSONObject teacher : teachers.values()) {
				if (student != null && ids(teacher, "classes").contains(student.getString("classId"))) {
					found.add(new JSONObject().put("id", teacher.getString("id")).put("name", teacher.getString("name")));
				}
			}
			found.sort(Comparator.comparing(row -> row.optString("id")));
			return rows(found, 0);
		}
		case "getSubjectInfoT":
			return rows(list(seed, "subjects"), 0);
		case "getContactUS": {
			List<JSONObject> found = new ArrayList<>();
			found.add(seed.getJSONObject("contact"));
			return rows(found, 0);
		}
		default:
			return result(FAILED, "no such call: " + call);
		}
	}

	private JSONObject login(String account, String password) throws JSONException {
		for (JSONObject user : list(seed, "teachers", "parents")) {
			if (user.getString("account").equals(account) && user.getString("password").equals(password)) {
				String ticket = UUID.randomUUID().toString();
				tickets.put(user.getString("id"), ticket);
				JSONObject row = new JSONObject().put("id", user.getString("id")).put("name", user.getString("name"))
						.put("ticket", ticket).put("fkSchoolId", seed.getJSONObject("school").getString("id"))
						.put("roleType", roleOf(user.getString("id")));
				if (isParent(user.getString("id"))) {
					JSONArray children = new JSONArray();
					for (JSONObject child : list(user, "children")) {
						children.put(studentRow(child.getString("studentId")).put("name", students.get(
								child.getString("studentId")).getString("name")).put("permission", child.getJSONObject("permission")));
					}
					row.put("children", children);
				} else {
					row.put("permission", user.getJSONObject("permission"));
				}
				List<JSONObject> found = new ArrayList<>();
				found.add(row);
				return rows(found, 0);
			}
		}
		return result(FAILED, "用户名或密码错误");
	}

	/**
	 * Null when the user may do what the permission allows: a teacher by the teacher's
	 * permissions, a parent by the child's (any child's when none is named).
	 */
	private JSONObject checkPermission(String userId, String studentId, String permission) throws JSONException {
		if (teachers.containsKey(userId)) {
			return checkTeacher(userId, permission);
		}
		JSONObject parent = parents.get(userId);
		if (parent == null) {
			return result(PERMISSION_DENIED, "没有这个用户");
		}
		for (JSONObject child : list(parent, "children")) {
			if ((studentId.isEmpty() || child.getString("studentId").equals(studentId))
					&& child.getJSONObject("permission").has(permission)) {
				return null;
			}
		}
		return result(PERMISSION_DENIED, "没有权限");
	}

	private JSONObject checkTeacher(String userId, String permission) throws JSONException {
		JSONObject teacher = teachers.get(userId);
		if (teacher == null || (permission != null && !teacher.getJSONObject("permission").has(permission))) {
			return result(PERMISSION_DENIED, "没有权限");
		}
		return null;
	}

	private void addNotice(String senderId, String time, String gradeId, List<String> classIds, List<String> studentIds,
			String content) throws JSONException {
		notices.add(new JSONObject().put("id", "n" + nextId++).put("senderId", senderId)
				.put("sender", teachers.get(senderId).getString("name")).put("content", content).put("optTime", time)
				.put("gradeId", gradeId).put("classes", new JSONArray(classIds)).put("students", new JSONArray(studentIds))
				.put("receiver", receiverOf(classIds, studentIds)));
	}

	private JSONObject addLeaveMessage(String senderId, String receiverId, String studentId, String content, String time)
			throws JSONException {
		JSONObject message = new JSONObject().put("id", "m" + nextId++).put("senderId", senderId)
				.put("sender", nameOf(senderId)).put("receiverId", receiverId).put("receiver", nameOf(receiverId))
				.put("studentId", studentId).put("student", students.get(studentId).getString("name"))
				.put("content", content).put("optTime", time).put("reply", "").put("replyTime", "");
		leaveMessages.add(message);
		return message;
	}

	private void addHomework(String senderId, String time, String gradeId, List<String> classIds, List<String> studentIds,
			String subjectId, String content) throws JSONException {
		List<String> classNames = new ArrayList<>();
		for (String classId : classIds) {
			classNames.add(classes.get(classId).getString("name"));
		}
		homework.add(new JSONObject().put("id", "h" + nextId++).put("senderId", senderId)
				.put("sendName", teachers.get(senderId).getString("name")).put("content", content).put("optTime", time)
				.put("title", String.join(",", classNames)).put("className", String.join(",", classNames))
				.put("receiver", receiverOf(classIds, studentIds)).put("fkSchoolId", seed.getJSONObject("school").getString("id"))
				.put("fkGradeId", gradeId).put("fkClassId", classIds.get(0)).put("classes", new JSONArray(classIds))
				.put("students", new JSONArray(studentIds)).put("fkSubjectId", subjectId)
				.put("subjectName", subjects.get(subjectId)).put("status", "1").put("sendType", 0).put("smsType", 0));
	}

	private void addPunch(String studentId, String time, int direc, int type) throws JSONException {
		JSONObject student = students.get(studentId);
		JSONObject classRow = classes.get(student.getString("classId"));
		punches.add(new JSONObject().put("id", "a" + nextId++).put("fkStudentId", studentId)
				.put("stuName", student.getString("name")).put("fkClassId", classRow.getString("id"))
				.put("className", classRow.getString("name")).put("attTime", time).put("direc", direc).put("type", type));
	}

	/**
	 * The names of the students when some are chosen, of the classes otherwise.
	 */
	private String receiverOf(List<String> classIds, List<String> studentIds) throws JSONException {
		List<String> names = new ArrayList<>();
		for (String id : studentIds.isEmpty() ? classIds : studentIds) {
			names.add((studentIds.isEmpty() ? classes : students).get(id).getString("name"));
		}
		return String.join(",", names);
	}

	/**
	 * Whether a notice or homework goes to the student: to the student's class, and to the
	 * student among the chosen ones, if any.
	 */
	private boolean reaches(JSONObject sent, String studentId) throws JSONException {
		JSONObject student = students.get(studentId);
		List<String> chosen = ids(sent, "students");
		return student != null && ids(sent, "classes").contains(student.getString("classId"))
				&& (chosen.isEmpty() || chosen.contains(studentId));
	}

	/**
	 * Whether the leave message is about the grade, class and student of the info, each when given.
	 */
	private boolean about(JSONObject message, JSONObject info) throws JSONException {
		JSONObject student = students.get(message.getString("studentId"));
		JSONObject classRow = classes.get(student.getString("classId"));
		return matches(info, "studentId", student.getString("id")) && matches(info, "classId", classRow.getString("id"))
				&& matches(info, "gradeId", classRow.getString("gradeId"));
	}

	private static boolean matches(JSONObject info, String key, String value) {
		return info.optString(key).isEmpty() || info.optString(key).equals(value);
	}

	private JSONObject studentRow(String studentId) throws JSONException {
		JSONObject student = students.get(studentId);
		JSONObject classRow = classes.get(student.getString("classId"));
		return new JSONObject().put("id", studentId).put("stuName", student.getString("name"))
				.put("fkSchoolId", seed.getJSONObject("school").getString("id")).put("fkGradeId", classRow.getString("gradeId"))
				.put("fkClassId", classRow.getString("id")).put("imei", student.optString("imei"));
	}

	private static JSONObject childOf(JSONObject parent, String studentId) throws JSONException {
		for (JSONObject child : list(parent, "children")) {
			if (child.getString("studentId").equals(studentId)) {
				return child;
			}
		}
		return null;
	}

	private boolean isParent(String userId) {
		return parents.containsKey(userId);
	}

	private String roleOf(String userId) {
		return isParent(userId) ? "ROLE_PARENT" : teachers.containsKey(userId) ? "ROLE_TEACHER" : "";
	}

	private String nameOf(String userId) throws JSONException {
		return (isParent(userId) ? parents : teachers).get(userId).getString("name");
	}

	/**
	 * The rows newest first, at most limit of them (all for 0), with total the number that matched;
	 * a negative limit answers only the total.
	 */
	private static JSONObject rows(List<JSONObject> found, int limit) throws JSONException {
		List<JSONObject> sorted = new ArrayList<>(found);
		sorted.sort(Comparator.comparing((JSONObject row) -> row.optString("optTime", row.optString("attTime"))).reversed());
		JSONArray rows = new JSONArray();
		for (JSONObject row : sorted) {
			if (limit < 0 || (limit > 0 && rows.length() == limit)) {
				break;
			}
			rows.put(row);
		}
		return result(SUCCESS, "").put("total", found.size()).put("rows", rows);
	}

	private static JSONObject result(int code, String message) {
		try {
			return new JSONObject().put("code", code).put("message", message).put("total", 0);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Whether the time lies in the window; an empty bound leaves that side open.
	 */
	private static boolean inWindow(String time, String start, String end) {
		return !time.isEmpty() && (start.isEmpty() || time.compareTo(start) >= 0) && (end.isEmpty() || time.compareTo(end) <= 0);
	}

	/**
	 * The ids under the key: an array, one id, or none.
	 */
	static List<String> ids(JSONObject row, String key) throws JSONException {
		List<String> ids = new ArrayList<>();
		JSONArray array = row.optJSONArray(key);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				ids.add(array.getString(i));
			}
		} else if (!row.optString(key).isEmpty()) {
			ids.add(row.getString(key));
		}
		return ids;
	}

	private static String first(List<String> ids) {
		return ids.isEmpty() ? "" : ids.get(0);
	}

	private static List<JSONObject> list(JSONObject object, String... keys) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (String key : keys) {
			JSONArray array = object.optJSONArray(key);
			for (int i = 0; array != null && i < array.length(); i++) {
				list.add(array.getJSONObject(i));
			}
		}
		return list;
	}

	private void index(String key, Map<String, JSONObject> map) throws JSONException {
		for (JSONObject row : list(seed, key)) {
			map.put(row.getString("id"), row);
		}
	}

	private static String dated(JSONObject row) throws JSONException {
		return day(row.getInt("daysAgo")) + " " + row.getString("time");
	}

	private static String day(int daysAgo) {
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime());
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}

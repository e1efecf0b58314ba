/*
 * Calls the school's web service over HTTP. Each public method names a service method and hands
 * its arguments to call. call form-encodes them, posts them to the current service URL with the
 * method name appended, and requires HTTP 200. It then extracts the text of the answer's string
 * element from the XML; that text is the JSON that ResponseMessage or JSONParser reads. The
 * service URL is shared static state: setOnlineBaseUrl only records a URL, and updateUrl switches
 * to it. Every call blocks on the network, so none can run on Android's main thread.
 */
package com.obvonix.xiaoyuantong.network;

import android.text.TextUtils;
import android.util.Xml;

import com.obvonix.xiaoyuantong.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpHost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The school's web service: each call posts its arguments as form fields to
 * "<service url>/<method name>" and returns the JSON text of the XML string it answers.
 */
public class RestClient {
	private static final String TAG = "RestClient";

	/**
	 * The service on this machine, as README starts it; the developer tools choose another.
	 */
	public static final String DEFAULT_URL = "http://localhost:8090/XiaoYuanTongService";
	/**
	 * Ten seconds to connect and twenty to read, given in milliseconds as HttpURLConnection takes
	 * them.
	 */
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 20 * 1000;

	/**
	 * Null until setOnlineBaseUrl is called, and unused until updateUrl copies it into
	 * sServiceUrl.
	 */
	private static String sOnlineBaseUrl;
	/**
	 * Read by every call and changed only in updateUrl.
	 */
	private static String sServiceUrl = DEFAULT_URL;

	/**
	 * Takes effect only after updateUrl, so calls made in between still go to the previous URL.
	 */
	public static void setOnlineBaseUrl(String url) {
		sOnlineBaseUrl = url;
	}

	/**
	 * Uses the online base URL from now on, or the default one when it is empty.
	 */
	public static void updateUrl() {
		// TextUtils.isEmpty treats null and "" alike, so both fall back to DEFAULT_URL.
		sServiceUrl = TextUtils.isEmpty(sOnlineBaseUrl) ? DEFAULT_URL : sOnlineBaseUrl;
	}

	public static String login(String userName, String password) throws IOException, XmlPullParserException {
		return call("login", "userName", userName, "password", password);
	}

	public static String getMessageInfos(String userId, String ticket, String roleId, String info,
			String startTime, String endTime, int limit) throws IOException, XmlPullParserException {
		// limit is sent as its decimal text, so 20 becomes "20".
		return call("getMessageInfos", "userId", userId, "ticket", ticket, "roleId", roleId, "info", info,
				"startTime", startTime, "endTime", endTime, "limit", String.valueOf(limit));
	}

	public static String getMessageInfosCount(String userId, String ticket, String roleId, String info,
			String startTime, String endTime) throws IOException, XmlPullParserException {
		return call("getMessageInfosCount", "userId", userId, "ticket", ticket, "roleId", roleId, "info", info,
				"startTime", startTime, "endTime", endTime);
	}

	public static String addMessageInfos(String userId, String ticket, String info)
			throws IOException, XmlPullParserException {
		return call("addMessageInfos", "userId", userId, "ticket", ticket, "info", info);
	}

	/**
	 * @param sOrR "0" the messages sent and received, "1" those sent, "2" those received
	 */
	public static String getLeaveMessages(String userId, String sOrR, String startTime, String endTime,
			String roleId, int limit) throws IOException, XmlPullParserException {
		// Sends "{}" as info, an empty JSON object, so no grade, class or student is given.
		return getLeaveMessages(userId, sOrR, "{}", startTime, endTime, roleId, limit);
	}

	/**
	 * @param info the grade, class and student the messages are about, each when given
	 */
	public static String getLeaveMessages(String userId, String sOrR, String info, String startTime,
			String endTime, String roleId, int limit) throws IOException, XmlPullParserException {
		return call("getLeaveMessages", "userId", userId, "sOrR", sOrR, "info", info, "startTime", startTime,
				"endTime", endTime, "roleId", roleId, "limit", String.valueOf(limit));
	}

	/**
	 * The number of messages the user received in the window.
	 */
	public static String getLeaveMessagesCount(String userId, String roleId, String info, String startTime,
			String endTime, String receiverRoleId) throws IOException, XmlPullParserException {
		return call("getLeaveMessagesCount", "userId", userId, "roleId", roleId, "info", info,
				"startTime", startTime, "endTime", endTime, "receiverRoleId", receiverRoleId);
	}

	/**
	 * @param receiverIds the receivers' ids, separated by commas
	 */
	public static String addLeaveMessage(String userId, String receiverIds, String content, String ticket,
			String roleId, String studentId) throws IOException, XmlPullParserException {
		return call("addLeaveMessage", "userId", userId, "receiverIds", receiverIds, "content", content,
				"ticket", ticket, "roleId", roleId, "studentId", studentId);
	}

	public static String replyLeaveMessage(String messageId, String userId, String content, String ticket,
			String roleId) throws IOException, XmlPullParserException {
		return call("replyLeaveMessage", "messageId", messageId, "userId", userId, "content", content,
				"ticket", ticket, "roleId", roleId);
	}

	/**
	 * The punches in the window that are neither late nor early.
	 */
	public static String getAttendanceInfos(String userId, String roleId, String ticket, String info,
			String startTime, String endTime, int limit) throws IOException, XmlPullParserException {
		return call("getAttendanceInfos", "userId", userId, "roleId", roleId, "ticket", ticket, "info", info,
				"startTime", startTime, "endTime", endTime, "limit", String.valueOf(limit));
	}

	/**
	 * The late arrivals and early leavings in the window.
	 */
	public static String getAttendanceExceptionInfos(String userId, String roleId, String ticket, String info,
			String startTime, String endTime, int limit) throws IOException, XmlPullParserException {
		return call("getAttendanceExceptionInfos", "userId", userId, "roleId", roleId, "ticket", ticket,
				"info", info, "startTime", startTime, "endTime", endTime, "limit", String.valueOf(limit));
	}

	public static String getAbsenceInfos(String userId, String roleId, String ticket, String info,
			String startTime, String endTime, int limit) throws IOException, XmlPullParserException {
		return call("getAbsenceInfos", "userId", userId, "roleId", roleId, "ticket", ticket, "info", info,
				"startTime", startTime, "endTime", endTime, "limit", String.valueOf(limit));
	}

	public static String getHomeWorks(String userId, String ticket, String roleId, String info,
			String startTime, String endTime, String limit) throws IOException, XmlPullParserException {
		// Here limit is already text and is sent unchanged.
		return call("getHomeWorks", "userId", userId, "ticket", ticket, "roleId", roleId, "info", info,
				"startTime", startTime, "endTime", endTime, "limit", limit);
	}

	public static String getHomeWorkInfosCount(String userId, String ticket, String roleId, String info,
			String startTime, String endTime) throws IOException, XmlPullParserException {
		return call("getHomeWorkInfosCount", "userId", userId, "ticket", ticket, "roleId", roleId, "info", info,
				"startTime", startTime, "endTime", endTime);
	}

	public static String addHomeWorks(String userId, String ticket, String info)
			throws IOException, XmlPullParserException {
		return call("addHomeWorks", "userId", userId, "ticket", ticket, "info", info);
	}

	public static String getGradeInfos(String userId, String ticket, String schoolId)
			throws IOException, XmlPullParserException {
		return call("getGradeInfos", "userId", userId, "ticket", ticket, "schoolId", schoolId);
	}

	public static String getClassInfos(String userId, String ticket, String gradeId)
			throws IOException, XmlPullParserException {
		return call("getClassInfos", "userId", userId, "ticket", ticket, "gradeId", gradeId);
	}

	public static String getClsByTeacher(String teacherId) throws IOException, XmlPullParserException {
		return call("getClsByTeacher", "teacherId", teacherId);
	}

	public static String getStudentByClass(String classId) throws IOException, XmlPullParserException {
		return call("getStudentByClass", "classId", classId);
	}

	public static String getStudentInfos(String classId) throws IOException, XmlPullParserException {
		return call("getStudentInfos", "classId", classId);
	}

	public static String getParentsByStudentId(String studentId) throws IOException, XmlPullParserException {
		return call("getParentsByStudentId", "studentId", studentId);
	}

	public static String getTeacherByStudentId(String studentId, String roleId)
			throws IOException, XmlPullParserException {
		return call("getTeacherByStudentId", "studentId", studentId, "roleId", roleId);
	}

	public static String getSubjectInfoT(String schoolId) throws IOException, XmlPullParserException {
		return call("getSubjectInfoT", "schoolId", schoolId);
	}

	public static String getContactUS() throws IOException, XmlPullParserException {
		// Posts an empty form, since no fields are given.
		return call("getContactUS");
	}

	/**
	 * Posts the fields, given as name and value pairs, and returns the text of the answer's
	 * string element. A refused connection is thrown as HttpHostConnectException and a connect
	 * timeout as ConnectTimeoutException; a read timeout stays a SocketTimeoutException.
	 */
	private static String call(String method, String... fields) throws IOException, XmlPullParserException {
		StringBuilder form = new StringBuilder();
		// Fields come in name and value pairs, and an odd count makes fields[i + 1] run past the
		// end of the array. Example: ("userName", "a b", "password", "x") gives
		// userName=a+b&password=x, because URLEncoder turns a space into a plus.
		for (int i = 0; i < fields.length; i += 2) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(fields[i]).append('=').append(encode(fields[i + 1]));
		}
		// sServiceUrl is read fresh on each call, so an updateUrl takes effect from the next call
		// on.
		URL url = new URL(sServiceUrl + "/" + method);
		Log.d(TAG, "post " + url + " " + form);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// Everything here is set before connect(). The connect timeout only governs a connect
			// that has not yet happened, and request properties cannot change once connected.
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			try {
				connection.connect();
			} catch (ConnectException e) {
				// url.getPort() is -1 when the URL names no port.
				throw new HttpHostConnectException(e, new HttpHost(url.getHost(), url.getPort()));
			} catch (SocketTimeoutException e) {
				throw new ConnectTimeoutException("connect to " + url + " timed out");
			}
			OutputStream out = connection.getOutputStream();
			// The form is written as UTF-8 to match the charset in the Content-Type header.
			// Closing the stream ends the request body before the response code is read.
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Any status but 200 throws IOException with the status in its text, for example "...
			// answered 500", and no body is read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + " answered " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			try {
				return readString(in);
			} finally {
				// The stream is closed even when parsing throws, and the outer finally then
				// disconnects.
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		// A null value is sent as an empty field, such as "ticket=", instead of failing.
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * The text of the answer's string element.
	 */
	private static String readString(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		// Walks the parser events until the first start tag named string and returns its text, so
		// a later string element is never reached. nextText throws XmlPullParserException if that
		// element holds child elements instead of plain text.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
				return parser.nextText();
			}
		}
		throw new XmlPullParserException("no string element in the answer");
	}
}

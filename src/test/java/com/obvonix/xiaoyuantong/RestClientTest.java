/*
 * Calls RestClient directly and parses its answers with ResponseMessage and JSONParser. It covers
 * a grade query, a notice sent to one class and read back by role, a ticket made stale by a second
 * login, and a refused connection. The answer helper runs praseBody on a raw body so tests can
 * read code and total. The local login returns the parsed user, whose id and ticket every later
 * request needs. The last test follows a refusal from HttpHostConnectException in RestClient to a
 * code-0 response in RequstMessage.
 */
package com.obvonix.xiaoyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvonix.xiaoyuantong.model.CampusNotice;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.network.JSONParser;
import com.obvonix.xiaoyuantong.network.RequstMessage;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.network.RestClient;

import java.net.ServerSocket;

import org.apache.http.conn.HttpHostConnectException;
import org.junit.Test;

/**
 * RestClient against the school service stand-in, and the way its failures reach the callers.
 */
public class RestClientTest extends AppTestCase {

	private static ResponseMessage answer(String body) throws Exception {
		ResponseMessage response = new ResponseMessage();
		response.body = body;
		response.praseBody();
		return response;
	}

	private static UserInfo login(String account, String password) throws Exception {
		return JSONParser.parseUserInfo(RestClient.login(account, password));
	}

	@Test
	public void queryAnswersTheRowsOfTheSchool() throws Exception {
		UserInfo teacher = login("wang", "123456");
		// A teacher's grade query succeeds with two rows, the second of them the second grade.
		ResponseMessage grades = answer(RestClient.getGradeInfos(teacher.id, teacher.ticket, teacher.fkSchoolId));
		assertEquals(ResponseMessage.RESULT_TAG_SUCCESS, grades.code);
		assertEquals(2, grades.total);
		assertEquals("二年级", JSONParser.toParserGradeInfoList(grades.body).get(1).name);
	}

	@Test
	public void addedNoticeReachesTheParentsOfTheClassOnly() throws Exception {
		UserInfo teacher = login("wang", "123456");
		// Class ids are sent as a JSON array; 12 is the class whose parents should get the notice.
		ResponseMessage added = answer(RestClient.addMessageInfos(teacher.id, teacher.ticket,
				"{\"fkSchoolId\":\"1\",\"fkGradeId\":\"1\",\"fkClassId\":[12],\"content\":\"二班明天体检\"}"));
		assertEquals(ResponseMessage.RESULT_TAG_SUCCESS, added.code);

		ParentInfo parent = (ParentInfo) login("chen", "123456");
		UserInfo other = login("liu", "123456");
		// The window is wide enough to hold every message on the service.
		String window = "2000-01-01 00:00:00";
		String end = "2100-01-01 00:00:00";
		// 陈小刚's parent has no notice permission; the service answers so.
		assertEquals(ResponseMessage.RESLUT_TAG_PERMISSION_DENIED, answer(RestClient.getMessageInfos(parent.id,
				parent.ticket, "ROLE_PARENT", "{\"fkStudentId\":\"s3\"}", window, end, 100)).code);
		// The teacher's class query finds the sent notice, with its receiver given as the class
		// name.
		CampusNotice sent = null;
		for (CampusNotice notice : JSONParser.praseCampusNotice(RestClient.getMessageInfos(teacher.id,
				teacher.ticket, "ROLE_TEACHER", "{\"classId\":\"12\"}", window, end, 100))) {
			if (notice.content.equals("二班明天体检")) {
				sent = notice;
			}
		}
		assertEquals("一年级二班", sent.receiver);
		// A parent of another student, queried over the same window, never gets the notice.
		for (CampusNotice notice : JSONParser.praseCampusNotice(RestClient.getMessageInfos(other.id, other.ticket,
				"ROLE_PARENT", "{\"fkStudentId\":\"s2\"}", window, end, 100))) {
			assertTrue(!notice.content.equals("二班明天体检"));
		}
	}

	@Test
	public void olderTicketIsLoggedInSomewhereElse() throws Exception {
		UserInfo first = login("wang", "123456");
		// A second login for the same account makes the first ticket stale; using it answers the
		// logged-in-elsewhere tag.
		login("wang", "123456");
		ResponseMessage stale = answer(RestClient.getGradeInfos(first.id, first.ticket, "1"));
		assertEquals(ResponseMessage.RESLUT_TAG_LOGED_IN_SOME_WHERE, stale.code);
	}

	@Test
	public void refusedConnectionReachesTheCallersBranch() throws Exception {
		UserInfo teacher = login("wang", "123456");
		int closedPort;
		// Binding port 0 and closing the socket at once leaves a local port with nothing
		// listening, so connecting to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// updateUrl follows the base URL change so that the request URLs use the new base.
		RestClient.setOnlineBaseUrl("http://localhost:" + closedPort + "/XiaoYuanTongService");
		RestClient.updateUrl();
		try {
			RestClient.getContactUS();
			throw new AssertionError("connected");
		} catch (HttpHostConnectException e) {
			// the refusal, as the callers catch it
		}
		// RequstMessage catches the refusal and hands back code 0 with the connection-error string
		// instead of throwing.
		ResponseMessage response = new RequstMessage(app(), teacher.id).requestNotice(teacher, "", "");
		assertEquals(0, response.code);
		assertEquals(app().getString(R.string.connection_server_error), response.message);
	}
}

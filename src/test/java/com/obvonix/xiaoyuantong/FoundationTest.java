/*
 * Checks the plain helpers the screens build on, with no views involved. It covers the day rows
 * Util.addTimestamp puts into a message list, the order MessageReplyTimestampCompareator gives
 * unreplied leave messages, how DatesUtils.getStartTime picks a fetch start, and how
 * ResponseMessage.praseBody splits a body into code, message, total and rows. Most tests build
 * their input directly and assert on the result. The last one goes through RestClient.login, so it
 * needs the service answering, and checks how the login answer becomes a ParentInfo.
 */
package com.obvonix.xiaoyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvonix.xiaoyuantong.model.CampusNotice;
import com.obvonix.xiaoyuantong.model.IMessage;
import com.obvonix.xiaoyuantong.model.LeaveMessage;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.TimeLineInfo;
import com.obvonix.xiaoyuantong.network.JSONParser;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.network.RestClient;
import com.obvonix.xiaoyuantong.util.DatesUtils;
import com.obvonix.xiaoyuantong.util.MessageReplyTimestampCompareator;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.junit.Test;

/**
 * The rules that the foundation classes carry.
 */
public class FoundationTest extends AppTestCase {

	/**
	 * Builds a notice with only the two fields the timestamp test reads; optTime uses the
	 * yyyy-MM-dd HH:mm:ss form that the expected dates use.
	 */
	private static CampusNotice notice(String sender, String optTime) {
		CampusNotice notice = new CampusNotice();
		notice.sender = sender;
		notice.optTime = optTime;
		return notice;
	}

	@Test
	public void addTimestampPutsADateRowBeforeEachDay() {
		ArrayList<IMessage> list = new ArrayList<IMessage>();
		list.add(notice("a", "2014-10-15 08:00:00"));
		list.add(notice("b", "2014-10-15 17:00:00"));
		list.add(notice("a", "2014-10-16 09:00:00"));
		// Three notices over two days become five rows: a midnight TimeLineInfo for the 15th, that
		// day's two notices in their order, then a row for the 16th and its notice. A date row
		// marks a change of day, not every message.
		com.obvonix.xiaoyuantong.util.Util.addTimestamp(list);
		assertEquals(5, list.size());
		assertTrue(list.get(0) instanceof TimeLineInfo);
		assertEquals("2014-10-15 00:00:00", list.get(0).getDate());
		assertEquals("b", list.get(2).getSender());
		assertEquals("2014-10-16 00:00:00", list.get(3).getDate());
		assertEquals("2014-10-16 09:00:00", list.get(4).getDate());
	}

	@Test
	public void unrepliedMessagesSortTogetherBeforeTheReplied() {
		LeaveMessage replied = new LeaveMessage();
		replied.replyDatetime = "2014-10-15 08:00:00";
		MessageReplyTimestampCompareator comparator = new MessageReplyTimestampCompareator();
		// Two unreplied messages compare equal, and an unreplied one sorts before a replied one on
		// either side, so a sort keeps all unreplied messages together at the front.
		assertEquals(0, comparator.compare(new LeaveMessage(), new LeaveMessage()));
		assertTrue(comparator.compare(new LeaveMessage(), replied) < 0);
		assertTrue(comparator.compare(replied, new LeaveMessage()) > 0);
	}

	@Test
	public void getStartTimeTakesTheEarlierWithTheOffset() throws Exception {
		Date lastFetch = DatesUtils.parseDatetime("2014-10-16 10:00:00");
		// The last fetch is 10:00 and the candidate 09:00; the earlier one wins, and the offset of
		// minus 60000 ms moves it back one minute to 08:59.
		assertEquals("2014-10-16 08:59:00", DatesUtils.formatDatetime(
				DatesUtils.getStartTime(lastFetch, "2014-10-16 09:00:00", -60 * 1000)));
		// Here the candidate 11:00 is later, so the last fetch time comes back unchanged, with no
		// offset applied.
		assertEquals(lastFetch, DatesUtils.getStartTime(lastFetch, "2014-10-16 11:00:00", -60 * 1000));
		// An empty candidate also yields the last fetch time.
		Date start = DatesUtils.getStartTime(lastFetch, "", 0);
		assertEquals(lastFetch, start);
		// Changing the returned Date must leave lastFetch at 10:00, so the result may not be the
		// caller's own Date object.
		start.setTime(0);
		assertEquals("2014-10-16 10:00:00", DatesUtils.formatDatetime(lastFetch));
	}

	@Test
	public void praseBodyReadsTheCodeOfSuccessAndFailure() throws Exception {
		ResponseMessage fresh = new ResponseMessage();
		// A new ResponseMessage must not start out as a success, so an unparsed response never
		// reads as one.
		assertFalse(fresh.code == ResponseMessage.RESULT_TAG_SUCCESS);

		ResponseMessage success = new ResponseMessage();
		success.body = "{\"code\":1,\"message\":\"\",\"total\":2,\"rows\":[{\"id\":\"p1\",\"name\":\"张爸爸\"},{\"id\":\"p2\"}]}";
		// Code 1 maps to RESULT_TAG_SUCCESS, total is taken over, and the rows land in datas in a
		// form JSONParser.parseParentInfo reads.
		success.praseBody();
		assertEquals(ResponseMessage.RESULT_TAG_SUCCESS, success.code);
		assertEquals(2, success.total);
		assertEquals("张爸爸", JSONParser.parseParentInfo(success.datas).get(0).name);

		ResponseMessage failure = new ResponseMessage();
		failure.body = "{\"code\":2,\"message\":\"没有权限\",\"total\":0,\"rows\":[]}";
		// Code 2 maps to the permission-denied tag, and the server's message is kept; datas stays
		// null even though rows is an empty array.
		failure.praseBody();
		assertEquals(ResponseMessage.RESLUT_TAG_PERMISSION_DENIED, failure.code);
		assertEquals("没有权限", failure.message);
		assertNull(failure.datas);

		ResponseMessage none = new ResponseMessage();
		try {
			// With no body set, parsing throws JSONException and the code still does not read as
			// success, so callers that catch the exception see a failure.
			none.praseBody();
			throw new AssertionError("parsed no answer");
		} catch (JSONException e) {
			assertFalse(none.code == ResponseMessage.RESULT_TAG_SUCCESS);
		}
	}

	@Test
	public void loginAnswerParsesIntoAParentWithEachChildsPermissions() throws Exception {
		// The login answer for this account carries two children; only the first child's
		// permission set contains 12, and the second child is in class 21.
		ParentInfo parent = (ParentInfo) JSONParser.parseUserInfo(RestClient.login("zhang", "123456"));
		assertEquals("p1", parent.id);
		assertEquals(2, parent.childList.size());
		assertEquals("21", parent.childList.get(1).fkClassId);
		assertTrue(parent.childList.get(0).permission.hasPermission("12"));
		assertFalse(parent.childList.get(1).permission.hasPermission("12"));
	}
}

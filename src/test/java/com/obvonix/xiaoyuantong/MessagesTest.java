/*
 * Exercises the messages tab through real activities. It covers the merged list of notices, leave
 * messages and today's attendance; the send-notice and leave-message panels; the search panel and
 * its results; notice details with pulled history; the leave-message conversation; LocalService's
 * history fetch; and the empty and denied states. Many tests act as one account and then log in as
 * another to see the result, so what the first session sends must be on the service when the
 * second one loads. fetchedUntilToday stores a last-update time before login, which keeps older
 * notices out of the first load so the history paths have something to fetch.
 */
package com.obvonix.xiaoyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvonix.xiaoyuantong.network.RequstMessage;
import com.obvonix.xiaoyuantong.util.DatesUtils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;

/**
 * The messages list, sending notices and leave messages, searching, the notice
 * details and the leave-message conversation.
 */
public class MessagesTest extends AppTestCase {

	/**
	 * Today's notice is in the first load; once fetchedUntilToday has run, the older one is left
	 * out and reaches the list only through a history fetch.
	 */
	private static final String TODAYS_NOTICE = "今天下午两点举行升旗仪式";
	private static final String OLDER_NOTICE = "周五下午开家长会";

	/**
	 * After login the main screen's current tab is expected to be the messages screen; the cast
	 * fails if another tab is current.
	 */
	private MessagesActivity messages(MainActivity main) {
		return (MessagesActivity) main.getCurrentTab();
	}

	/**
	 * As if an earlier session had fetched the notices up to the start of today.
	 */
	private static void fetchedUntilToday(String userId) {
		// The preferences file is named from the user id followed by RequstMessage.SP_KEY, so the
		// value affects that user only; commit writes it before login reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences(userId + RequstMessage.SP_KEY, Context.MODE_PRIVATE)
				.edit().putString(RequstMessage.SP_CAMPUS_NOTICE_LAST_UPDATE_TIME,
						DatesUtils.formatDatetime(DatesUtils.getStartOfTody())).commit();
	}

	@Test
	public void listShowsNoticesLeaveMessagesAndTodaysAttendance() throws Exception {
		MessagesActivity messages = messages(login("zhang"));
		ListView list = list(messages, R.id.campus_notie_list);
		waitForRow(list, TODAYS_NOTICE);
		assertTrue(shows(list, "孩子今天有点发烧"));
		// 张小明 left early today.
		int attendance = rowOf(list, messages.getString(R.string.leaveEarly));
		assertTrue(rows(list).get(attendance).contains(messages.getString(R.string.out_school)));
		// A new notice starts out unread.
		assertTrue(rows(list).get(rowOf(list, TODAYS_NOTICE)).contains(messages.getString(R.string.unread)));
	}

	@Test
	public void teacherSendsNoticeToAClassWhoseParentSeesIt() throws Exception {
		MessagesActivity messages = messages(login("wang"));
		openFromMenu(messages, R.id.send_notice);
		View panel = messages.findViewById(R.id.new_notice);
		assertEquals(View.VISIBLE, panel.getVisibility());

		// The send is checked in order: grade first, then content; only a complete notice hides
		// the panel.
		click(messages, R.id.right_button);
		assertEquals(messages.getString(R.string.select_grade), toast());
		click(panel, R.id.select_grade_text);
		pick(0);
		click(panel, R.id.select_class_text);
		check(0);
		click(messages, R.id.right_button);
		assertEquals(messages.getString(R.string.please_input_content), toast());
		type(panel, R.id.edit_content, "明天春游，请带午餐。");
		click(messages, R.id.right_button);
		waitUntilGone(panel);

		// Logging in as a parent of that class shows the notice in that parent's list.
		waitForRow(list(messages(login("liu")), R.id.campus_notie_list), "明天春游");
	}

	@Test
	public void parentAndTeacherTalkThroughLeaveMessages() throws Exception {
		MessagesActivity messages = messages(login("zhang"));
		openFromMenu(messages, R.id.send_message);
		final View panel = messages.findViewById(R.id.leave_message);
		type(panel, R.id.edit_content, "今天下午早点接孩子。");
		click(messages, R.id.right_button);
		// A parent's leave message needs a teacher, and choosing the first one lets the send go
		// through.
		assertEquals(messages.getString(R.string.select_teacher), toast());
		click(panel, R.id.select_teacher_text);
		pick(0);
		click(messages, R.id.right_button);
		waitUntilGone(panel);

		ListView teachersList = list(messages(login("wang")), R.id.campus_notie_list);
		waitForRow(teachersList, "今天下午早点接孩子");
		clickRow(teachersList, rowOf(teachersList, "今天下午早点接孩子"));
		LeaveMessageDetailListActivity conversation = next(LeaveMessageDetailListActivity.class);
		// Opening the row from the teacher's list shows a conversation titled with the sending
		// parent.
		assertEquals("张爸爸", ((TextView) conversation.findViewById(R.id.title)).getText().toString());
		type(conversation, R.id.reply, "好的，三点来接。");
		click(conversation, R.id.send_reply);
		// The reply appears in this conversation and later in the parent's, next to an earlier
		// reply already on the service.
		waitForRow(list(conversation, R.id.leave_msg_list), "好的，三点来接。");

		ListView parentsList = list(messages(login("zhang")), R.id.campus_notie_list);
		waitForRow(parentsList, "今天下午早点接孩子");
		clickRow(parentsList, rowOf(parentsList, "今天下午早点接孩子"));
		LeaveMessageDetailListActivity parentsConversation = next(LeaveMessageDetailListActivity.class);
		assertTrue(shows(list(parentsConversation, R.id.leave_msg_list), "好的，三点来接。"));
		assertTrue(shows(list(parentsConversation, R.id.leave_msg_list), "祝早日康复"));

		// A failed history fetch closes the pull header and says why.
		service.stop();
		PullToRefreshListView pullView = (PullToRefreshListView) parentsConversation.findViewById(R.id.leave_msg_list);
		pull(pullView);
		waitForPullEnd(pullView);
		assertTrue(toldUnreachable());
	}

	@Test
	public void teacherLeavesAMessageForTheLastChosenStudentsParents() throws Exception {
		MessagesActivity messages = messages(login("wang"));
		openFromMenu(messages, R.id.send_message);
		View panel = messages.findViewById(R.id.leave_message);
		click(panel, R.id.select_grade_text);
		pick(0);
		click(panel, R.id.select_class_text);
		pick(0);
		click(panel, R.id.select_student_text);
		pick(0);
		click(panel, R.id.select_student_text);
		// The student is picked twice, and only the last choice counts, so the message goes to the
		// second student's parents, whose account then sees it.
		pick(1);
		type(panel, R.id.edit_content, "明天请带画笔。");
		click(messages, R.id.right_button);
		waitUntilGone(panel);

		waitForRow(list(messages(login("liu")), R.id.campus_notie_list), "明天请带画笔");
	}

	@Test
	public void searchFindsMessagesOfTheTypeAndDates() throws Exception {
		MessagesActivity messages = messages(login("zhang"));
		click(messages, R.id.query_button);
		View panel = messages.findViewById(R.id.search_message);
		// For a parent the grade selector is hidden, and a start time is required before an end
		// time or a search.
		assertEquals(View.GONE, panel.findViewById(R.id.select_grade).getVisibility());
		click(messages, R.id.right_button);
		assertEquals(messages.getString(R.string.select_start_time), toast());
		click(panel, R.id.select_end_time);
		assertEquals(messages.getString(R.string.select_start_time), toast());

		click(panel, R.id.select_start_time);
		pickDate(daysAgo(28));
		click(panel, R.id.select_end_time);
		pickDate(daysAgo(5));
		click(messages, R.id.right_button);
		// Dates alone are not enough; a message type must be chosen too.
		assertEquals(messages.getString(R.string.select_message_type), toast());
		click(panel, R.id.select_type);
		pick(0);
		// The search's background work leaves the shown list and its views to the main thread.
		PausedExecutorService searches = holdBackgroundWork();
		click(messages, R.id.right_button);

		SearchMessagesResultActivity results = next(SearchMessagesResultActivity.class);
		ListView list = list(results, R.id.campus_notie_list);
		TextView empty = (TextView) results.findViewById(R.id.empty);
		// The row count taken while the search is held must be unchanged right after release, and
		// the empty text reads no-message. So the shown list changes only once results are handed
		// back to the main thread.
		int count = list.getAdapter().getCount();
		release(searches);
		assertEquals(count, list.getAdapter().getCount());
		assertEquals(results.getString(R.string.no_message), empty.getText().toString());
		waitForRow(list, "本学期校服已到");
		assertTrue(shows(list, "下周一起学校开始秋季运动会报名"));
		// Only messages of the chosen type from 28 to 5 days ago come back; the older notice and
		// the leave message do not.
		assertFalse(shows(list, OLDER_NOTICE));
		assertFalse(shows(list, "孩子今天有点发烧"));

		// Offline, the results screen stops loading and shows its empty text.
		goOffline();
		// The offline screen is rebuilt from the same search intent, so only the connection
		// differs.
		SearchMessagesResultActivity offline = Robolectric
				.buildActivity(SearchMessagesResultActivity.class, results.getIntent()).setup().get();
		assertEquals(View.GONE, offline.findViewById(R.id.loading_message_image).getVisibility());
		assertEquals(View.VISIBLE, offline.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void teachersSearchDropsTheStudentOfAnotherClass() throws Exception {
		MessagesActivity messages = messages(login("wang"));
		click(messages, R.id.query_button);
		View panel = messages.findViewById(R.id.search_message);
		click(panel, R.id.select_grade);
		pick(0);
		click(panel, R.id.select_class);
		pick(0);
		click(panel, R.id.select_student);
		pick(0);
		// The student was chosen under the first class, and switching to the second class must
		// drop that student; the search intent then carries class 12 and no student id.
		click(panel, R.id.select_class);
		pick(1);
		click(panel, R.id.select_start_time);
		pickDate(daysAgo(28));
		click(panel, R.id.select_end_time);
		pickDate(daysAgo(0));
		click(panel, R.id.select_type);
		pick(0);
		click(messages, R.id.right_button);

		Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("12", search.getStringExtra("fkClassId"));
		assertNull(search.getStringExtra("fkStudentId"));
	}

	@Test
	public void noticeDetailsPullOlderHistory() throws Exception {
		// The last update time is stored before login, so the first load stops at the start of
		// today.
		fetchedUntilToday("p1");
		MessagesActivity messages = messages(login("zhang"));
		ListView list = list(messages, R.id.campus_notie_list);
		waitForRow(list, TODAYS_NOTICE);
		assertFalse(shows(list, OLDER_NOTICE));
		clickRow(list, rowOf(list, TODAYS_NOTICE));

		final CampusNoticeDetailListActivity details = next(CampusNoticeDetailListActivity.class);
		assertEquals("王老师", ((TextView) details.findViewById(R.id.title)).getText().toString());
		ListView detailList = list(details, R.id.campus_notice_list);
		assertTrue(shows(detailList, TODAYS_NOTICE));
		PullToRefreshListView pullView = (PullToRefreshListView) details.findViewById(R.id.campus_notice_list);
		// Pulling the details list fetches notices older than those shown, which brings in the
		// older notice.
		pull(pullView);
		waitForRow(detailList, OLDER_NOTICE);

		// A failed fetch closes the pull header and says why.
		service.stop();
		pull(pullView);
		waitForPullEnd(pullView);
		assertTrue(toldUnreachable());
	}

	@Test
	public void historyServiceFetchesOlderMessages() throws Exception {
		fetchedUntilToday("p1");
		MessagesActivity messages = messages(login("zhang"));
		ListView list = list(messages, R.id.campus_notie_list);
		waitForRow(list, TODAYS_NOTICE);
		assertFalse(shows(list, OLDER_NOTICE));

		// Starting LocalService by hand fetches the older history, and the list already on screen
		// redraws with it.
		Robolectric.buildService(LocalService.class).create().startCommand(0, 1);
		waitForRow(list, "下周一起学校开始秋季运动会报名");
		assertTrue(shows(list, OLDER_NOTICE));
	}

	@Test
	public void closedMessagesScreenLetsGoOfItsReceiver() throws Exception {
		login("zhang");
		Intent update = new Intent(LocalService.MESSAGE_UPDATED);
		// Counts the receivers for the update broadcast before a second messages screen is created
		// and destroyed; the same count afterwards means the screen unregistered what it
		// registered.
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update).size();
		Robolectric.buildActivity(MessagesActivity.class).setup().destroy();
		assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update).size());
	}

	@Test
	public void emptyListAndMissingPermissionsShowTheirText() throws Exception {
		// This account has no notice permission, so the empty view shows the permission-denied
		// text.
		final MessagesActivity denied = messages(login("chen"));
		final TextView empty = (TextView) denied.findViewById(R.id.empty);
		waitUntil("the empty text", new Callable<Boolean>() {
			public Boolean call() {
				return empty.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(denied.getString(R.string.permission_denied), empty.getText().toString());

		// This account has nothing to list, so the empty view shows the no-message text instead.
		final MessagesActivity nothing = messages(login("zhao"));
		final TextView noMessages = (TextView) nothing.findViewById(R.id.empty);
		waitUntil("the empty text", new Callable<Boolean>() {
			public Boolean call() {
				return noMessages.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(nothing.getString(R.string.no_message), noMessages.getText().toString());
	}
}

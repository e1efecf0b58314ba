/*
 * Checks the local database through the DAOs directly, with no service or screens. Each DAO is
 * opened for an account id, and rows are also kept per child id for parents. The tests sync lists
 * in, mark rows read, sync them again, and check which fields change and which stay. They also
 * check how rows are ordered, grouped and filtered.
 */
package com.obvonix.xiaoyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.obvonix.xiaoyuantong.dao.AttendanceInfoDao;
import com.obvonix.xiaoyuantong.dao.CampusNoticeDao;
import com.obvonix.xiaoyuantong.dao.HomeWorkDao;
import com.obvonix.xiaoyuantong.dao.LeaveMessageDao;
import com.obvonix.xiaoyuantong.dao.UserInfoDao;
import com.obvonix.xiaoyuantong.db.XiaoyuantongDbHelper;
import com.obvonix.xiaoyuantong.model.AttendanceInfo;
import com.obvonix.xiaoyuantong.model.CampusNotice;
import com.obvonix.xiaoyuantong.model.ChildInfo;
import com.obvonix.xiaoyuantong.model.HomeWorkInfo;
import com.obvonix.xiaoyuantong.model.HomeWorkInfo.HomeWorkEntry;
import com.obvonix.xiaoyuantong.model.LeaveMessage;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.TeacherInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the local database.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {

	/**
	 * A parent "p1" whose default child has the given id. The sync calls store rows under that
	 * child.
	 */
	private static ParentInfo parent(String childId) {
		ParentInfo parent = new ParentInfo();
		parent.id = "p1";
		parent.roleType = UserInfo.UserType.ROLE_PARENT;
		parent.defalutChild = new ChildInfo();
		parent.defalutChild.id = childId;
		return parent;
	}

	private static CampusNotice notice(String id, String optTime, String content) {
		CampusNotice notice = new CampusNotice();
		notice.id = id;
		notice.optTime = optTime;
		notice.content = content;
		// Every notice is from "t1", which the sender query below relies on.
		notice.senderId = "t1";
		notice.receiver = "一年级一班";
		return notice;
	}

	@Test
	public void noticesKeepTheirReadFlagAndStayApartPerChild() {
		CampusNoticeDao dao = new CampusNoticeDao(RuntimeEnvironment.getApplication(), "p1");
		// With no notices stored, the latest timestamp is an empty string.
		assertEquals("", dao.latestNoticeTimestamp("s1"));
		dao.updateCampusNoticeDatabase(parent("s1"), new ArrayList<CampusNotice>(Arrays.asList(
				notice("n1", "2014-10-14 08:00:00", "one"), notice("n2", "2014-10-16 08:00:00", "two"),
				notice("n3", "2014-10-15 08:00:00", "three"))));
		// n1 is stored a second time for child s4, where it is kept apart from s1's copy.
		dao.updateCampusNoticeDatabase(parent("s4"), new ArrayList<CampusNotice>(Arrays.asList(
				notice("n1", "2014-10-14 08:00:00", "one"))));
		// Marks t1's notices read for child s1 only.
		dao.updateCampusNoticeToRead("t1", "s1");
		// n2 comes in again with new content; the content is replaced but the read flag stays set.
		dao.updateCampusNoticeDatabase(parent("s1"), new ArrayList<CampusNotice>(Arrays.asList(
				notice("n2", "2014-10-16 08:00:00", "two, changed"))));

		// The count is passed as text. The two newest are n2 (the 16th) and n3 (the 15th),
		// returned oldest first: "three", then "two, changed".
		ArrayList<CampusNotice> newest = dao.queryCampusNoticeByCount("2", "p1", "s1");
		assertEquals(2, newest.size());
		assertEquals("three", newest.get(0).content);
		assertEquals("two, changed", newest.get(1).content);
		assertTrue(newest.get(1).isRead());
		// s4's copy of n1 stays unread, because the read mark was for s1.
		assertFalse(dao.queryCampusNoticeByCount("10", "p1", "s4").get(0).isRead());
		assertEquals(1, dao.queryCampusNoticeBySender("s4", "t1", 10).size());
		assertEquals("2014-10-16 08:00:00", dao.latestNoticeTimestamp("s1"));
		assertEquals("2014-10-14 08:00:00", dao.oldestNoticeTimestamp("s4"));
		// With "t1" in the place of the account, the two-argument query finds nothing.
		assertTrue(dao.queryCampusNoticeByCount("10", "t1").isEmpty());
	}

	@Test
	public void leaveMessagesTakeRepliesButKeepTheirReadFlag() {
		LeaveMessageDao dao = new LeaveMessageDao(RuntimeEnvironment.getApplication(), "t1");
		TeacherInfo teacher = new TeacherInfo();
		teacher.id = "t1";
		teacher.roleType = UserInfo.UserType.ROLE_TEACHER;
		LeaveMessage message = new LeaveMessage();
		message.id = "m1";
		message.senderId = "p1";
		message.receiverId = "t1";
		message.studentId = "s1";
		message.date = "2014-10-15 07:30:00";
		// With an empty reply there is no reply timestamp and no latest replied message.
		message.reply = "";
		message.replyDatetime = "";
		dao.updateLeaveMessageDatabase(teacher, new ArrayList<LeaveMessage>(Arrays.asList(message)));
		assertEquals("", dao.latestReplyTimestamp());
		assertNull(dao.queryLatestReplyLeaveMessage("t1"));
		// The message is read before its reply arrives.
		dao.setReadByStudentId("s1");

		message.reply = "好的";
		message.replyDatetime = "2014-10-15 08:10:00";
		// The same message comes back with a reply. The reply is stored and the message stays
		// read.
		dao.updateLeaveMessageDatabase(teacher, new ArrayList<LeaveMessage>(Arrays.asList(message)));
		LeaveMessage stored = dao.queryLeaveMessageByID("m1");
		assertEquals("好的", stored.reply);
		assertTrue(stored.isRead());
		assertEquals("2014-10-15 08:10:00", dao.latestReplyTimestamp());
		assertEquals("m1", dao.queryLatestReplyLeaveMessage("t1").id);
		assertEquals(1, dao.queryLeaveMessageByTeacher("t1", "s1", 5).size());
		// The teacher query filters by student, so s4 has none.
		assertTrue(dao.queryLeaveMessageByTeacher("t1", "s4", 5).isEmpty());
	}

	@Test
	public void homeworkGroupsBySenderAndIsReadOnlyWhenTheGroupIs() {
		HomeWorkDao dao = new HomeWorkDao(RuntimeEnvironment.getApplication(), "p1");
		ArrayList<HomeWorkInfo> homeWorks = new ArrayList<HomeWorkInfo>();
		for (String[] row : new String[][] { { "h1", "2014-10-14 16:00:00", "王老师" },
				{ "h2", "2014-10-15 16:00:00", "王老师" }, { "h3", "2014-10-13 16:00:00", "李老师" } }) {
			HomeWorkInfo homeWork = new HomeWorkInfo();
			homeWork.id = row[0];
			homeWork.optTime = row[1];
			homeWork.sendName = row[2];
			homeWork.title = "一年级一班";
			homeWork.subjectName = "数学";
			homeWorks.add(homeWork);
		}
		dao.updateHomeWorkDatabase(parent("s1"), homeWorks);
		dao.updateHomeWorkToReadHasSubject("p1", "s1", "李老师", "数学");
		// Syncing the same list again must not clear the read mark set just before.
		dao.updateHomeWorkDatabase(parent("s1"), homeWorks);

		ArrayList<HomeWorkInfo> rows = dao.queryHomeWorkList("p1", "s1");
		// One row per sender. 王老师's row is h2, his newest, and stays unread; 李老师's group was
		// marked read.
		assertEquals(2, rows.size());
		assertEquals("h2", rows.get(0).id);
		assertFalse(rows.get(0).isRead());
		assertTrue(rows.get(1).isRead());
		// The range from 1 to 31 October holds both of 王老师's entries.
		assertEquals(2, dao.queryHomeWorkBySender("p1", "s1", "王老师", "2014-10-01 00:00:00", "2014-10-31 00:00:00", 10).size());
		// The oldest timestamp is taken over all senders: h3's.
		assertEquals("2014-10-13 16:00:00", dao.oldestHomeWorkTimestamp());
		assertTrue(dao.queryHomeWorkList("p1", "s4").isEmpty());
	}

	@Test
	public void addedHomeworkKeepsItsSchoolAndSendType() {
		HomeWorkInfo homeWork = new HomeWorkInfo();
		homeWork.id = "h9";
		homeWork.fkSchoolId = 7;
		homeWork.sendType = 2;
		new UserInfoDao(RuntimeEnvironment.getApplication(), "t1").addHomeWork(homeWork, "t1");
		// A second helper on the same account "t1" opens the same database, so the raw columns can
		// be read back.
		Cursor row = new XiaoyuantongDbHelper(RuntimeEnvironment.getApplication(), "t1").getReadableDatabase()
				.rawQuery("SELECT fkSchoolId, sendType FROM " + HomeWorkEntry.TABLE_NAME, null);
		assertTrue(row.moveToFirst());
		assertEquals(7, row.getInt(0));
		assertEquals(2, row.getInt(1));
		row.close();
	}

	@Test
	public void attendanceReadFlagsLastForTheClass() {
		AttendanceInfoDao dao = new AttendanceInfoDao(RuntimeEnvironment.getApplication(), "t1");
		AttendanceInfo punch = new AttendanceInfo();
		punch.id = "a1";
		punch.fkClassId = "11";
		assertNull(dao.queryAttendanceInfobyID("a1"));
		dao.addAttendanceInfo(punch);
		assertFalse(dao.queryAttendanceInfobyID("a1").isRead());
		// Read flags are set by class id, so marking class 12 leaves class 11's entry unread.
		dao.updateAttendanceInfoToRead("12");
		assertFalse(dao.queryAttendanceInfobyID("a1").isRead());
		dao.updateAttendanceInfoToRead("11");
		assertTrue(dao.queryAttendanceInfobyID("a1").isRead());
	}
}

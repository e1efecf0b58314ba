/*
 * Attendance as teacher "wang" and parent "zhang" see it, with data from the seeded SchoolService.
 * The tests read today's summary rows in the messages tab and open a row's day screen. They fill
 * in the search panel, checking each missing choice's toast, and check the result list. Row counts
 * include the date rows the lists insert.
 */
package com.obvonix.xiaoyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;

/**
 * Today's attendance in the messages, the screen a row opens, and the attendance search.
 */
public class AttendanceTest extends AppTestCase {

	private ListView messages(String account) throws Exception {
		// The current tab right after login is the messages screen.
		final ListView list = list(login(account).getCurrentTab(), R.id.campus_notie_list);
		waitUntil("the attendance row", new Callable<Boolean>() {
			public Boolean call() {
				// A class's summary row shows either a time label or the "no exception" text;
				// either one means the summary has loaded.
				return shows(list, app().getString(R.string.time_label))
						|| shows(list, app().getString(R.string.no_att_exception));
			}
		});
		return list;
	}

	private static void waitForRows(final ListView list, final int count) throws Exception {
		waitUntil(count + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// This waits for an exact count, so extra rows make it time out.
				return rows(list).size() == count;
			}
		});
	}

	/**
	 * Class 11's day as teacher, then the search checks its choices in order: the toast names the
	 * first missing field.
	 */
	@Test
	public void teacherSeesEachClassAndSearchesAStudentsArrivals() throws Exception {
		ListView list = messages("wang");
		// Class 11's latest exception is 刘小红's late arrival; class 12 has none.
		String late = rows(list).get(rowOf(list, "刘小红"));
		assertTrue(late.contains(app().getString(R.string.lateForSchool)));
		assertTrue(late.contains(app().getString(R.string.unread)));
		assertTrue(shows(list, app().getString(R.string.no_att_exception)));

		clickRow(list, rowOf(list, "刘小红"));
		AttendanceInfoActivity day = next(AttendanceInfoActivity.class);
		ListView punches = list(day, R.id.attendanceinfo_list);
		// Today's date row and the class's three punches.
		waitForRows(punches, 4);
		assertTrue(rows(punches).get(rowOf(punches, "张小明")).contains("07:45:00"));
		assertTrue(shows(punches, app().getString(R.string.leaveEarly)));

		click(day, R.id.query_button);
		View panel = day.findViewById(R.id.search_attendance);
		click(day, R.id.right_button);
		assertEquals(day.getString(R.string.select_student), toast());
		click(panel, R.id.select_student);
		// Item 1 of the student list, whose results below are 刘小红's arrivals.
		pick(1);
		click(day, R.id.right_button);
		assertEquals(day.getString(R.string.select_search_type), toast());
		click(panel, R.id.select_type);
		// Type 0 gives arrivals only, so the 16:30:00 departure is left out below.
		pick(0);
		click(day, R.id.right_button);
		assertEquals(day.getString(R.string.select_start_time), toast());
		click(panel, R.id.select_start_time);
		// Yesterday through today covers two days.
		pickDate(daysAgo(1));
		click(panel, R.id.select_end_time);
		pickDate(daysAgo(0));
		click(day, R.id.right_button);
		// A complete search hides the panel and starts the result screen.
		assertEquals(View.GONE, panel.getVisibility());

		ListView arrivals = list(next(SearchAttendanceInfoResultActivity.class), R.id.attendanceinfo_list);
		// Two days, each with one arrival of 刘小红.
		waitForRows(arrivals, 4);
		assertTrue(shows(arrivals, "07:40:00"));
		assertTrue(shows(arrivals, "08:20:00"));
		assertFalse(shows(arrivals, "16:30:00"));
	}

	@Test
	public void teacherSearchesAbsencesWithoutDates() throws Exception {
		ListView list = messages("wang");
		// Opens class 12's day, the row that has no exception.
		clickRow(list, rowOf(list, app().getString(R.string.no_att_exception)));
		AttendanceInfoActivity day = next(AttendanceInfoActivity.class);
		click(day, R.id.query_button);
		View panel = day.findViewById(R.id.search_attendance);
		click(panel, R.id.select_student);
		pick(0);
		click(panel, R.id.select_type);
		// Type 2 hides the start date, so this search can run with no dates.
		pick(2);
		assertEquals(View.GONE, panel.findViewById(R.id.select_start_time).getVisibility());
		// The search's background work leaves the shown list to the main thread.
		PausedExecutorService searches = holdBackgroundWork();
		click(day, R.id.right_button);

		ListView absences = list(next(SearchAttendanceInfoResultActivity.class), R.id.attendanceinfo_list);
		// The count is read while the search is still held back.
		int count = absences.getAdapter().getCount();
		release(searches);
		// Right after the held work runs, the adapter's count has not moved. The rows arrive only
		// once the main thread is idled in waitForRows.
		assertEquals(count, absences.getAdapter().getCount());
		waitForRows(absences, 2);
		assertTrue(shows(absences, "陈小刚"));
	}

	@Test
	public void parentSeesTheChildsDayWhichStaysRead() throws Exception {
		// A parent's messages show the child's early leave.
		ListView list = messages("zhang");
		int row = rowOf(list, app().getString(R.string.leaveEarly));
		assertTrue(rows(list).get(row).contains(app().getString(R.string.unread)));
		clickRow(list, row);
		AttendanceInfoActivity day = next(AttendanceInfoActivity.class);
		ListView punches = list(day, R.id.attendanceinfo_list);
		// The child's day has three rows, the date row included.
		waitForRows(punches, 3);
		assertTrue(shows(punches, "11:30:00"));
		// The search's grade row asks a parent for a school.
		click(day, R.id.query_button);
		click(day.findViewById(R.id.search_attendance), R.id.select_grade);
		// A parent who has not chosen a school gets this toast.
		assertEquals(day.getString(R.string.select_school), toast());

		// Logging in again builds the messages from scratch, so a missing unread mark shows that
		// the read state was stored.
		ListView again = messages("zhang");
		assertFalse(rows(again).get(rowOf(again, app().getString(R.string.leaveEarly)))
				.contains(app().getString(R.string.unread)));
	}
}

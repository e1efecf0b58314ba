/*
 * Hosts SearchLocationFloatView in an AboutActivity with the location-search layout and a teacher
 * user, then drives its date and time pickers. getBundle is the panel's result: it stays empty,
 * with a toast, until a date is set. With a day and a valid range it holds date, startTime and
 * endTime, and the panel is hidden. An end time before the start is refused with a toast, and the
 * next pick is made without clicking again.
 */
package com.obvonix.xiaoyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obvonix.xiaoyuantong.model.TeacherInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.view.SearchLocationFloatView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The location search panel hands back a day with a time range.
 */
public class SearchLocationTest extends AppTestCase {

	/**
	 * Sets hour and minute on the current dialog's TimePicker and confirms it with the positive
	 * button.
	 */
	private static void pickTime(int hour, int minute) throws Exception {
		TimePicker picker = (TimePicker) dialog().findViewById(R.id.timePicker);
		picker.setHour(hour);
		picker.setMinute(minute);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void panelHandsBackTheDayAndAValidTimeRange() throws Exception {
		AboutActivity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
		View view = LayoutInflater.from(host).inflate(R.layout.floatview_search_location, null);
		TeacherInfo teacher = new TeacherInfo();
		teacher.roleType = UserInfo.UserType.ROLE_TEACHER;
		SearchLocationFloatView panel = new SearchLocationFloatView(host, view, teacher);
		panel.setVisibility(View.VISIBLE);

		// Without a date the bundle is empty and the select-date toast shows; picking a start time
		// is refused the same way.
		assertTrue(panel.getBundle().isEmpty());
		assertEquals(host.getString(R.string.select_date_text), toast());
		click(view, R.id.select_start_time);
		assertEquals(host.getString(R.string.select_date_text), toast());

		Calendar day = daysAgo(2);
		click(view, R.id.select_date);
		pickDate(day);
		// Formats the day as yyyy-MM-dd in the China locale to match what the panel writes.
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(day.getTime());
		assertEquals(date, ((TextView) view.findViewById(R.id.select_date_text)).getText().toString());
		click(view, R.id.select_start_time);
		pickTime(8, 0);
		click(view, R.id.select_end_time);
		// 7:30 is before the 8:00 start, so it is refused with the illegal-date toast.
		pickTime(7, 30);
		assertEquals(host.getString(R.string.illegal_date), toast());
		pickTime(9, 0);
		// The end time gets 59 seconds, so a range ending at 09:00 covers that whole minute, while
		// the start keeps 00 seconds.
		assertEquals("09:00:59", ((TextView) view.findViewById(R.id.select_end_time_text)).getText().toString());

		Bundle range = panel.getBundle();
		assertEquals(date, range.getString("date"));
		assertEquals("08:00:00", range.getString("startTime"));
		assertEquals("09:00:59", range.getString("endTime"));
		// After a complete range the panel view is hidden.
		assertEquals(View.GONE, view.getVisibility());
	}
}

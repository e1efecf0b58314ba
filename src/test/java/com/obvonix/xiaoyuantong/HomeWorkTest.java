/*
 * Drives the homework tab end to end through real activities. A teacher fills the send panel, and
 * the new homework reaches only the chosen student's parent. Parents and teachers fill the search
 * panel and go on to SearchHomeWorkResultActivity and HomeWorkDetailActivity. Lookups that are
 * cancelled, fail or run offline must end without a picker or an endless loading state. Each step
 * waits for the rows or state left by the one before, so background work from one session is
 * finished before the next login reads it.
 */
package com.obvonix.xiaoyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.dao.HomeWorkDao;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;

/**
 * The homework tab, sending homework, searching it and its details.
 */
public class HomeWorkTest extends AppTestCase {

	/**
	 * Homework that is on the service before any test sends; waiting for its row is the sign that
	 * a list has loaded.
	 */
	private static final String SEEDED = "完成练习册第12页。";

	/**
	 * Drains the queue of started-service intents and reports whether one named the given class.
	 * The intents it passes are used up, so a second call sees only services started since.
	 */
	private static boolean started(Class<?> service) {
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void teacherSendsHomeworkThatTheChosenStudentsParentReads() throws Exception {
		HomeWorkActivity homework = (HomeWorkActivity) tab(login("wang"), 1);
		ListView list = list(homework, R.id.home_work_list);
		waitForRow(list, SEEDED);
		// Opening the homework tab must also have started HomeWorkService.
		assertTrue(started(HomeWorkService.class));

		click(homework, R.id.edit_button);
		final View panel = homework.findViewById(R.id.new_homework);
		assertEquals(View.VISIBLE, panel.getVisibility());
		type(panel, R.id.edit_content, "背诵第三课单词。");
		click(homework, R.id.right_button);
		// Sending with content but no class is refused with the select-class toast before anything
		// else is checked.
		assertEquals(homework.getString(R.string.select_class), toast());
		click(panel, R.id.select_grade_text);
		pick(0);
		click(panel, R.id.select_class_text);
		check(0);
		click(panel, R.id.select_subject_text);
		pick(2);
		click(panel, R.id.select_student_text);
		// Checking the second student writes that student's name into the student field.
		check(1);
		assertEquals("刘小红", ((TextView) panel.findViewById(R.id.select_student_text)).getText().toString());
		// Content of a single space counts as empty, so the send is refused with the
		// please-input-content toast.
		type(panel, R.id.edit_content, " ");
		click(homework, R.id.right_button);
		assertEquals(homework.getString(R.string.please_input_content), toast());
		type(panel, R.id.edit_content, "背诵第三课单词。");
		click(homework, R.id.right_button);
		// A successful send hides the panel; the new row shows the picked subject in brackets
		// before the content.
		waitUntilGone(panel);
		waitForRow(list, "[英语]:背诵第三课单词。");

		HomeWorkActivity parents = (HomeWorkActivity) tab(login("liu"), 1);
		ListView parentsList = list(parents, R.id.home_work_list);
		waitForRow(parentsList, "背诵第三课单词。");
		int row = rowOf(parentsList, "背诵第三课单词。");
		// For the receiving parent the row first carries the unread mark.
		assertTrue(rows(parentsList).get(row).contains(parents.getString(R.string.unread)));
		clickRow(parentsList, row);
		HomeWorkDetailActivity details = next(HomeWorkDetailActivity.class);
		assertEquals("王老师", ((TextView) details.findViewById(R.id.title)).getText().toString());
		ListView detailList = list(details, R.id.detail_list);
		assertTrue(shows(detailList, "背诵第三课单词。"));
		assertTrue(shows(detailList, SEEDED));
		// Resuming the tab after the details were opened redraws the row without the unread mark,
		// so opening the details is what marks it read.
		parents.onResume();
		assertFalse(rows(parentsList).get(rowOf(parentsList, "背诵第三课单词。")).contains(parents.getString(R.string.unread)));

		// A parent of another student sees the seeded homework but not the new one, so the send
		// reaches only the checked student.
		HomeWorkActivity others = (HomeWorkActivity) tab(login("zhang"), 1);
		waitForRow(list(others, R.id.home_work_list), SEEDED);
		assertFalse(shows(list(others, R.id.home_work_list), "背诵第三课单词。"));
	}

	@Test
	public void parentSearchesHomeworkBySubjectAndDates() throws Exception {
		HomeWorkActivity homework = (HomeWorkActivity) tab(login("zhang"), 1);
		click(homework, R.id.query_button);
		View panel = homework.findViewById(R.id.search_homework);
		// For a parent the class selector is hidden, and both sending and picking a start time are
		// refused until a subject is chosen.
		assertEquals(View.GONE, panel.findViewById(R.id.select_class).getVisibility());
		click(homework, R.id.right_button);
		assertEquals(homework.getString(R.string.select_subject), toast());
		click(panel, R.id.select_start_time);
		assertEquals(homework.getString(R.string.select_subject), toast());

		click(panel, R.id.select_type);
		pick(1);
		click(panel, R.id.select_start_time);
		pickDate(daysAgo(3));
		click(panel, R.id.select_end_time);
		pickDate(daysAgo(0));
		click(homework, R.id.right_button);
		// A valid search hides the panel, brings back the query button and opens the results
		// screen, which lists the seeded homework.
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.VISIBLE, homework.findViewById(R.id.query_button).getVisibility());

		SearchHomeWorkResultActivity results = next(SearchHomeWorkResultActivity.class);
		final ListView list = list(results, R.id.home_work_list);
		waitForRow(list, SEEDED);
		clickRow(list, rowOf(list, SEEDED));
		HomeWorkDetailActivity details = next(HomeWorkDetailActivity.class);
		assertTrue(shows(list(details, R.id.detail_list), SEEDED));
	}

	@Test
	public void teacherSearchesAClassesHomeworkBySubject() throws Exception {
		HomeWorkActivity homework = (HomeWorkActivity) tab(login("wang"), 1);
		click(homework, R.id.query_button);
		View panel = homework.findViewById(R.id.search_homework);
		click(homework, R.id.right_button);
		// A teacher must pick a grade first, and then a class, before the subject picker opens.
		assertEquals(homework.getString(R.string.select_grade), toast());
		click(panel, R.id.select_grade);
		pick(0);
		click(panel, R.id.select_type);
		assertEquals(homework.getString(R.string.select_class), toast());
		click(panel, R.id.select_class);
		pick(0);
		click(panel, R.id.select_type);
		pick(1);
		click(panel, R.id.select_start_time);
		pickDate(daysAgo(3));
		click(panel, R.id.select_end_time);
		pickDate(daysAgo(0));
		click(homework, R.id.right_button);

		ListView list = list(next(SearchHomeWorkResultActivity.class), R.id.home_work_list);
		waitForRow(list, "[数学]:" + SEEDED);
		// The class search yields exactly one row, the seeded homework with its subject prefix.
		assertEquals(1, rows(list).size());
	}

	@Test
	public void cancelledOrFailedLookupsOpenNoPicker() throws Exception {
		HomeWorkActivity homework = (HomeWorkActivity) tab(login("wang"), 1);
		click(homework, R.id.edit_button);
		View send = homework.findViewById(R.id.new_homework);
		// The lookup runs only once the spinner is cancelled, so cancelling must stop it.
		PausedExecutorService lookups = holdBackgroundWork();
		int dialogs = ShadowDialog.getShownDialogs().size();
		send.findViewById(R.id.select_grade_text).performClick();
		ShadowDialog.getLatestDialog().cancel();
		settle();
		release(lookups);
		settle();
		// Only one dialog, the spinner, was shown: releasing the held lookup after the cancel
		// opened no grade picker.
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());

		HomeWorkActivity parents = (HomeWorkActivity) tab(login("zhang"), 1);
		// With the service stopped, the teacher's grade lookup ends in the unreachable message and
		// leaves no dialog showing; the parent's subject lookup in the search panel must do the
		// same.
		service.stop();
		click(send, R.id.select_grade_text);
		assertTrue(toldUnreachable());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		click(parents, R.id.query_button);
		click(parents.findViewById(R.id.search_homework), R.id.select_type);
		assertTrue(toldUnreachable());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void searchResultsEndTheirLoadingOnErrorsAndOffline() throws Exception {
		login("zhang");
		service.stop();
		// Built with no search extras while the service is stopped, the results screen reports the
		// unreachable server and shows its empty view instead of staying in loading.
		SearchHomeWorkResultActivity failed = Robolectric.buildActivity(SearchHomeWorkResultActivity.class).setup().get();
		settle();
		assertTrue(toldUnreachable());
		assertEquals(View.VISIBLE, failed.findViewById(R.id.empty).getVisibility());

		goOffline();
		// Offline, the results screen hides its loading image and shows the empty view right after
		// setup, with no background work to wait for.
		SearchHomeWorkResultActivity offline = Robolectric.buildActivity(SearchHomeWorkResultActivity.class).setup().get();
		assertEquals(View.GONE, offline.findViewById(R.id.loading_message_image).getVisibility());
		assertEquals(View.VISIBLE, offline.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void historyServiceStoresTheHomework() throws Exception {
		login("zhang");
		// The dao is opened for parent p1, and its list for p1 and student s1 starts empty, so the
		// row found later can only come from the service.
		final HomeWorkDao dao = new HomeWorkDao(RuntimeEnvironment.getApplication(), "p1");
		assertTrue(dao.queryHomeWorkList("p1", "s1").isEmpty());
		// Starting HomeWorkService by hand runs its fetch, and waitUntil polls the database until
		// the history lands.
		Robolectric.buildService(HomeWorkService.class).create().startCommand(0, 1);
		waitUntil("the history", new Callable<Boolean>() {
			public Boolean call() {
				return !dao.queryHomeWorkList("p1", "s1").isEmpty();
			}
		});
		assertEquals(SEEDED, dao.queryHomeWorkList("p1", "s1").get(0).content);
	}
}

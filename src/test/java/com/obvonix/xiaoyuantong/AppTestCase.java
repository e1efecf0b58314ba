/*
 * Base of the app's Robolectric tests. Before each test a SchoolService is seeded from
 * stubs/school/seed.json, unless "school.url" names a running one, and RestClient is pointed at
 * it; after the test it is stopped. The helpers drive screens as a user would: login builds
 * LoginActivity, fills in the fields, waits until it finishes, then builds whatever activity it
 * started. Waiting means idling the main Looper in 100 ms steps and sleeping briefly, so results
 * posted by background threads get run. rows turns a list into text lines, and most assertions
 * work on those lines and on the latest toast or dialog.
 */
package com.obvonix.xiaoyuantong;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.obvonix.xiaoyuantong.network.RestClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import schoolservice.SchoolService;

/**
 * Runs the app under Robolectric against the school service stand-in, started for each test on a
 * free loopback port, and drives its screens as a user does. "-Dlog" shows the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected SchoolService service;

	/**
	 * A stand-in of its own, or the one running at the URL of the setting "school.url".
	 */
	@Before
	public void startService() throws Exception {
		// Any value of the property turns on the log output, even an empty one.
		if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		String url = System.getProperty("school.url");
		if (url == null) {
			service = new SchoolService(new String(Files.readAllBytes(Paths.get("stubs/school/seed.json")),
					StandardCharsets.UTF_8));
			// Port 0 lets the service pick a free port, and url() reports the port it got.
			service.start(0);
			url = service.url();
		}
		// updateUrl follows setOnlineBaseUrl, the same pair of calls DeveloperToolsTest makes when
		// it clears the URL.
		RestClient.setOnlineBaseUrl(url);
		RestClient.updateUrl();
	}

	@After
	public void stopService() {
		// service stays null when "school.url" was given, and the outside service is left running.
		if (service != null) {
			service.stop();
		}
	}

	protected static XiaoYunTongApplication app() {
		return (XiaoYunTongApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs the main thread's queue and waits for the background tasks until the condition holds.
	 */
	protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		// The limit is 30 seconds of real time. The looper's own clock moves 100 ms per round,
		// however long the check takes.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// idleFor runs every task due within the next 100 ms of looper time, including posts
			// made with a delay.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) {
				return;
			}
			// The real-time sleep gives background threads a chance to finish and post their
			// results before the next round.
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	protected static void waitForRow(final ListView list, final String text) throws Exception {
		waitUntil("a row showing " + text, new Callable<Boolean>() {
			public Boolean call() {
				return shows(list, text);
			}
		});
	}

	protected static void waitUntilGone(final View view) throws Exception {
		waitUntil("the view to go", new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == View.GONE;
			}
		});
	}

	/**
	 * Lets the background tasks that are running end.
	 */
	protected static void settle() throws Exception {
		// Twenty-five rounds make 2.5 s of looper time and at least 0.5 s of real time. Work that
		// takes longer is not waited for; use waitUntil for that.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/**
	 * Starts the app from its launcher and logs in as the account (password 123456); returns the
	 * main screen.
	 */
	protected MainActivity login(String account) throws Exception {
		// setup() takes the activity through create, start and resume.
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user_name)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.confirm_login_button).performClick();
		// The login screen finishing is the sign that the login went through. A failed login times
		// out here.
		waitUntil("login", new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		// next fails unless the activity the login screen started is MainActivity.
		return next(MainActivity.class);
	}

	/**
	 * Clicks the tab of the main screen and returns its activity.
	 */
	protected static Activity tab(MainActivity main, int index) throws Exception {
		((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(index).performClick();
		// settle gives the tab's activity time to be created and to load before it is returned.
		settle();
		return main.getCurrentTab();
	}

	/**
	 * Builds the activity that the app started last, which must be of this class.
	 */
	protected static <T extends Activity> T next(Class<T> type) throws Exception {
		// getNextStartedActivity takes the intent off the queue. A second call returns the next
		// started activity, or null when there is none.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		if (!intent.getComponent().getClassName().equals(type.getName())) {
			fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
		}
		// Builds a new instance from the intent the app sent, so it sees the same extras the app
		// passed.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/**
	 * The texts of each row of the list, a row's shown texts joined by "|".
	 */
	protected static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// The loop skips header and footer rows, so index 0 is the first data row. rowOf returns
		// indexes on this scale, and clickRow adds the header count back.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			StringBuilder row = new StringBuilder();
			// Passing no convertView makes the adapter build a new row view every time, so
			// recycled views never mix with one another.
			texts(adapter.getView(i, null, list), row);
			rows.add(row.toString());
		}
		return rows;
	}

	private static void texts(View view, StringBuilder row) {
		// Both INVISIBLE and GONE views are skipped, together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out, so rows have no "||". Texts are taken depth first and each is
		// followed by "|", for example "刘小红|07:40:00|".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			row.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), row);
			}
		}
	}

	/**
	 * The list of a pull-to-refresh list view.
	 */
	protected static ListView list(Activity activity, int id) {
		// The rows live in the inner ListView, not in the pull-to-refresh wrapper.
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/**
	 * Whether some row of the list shows the text.
	 */
	protected static boolean shows(ListView list, String text) {
		for (String row : rows(list)) {
			// This is a substring match, so "11" also matches a row that shows "110".
			if (row.contains(text)) {
				return true;
			}
		}
		return false;
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Clicks the add button of the messages and the item of the menu that it opens.
	 */
	protected static void openFromMenu(MessagesActivity messages, int item) throws Exception {
		click(messages, R.id.edit_button);
		// The menu is a PopupWindow and the item is looked up in its content view. No settle
		// follows, so the caller must wait for what the item opens.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item)
				.performClick();
	}

	/**
	 * Takes the device off the network.
	 */
	protected static void goOffline() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, Util.IsNetworkAvailable returns false from now on.
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	/**
	 * Holds the app's background tasks from now on, until release runs them.
	 */
	protected static PausedExecutorService holdBackgroundWork() {
		PausedExecutorService work = new PausedExecutorService();
		// AsyncTasks started after this are queued on the paused executor instead of running.
		ShadowPausedAsyncTask.overrideExecutor(work);
		return work;
	}

	/**
	 * Runs the held background tasks; later ones run at once again.
	 */
	protected static void release(PausedExecutorService work) {
		// Queued tasks run first, and only then is the default executor restored. Results those
		// tasks post to the main thread still need settle or waitUntil.
		work.runAll();
		ShadowPausedAsyncTask.reset();
	}

	/**
	 * Whether the latest toast says that the stopped service could not be reached.
	 */
	protected static boolean toldUnreachable() {
		// The failure is shown as one of two messages, and either one counts.
		return app().getString(R.string.connection_error).equals(toast())
				|| app().getString(R.string.connection_server_error).equals(toast());
	}

	protected static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		// The cast throws when the latest dialog is not an AlertDialog.
		return (AlertDialog) dialog;
	}

	/**
	 * Picks an item of the latest list dialog.
	 */
	protected static void pick(int item) throws Exception {
		shadowOf(dialog()).clickOnItem(item);
		settle();
	}

	/**
	 * Checks items of the latest multiple-choice dialog, then confirms it.
	 */
	protected static void check(int... items) throws Exception {
		for (int item : items) {
			// dialog() is looked up again for each item, which is still the same latest dialog.
			shadowOf(dialog()).clickOnItem(item);
		}
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Picks the day in the latest date dialog and confirms it.
	 */
	protected static void pickDate(Calendar day) throws Exception {
		// The date picker is found by the app's own id, R.id.datePicker.
		DatePicker picker = (DatePicker) dialog().findViewById(R.id.datePicker);
		// Calendar's months start at 0, as DatePicker's do, so the values pass through unchanged.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		press(DialogInterface.BUTTON_POSITIVE);
	}

	protected static Calendar daysAgo(int days) {
		Calendar day = Calendar.getInstance();
		// The time of day is kept, and daysAgo(0) means now.
		day.add(Calendar.DAY_OF_MONTH, -days);
		return day;
	}

	/**
	 * Clicks the row of the list at this index, below the list's header rows.
	 */
	protected static void clickRow(ListView list, int index) throws Exception {
		// For example, index 0 in a list with one header row is position 1.
		int position = index + list.getHeaderViewsCount();
		// The row's view is built fresh, and the position is also passed as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		settle();
	}

	/**
	 * Pulls the list down from its top, as a finger does, and lets go.
	 */
	protected static void pull(PullToRefreshListView view) throws Exception {
		// Every event carries the same timestamps. The finger goes down at y 10, moves in 40 steps
		// of 20 px, and lifts at y 800: a drag of 790 px.
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 20; y <= 800; y += 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10, 800, 0));
		settle();
	}

	/**
	 * Waits until the list's pull header has closed.
	 */
	protected static void waitForPullEnd(final PullToRefreshListView view) throws Exception {
		waitUntil("the pull to end", new Callable<Boolean>() {
			public Boolean call() {
				return !view.isRefreshing();
			}
		});
	}

	/**
	 * The index of the first row that shows the text.
	 */
	protected static int rowOf(ListView list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				return i;
			}
		}
		// fail throws, so the return below is never reached; it is there only because the method
		// must return a value.
		fail("no row shows " + text + ": " + rows);
		return -1;
	}

	protected static void press(int button) throws Exception {
		dialog().getButton(button).performClick();
		settle();
	}

	protected static void click(Activity activity, int id) throws Exception {
		// Searching from the decor view covers the whole window, not only the content.
		click(activity.getWindow().getDecorView(), id);
	}

	protected static void click(View root, int id) throws Exception {
		View view = root.findViewById(id);
		// The failure message shows the id as a number.
		assertNotNull("no view " + id, view);
		view.performClick();
		settle();
	}

	protected static void type(Activity activity, int id, String text) {
		type(activity.getWindow().getDecorView(), id, text);
	}

	/**
	 * Focuses the field, as a tap does, and types the text.
	 */
	protected static void type(View root, int id, String text) {
		// The cast throws when the id is not an EditText.
		EditText field = (EditText) root.findViewById(id);
		field.requestFocus();
		// Robolectric's activities keep their current focus apart from the views'.
		if (field.getContext() instanceof Activity) {
			shadowOf((Activity) field.getContext()).setCurrentFocus(field);
		}
		field.setText(text);
	}
}

/*
 * Robolectric tests of logging in and of the main screen. Users "zhang" (a parent) and "wang" (a
 * teacher) are logged in through the login screen or the AppTestCase helpers. The tests check the
 * user info the app keeps, then follow the homework badge, the stale-ticket path and the back key.
 * Results that come from background calls are awaited with waitUntil before anything is asserted.
 */
package com.obvonix.xiaoyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.TeacherInfo;
import com.obvonix.xiaoyuantong.network.RestClient;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Logging in, the main screen with its tabs, and the way back to the login screen.
 */
public class StartTest extends AppTestCase {

	@Test
	public void parentLogsInToTheMessagesTabOfTheDefaultChild() throws Exception {
		MainActivity main = login("zhang");
		assertTrue(main.getCurrentTab() instanceof MessagesActivity);
		ParentInfo parent = (ParentInfo) app().userInfo;
		// The parent info is filled from the login answer: both children, the default one, and
		// that child's permissions.
		assertEquals("张小明", parent.defalutChild.name);
		assertEquals(2, parent.childList.size());
		assertTrue(parent.permission.hasPermission("12"));

		// The homework of yesterday is new on the server until the homework tab fetches it.
		final TextView badge = (TextView) ((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(1)
				.findViewById(R.id.badge);
		// The badge sits on the second tab's indicator and shows "1" once the count of new
		// homework comes back.
		waitUntil("the homework badge", new Callable<Boolean>() {
			public Boolean call() {
				return badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString());
			}
		});
		// Opening the homework tab fetches the homework, after which the badge is hidden with
		// GONE.
		tab(main, 1);
		waitUntil("the badge to go", new Callable<Boolean>() {
			public Boolean call() {
				return badge.getVisibility() == View.GONE;
			}
		});
	}

	@Test
	public void teacherLogsInWithTheClassesTaught() throws Exception {
		MainActivity main = login("wang");
		assertTrue(main.getCurrentTab() instanceof MessagesActivity);
		TeacherInfo teacher = (TeacherInfo) app().userInfo;
		assertEquals("1", teacher.defalutSchoolId);
		assertEquals(2, teacher.classList.size());
		assertEquals("一年级二班", teacher.defalutClass.get("12"));
	}

	@Test
	public void emptyOrRefusedLoginOpensNothing() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Pressing login with both fields empty gives the error_field_required toast.
		click(login, R.id.confirm_login_button);
		assertEquals(login.getString(R.string.error_field_required), toast());

		type(login, R.id.user_name, "zhang");
		type(login, R.id.password, "wrong");
		click(login, R.id.confirm_login_button);
		// A wrong password is refused, and the server's message comes up as a toast. The login
		// screen stays open and no activity is started.
		waitUntil("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return "用户名或密码错误".equals(toast());
			}
		});
		assertFalse(login.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void autoLoginLogsInAtTheNextStart() throws Exception {
		final LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(first, R.id.user_name, "wang");
		type(first, R.id.password, "123456");
		((CheckBox) first.findViewById(R.id.auto_login_checkBox)).setChecked(true);
		// With the auto-login box checked, the login screen finishes on success and the main
		// screen follows.
		click(first, R.id.confirm_login_button);
		waitUntil("login", new Callable<Boolean>() {
			public Boolean call() {
				return first.isFinishing();
			}
		});
		next(MainActivity.class);
		// Logging out through the app here, not through the settings dialog, leaves the saved
		// auto-login in place. The fresh login screen below must therefore log in by itself and
		// finish.
		app().logout();

		final LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitUntil("auto-login", new Callable<Boolean>() {
			public Boolean call() {
				return second.isFinishing();
			}
		});
		next(MainActivity.class);
		// The auto-login user is wang, whose id is "t1".
		assertEquals("t1", app().userInfo.id);
	}

	@Test
	public void staleTicketLeadsBackToLogin() throws Exception {
		MainActivity main = login("zhang");
		MessagesActivity messages = (MessagesActivity) main.getCurrentTab();
		// A second login of the same user makes the server issue a new ticket. The running
		// session's ticket is then stale, and its next call is refused.
		RestClient.login("zhang", "123456");

		// Sending a leave message to the first teacher is a call that carries the stale ticket.
		openFromMenu(messages, R.id.send_message);
		click(messages, R.id.select_teacher_text);
		pick(0);
		type(messages.findViewById(R.id.leave_message), R.id.edit_content, "明天请假");
		click(messages, R.id.right_button);
		// The refusal shows the user_loged_in_somewhere dialog. Confirming it leads to the login
		// screen and finishes the tab screens.
		final String warning = main.getString(R.string.user_loged_in_somewhere);
		waitUntil("the warning", new Callable<Boolean>() {
			public Boolean call() {
				return warning.equals(String.valueOf(shadowOf(dialog()).getMessage()));
			}
		});
		press(DialogInterface.BUTTON_POSITIVE);
		next(LoginActivity.class);
		assertTrue(messages.isFinishing());
	}

	@Test
	public void backClosesTheOpenPanelBeforeLeaving() throws Exception {
		MainActivity main = login("wang");
		MessagesActivity messages = (MessagesActivity) main.getCurrentTab();
		// The query button opens the search panel of the messages tab.
		click(messages, R.id.query_button);
		assertEquals(View.VISIBLE, messages.findViewById(R.id.search_message).getVisibility());

		// The first back press only closes that panel, and the second finishes the main screen.
		back(main);
		assertEquals(View.GONE, messages.findViewById(R.id.search_message).getVisibility());
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	/**
	 * Sends a full back key press, down then up, to the main screen and then lets pending work
	 * run.
	 */
	private static void back(MainActivity main) throws Exception {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}
}

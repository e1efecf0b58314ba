/*
 * Robolectric tests of the settings tab. Each test logs a user in through the AppTestCase helpers,
 * opens the third tab of the main screen and taps a settings row by position. It then checks the
 * screen, dialog or stored state that follows. The setting at a given row depends on the user: for
 * "liu" row 2 opens contact us, for "wang" it opens about.
 */
package com.obvonix.xiaoyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.model.ParentInfo;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings, contact us and about.
 */
public class SettingsTest extends AppTestCase {

	/**
	 * Taps the row at this position of the settings list, counting from 0. The setting found there
	 * depends on who logged in.
	 */
	private static void clickSetting(SettingsActivity settings, int row) throws Exception {
		clickRow((ListView) settings.findViewById(R.id.listViewSettings), row);
	}

	@Test
	public void parentSwitchesTheChildAndTheMessagesFollow() throws Exception {
		MainActivity main = login("zhang");
		// Waiting for this notice of the default child proves its messages loaded before the
		// switch, so its absence later means the list really reloaded.
		ListView messages = list(main.getCurrentTab(), R.id.campus_notie_list);
		waitForRow(messages, "今天下午两点举行升旗仪式");
		SettingsActivity settings = (SettingsActivity) tab(main, 2);
		ListView rows = (ListView) settings.findViewById(R.id.listViewSettings);
		// Row 0 carries the name of the logged-in parent.
		assertTrue(rows(rows).get(0).contains("张爸爸"));
		// A recycled row shows its own decoration only.
		View recycled = rows.getAdapter().getView(0, null, rows);
		// The view built for row 0 is handed back as the convert view for the last row. The id
		// text that row 0 set must not survive, so the adapter has to clear it for rows without
		// one.
		rows.getAdapter().getView(rows.getAdapter().getCount() - 1, recycled, rows);
		assertEquals("", ((TextView) recycled.findViewById(R.id.settings_list_id)).getText().toString());
		// Row 1 opens the child chooser, and pick(1) takes its second entry, which becomes the
		// default child.
		clickSetting(settings, 1);
		pick(1);
		assertEquals("张小丽", ((ParentInfo) app().userInfo).defalutChild.name);

		// Back on the messages tab the list must refill for the new child: her row appears, and
		// the first child's notice and name are gone.
		tab(main, 0);
		waitForRow(messages, "张小丽");
		assertFalse(shows(messages, "今天下午两点举行升旗仪式"));
		assertFalse(shows(messages, "张小明"));
	}

	@Test
	public void logoutReturnsToLoginWithAutoLoginOff() throws Exception {
		SettingsActivity settings = (SettingsActivity) tab(login("wang"), 2);
		// Auto-login is switched on first, so the assertion below shows that logout turns it off.
		settings.getSharedPreferences("user_info", 0).edit().putBoolean("is_auto_login", true).commit();
		clickSetting(settings, 0);
		// Row 0 asks for confirmation, and only the positive button logs out.
		press(DialogInterface.BUTTON_POSITIVE);
		LoginActivity login = next(LoginActivity.class);
		assertNull(app().userInfo);
		assertFalse(settings.getSharedPreferences("user_info", 0).getBoolean("is_auto_login", true));
		assertFalse(login.isFinishing());
	}

	@Test
	public void exitClosesTheScreens() throws Exception {
		MainActivity main = login("wang");
		MessagesActivity messages = (MessagesActivity) main.getCurrentTab();
		SettingsActivity settings = (SettingsActivity) tab(main, 2);
		// For this user row 3 is exit. Confirming it finishes the settings, messages and main
		// screens and clears the user.
		clickSetting(settings, 3);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(settings.isFinishing());
		assertTrue(messages.isFinishing());
		assertTrue(main.isFinishing());
		assertNull(app().userInfo);
	}

	@Test
	public void contactUsComesOnlineAndThenFromTheCache() throws Exception {
		SettingsActivity settings = (SettingsActivity) tab(login("liu"), 2);
		clickSetting(settings, 2);
		final ContactUSActivity online = next(ContactUSActivity.class);
		// The contact details arrive after a request, so the test waits for the telephone row
		// instead of checking at once.
		waitUntil("the contact details", new Callable<Boolean>() {
			public Boolean call() {
				return "010-62345678".equals(value(online, R.id.telephone));
			}
		});
		assertEquals("http://school.example", ((TextView) online.findViewById(R.id.website)).getText().toString());

		// Leaving while the request runs drops its dialog.
		PausedExecutorService request = holdBackgroundWork();
		Robolectric.buildActivity(ContactUSActivity.class).setup().destroy();
		release(request);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Offline, the screen shows the not_network toast and falls back to the details kept from
		// the first, online visit.
		goOffline();
		ContactUSActivity offline = Robolectric.buildActivity(ContactUSActivity.class).setup().get();
		assertEquals(offline.getString(R.string.not_network), toast());
		assertEquals("13800138000", value(offline, R.id.mobilephone));
		assertEquals("office@school.example", value(offline, R.id.email));
	}

	/**
	 * Each contact row holds a contact_value text, and this reads it from the row with the given
	 * id.
	 */
	private static String value(ContactUSActivity activity, int row) {
		return ((TextView) activity.findViewById(row).findViewById(R.id.contact_value)).getText().toString();
	}

	@Test
	public void aboutShowsTheVersionChecksForUpdatesAndOpensTheToolsAfterTenTaps() throws Exception {
		SettingsActivity settings = (SettingsActivity) tab(login("wang"), 2);
		clickSetting(settings, 2);
		AboutActivity about = next(AboutActivity.class);
		// The version line is the app name, a tab character and "Ver.1.0".
		assertEquals(about.getString(R.string.app_name) + "\tVer.1.0",
				((TextView) about.findViewById(R.id.version)).getText().toString());

		click(about, R.id.button_update);
		assertEquals(about.getString(R.string.no_update), String.valueOf(shadowOf(dialog()).getMessage()));

		ImageView logo = (ImageView) about.findViewById(R.id.logo);
		// Nine taps on the logo start no activity, and the tenth opens the developer tools.
		for (int i = 0; i < 9; i++) {
			logo.performClick();
		}
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		logo.performClick();
		next(DeveloperToolsActivity.class);
	}
}

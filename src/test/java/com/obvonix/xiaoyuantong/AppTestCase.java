package com.obvonix.xiaoyuantong;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.obvonix.xiaoyuantong.network.RestClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolservice.SchoolService;

/**
 * Runs the app under Robolectric against the school service stand-in, started for each test on a
 * free loopback port, and drives its screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected SchoolService service;

	@Before
	public void startService() throws Exception {
		if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		service = new SchoolService(new String(Files.readAllBytes(Paths.get("stubs/school/seed.json")),
				StandardCharsets.UTF_8));
		service.start(0);
		RestClient.setOnlineBaseUrl(service.url());
		RestClient.updateUrl();
	}

	@After
	public void stopService() {
		service.stop();
	}

	protected static XiaoYunTongApplication app() {
		return (XiaoYunTongApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs the main thread's queue and waits for the background tasks until the condition holds.
	 */
	protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Lets the background tasks that are running end.
	 */
	protected static void settle() throws Exception {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Starts the app from its launcher and logs in as the account (password 123456); returns the
	 * main screen.
	 */
	protected MainActivity login(String account) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user_name)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.confirm_login_button).performClick();
		waitUntil("login", new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		return next(MainActivity.class);
	}

	/**
	 * Builds the activity that the app started last, which must be of this class.
	 */
	protected static <T extends Activity> T next(Class<T> type) throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		if (!intent.getComponent().getClassName().equals(type.getName())) {
			fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
		}
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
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
			shadowOf(dialog()).clickOnItem(item);
		}
		press(DialogInterface.BUTTON_POSITIVE);
	}

	protected static void press(int button) throws Exception {
		dialog().getButton(button).performClick();
		settle();
	}

	protected static void click(Activity activity, int id) throws Exception {
		click(activity.getWindow().getDecorView(), id);
	}

	protected static void click(View root, int id) throws Exception {
		View view = root.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		settle();
	}

	protected static void type(Activity activity, int id, String text) {
		type(activity.getWindow().getDecorView(), id, text);
	}

	protected static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}
}

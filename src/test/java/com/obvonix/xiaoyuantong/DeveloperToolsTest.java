/*
 * The developer tools screen, run on top of a logged-in app. The tests cover the device report,
 * the dev-mode and file-log switches, database and log uploads to a Samba share, zipping the log,
 * and the choice of server. The Samba tests start smbd as a daemon on loopback port 4445 from a
 * generated config, wait for the port, and stop it by the pid it writes. The server test moves the
 * app to a second SchoolService on port 8090 and restarts the default one afterwards.
 */
package com.obvonix.xiaoyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.obvonix.xiaoyuantong.network.RestClient;
import com.obvonix.xiaoyuantong.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import schoolservice.SchoolService;

/**
 * The developer tools, with the uploads going to a Samba server on this machine, started
 * with the share that the online parameters name (port 4445, share xyt).
 */
public class DeveloperToolsTest extends AppTestCase {

	/**
	 * The external storage is marked mounted so logs and zips can be written. The tools screen is
	 * built directly, not started by the app.
	 */
	private DeveloperToolsActivity openTools(String account) throws Exception {
		login(account);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return org.robolectric.Robolectric.buildActivity(DeveloperToolsActivity.class).setup().get();
	}

	private static String label(DeveloperToolsActivity tools, int id) {
		return ((Button) tools.findViewById(id)).getText().toString();
	}

	@Test
	public void reportsTheDeviceAndTogglesDevModeAndTheFileLog() throws Exception {
		DeveloperToolsActivity tools = openTools("zhang");
		click(tools, R.id.report);
		// The report appears as a dialog whose message includes "product_model".
		assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).contains("product_model"));

		assertEquals("enable dev mode", label(tools, R.id.enable_dev_setting));
		click(tools, R.id.enable_dev_setting);
		assertEquals("disable dev mode", label(tools, R.id.enable_dev_setting));
		// In dev mode a parent's add button goes straight to the leave message.
		MessagesActivity messages = (MessagesActivity) login("zhang").getCurrentTab();
		click(messages, R.id.edit_button);
		assertEquals(View.VISIBLE, messages.findViewById(R.id.leave_message).getVisibility());

		File folder = new File(Environment.getExternalStorageDirectory(), "ibaby");
		Log.d("DeveloperToolsTest", "before the file log");
		// Nothing is written to the folder before the file log is turned on.
		assertTrue(!folder.exists() || folder.list().length == 0);
		click(tools, R.id.enable_file_log);
		assertEquals("disable file log", label(tools, R.id.enable_file_log));
		Log.d("DeveloperToolsTest", "into the file log");
		// The log is read from the first file in the folder.
		String log = new String(Files.readAllBytes(folder.listFiles()[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("DeveloperToolsTest: into the file log"));
		// Only lines logged after the switch reach the file.
		assertTrue(!log.contains("before the file log"));
	}

	@Test
	public void uploadsAndZipsTheDatabaseAndTheLog() throws Exception {
		final DeveloperToolsActivity tools = openTools("zhang");
		click(tools, R.id.enable_file_log);
		Log.i("DeveloperToolsTest", "a line to upload");

		// With no server the upload says it failed.
		click(tools, R.id.upload_database);
		// With no smbd running, the database upload toasts that it failed.
		waitUntil("the failed upload", new Callable<Boolean>() {
			public Boolean call() {
				return tools.getString(R.string.upload_failed).equals(toast());
			}
		});

		Path share = Files.createTempDirectory("share");
		// The state folder is created beside the share, so the config and pid file stay out of the
		// uploads.
		Path samba = startSamba(share);
		try {
			click(tools, R.id.upload_database);
			waitUntil("the database upload", new Callable<Boolean>() {
				public Boolean call() {
					return tools.getString(R.string.upload_success).equals(toast());
				}
			});
			// The uploaded name ends with the user id "p1" of account "zhang".
			assertTrue(share.resolve("db").toFile().list()[0].endsWith("_p1_xiaoyuantong.db"));
			click(tools, R.id.upload_log);
			waitUntil("the log upload", new Callable<Boolean>() {
				public Boolean call() {
					return share.resolve("log").toFile().list().length == 1;
				}
			});
			assertTrue(share.resolve("log").toFile().list()[0].endsWith("_log.zip"));
		} finally {
			// smbd is stopped even when an assertion fails.
			stopSamba(samba);
		}

		click(tools, R.id.zip_log_and_db);
		String message = String.valueOf(shadowOf(dialog()).getMessage());
		// The dialog's message holds the zip's path; the text from the external storage path to
		// the end is taken as the file name.
		ZipFile zip = new ZipFile(message.substring(message.indexOf(Environment.getExternalStorageDirectory().getPath())));
		// The log file's entry is its bare name, with no folder part.
		assertNotNull(zip.getEntry(folderLog()));
		zip.close();
	}

	private static String folderLog() {
		// The log file is the first file in ibaby whose name starts with "log_".
		return new File(Environment.getExternalStorageDirectory(), "ibaby").list((dir, name) -> name.startsWith("log_"))[0];
	}

	@Test
	public void selectedServerIsUsedAlsoAfterARestart() throws Exception {
		DeveloperToolsActivity tools = openTools("wang");
		SchoolService chosen = new SchoolService(new String(Files.readAllBytes(Paths.get("stubs/school/seed.json")),
				StandardCharsets.UTF_8));
		// The chosen service listens on the fixed port 8090.
		chosen.start(8090);
		try {
			click(tools, R.id.select_server);
			pick(1);
			// The default service is stopped, so a successful login proves the chosen server is in
			// use.
			service.stop();
			assertTrue(RestClient.login("wang", "123456").contains("王老师"));

			// The URL is cleared and the application's onCreate is run again, as after a restart;
			// a login that still works shows the choice was stored.
			RestClient.setOnlineBaseUrl(null);
			RestClient.updateUrl();
			app().onCreate();
			assertTrue(RestClient.login("wang", "123456").contains("王老师"));
		} finally {
			chosen.stop();
			// The default service is started again on a free port, so stopService in @After has
			// one to stop.
			service.start(0);
		}
	}

	/**
	 * Debian's smbd on loopback port 4445, serving the folder as the share xyt to guests; returns
	 * the folder of its state.
	 */
	private static Path startSamba(Path share) throws Exception {
		Files.createDirectories(share.resolve("db"));
		Files.createDirectories(share.resolve("log"));
		Path state = Files.createDirectories(share.resolveSibling(share.getFileName() + "-state"));
		Path conf = state.resolve("smb.conf");
		try (FileWriter writer = new FileWriter(conf.toFile())) {
			// The minimum protocol is set to NT1, unknown users are treated as guests, and it
			// listens only on loopback port 4445. The pid, lock, state, cache and private folders
			// all go in the state folder.
			writer.write("[global]\n  server min protocol = NT1\n  map to guest = Bad User\n  smb ports = 4445\n"
					+ "  interfaces = lo\n  bind interfaces only = yes\n  disable netbios = yes\n"
					+ "  pid directory = " + state + "\n  lock directory = " + state + "\n  state directory = " + state
					+ "\n  cache directory = " + state + "\n  private dir = " + state + "\n"
					+ "[xyt]\n  path = " + share + "\n  guest ok = yes\n  read only = no\n  force user = root\n");
		}
		// -D makes smbd run as a daemon, so waitFor returns once it has forked. smbd's output goes
		// to smbd.log.
		Process smbd = new ProcessBuilder("/usr/sbin/smbd", "-D", "-s", conf.toString()).redirectErrorStream(true)
				.redirectOutput(state.resolve("smbd.log").toFile()).start();
		smbd.waitFor();
		// Polls the port up to 100 times, 100 ms apart, about 10 s. A successful connection means
		// smbd is listening.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("localhost", 4445)) {
				return state;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("smbd did not start: " + new String(Files.readAllBytes(state.resolve("smbd.log"))));
	}

	private static void stopSamba(Path state) throws Exception {
		// The pid comes from the pid directory set in the config, which is the state folder.
		String pid = new String(Files.readAllBytes(state.resolve("smbd.pid")), StandardCharsets.UTF_8).trim();
		new ProcessBuilder("kill", pid).start().waitFor();
	}
}

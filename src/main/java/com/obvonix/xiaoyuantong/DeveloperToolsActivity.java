/*
 * A developer screen whose buttons do several jobs: report device details to analytics, toggle
 * developer mode and file logging, upload the current user's database or the log folder over
 * Samba, zip the logs and database onto external storage, and choose an API server. Flags live in
 * the dev_setting preferences, under public key constants that other classes can use. Opening the
 * screen marks the tools as unlocked. Each upload click sets mUploadType right before execute,
 * onPreExecute copies it into the task, and the task re-enables the button that started it.
 */
package com.obvonix.xiaoyuantong;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.obvonix.xiaoyuantong.db.XiaoyuantongDbHelper;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.network.RestClient;
import com.obvonix.xiaoyuantong.util.DatesUtils;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.Samba;
import com.obvonix.xiaoyuantong.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONObject;

public class DeveloperToolsActivity extends BaseActivity {
	
	/**
	 * Selects which upload the next UploadTask performs.
	 */
	private enum UploadType {
		DATABASE, LOG
	}

	/**
	 * Public so other classes can read these flags from the same preference file.
	 */
	public static final String DEVELOPER_TOOLS_UNLOCKED = "dev_tool_unlocked";
	public static final String DEVELOPER_SETTING = "dev_setting";
	public static final String IS_DEVELOPER = "is_developer";
	public static final String DEVELOPER_SERVER_SETTING = "dev_server";
	public static final String FILE_LOG = "file_log";
	private static final String TAG = "DeveloperToolsActivity";

	/**
	 * The logged-in user taken from the application. It is null when nobody is logged in, and then
	 * the database upload and zipping stop with login_needed.
	 */
	private UserInfo mCurrentUserInfo;
	/**
	 * Written by a click handler just before execute and read once in onPreExecute.
	 */
	private UploadType mUploadType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_developer_tools);
		mCurrentUserInfo = ((XiaoYunTongApplication) getApplication()).userInfo;
		SharedPreferences settings = getSharedPreferences(DEVELOPER_SETTING, 0);

		Button report = (Button) findViewById(R.id.report);
		report.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getDeviceInfo is evaluated twice, once for the report and once for the dialog.
				// It returns null if any step throws.
				MobclickAgent.reportError(DeveloperToolsActivity.this, getDeviceInfo(DeveloperToolsActivity.this));
				Toast.makeText(DeveloperToolsActivity.this, "设备信息已上报", Toast.LENGTH_LONG).show();

				AlertDialog.Builder dlg = Util.getAlertDialogBuilder(DeveloperToolsActivity.this);
				dlg.setMessage(getDeviceInfo(DeveloperToolsActivity.this));
				dlg.show();
			}
		});

		Button enableDevOption = (Button) findViewById(R.id.enable_dev_setting);
		enableDevOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences(DEVELOPER_SETTING, 0);
				// Stores the negation of the current value. The label names the action the next
				// tap will take, so after enabling, the button reads "disable dev mode".
				boolean isDev = settings.getBoolean(IS_DEVELOPER, false);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(IS_DEVELOPER, !isDev);
				editor.commit();
				((Button)v).setText((isDev ? "enable" : "disable") + " dev mode");
			}
		});
		enableDevOption.setText((settings.getBoolean(IS_DEVELOPER, false) ? "disable" : "enable") + " dev mode");

		Button uploadDatabase = (Button) findViewById(R.id.upload_database);
		uploadDatabase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UploadTask uploadTask = new UploadTask();
				// The button stays disabled until onPostExecute re-enables it, so the same upload
				// cannot be started twice at once.
				v.setEnabled(false);
				// Must be assigned before execute, because execute runs onPreExecute synchronously
				// on this thread, and that is where the value is copied.
				mUploadType = UploadType.DATABASE;
				uploadTask.execute();
			}
		});

		Button uploadLog = (Button) findViewById(R.id.upload_log);
		uploadLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UploadTask uploadTask = new UploadTask();
				v.setEnabled(false);
				mUploadType = UploadType.LOG;
				uploadTask.execute();
			}
		});

		Button selectServer = (Button) findViewById(R.id.select_server);
		selectServer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectServer();
			}
		});

		Button zipLogAndDatabase = (Button) findViewById(R.id.zip_log_and_db);
		zipLogAndDatabase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zipLogAndDatabase();
			}
		});

		Button fileLog = (Button) findViewById(R.id.enable_file_log);
		if (settings.getBoolean(FILE_LOG, false)) {
			fileLog.setText("disable file log");
		}
		else {
			fileLog.setText("enable file log");
		}
		fileLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sp = getSharedPreferences(DEVELOPER_SETTING, 0);
				boolean logFile = sp.getBoolean(FILE_LOG, false);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(FILE_LOG, !logFile);
				editor.commit();
				if (logFile) {
					((Button) v).setText("enable file log");
				}
				else {
					((Button) v).setText("disable file log");
				}
			}
		});

		// mark as developer tools have been shown up.
		SharedPreferences.Editor editor = settings.edit();
		// Written every time the screen is created, whatever button is used afterwards.
		editor.putBoolean(DEVELOPER_TOOLS_UNLOCKED, true);
		editor.commit();
	}

	/**
	 * Builds a JSON string of MAC, device id, model, OS release and resolution. device_id falls
	 * back from the telephony id to the Wi-Fi MAC, then to ANDROID_ID, each time the previous
	 * value is empty. Any exception returns null instead of partial JSON.
	 */
	private String getDeviceInfo(Context context) {
		try {
			JSONObject json = new JSONObject();
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = tm.getDeviceId();
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			json.put("mac", mac);
			if (TextUtils.isEmpty(device_id)) {
				device_id = mac;
			}
			if (TextUtils.isEmpty(device_id)) {
				device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			json.put("device_id", device_id);
			json.put("product_model", android.os.Build.MODEL);
			json.put("sdk_ver", android.os.Build.VERSION.RELEASE);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// For example, 720x1280 pixels gives "720.000000x1280.000000", since %f prints six
			// decimals.
			float width = dm.widthPixels;
			float height = dm.heightPixels;
			json.put("resolution", String.format("%fx%f", width, height));
			return json.toString();
		} catch (Exception e) {
			Log.t(TAG, e);
			return null;
		}
	}

	/**
	 * Runs on the background thread and returns a string resource id for the toast.
	 */
	private int uploadDatabase() {
		if (mCurrentUserInfo == null) {
			return R.string.login_needed;
		}
		// The remote path is a config-supplied folder plus timestamp and device model. Spaces
		// anywhere in the whole string become underscores, so model "Nexus 5" ends the path with
		// "Nexus_5".
		String uploadPath = (MobclickAgent.getConfigParams(this, "databaseUploadPath") + "/"
				+ DatesUtils.currentTimeStamp() + android.os.Build.MODEL).replace(" ", "_");
		// The database file name is the user id plus the helper's suffix, so only the logged-in
		// user's database is sent.
		String filePath = getApplicationContext().getDatabasePath(mCurrentUserInfo.id + XiaoyuantongDbHelper.DATABASE_NAME_SUFFIX).getAbsolutePath();
		Log.d(TAG, "upload:" + filePath + " to " + uploadPath);
		try {
			Samba.upload(uploadPath, filePath);
			return R.string.upload_success;
		} catch (Exception e) {
			Log.t(TAG, e);
			return R.string.upload_failed;
		}
	}

	private int uploadLog() {
		// The upload requires mounted external storage. It zips the ibaby folder to log.zip at the
		// storage root and then uploads that file. A failure in either step returns zip_failed.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String zipFilePath = Environment.getExternalStorageDirectory() + "/log.zip";
			String uploadPath = (MobclickAgent.getConfigParams(this, "logUploadPath") + "/"
					+ DatesUtils.currentTimeStamp() + android.os.Build.MODEL).replace(" ", "_");
			try {
				Log.d(TAG, "upload:" + zipFilePath + " to " + uploadPath);
				Util.zipFolder(Environment.getExternalStorageDirectory() + "/ibaby/", zipFilePath);
				Samba.upload(uploadPath, zipFilePath);
				File zipFile = new File(zipFilePath);
				// deleteOnExit only schedules removal for when the VM exits normally, so log.zip
				// can stay on storage after the upload.
				zipFile.deleteOnExit();
				return R.string.upload_success;
			} catch (Exception e) {
				Log.t(TAG, e);
				return R.string.zip_failed;
			}
		}
		else {
			return R.string.no_sdcard;
		}
	}
	
	/**
	 * The database is zipped into the ibaby folder first, so the second zip of that folder
	 * includes the database archive. Swapping the two calls would leave it out. Each file name
	 * calls currentTimeStamp separately, so the two stamps may differ.
	 */
	private void zipLogAndDatabase(){
		if(mCurrentUserInfo == null){
			showToast(R.string.login_needed);
			return;
		}
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String dir = Environment.getExternalStorageDirectory() + "/ibaby_ziped_log/";
			File file = new File(dir);
			if(!file.exists()){
				// mkdir creates only the last directory, which works because the storage root
				// already exists.
				file.mkdir();
			}
			String zipFilePath = dir + DatesUtils.currentTimeStamp() + android.os.Build.MODEL + ".zip";
			String dbZipPath = Environment.getExternalStorageDirectory() + "/ibaby/" + DatesUtils.currentTimeStamp() + android.os.Build.MODEL + "_db.zip";
			String filePath = getApplicationContext().getDatabasePath(mCurrentUserInfo.id + XiaoyuantongDbHelper.DATABASE_NAME_SUFFIX).getAbsolutePath();
			try {
				Util.zipFolder(filePath, dbZipPath);
				Util.zipFolder(Environment.getExternalStorageDirectory() + "/ibaby/", zipFilePath);
				AlertDialog.Builder dlg = Util.getAlertDialogBuilder(this);
				dlg.setMessage("压缩文件已保存到：" + zipFilePath);
				dlg.show();
			} catch (Exception e) {
				showToast(R.string.zip_failed);
				Log.t(TAG, e);
			}
		}
		else {
			showToast(R.string.no_sdcard);
		}
	}

	public void selectServer() {
		// The server list comes from a comma-separated online config value.
		final String[] serverList = (MobclickAgent.getConfigParams(this, "serverList")).split(",");
		Log.d(TAG, "serverList:" + MobclickAgent.getConfigParams(this, "serverList"));
		if (serverList != null) {
			AlertDialog.Builder builder = Util.getAlertDialogBuilder(this);
			builder.setItems(serverList, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String url = "";
					// Choosing index 0 stores "" and leaves RestClient unchanged. Any other entry
					// becomes the online base URL, URLs are refreshed, and that URL is saved.
					if (which != 0) {
						url = serverList[which];
						RestClient.setOnlineBaseUrl(url);
						RestClient.updateUrl();
					}

					// save to shared preferences.
					SharedPreferences settings = getSharedPreferences(DEVELOPER_SETTING, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(DEVELOPER_SERVER_SETTING, url);
					editor.commit();
				}
			});
			builder.create().show();
		}
	}

	public class UploadTask extends AsyncTask<Void, Void, Integer> {
		// Taken when the task starts, so a later tap cannot change what this task uploads.
		private UploadType uploadType;

		@Override
		protected void onPreExecute() {
			uploadType = mUploadType;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The final return is reached only if an enum value has no case here.
			switch (uploadType) {
			case DATABASE:
				return uploadDatabase();
			case LOG:
				return uploadLog();
			}
			return R.string.cancel;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// result is a string resource id from uploadDatabase or uploadLog.
			showToast(result.intValue());
			// Uses the task's copied type rather than mUploadType, which another tap may have
			// changed, so the button that started this upload is the one re-enabled.
			findViewById(uploadType == UploadType.DATABASE ? R.id.upload_database : R.id.upload_log)
					.setEnabled(true);
		}
	}
}
